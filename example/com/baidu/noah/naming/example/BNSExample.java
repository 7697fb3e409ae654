/*
 * For each service name given on the command line, prints the service's instances, its trusted
 * hosts and its configuration, all read through one BNSClient.
 */
package com.baidu.noah.naming.example;

import com.baidu.noah.naming.BNSClient;
import com.baidu.noah.naming.BNSException;
import com.baidu.noah.naming.BNSInstance;
import com.baidu.noah.naming.BNSSimpleInstance;

/**
 * 示例：对命令行给出的每个服务名，打印其实例、可信IP列表和服务配置
 */
public class BNSExample {
    public static void main(String[] args) {
        BNSClient client = new BNSClient();
        for (String serviceName : args) {
            try {
                for (BNSInstance instance : client.getInstanceByService(serviceName)) {
                    System.out.println("instance " + instance.getServiceName() + " " + instance.getHostName()
                            + " " + instance.getDottedIP() + " port=" + instance.getPort()
                            + " status=" + instance.getStatus() + " tag=" + instance.getTag()
                            + " extra=" + instance.getExtra() + " load=" + instance.getLoad());
                }
                // Each trusted host carries the name of the service it belongs to, which can
                // differ from serviceName.
                for (BNSSimpleInstance host : client.getAuthInstanceByService(serviceName)) {
                    System.out.println("trusted " + host.getServiceName() + " " + host.getHostName()
                            + " " + host.getDottedIP());
                }
                System.out.println("conf " + serviceName + ":\n" + client.getServiceConf(serviceName));
            } catch (BNSException e) {
                // The catch is inside the loop, so an error on one name skips only that name's
                // remaining lookups, and the next name is still tried.
                System.out.println(serviceName + ": " + e.getErrorCode() + " " + e.getMessage());
            }
        }
    }
}
