/*
 * Hands out an ITripService that forwards each call by name to a business microservice of the
 * fi/er application. The factory rejects a blank name and wraps it. Each call then copies its
 * parameter map, logs the service and method, dispatches through DispatchServiceHelper and returns
 * the raw response. Nothing is cached, so every getTripService call builds a new wrapper.
 */
package kd.fi.er.business.trip.service.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.iservice.ITripService;

import org.apache.commons.lang3.StringUtils;

/**
 * 按服务名称取商旅服务商的服务。服务商的服务是费用应用（fi/er）发布的微服务，按名称（如 CTripService、
 * TTripService）调用
 */
public class TripServiceFactory {

    private static final Log logger = LogFactory.getLog(TripServiceFactory.class);

    private TripServiceFactory() {
    }

    public static ITripService getTripService(String serviceName) {
        // Null, empty and whitespace-only names all stop here, so dispatch never receives a blank
        // service name.
        if (StringUtils.isBlank(serviceName)) {
            throw new TripException(ResManager.loadKDString("商旅服务名称为空，无法调用服务商的服务。",
                    "TripServiceFactory_0", "fi-er-business"));
        }
        return new DispatchTripService(serviceName);
    }

    /**
     * 经微服务调用服务商的服务。参数在调用时复制一份，与远程调用按调用时的值序列化一致，调用方之后修改参数不影响已发出的请求
     */
    private static class DispatchTripService implements ITripService {
        private final String serviceName;

        DispatchTripService(String serviceName) {
            this.serviceName = serviceName;
        }

        @Override
        public Object synOrderFromTrip(Map<String, Object> params) {
            // Copying through the HashMap constructor means a null params map throws
            // NullPointerException before anything is logged or dispatched.
            return invoke("synOrderFromTrip", new HashMap<>(params));
        }

        @Override
        public Object getOrderUpdateFromTripSettel(Map<String, String> params) {
            return invoke("getOrderUpdateFromTripSettel", new HashMap<>(params));
        }

        private Object invoke(String method, Map<String, ?> params) {
            // The log line includes the copied map's toString, so every parameter value is written
            // at info level.
            logger.info("商旅集成,调用服务商服务 " + serviceName + "." + method + ":" + params);
            // The remote method is addressed by this string, so the literal passed by each
            // interface method must stay equal to that method's remote name.
            return DispatchServiceHelper.invokeBizService("fi", "er", serviceName, method, params);
        }
    }
}
