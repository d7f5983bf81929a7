/*
 * Pairs a primary server list with a backup list; the setters store the given list reference as
 * is, and the getters return null until set.
 */
package com.lanteren.vpn.bean;

import java.io.Serializable;
import java.util.List;

public class ServerGroup implements Serializable {
    private List<ServerBean> servers;
    private List<ServerBean> backupServers;

    public List<ServerBean> getServers() {
        return servers;
    }

    public List<ServerBean> getBackupServers() {
        return backupServers;
    }

    public void setServers(List<ServerBean> servers) {
        this.servers = servers;

    }

    public void setBackupServers(List<ServerBean> servers) {
        this.backupServers = servers;

    }

}
