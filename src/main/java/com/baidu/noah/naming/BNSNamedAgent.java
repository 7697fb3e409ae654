/*
 * Low-level TCP transport to a naming agent. pingPongWithRetry loops until a deadline, alternating
 * between the local and remote agent addresses. On each attempt, pingPong opens a new socket,
 * writes a BNSHead plus body through writeBNSMsg, reads one reply through readBNSMsg and closes
 * the socket. Any failure before the deadline just starts the next attempt; after it, the failure
 * is thrown as a BNSException. The address and port fields are public mutable statics shared by
 * every call.
 */
package com.baidu.noah.naming;

import com.baidu.noah.naming.BNSException.BNS_ERROR;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

/**
 * BNS NamedAgent
 */
class BNSNamedAgent {
    public static String LOCAL_NAMED_ADDR = "127.0.0.1";
    public static int LOCAL_NAMED_PORT = 793;
    public static String REMOTE_NAMED_ADDR = "remote-agent.example";
    public static int REMOTE_NAMED_PORT = 793;

   public static byte[] pingPongWithRetry(byte[] requestBodyBytes, short requestMsgType,
                                               short expectResponseType, int timeoutMsSum) throws BNSException {
        // The deadline is fixed once, so time spent in earlier attempts reduces what is left for
        // later ones.
        long expiredTime = System.currentTimeMillis() + timeoutMsSum;
        int triedTime = 0;

        String targetHost = LOCAL_NAMED_ADDR;
        int targetPort = LOCAL_NAMED_PORT;

        // 本地与远程agent交替重试，直到超时
        while (System.currentTimeMillis() < expiredTime) {
            // Even attempts go to the local agent and odd ones to the remote one, so three tries
            // run local, remote, local.
            if (triedTime % 2 == 1) {
                targetHost = REMOTE_NAMED_ADDR;
                targetPort = REMOTE_NAMED_PORT;
            } else {
                targetHost = LOCAL_NAMED_ADDR;
                targetPort = LOCAL_NAMED_PORT;
            }



            triedTime++;
            try {
                // Each attempt receives the whole timeoutMsSum rather than the time remaining, so
                // its connect and read limits derive from the full budget.
                return pingPong(targetHost, targetPort, requestBodyBytes, requestMsgType, expectResponseType, timeoutMsSum);
            } catch (IOException e) {
                if (System.currentTimeMillis() < expiredTime) {
                    continue;
                } else {
                    throw new BNSException(BNS_ERROR.BNS_INTERACT_TIMEOUT_ERROR, e.getMessage());
                }
            } catch (BNSException e) {
                if (System.currentTimeMillis() < expiredTime) {
                    // maybe it is a invalid naming-agent
                    continue;
                } else {
                    throw e;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() < expiredTime) {
                    // maybe it is a invalid naming-agent
                    continue;
                } else {
                    throw new BNSException(BNS_ERROR.BNS_INTERACT_TIMEOUT_ERROR, e.getMessage());
                }
            }
        }

        // Reached when the deadline passes between a caught failure and the next loop check, or
        // when the budget is not positive.
        throw new BNSException(BNS_ERROR.BNS_INTERACT_TIMEOUT_ERROR, "Timeout at last");
    }

    protected static byte[] pingPong(String host, int port, byte[] requestBodyBytes, short requestMsgType,
                                               short expectResponseType, int timeoutMs) throws IOException, BNSException {
        Socket agentSocket = new Socket();
        try {
            InetSocketAddress agentAddress = new InetSocketAddress(host, port);
            // Connect gets a third of the budget and each blocking read half; 1500 ms gives a 500
            // ms connect limit and a 750 ms read limit.
            agentSocket.connect(agentAddress, timeoutMs / 3);
            agentSocket.setSoTimeout(timeoutMs / 2);

            OutputStream os = agentSocket.getOutputStream();
            writeBNSMsg(os, requestBodyBytes, requestMsgType);

            InputStream is = agentSocket.getInputStream();
            // blocking
            return readBNSMsg(is, expectResponseType);
        } finally {
            // The socket is closed on success and on failure, so each connection carries exactly
            // one request and one reply.
            agentSocket.close();
        }
    }

    protected static byte[] readBNSMsg(InputStream is, short expectResponseType) throws IOException {
        byte[] respHeadByte = new byte[BNSHead.HEAD_LEN];
        // The header must arrive in this single read; any count other than 20 is reported as a bad
        // header.
        int readCount = is.read(respHeadByte, 0, BNSHead.HEAD_LEN);
        if (readCount != BNSHead.HEAD_LEN) {
            throw new BNSException(BNS_ERROR.BNS_TALK_TO_AGENT_ERROR, "Bad BNSHead, not enough head len, got" + readCount);
        }

        BNSHead respHead = BNSHead.fromBytes(respHeadByte);
        // The magic and length checks run before the type check, and the length check bounds the
        // allocation below.
        if (respHead == null || respHead.magic_num != BNSHead.MAGIC_NUM
                || respHead.body_len < 0 || respHead.body_len > BNSHead.MAX_BODY_LEN) {
            throw new BNSException(BNS_ERROR.BNS_TALK_TO_AGENT_ERROR, "Bad BNSHead");
        }

        if (respHead.id != expectResponseType) {
            throw new BNSException(BNS_ERROR.BNS_TALK_TO_AGENT_ERROR,
                    "Not expected msg type, expect " + expectResponseType + ", but got" + respHead.id);
        }

        byte[] respBodyByte = new byte[respHead.body_len];
        readCount = 0;
        // The loop keeps reading until body_len bytes arrive; end of stream first raises an error.
        // A body_len of 0 skips the loop and returns an empty array.
        while (readCount < respHead.body_len) {
            int ret = is.read(respBodyByte, readCount, respHead.body_len - readCount);
            if (ret < 0) {
                throw new BNSException(BNS_ERROR.BNS_TALK_TO_AGENT_ERROR, "Shorter body than expected, expect "
                        + respHead.body_len + "B, but got " + readCount + "B");
            }
            readCount += ret;
        }
        return respBodyByte;
    }

    protected static void writeBNSMsg(OutputStream os, byte[] requestBodyBytes, short requestMsgType) throws IOException {
        BNSHead reqHead = new BNSHead();
        reqHead.id = requestMsgType;
        reqHead.version = 0;
        // log_id is random for each request and is never compared with the reply.
        reqHead.log_id = new Random().nextInt();
        // magic_num keeps its field default, so the header is complete without setting it here.
        reqHead.body_len = requestBodyBytes.length;

        byte[] reqHeadByte = reqHead.toBytes();
        os.write(reqHeadByte);
        os.write(requestBodyBytes);
    }
}
