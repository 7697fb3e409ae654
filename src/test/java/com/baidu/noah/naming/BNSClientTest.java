/*
 * Runs the three BNSClient lookups against a NamingAgentStub server loaded from
 * stubs/sample-services.txt, and also covers rejected input, unknown services, a timeout and
 * fallback to the remote agent. Before each test the static addresses in BNSNamedAgent are pointed
 * at that server for the local agent and at an unused loopback port for the remote one. They are
 * restored afterwards because every client reads those shared fields.
 */
package com.baidu.noah.naming;

import com.baidu.noah.naming.BNSException.BNS_ERROR;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The three jobs through BNSClient, against the naming-agent stand-in on the sample data.
 */
public class BNSClientTest {
    private static final int LOCAL_PORT = BNSNamedAgent.LOCAL_NAMED_PORT;
    private static final String REMOTE_ADDR = BNSNamedAgent.REMOTE_NAMED_ADDR;
    private static final int REMOTE_PORT = BNSNamedAgent.REMOTE_NAMED_PORT;

    private final BNSClient client = new BNSClient();
    private NamingAgentStub agent;

    @Before
    public void startAgent() throws IOException {
        // Port 0 lets the system pick a free port. The socket is bound in the constructor, so its
        // port is known and connections queue even before the thread reaches accept.
        agent = new NamingAgentStub("stubs/sample-services.txt", 0);
        new Thread(agent).start();
        BNSNamedAgent.LOCAL_NAMED_PORT = agent.server.getLocalPort();
        // the remote agent: a port on this machine where nothing listens
        BNSNamedAgent.REMOTE_NAMED_ADDR = "127.0.0.1";
        BNSNamedAgent.REMOTE_NAMED_PORT = freePort();
    }

    @After
    public void stopAgent() throws IOException {
        // Closing the socket ends the agent's accept loop, so its thread does not outlive the
        // test.
        agent.server.close();
        BNSNamedAgent.LOCAL_NAMED_PORT = LOCAL_PORT;
        BNSNamedAgent.REMOTE_NAMED_ADDR = REMOTE_ADDR;
        BNSNamedAgent.REMOTE_NAMED_PORT = REMOTE_PORT;
    }

    @Test
    public void instanceLookup() {
        List<BNSInstance> instances = client.getInstanceByService("web.svc");
        // The expected values come from the sample data file, and the assertions rely on instances
        // keeping the order of their lines there.
        assertEquals(2, instances.size());
        BNSInstance first = instances.get(0);
        assertEquals("web.svc", first.getServiceName());
        assertEquals("web-01", first.getHostName());
        assertEquals("10.0.0.11", first.getDottedIP());
        assertEquals(8080, first.getPort());
        assertEquals(0, first.getStatus());
        assertEquals("idc=bj,role=web", first.getTag());
        assertEquals("weight=10", first.getExtra());
        assertEquals(12, first.getLoad());
        assertEquals("web-02", instances.get(1).getHostName());
        assertEquals(1, instances.get(1).getStatus());
    }

    @Test
    public void trustedIpLookup() {
        // Judging by noAgentTimesOut, the second argument bounds the wait in milliseconds; zero is
        // rejected as a bad parameter.
        List<BNSSimpleInstance> hosts = client.getAuthInstanceByService("web.svc", 3000);
        // The result is one flat list: two db.svc hosts, then one cache.svc host, in the order the
        // agent adds trusted services and their hosts.
        assertEquals(3, hosts.size());
        assertEquals("db.svc", hosts.get(0).getServiceName());
        assertEquals("db-01", hosts.get(0).getHostName());
        assertEquals("10.0.1.21", hosts.get(0).getDottedIP());
        assertEquals("10.0.1.22", hosts.get(1).getDottedIP());
        assertEquals("cache.svc", hosts.get(2).getServiceName());
        assertEquals("cache-01", hosts.get(2).getHostName());
    }

    @Test
    public void serviceConf() {
        // The agent joins a service's conf lines with a newline, so the two conf lines for web.svc
        // give this text.
        assertEquals("max_conn = 100\nlog_level = info", client.getServiceConf("web.svc"));
    }

    @Test
    public void badInputIsRejected() {
        assertError(BNS_ERROR.BNS_INPUT_ERROR_PARAM, () -> client.getInstanceByService(""));
        assertError(BNS_ERROR.BNS_INPUT_ERROR_PARAM, () -> client.getInstanceByService("web.svc", 0));
        assertError(BNS_ERROR.BNS_INPUT_ERROR_PARAM, () -> client.getAuthInstanceByService(""));
        assertError(BNS_ERROR.BNS_INPUT_ERROR_PARAM, () -> client.getAuthInstanceByService("web.svc", 0));
        assertError(BNS_ERROR.BNS_INPUT_ERROR_PARAM, () -> client.getServiceConf(""));
        assertError(BNS_ERROR.BNS_INPUT_ERROR_PARAM, () -> client.getServiceConf("web.svc", 0));
    }

    @Test
    public void unknownServiceIsReported() {
        // nosuch.svc is in no data line, so the agent answers RET_CODE_SERVICE_NOTEXIST, and each
        // lookup must report it as BNS_SERVICE_NOTEXIST.
        assertError(BNS_ERROR.BNS_SERVICE_NOTEXIST, () -> client.getInstanceByService("nosuch.svc"));
        assertError(BNS_ERROR.BNS_SERVICE_NOTEXIST, () -> client.getAuthInstanceByService("nosuch.svc"));
        assertError(BNS_ERROR.BNS_SERVICE_NOTEXIST, () -> client.getServiceConf("nosuch.svc"));
    }

    @Test
    public void noAgentTimesOut() throws IOException {
        // Now both ports refuse connections. The call must still last at least its 600 ms and end
        // under 3000 ms, so the client is expected to keep trying until the timeout runs out
        // rather than fail at once.
        BNSNamedAgent.LOCAL_NAMED_PORT = freePort();
        long start = System.currentTimeMillis();
        assertError(BNS_ERROR.BNS_INTERACT_TIMEOUT_ERROR, () -> client.getInstanceByService("web.svc", 600));
        long elapsed = System.currentTimeMillis() - start;
        assertTrue("took " + elapsed + "ms", elapsed >= 600 && elapsed < 3000);
    }

    @Test
    public void remoteAgentAnswersWhenLocalIsDown() throws IOException {
        // Only the remote port reaches the agent now, so the answer shows the client falling back
        // to the remote address.
        BNSNamedAgent.REMOTE_NAMED_PORT = agent.server.getLocalPort();
        BNSNamedAgent.LOCAL_NAMED_PORT = freePort();
        assertEquals("pool_size = 20", client.getServiceConf("db.svc"));
    }

    private static void assertError(BNS_ERROR expected, ThrowingRunnable call) {
        assertEquals(expected, assertThrows(BNSException.class, call).getErrorCode());
    }

    // a port on this machine where nothing listens
    private static int freePort() throws IOException {
        // Binding port 0 takes a free port from the system, and closing leaves it with no
        // listener. getLocalPort still returns the bound number after close.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }
}
