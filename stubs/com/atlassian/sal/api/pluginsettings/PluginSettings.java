// Stand-in for the host's plug-in settings store.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    void put(String key, Object value);
}
