/*
 * Finds the extension services registered under a service name and calls one named method on each
 * by reflection. All callers share a single instance. The platform proxy collects one result per
 * service, and the caller receives the last result, or NOT_HANDLED when the list is empty.
 */
package kd.fi.er.business.expand;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;

/**
 * 费用扩展服务：按服务名（如 ext.service.er.payamountCalc）取注册的扩展服务并调用其方法。
 * 没有注册服务时返回 NOT_HANDLED（"-1"），调用方按标准逻辑处理
 */
public class ErExpandServiceFacade {

    /** 没有扩展服务处理时的返回值 */
    public static final String NOT_HANDLED = "-1";

    private static final ErExpandServiceFacade INSTANCE = new ErExpandServiceFacade();

    private ErExpandServiceFacade() {
    }

    public static ErExpandServiceFacade get() {
        return INSTANCE;
    }

    /**
     * 调用扩展服务
     *
     * @param serviceName 扩展服务名
     * @param methodName  方法名
     * @param params      参数
     * @param paramTypes  参数类型
     * @return 最后一个扩展服务的返回值；没有扩展服务时为 NOT_HANDLED
     */
    public Object invokeExtService(String serviceName, String methodName, Object[] params, Class<?>[] paramTypes) {
        PluginProxy<Object> proxy = PluginProxy.create(null, Object.class, serviceName, null);
        // Each service object goes through invoke, which turns reflection failures into
        // KDBizException.
        List<Object> results = proxy.callReplace(service -> invoke(service, methodName, params, paramTypes));
        // Example: if two services return "a" and "b", this returns "b", so the last registered
        // service wins.
        return results.isEmpty() ? NOT_HANDLED : results.get(results.size() - 1);
    }

    private static Object invoke(Object service, String methodName, Object[] params, Class<?>[] paramTypes) {
        try {
            // getMethod needs the exact parameter types and finds only public methods, inherited
            // ones included. Passing a subclass type where the method declares its supertype
            // raises NoSuchMethodException.
            Method method = service.getClass().getMethod(methodName, paramTypes);
            return method.invoke(service, params);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any reflection failure is wrapped in KDBizException, including an exception thrown
            // inside the service method. The message names the service class and the method.
            throw new KDBizException(String.format("扩展服务 %s 调用 %s 失败：%s", service.getClass().getName(),
                    methodName, e.getMessage()));
        }
    }
}
