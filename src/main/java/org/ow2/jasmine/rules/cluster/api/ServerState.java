/*
 * Each instance keeps the worker name, blacklist flag and load factor passed to its constructor,
 * since the fields have getters but no setters.
 */
package org.ow2.jasmine.rules.cluster.api;

/**
 * State of one balanced worker as read from the status worker.
 */
public class ServerState {

    private String serverName;

    private boolean blacklisted;

    private int loadfactor;

    public ServerState(String serverName, boolean blacklisted, int loadfactor) {
        this.serverName = serverName;
        this.blacklisted = blacklisted;
        this.loadfactor = loadfactor;
    }

    public String getServerName() {
        return serverName;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public int getLoadfactor() {
        return loadfactor;
    }
}
