// Stand-in for the comparison host: a help topic of a plug-in (the stand-in host shows no help pages)
package com.inet.plugin.help;

public class HelpProviderImpl {

    /**
     * @param name the name of the help
     * @param helpId the id of the help page
     * @param resource where the help pages are, or null
     */
    public HelpProviderImpl( String name, int helpId, Object resource ) {
    }
}
