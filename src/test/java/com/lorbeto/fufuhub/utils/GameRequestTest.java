package com.lorbeto.fufuhub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** allocateResource against ResourceServiceStandIn, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GameRequestTest {
    /**
     * Callbacks run on the HTTP client's threads while the test thread reads this list, hence a
     * copy-on-write list. Entries read "success <body>" or "fail <message>".
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /** Runs allocateResource until the host's client has no call left, and keeps what reached the callback. */
    private void allocate() throws InterruptedException {
        // The dispatcher's idle callback counts this down. The await gives up after 30 seconds,
        // and the assertTrue then fails the test instead of letting it hang.
        CountDownLatch idle = new CountDownLatch(1);
        OkHttpRequest.getOkHttpClient(GameRequest.APPLY_RESOURCE_ALLOCATE_API).dispatcher()
                .setIdleCallback(idle::countDown);
        new GameRequest().allocateResource(new GameRequest.ResalutCallback() {
            @Override
            public void onFail(String error) {
                results.add("fail " + error);
            }

            @Override
            public void onSuccess(String result) {
                results.add("success " + result);
            }
        });
        assertTrue(idle.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void appliesThenHandsTheQueriedBodyToOnSuccess() throws Exception {
        try (ResourceServiceStandIn service = new ResourceServiceStandIn(1)) {
            allocate();
            assertEquals(List.of("success {\"session_id\":\"test1111111\",\"ip\":\"127.0.1.1\"}"), results);
            assertEquals(2, service.server.getRequestCount());
        }
    }

    @Test
    public void aNon2xxApplyCallsOnFail() throws Exception {
        // Built with 0, the apply is answered with 503. The failure text is "HTTP 503", and no
        // second request is made.
        try (ResourceServiceStandIn service = new ResourceServiceStandIn(0)) {
            allocate();
            assertEquals(List.of("fail HTTP 503"), results);
            assertEquals(1, service.server.getRequestCount());
        }
    }

    @Test
    public void aFailedOrUnreadableReplyCallsOnFail() throws Exception {
        try (ResourceServiceStandIn service = new ResourceServiceStandIn(1)) {
            // A queue dispatcher serves replies in order, so each allocation below takes two of
            // them: an ok apply reply, then the reply under test. Each pair is queued just before
            // its allocate call.
            QueueDispatcher replies = new QueueDispatcher();
            service.server.setDispatcher(replies);
            String ok = "{\"ret\":{\"code\":0}}";
            replies.enqueueResponse(new MockResponse().setBody(ok));
            // A ret code other than 0 fails with the ret's msg, here "no desktop".
            replies.enqueueResponse(new MockResponse().setBody("{\"ret\":{\"code\":1001,\"msg\":\"no desktop\"}}"));
            allocate();
            replies.enqueueResponse(new MockResponse().setBody(ok));
            replies.enqueueResponse(new MockResponse().setResponseCode(404).setBody(ok));
            allocate();
            replies.enqueueResponse(new MockResponse().setBody(ok));
            replies.enqueueResponse(new MockResponse().setBody(""));
            allocate();
            replies.enqueueResponse(new MockResponse().setBody(ok));
            replies.enqueueResponse(new MockResponse().setBody("not json"));
            allocate();
            assertEquals(4, results.size());
            assertEquals(List.of("fail no desktop", "fail HTTP 404", "fail empty response"),
                    results.subList(0, 3));
            // The wording for a non-JSON reply is not fixed, so only the prefix is checked. The
            // entry itself is the assertion's failure text.
            assertTrue(results.get(3), results.get(3).startsWith("fail "));
        }
    }

    @Test
    public void aRefusedConnectionCallsOnFail() throws Exception {
        new ResourceServiceStandIn(1).close();
        allocate();
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("fail Failed to connect"));
    }
}
