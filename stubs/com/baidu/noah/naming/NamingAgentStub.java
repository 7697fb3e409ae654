/*
 * Stand-in for the BNS naming agent, a server that can't be had here. It is not part of the library's jar.
 * It reads services from a plain text data file (format in stubs/sample-services.txt), listens on
 * 127.0.0.1 and answers one request a connection, framed with BNSHead as the library frames it.
 * Usage: NamingAgentStub DATA_FILE [PORT], port 793 by default.
 */
package com.baidu.noah.naming;

import com.baidu.noah.naming.msg.NamingProtos.LocalNamingAuthRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingAuthResponse;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingResponse;
import com.baidu.noah.naming.msg.NamingProtos.LocalServiceConfRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalServiceConfResponse;
import com.baidu.noah.naming.msg.ServiceProtos.HostIpPair;
import com.baidu.noah.naming.msg.ServiceProtos.InstanceInfo;
import com.baidu.noah.naming.msg.ServiceProtos.InstanceLoad;
import com.baidu.noah.naming.msg.ServiceProtos.InstanceStatus;
import com.baidu.noah.naming.msg.ServiceProtos.ServiceHostList;
import com.baidu.noah.naming.msg.ServiceProtos.ServiceInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NamingAgentStub implements Runnable {
    private final Set<String> services = new HashSet<String>();
    private final List<InstanceInfo> instances = new ArrayList<InstanceInfo>();
    private final Map<String, List<String>> trusted = new HashMap<String, List<String>>();
    private final Map<String, String> confs = new HashMap<String, String>();
    final ServerSocket server;

    public NamingAgentStub(String dataFile, int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) {
                continue;
            }
            services.add(f[1]);
            if (f[0].equals("instance")) {
                int ip = 0;
                for (String part : f[3].split("\\.")) {
                    ip = (ip << 8) | Integer.parseInt(part);
                }
                instances.add(InstanceInfo.newBuilder().setServiceName(f[1]).setHostName(f[2]).setHostIp(ip)
                        .setInstanceStatus(InstanceStatus.newBuilder().setPort(Integer.parseInt(f[4]))
                                .setStatus(Integer.parseInt(f[5])).setTags(f[6]).setExtra(f[7]))
                        .setInstanceLoad(InstanceLoad.newBuilder().setLoad(Integer.parseInt(f[8]))).build());
            } else if (f[0].equals("trust")) {
                if (!trusted.containsKey(f[1])) {
                    trusted.put(f[1], new ArrayList<String>());
                }
                trusted.get(f[1]).add(f[2]);
            } else if (f[0].equals("conf")) {
                String text = line.trim().split("\\s+", 3)[2];
                confs.put(f[1], confs.containsKey(f[1]) ? confs.get(f[1]) + "\n" + text : text);
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                // closed, or a client that broke off: go on with the next
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] headBytes = new byte[BNSHead.HEAD_LEN];
        in.readFully(headBytes);
        BNSHead head = BNSHead.fromBytes(headBytes);
        if (head.magic_num != BNSHead.MAGIC_NUM || head.body_len < 0 || head.body_len > BNSHead.MAX_BODY_LEN) {
            return;
        }
        byte[] body = new byte[head.body_len];
        in.readFully(body);

        byte[] answer;
        short type;
        if (head.id == BNSClient.MSG_TYPE_NAMING_REQ) {
            String name = LocalNamingRequest.parseFrom(body).getServiceName();
            answer = LocalNamingResponse.newBuilder().setRetcode(retcode(name))
                    .addAllInstanceInfo(instancesOf(name)).build().toByteArray();
            type = BNSClient.MSG_TYPE_NAMING_RESP;
        } else if (head.id == BNSClient.MSG_TYPE_AUTH_REQ) {
            String name = LocalNamingAuthRequest.parseFrom(body).getServiceName();
            LocalNamingAuthResponse.Builder response = LocalNamingAuthResponse.newBuilder().setRetcode(retcode(name));
            if (trusted.containsKey(name)) {
                for (String trustedName : trusted.get(name)) {
                    ServiceHostList.Builder hosts = ServiceHostList.newBuilder().setServiceName(trustedName);
                    for (InstanceInfo info : instancesOf(trustedName)) {
                        hosts.addHostIpPair(HostIpPair.newBuilder().setHostName(info.getHostName()).setHostIp(info.getHostIp()));
                    }
                    response.addTrustedServices(hosts);
                }
            }
            answer = response.build().toByteArray();
            type = BNSClient.MSG_TYPE_AUTH_RESP;
        } else if (head.id == BNSClient.MSG_TYPE_CONF_REQ) {
            String name = LocalServiceConfRequest.parseFrom(body).getServiceName();
            LocalServiceConfResponse.Builder response = LocalServiceConfResponse.newBuilder().setRetcode(retcode(name));
            if (confs.containsKey(name)) {
                response.setServiceInfo(ServiceInfo.newBuilder().setServiceConf(confs.get(name)));
            }
            answer = response.build().toByteArray();
            type = BNSClient.MSG_TYPE_CONF_RESP;
        } else {
            return;
        }
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        BNSNamedAgent.writeBNSMsg(out, answer, type);
        out.flush();
    }

    private int retcode(String serviceName) {
        return services.contains(serviceName) ? 0 : BNSClient.RET_CODE_SERVICE_NOTEXIST;
    }

    private List<InstanceInfo> instancesOf(String serviceName) {
        List<InstanceInfo> result = new ArrayList<InstanceInfo>();
        for (InstanceInfo info : instances) {
            if (info.getServiceName().equals(serviceName)) {
                result.add(info);
            }
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: NamingAgentStub DATA_FILE [PORT]");
            System.exit(2);
        }
        NamingAgentStub agent = new NamingAgentStub(args[0],
                args.length > 1 ? Integer.parseInt(args[1]) : BNSNamedAgent.LOCAL_NAMED_PORT);
        System.out.println("naming-agent stand-in listening on 127.0.0.1:" + agent.server.getLocalPort());
        agent.run();
    }
}
