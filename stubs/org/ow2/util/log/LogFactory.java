// Stand-in for the logging API org.ow2.util.log: only the members this project calls,
// handed on to java.util.logging.
package org.ow2.util.log;

import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
