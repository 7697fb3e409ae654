/*
 * Full instance record that adds port, status, tag, extra and load to BNSSimpleInstance. Its
 * constructor copies these from a protobuf InstanceInfo. Port, status, tags and extra come from
 * the nested instance status, and load comes from the nested instance load. The inherited ip, host
 * name and service name come from the top level.
 */
package com.baidu.noah.naming;

import com.baidu.noah.naming.msg.ServiceProtos.InstanceInfo;

/**
 * BNS 实例 扩展自实例
 */
public class BNSInstance extends BNSSimpleInstance {

    private int port;
    private int status;       // 标识实例的状态
    private String tag;       // 实例的标签，不同业务自己的格式
    private String extra;     // 扩展信息
    /**
     * Holds the agent's load figure unchanged; this class applies no scaling or range check.
     */
    private int load;         // 对应每个实例的负载诊断结果

    public BNSInstance(InstanceInfo instanceInfo) {
        setIp(instanceInfo.getHostIp());
        setPort(instanceInfo.getInstanceStatus().getPort());
        setHostName(instanceInfo.getHostName());
        setExtra(instanceInfo.getInstanceStatus().getExtra());
        setTag(instanceInfo.getInstanceStatus().getTags());
        setServiceName(instanceInfo.getServiceName());
        setStatus(instanceInfo.getInstanceStatus().getStatus());
        setLoad(instanceInfo.getInstanceLoad().getLoad());
    }

    public String getExtra() {
        return extra;
    }

    public int getLoad() {
        return load;
    }

    public int getPort() {
        return port;
    }

    public int getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
