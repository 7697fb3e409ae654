/*
 * Basic instance record holding an IPv4 address packed into an int, with service and host names.
 */
package com.baidu.noah.naming;

/**
 * BNS 实例 简版
 */
public class BNSSimpleInstance {
    private int ip;
    private String serviceName;
    private String hostName;

    /**
     * The most significant byte comes first: 0x0A000001 gives 10.0.0.1. The unsigned shift and
     * 0xFF mask keep each octet in 0–255 even when the int is negative.
     */
    public String getDottedIP() {
        int first = (ip >>> 24) & 0xFF;
        int second = (ip >>> 16) & 0xFF;
        int third = (ip >>> 8) & 0xFF;
        int fourth = ip & 0xFF;
        return "" + first + '.' + second + '.' + third + '.' + fourth;
    }

    public String getHostName() {
        return hostName;
    }

    public int getIp() {
        return ip;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIp(int ip) {
        this.ip = ip;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
