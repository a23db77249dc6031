/*
 * Finds the extension service that implements an invoice service interface. An extension registers
 * its implementation the standard Java way, a META-INF/services/<interface name> file naming the
 * class. The first implementation found is made once and kept, so every caller gets the same
 * instance; an interface with no implementation gives null, and callers then keep their standard
 * behaviour.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票扩展服务工厂：按接口取二开注册的实现（单例）
 */
public final class InvoiceServiceFactory {
    private static final Log log = LogFactory.getLog(InvoiceServiceFactory.class);

    /** 接口 -> 实现（没有实现时为空），首次取时加载 */
    private static final Map<Class<?>, Optional<Object>> SERVICES = new ConcurrentHashMap<>();

    private InvoiceServiceFactory() {
    }

    /**
     * 取接口的扩展实现
     *
     * @param serviceType 服务接口
     * @return 扩展实现；没有注册实现时为 null
     */
    public static <T> T getSingletonService(Class<T> serviceType) {
        Optional<Object> service = SERVICES.computeIfAbsent(serviceType, InvoiceServiceFactory::load);
        return serviceType.cast(service.orElse(null));
    }

    private static Optional<Object> load(Class<?> serviceType) {
        Iterator<?> implementations = ServiceLoader.load(serviceType).iterator();
        if (!implementations.hasNext()) {
            return Optional.empty();
        }
        Object service = implementations.next();
        log.info("发票扩展服务 " + serviceType.getName() + " 使用实现 " + service.getClass().getName());
        return Optional.of(service);
    }
}
