// Stand-in for the comparison host: a named help topic of a plug-in
package com.inet.plugin.help;

public class HelpProviderImpl {

    private final String name;

    /**
     * @param name the name of the help
     * @param helpId the id of the help page
     * @param resource where the help pages are, or null
     */
    public HelpProviderImpl( String name, int helpId, Object resource ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
