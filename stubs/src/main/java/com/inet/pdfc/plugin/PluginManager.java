// Stand-in for the comparison host: access to the registered extensions
package com.inet.pdfc.plugin;

import com.inet.plugin.ServerPluginManager;

import java.util.List;

public class PluginManager {

    public static <T> List<T> get( Class<T> type ) {
        return ServerPluginManager.getInstance().get( type );
    }
}
