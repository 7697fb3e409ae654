/*
 * Client-side queries to a naming agent. Each public method validates the service name and
 * timeout, then builds a protobuf request. It passes the request bytes to
 * BNSNamedAgent.pingPongWithRetry along with a request and response message-type pair, parses the
 * reply, and turns a nonzero retcode into a BNSException. The one-argument overloads delegate with
 * DEFAULT_TIMEOUT_MS. Results come back as a flattened BNSSimpleInstance list of trusted hosts, a
 * BNSInstance list with full instance data, or a plain configuration string. The class holds no
 * per-object state; it shares only the public static constants.
 */
package com.baidu.noah.naming;

import com.baidu.noah.naming.BNSException.BNS_ERROR;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingAuthRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingAuthResponse;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingResponse;
import com.baidu.noah.naming.msg.NamingProtos.LocalServiceConfRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalServiceConfResponse;
import com.baidu.noah.naming.msg.ServiceProtos.HostIpPair;
import com.baidu.noah.naming.msg.ServiceProtos.InstanceInfo;
import com.baidu.noah.naming.msg.ServiceProtos.ServiceHostList;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class BNSClient {
   // 超时以ms为单位.
    public static int DEFAULT_TIMEOUT_MS = 1500;

    /**
     * Message-type ids written into BNSHead.id. Each request type is paired with the response type
     * that readBNSMsg insists on: 1 with 3, 2 with 4, and 15 with 16.
     */
    public static short MSG_TYPE_NAMING_REQ = 1;
    public static short MSG_TYPE_AUTH_REQ = 2;
    public static short MSG_TYPE_NAMING_RESP = 3;
    public static short MSG_TYPE_AUTH_RESP = 4;
    public static short MSG_TYPE_CONF_REQ = 15;
    public static short MSG_TYPE_CONF_RESP = 16;

    /**
     * Agent retcodes with their own BNS_ERROR mapping; any other nonzero retcode becomes
     * BNS_RET_UNKNOWN, and the configuration query maps only -1.
     */
    public static int RET_CODE_SERVICE_NOTEXIST = -1;
    public static int RET_CODE_BEYOND_THRESHOLD = -16;

    /**
     *
     * @param serviceName
     * @return 可信IP列表（简版）
     * @throws BNSException 可能产生无法连接agent、无法获得有效结果、无法达到按时完成结果的异常
     * 该接口只返回简单的IP地址列表，用于可信通信。
     */
    public List<BNSSimpleInstance> getAuthInstanceByService(String serviceName) throws BNSException {
        return getAuthInstanceByService(serviceName, DEFAULT_TIMEOUT_MS);
    }

    /**
     *
     * @param serviceName
     * @param timeoutMs 操作的超时 默认 1500ms，即1.5秒
     * @return 可信IP列表（简版）
     * @throws BNSException 可能产生无法连接agent、无法获得有效结果、无法达到按时完成结果的异常
     * 该接口只返回简单的IP地址列表，用于可信通信。
     */
    public List<BNSSimpleInstance> getAuthInstanceByService(String serviceName, int timeoutMs) throws BNSException {
        // Null or empty names and timeouts below 1 are rejected before any network work. Timeouts
        // from 1 to 499 are then raised to 500, so a call with 200 runs with a 500 ms budget.
        if (serviceName == null || serviceName.isEmpty() || timeoutMs < 1) {
            throw new BNSException(BNS_ERROR.BNS_INPUT_ERROR_PARAM);
        }
        if (timeoutMs < 500) {
            timeoutMs = 500;
        }

        // All is always true and pid always 0; only the service name varies between calls.
        final LocalNamingAuthRequest request = LocalNamingAuthRequest.newBuilder()
                .setAll(true)
                .setPid(0)
                .setServiceName(serviceName).build();

        byte[] requestBodyBytes = request.toByteArray();
        // Blocks until an agent answers with MSG_TYPE_AUTH_RESP or the budget runs out; transport
        // and timeout failures arrive as BNSException from the agent layer.
        byte[] respBodyByte = BNSNamedAgent.pingPongWithRetry(requestBodyBytes, MSG_TYPE_AUTH_REQ, MSG_TYPE_AUTH_RESP, timeoutMs);
        LocalNamingAuthResponse responsePb = null;
        try {
            // A body that is not a valid response message is reported as a communication error,
            // not as a timeout.
            responsePb = LocalNamingAuthResponse.parseFrom(respBodyByte);
        } catch (InvalidProtocolBufferException e) {
            throw new BNSException(BNS_ERROR.BNS_TALK_TO_AGENT_ERROR, "Parse recv data error:" + e.getMessage());
        }
        // Example: retcode -1 gives BNS_SERVICE_NOTEXIST with an empty extra message, while
        // retcode -7 gives BNS_RET_UNKNOWN with a message that carries -7.
        if (responsePb.getRetcode() != 0) {
            BNS_ERROR errorCode;
            String msg = "";
            if (responsePb.getRetcode() == RET_CODE_SERVICE_NOTEXIST) {
                errorCode = BNS_ERROR.BNS_SERVICE_NOTEXIST;
            } else if (responsePb.getRetcode() == RET_CODE_BEYOND_THRESHOLD) {
                errorCode = BNS_ERROR.BNS_SERVICE_BEYOND_THRESHOLD;
            } else {
                errorCode = BNS_ERROR.BNS_RET_UNKNOWN;
                msg = "Unkow retCode from naming-agent:" + responsePb.getRetcode();
            }

            throw new BNSException(errorCode, msg);
        }
        // Trusted hosts come grouped by service. The nested loops flatten them so each host pair
        // becomes one entry tagged with its group's service name; groups of 3 and 2 hosts give 5
        // entries.
        List<ServiceHostList> serviceHostList = responsePb.getTrustedServicesList();

        List<BNSSimpleInstance> result = new ArrayList<BNSSimpleInstance>();
        for (ServiceHostList hostList : serviceHostList) {
            for (HostIpPair host : hostList.getHostIpPairList()) {
                BNSSimpleInstance simpleInstance = new BNSSimpleInstance();
                simpleInstance.setServiceName(hostList.getServiceName());
                simpleInstance.setHostName(host.getHostName());
                // The agent's host IP is stored as the packed int that getDottedIP later splits
                // into octets.
                simpleInstance.setIp(host.getHostIp());
                result.add(simpleInstance);
            }
        }
        // An empty trusted list from the agent yields an empty list, not an exception.
        return result;
    }

    /**
     *
     * @param serviceName
     * @return 实例列表
     * @throws BNSException 可能产生无法连接agent、无法获得有效结果、无法达到按时完成结果的异常
     */
    public List<BNSInstance> getInstanceByService(String serviceName) throws BNSException {
        return getInstanceByService(serviceName, DEFAULT_TIMEOUT_MS);
    }

    /**
     *
     * @param serviceName
     * @param timeoutMs 操作的超时 默认 1500ms，即1.5秒
     * @return 实例列表
     * @throws BNSException 可能产生无法连接agent、无法获得有效结果、无法达到按时完成结果的异常
     */
    public List<BNSInstance> getInstanceByService(String serviceName, int timeoutMs) throws BNSException {
        // Uses the same input checks and 500 ms floor as the trusted-list query.
        if (serviceName == null || serviceName.isEmpty() || timeoutMs < 1) {
            throw new BNSException(BNS_ERROR.BNS_INPUT_ERROR_PARAM);
        }

        if (timeoutMs < 500) {
            timeoutMs = 500;
        }

        final LocalNamingRequest request = LocalNamingRequest.newBuilder()
                .setAll(true)
                .setPid(0)
                .setServiceName(serviceName).build();

        byte[] requestBodyBytes = request.toByteArray();
        // Uses the naming type pair, so a reply of any other type counts as a bad exchange and is
        // retried until the deadline.
        byte[] respBodyByte = BNSNamedAgent.pingPongWithRetry(requestBodyBytes, MSG_TYPE_NAMING_REQ, MSG_TYPE_NAMING_RESP, timeoutMs);
        LocalNamingResponse responsePb = null;
        try {
            responsePb = LocalNamingResponse.parseFrom(respBodyByte);
        } catch (InvalidProtocolBufferException e) {
            throw new BNSException(BNS_ERROR.BNS_TALK_TO_AGENT_ERROR, "Parse recv data error:" + e.getMessage());
        }
        // Uses the same retcode mapping as the trusted-list query.
        if (responsePb.getRetcode() != 0) {
            BNS_ERROR errorCode;
            String msg = "";
            if (responsePb.getRetcode() == RET_CODE_SERVICE_NOTEXIST) {
                errorCode = BNS_ERROR.BNS_SERVICE_NOTEXIST;
            } else if (responsePb.getRetcode() == RET_CODE_BEYOND_THRESHOLD) {
                errorCode = BNS_ERROR.BNS_SERVICE_BEYOND_THRESHOLD;
            } else {
                errorCode = BNS_ERROR.BNS_RET_UNKNOWN;
                msg = "Unkow retCode from naming-agent:" + responsePb.getRetcode();
            }

            throw new BNSException(errorCode, msg);
        }
        List<InstanceInfo> instanceInfoList = responsePb.getInstanceInfoList();
        List<BNSInstance> result = new ArrayList<BNSInstance>();
        for (InstanceInfo instanceInfo : instanceInfoList) {
            // Each InstanceInfo becomes exactly one BNSInstance, in the agent's order.
            BNSInstance instance = new BNSInstance(instanceInfo);
            result.add(instance);
        }
        return result;
    }


    /**
     * @param serviceName
     * @return 服务配置
     * @throws BNSException 可能产生无法连接agent、无法获得有效结果、无法达到按时完成结果的异常
     */
    public String getServiceConf(String serviceName) {
        // Declares no checked exception, but BNSException is unchecked, so every failure listed in
        // the doc still propagates.
        return getServiceConf(serviceName, DEFAULT_TIMEOUT_MS);
    }

    /**
     * @param serviceName
     * @param timeoutMs 操作的超时 默认 1500ms，即1.5秒
     * @return 服务配置
     * @throws BNSException 可能产生无法连接agent、无法获得有效结果、无法达到按时完成结果的异常
     */
    public String getServiceConf(String serviceName, int timeoutMs) {
        if (serviceName == null || serviceName.isEmpty() || timeoutMs < 1) {
            //参数非法
            throw new BNSException(BNS_ERROR.BNS_INPUT_ERROR_PARAM);
        }
        if (timeoutMs < 500) {
            timeoutMs = 500;
        }

        // Pid is sent as -1 here, while the instance queries send 0.
        final LocalServiceConfRequest request = LocalServiceConfRequest.newBuilder()
                .setPid(-1)
                .setServiceName(serviceName).build();

        byte[] requestBodyBytes = request.toByteArray();
        byte[] respBodyByte = BNSNamedAgent.pingPongWithRetry(requestBodyBytes, MSG_TYPE_CONF_REQ, MSG_TYPE_CONF_RESP, timeoutMs);
        LocalServiceConfResponse responsePb = null;
        try {
            responsePb = LocalServiceConfResponse.parseFrom(respBodyByte);
        } catch (InvalidProtocolBufferException e) {
            //解析响应的PB出错
            throw new BNSException(BNS_ERROR.BNS_TALK_TO_AGENT_ERROR, "Parse recv data error:" + e.getMessage());
        }
        // Only -1 has its own error here; -16 and every other nonzero code fall into
        // BNS_RET_UNKNOWN.
        if (responsePb.getRetcode() != 0) {
            //返回错误码非0
            BNS_ERROR errorCode;
            String msg = "";
            if (responsePb.getRetcode() == RET_CODE_SERVICE_NOTEXIST) {
                errorCode = BNS_ERROR.BNS_SERVICE_NOTEXIST;
            } else {
                errorCode = BNS_ERROR.BNS_RET_UNKNOWN;
                msg = "Unkow retCode from naming-agent:" + responsePb.getRetcode();
            }

            throw new BNSException(errorCode, msg);
        }
        // Returns the configuration text carried in the reply's service info.
        return responsePb.getServiceInfo().getServiceConf();
    }
}
