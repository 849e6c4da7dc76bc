// Stand-in for the comparison host: the life cycle of a plug-in
package com.inet.plugin;

public interface ServerPlugin {

    void registerHelp( HelpProviderContainer container );

    void registerExtension( ServerPluginManager spm );

    void init( ServerPluginManager spm );

    void reset();

    void restart();
}
