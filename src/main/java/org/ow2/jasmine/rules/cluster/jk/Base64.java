package org.ow2.jasmine.rules.cluster.jk;

/**
 * Base64 encoding of the Basic authentication credentials.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        // Uses the standard alphabet with padding and no line breaks, so "admin:secret" becomes
        // YWRtaW46c2VjcmV0.
        return java.util.Base64.getEncoder().encode(data);
    }
}
