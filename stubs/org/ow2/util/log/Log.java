// Stand-in for the logging API org.ow2.util.log: only the members this project calls,
// handed on to java.util.logging.
package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs at FINE; "{0}", "{1}"... are filled from params.
     */
    public void debug(String message, Object[] params) {
        logger.log(Level.FINE, message, params);
    }
}
