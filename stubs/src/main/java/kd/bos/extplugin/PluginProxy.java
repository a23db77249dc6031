/*
 * Stand-in for the host platform: extension points. None is registered here, so a call reaches
 * only the default plugin given to create (none when null) and callers get their defaults.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
        return new PluginProxy<>(defaultPlugin);
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(null);
    }

    /** The registered plugins (the default plugin given to create, if any); none are registered here. */
    public List<T> getPlugins() {
        List<T> out = new ArrayList<>();
        if (defaultPlugin != null) {
            out.add(defaultPlugin);
        }
        return out;
    }

    /** The answers of the plugins that replace the standard behaviour; empty when none. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        if (defaultPlugin != null) {
            out.add(call.apply(defaultPlugin));
        }
        return out;
    }
}
