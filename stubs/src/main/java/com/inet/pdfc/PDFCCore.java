// Stand-in for the comparison host: the core's logger
package com.inet.pdfc;

import com.inet.logging.Logger;

public class PDFCCore {

    public static final Logger LOGGER_CORE = new Logger( "pdfc" );
}
