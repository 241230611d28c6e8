/*
 * Reads and changes load-balancer worker settings through an HTTP status page on a web server.
 * Each public action builds a query on the status path with getJKStatusURL and hands it to
 * execute. execute sends an authenticated GET and passes each response line to handleOutput. For
 * reads, handleOutput fills a Properties object that getServerState turns into a ServerState.
 * Update actions pass no result, so their response lines are only logged. Host, port, path and
 * credentials live in the one shared instance from getJKAction and should be set before any
 * request.
 */
package org.ow2.jasmine.rules.cluster.jk;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.ow2.jasmine.rules.cluster.api.ServerState;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

public class JKAction {

    /**
     * The single shared instance, created on the first call to getJKAction.
     */
    private static JKAction jkAction;

    private static Log logger = LogFactory.getLog(JKAction.class);

    private static String CHARSET = "utf-8";

    private String webServerHost = "localhost";

    private int webServerPort = 80;

    private String statusPath = "/jkmanager";

    private String user = "me";

    private String pass = "xx";

    private JKAction(){}

    /**
     * Every call after the first returns the same instance, so setter changes are seen by all
     * callers.
     */
    public static JKAction getJKAction() {
        if (jkAction == null) {
            jkAction = new JKAction();
        }
        return jkAction;
    }


    /**
     * Fetches the full property listing once and reads two keys for the named worker, e.g.
     * worker.node1.activation and worker.node1.lbfactor for "node1".
     */
    public ServerState getServerState(String serverName) throws Exception {
        Properties props = getJKProperties();

        // Only the activation value "DIS" counts as blacklisted; any other value, or none, gives false.
        boolean blacklisted =
            "DIS".equals(props.getProperty("worker." + serverName + ".activation"));

        // If the lbfactor key is missing or not a number, parseInt throws NumberFormatException
        // and no ServerState is returned.
        int loadfactor   =
            Integer.parseInt(props.getProperty("worker." + serverName + ".lbfactor"));

        return new ServerState(serverName, blacklisted, loadfactor);
    }

    public String getWebServerHost() {
        return webServerHost;
    }

    public void setWebServerHost(String webServerHost) {
        this.webServerHost = webServerHost;
    }

    public int getWebServerPort() {
        return webServerPort;
    }

    public void setWebServerPort(int webServerPort) {
        this.webServerPort = webServerPort;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getStatusPath() {
        return statusPath;
    }

    public void setStatusPath(String statusPath) {
        this.statusPath = statusPath;
    }

    private URL getJKStatusURL(String query) throws Exception {
        String path = statusPath + "?" + query;
        return new URL("http", webServerHost, webServerPort, path);
    }

    // URL-encodes a query parameter value; null is passed through unchanged
    private static String encodeParam(String value) throws Exception {
        // For example "node 1" becomes "node+1" under form encoding.
        return value == null ? null : URLEncoder.encode(value, CHARSET);
    }

    /**
     * The load factor is an int and goes into the query unencoded; only the worker name is
     * encoded.
     */
    public void setLoadFactor(String serverName, int loadfactor) throws Exception {
        execute(getJKStatusURL("cmd=update&w=loadbalancer&sw=" + encodeParam(serverName) + "&vwf=" + loadfactor), null);
    }

    /**
     * Differs from unblacklistMe only in the vwa value: d here, a there.
     */
    public void blacklistMe(String serverName) throws Exception {
        execute(getJKStatusURL("cmd=update&w=loadbalancer&sw=" + encodeParam(serverName) + "&vwa=d"), null);
    }

    public void unblacklistMe(String serverName) throws Exception {
        execute(getJKStatusURL("cmd=update&w=loadbalancer&sw=" + encodeParam(serverName) + "&vwa=a"), null);
    }

    /**
     * Passing a Properties object as the result makes handleOutput store each key=value line of
     * the response.
     */
    private Properties getJKProperties() throws Exception {
        Properties props = new Properties();
        execute(getJKStatusURL("mime=prop"), props);
        return props;
    }


    /**
     * Any failure, from connecting to reading, is rethrown wrapped in a plain Exception, and the
     * reader is closed in the finally block either way.
     */
    private void execute(URL url, Object result) throws Exception {
        InputStreamReader reader = null;

        try {
            HttpURLConnection hconn = (HttpURLConnection) url.openConnection();
            hconn.setAllowUserInteraction(false);
            hconn.setDoInput(true);
            hconn.setUseCaches(false);
            hconn.setDoOutput(false);
            hconn.setRequestMethod("GET");
            hconn.setRequestProperty("User-Agent",
                                     "JASMINe-JK-Configurator/1.0");
            // Every request carries HTTP Basic authentication: user and password joined by a
            // colon, then Base64-encoded.
            String input = user + ":" + pass;
            String output = new String(Base64.encode(input.getBytes()));
            hconn.setRequestProperty("Authorization", "Basic " + output);
            hconn.connect();
            reader = new InputStreamReader(hconn.getInputStream(), CHARSET);
            StringBuffer buff = new StringBuffer();
            while (true) {
                int ch = reader.read();
                if (ch < 0)
                    break;
                // Either CR or LF ends a line, so CRLF yields one line, and blank lines are
                // skipped because the buffer is empty.
                if ((ch == '\r') || (ch == '\n')) {
                    if (buff.length() > 0) {
                        String line = buff.toString();
                        buff.setLength(0);
                        handleOutput(line, result);
                    }
                } else {
                    buff.append((char) ch);
                }
            }

            // Flushes a last line that has no line break after it.
            if (buff.length() > 0) {
                handleOutput(buff.toString(), result);
            }
        } catch (Throwable t) {
            throw new Exception(t);
        } finally {
            if (reader != null) {
                // Close errors are swallowed so they cannot replace an exception already thrown
                // from the try block.
                try {
                    reader.close();
                } catch (Throwable u) {
                    ;
                }
                reader = null;
            }
        }
    }

    private void handleOutput(String line, Object result) {
        logger.debug("{0}", new Object[] {line});

        // Every line is logged at debug level, and a result that is not a Properties object is
        // ignored.
        if (result != null && result instanceof Properties) {
            String[] keyValue = line.split("=");
            // "a=b" is stored, while "a=b=c" splits into three parts and "a=" into one, so both
            // are dropped.
            if (keyValue.length == 2) {
                ((Properties) result).setProperty(keyValue[0], keyValue[1]);
            }
        }
    }

    /**
     * Manual check against a local web server that prints node1's load factor, sets it to 7, then
     * reads it back.
     */
    public static void main(String[] args) {
        // test
        JKAction jkAction = JKAction.getJKAction();
        jkAction.setStatusPath("/jkmanager");
        jkAction.setWebServerHost("localhost");
        jkAction.setWebServerPort(80);

        try {
            Properties props = jkAction.getJKProperties();
            System.out.println("worker.node1.lbfactor=" + props.get("worker.node1.lbfactor"));

            jkAction.setLoadFactor("node1", 7);

            props = jkAction.getJKProperties();
            System.out.println("worker.node1.lbfactor=" + props.get("worker.node1.lbfactor"));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
