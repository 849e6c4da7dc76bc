// Stand-in for the comparison host: the session of the current thread
package com.inet.thread;

public class SessionLocator {

    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    public static boolean exists() {
        return CURRENT.get() != null;
    }

    public static Object getCurrent() {
        return CURRENT.get();
    }

    /** Makes the session current for this thread; null clears it. */
    public static void setCurrent( Object session ) {
        if( session == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( session );
        }
    }
}
