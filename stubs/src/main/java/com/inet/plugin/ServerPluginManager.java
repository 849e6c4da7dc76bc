// Stand-in for the comparison host: the registry of extensions that plug-ins register
package com.inet.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerPluginManager {

    private static final ServerPluginManager INSTANCE   = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new HashMap<>();

    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    public synchronized <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, t -> new ArrayList<>() ).add( extension );
    }

    /** The extensions registered for the type, in registration order. */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> type ) {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( type, List.of() ) );
    }
}
