/*
 * Calls every plugin registered on an ErExtcaseEnum extension point and returns what the platform
 * proxy collects. Methods are matched only by name and argument count.
 */
package kd.fi.er.business.ext.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;

/**
 * 调用费用扩展场景上注册的扩展插件
 */
public class ErExtHelper {

    private ErExtHelper() {
    }

    /**
     * 依次调用扩展场景上注册的插件：调用插件上与场景方法名相同、参数个数相同的公共方法
     *
     * @param extcase 扩展场景
     * @param params  参数
     * @return 各插件的返回值；没有注册插件时为空
     */
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object[] params) {
        PluginProxy<Object> proxy = PluginProxy.create(null, Object.class, extcase.getExtPointName(), null);
        // The scenario supplies both the point name used to locate plugins and the method name
        // looked up on each plugin.
        return proxy.callReplace(plugin -> invoke(plugin, extcase.getMethodName(), params));
    }

    private static Object invoke(Object plugin, String methodName, Object[] params) {
        for (Method method : plugin.getClass().getMethods()) {
            // The first public method with this name and parameter count is used. Parameter types
            // are not compared, so with equal-arity overloads the choice follows getMethods order.
            // params must not be null, since its length is read.
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(plugin, params);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // An exception thrown inside the plugin method arrives here as
                    // InvocationTargetException and is rethrown as KDBizException.
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // Reached only when no public method matches; the error names the plugin class and the
        // method.
        throw new KDBizException(String.format("扩展插件 %s 没有方法 %s", plugin.getClass().getName(), methodName));
    }
}
