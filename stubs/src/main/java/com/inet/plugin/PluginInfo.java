// Stand-in for the comparison host: the description of a plug-in
package com.inet.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface PluginInfo {

    String id();

    String dependencies();

    String group();

    String internal();

    String packages();

    String version();

    String icon();
}
