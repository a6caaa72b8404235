/*
 * Checks DebugConfig while a mouse-mode game runs. Reset clears the test config and the LS log
 * flag but keeps the render type and the flow log, which holds only the newest 20 entries.
 * Enabling the LS log posts a fixed set of debug options with the session's flowId to the
 * session's LS host over HTTPS. The toast that follows reports success, the server's nonzero code,
 * or a failed connection.
 */
package com.draletro.core.datacenter;

import static org.junit.Assert.assertEquals;

import com.lorbeto.fufuhub.host.HostTest;
import com.lorbeto.fufuhub.utils.ResourceServiceStandIn;
import com.telvatra.virtualtouch.input.manager.InputControlManager;

import org.junit.Test;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;

public class DebugConfigTest extends HostTest {

    @Test
    public void resetKeepsRenderAndFlowLogsTheFlowLogKeepsTheLast20AndLsLogPostsToTheSessionsLsHost() throws Exception {
        startGame(InputControlManager.MODE_MOUSE);
        DebugConfig debug = DataCenter.getInstance().getDebugConfig();
        // Adds 21 entries so that the 20-entry cap has to drop the oldest one, step 1.
        for (int i = 1; i <= 21; i++) debug.addFlowLog("step " + i);
        debug.setRenderType(2);
        debug.setTestConfig(5);
        debug.lsLogEnabled = true;
        debug.reset();
        assertEquals("0 false 2 20", debug.testConfig + " " + debug.lsLogEnabled + " " + debug.getRenderType() + " " + debug.flowLogs.size());
        // Each entry is preceded by a newline, so the first seven characters are "\n" plus "step
        // 2", now the oldest entry.
        assertEquals("\nstep 2", debug.getFlowLog().substring(0, 7));

        // The session's LS host, set to a loopback stand-in over HTTPS.
        MockWebServer ls = new MockWebServer();
        ls.useHttps(new HandshakeCertificates.Builder().heldCertificate(ResourceServiceStandIn.trustedCertificate("localhost"))
                .build().sslSocketFactory(), false);
        // The two queued replies answer the two calls in order: code 0 gives the success toast,
        // and code 7 gives a failure toast that carries the 7.
        ls.enqueue(new MockResponse().setBody("{\"code\":0}"));
        ls.enqueue(new MockResponse().setBody("{\"code\":7}"));
        // Port 0 lets the system choose a free port, which is then given to the session.
        ls.start(InetAddress.getLoopbackAddress(), 0);
        DataCenter.getInstance().getSession().flowId = "flow-1";
        DataCenter.getInstance().getSession().setLsAddress("localhost", ls.getPort());
        try {
            debug.enableLsLog(true);
            // Waits up to five seconds for the post to reach the server.
            RecordedRequest request = ls.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST /lsSetoptions", request.getMethod() + " " + request.getPath());
            assertEquals("{\"flowId\":\"flow-1\",\"options\":{\"debugMouseButton\":1,\"debugMouseCursorInfo\":1,"
                    + "\"debugMouseMoveSmooth\":1,\"debugTouchEvnet\":1,\"debugControlInput\":1}}",
                    request.getBody().readUtf8());
            assertEquals("toast: 开启LS日志成功\n", awaitToast());
            debug.enableLsLog(true);
            assertEquals("toast: 开启LS日志失败,code7\n", awaitToast());
        } finally {
            ls.shutdown();
        }
        // After shutdown nothing listens on that port, so the call fails with retCode-1; the
        // message part varies and is stripped before comparing.
        debug.enableLsLog(true);
        assertEquals("a refused connection", "toast: 开启LS日志失败,retCode-1", awaitToast().replaceAll(",msg:.*\n", ""));
    }

    /**
     * Sleeps 25 ms and steps once per round, for at most 400 rounds (about 10 s), collecting
     * everything printed until some output contains "toast".
     */
    private String awaitToast() throws InterruptedException {
        String seen = "";
        for (int i = 0; i < 400 && !seen.contains("toast"); i++) {
            Thread.sleep(25);
            seen += step("idle 1");
        }
        return seen;
    }
}
