package com.draletro.core.datacenter;

/** 一次串流会话：流程 id 与会话所在 LS 服务的地址（端口 -1 表示缺省端口） */
public class Session {
    public String flowId;
    private String lsHost;
    private int lsPort = -1;

    public String getLsHost() {
        return lsHost;
    }

    public int getLsPort() {
        return lsPort;
    }

    public void setLsAddress(String host, int port) {
        lsHost = host;
        lsPort = port;
    }

    public void reset() {
        flowId = null;
        lsHost = null;
        lsPort = -1;
    }
}
