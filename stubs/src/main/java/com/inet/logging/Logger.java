// Stand-in for the comparison host: a named logger writing to System.err
package com.inet.logging;

/**
 * Prints "[name] LEVEL msg" to System.err; debug only when the system property "pdfc.debug" is "true".
 */
public class Logger {

    private final String name;

    public Logger( String name ) {
        this.name = name;
    }

    public void error( Object msg ) {
        print( "ERROR", msg );
    }

    public void warn( Object msg ) {
        print( "WARN", msg );
    }

    public void debug( Object msg ) {
        if( Boolean.getBoolean( "pdfc.debug" ) ) {
            print( "DEBUG", msg );
        }
    }

    private void print( String level, Object msg ) {
        System.err.println( "[" + name + "] " + level + " " + msg );
        if( msg instanceof Throwable t ) {
            t.printStackTrace();
        }
    }
}
