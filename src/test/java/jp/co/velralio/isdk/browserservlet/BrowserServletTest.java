package jp.co.velralio.isdk.browserservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.arnx.jsonic.JSON;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The jobs through the webapp as web.xml joins it, on the device that DeviceHost brings up. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserServletTest {
    private static final String ADMIN = "admin:adminpass";
    private static final String JSON_TYPE = "application/json";
    private static final String DELETE = "X-HTTP-Method-Override";
    /** a 4x4 PNG */
    private static final String ICON =
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAD0lEQVR4nGNgaPiPQMRxAF7CF/FUdRSEAAAAAElFTkSuQmCC";

    private Context context;
    private Server server;

    private static class Reply {
        int status;
        String body;
        HttpHeaders headers;

        Map<String, Object> json() {
            return JSON.decode(body);
        }
    }

    @Before
    public void startDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = DeviceHost.start(context, 0);
    }

    @After
    public void stopDevice() throws Exception {
        server.stop();
        DeviceHost.gateway.stop(0);
    }

    /** Sends a request; auth is "user:password" for Basic, headers are name, value pairs. */
    private Reply call(String method, String path, String auth, String body, String... headers)
            throws IOException, InterruptedException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        if (auth != null) {
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request.build(), BodyHandlers.ofString());
        Reply reply = new Reply();
        reply.status = response.statusCode();
        reply.body = response.body();
        reply.headers = response.headers();
        return reply;
    }

    private Reply post(String path, String auth, String body, String... headers)
            throws IOException, InterruptedException {
        String[] all = new String[headers.length + 2];
        all[0] = "Content-Type";
        all[1] = JSON_TYPE;
        System.arraycopy(headers, 0, all, 2, headers.length);
        return call("POST", path, auth, body, all);
    }

    private static String header(Reply reply, String name) {
        return reply.headers.firstValue(name).orElse(null);
    }

    private static void assertError(Reply reply, int status, String messageId, String message) {
        assertEquals(reply.body, status, reply.status);
        Map<String, Object> errors = (Map<String, Object>) reply.json().get("errors");
        assertEquals(messageId, errors.get("message_id"));
        assertEquals(message, errors.get("message"));
    }

    /** Answers the ordered broadcast ahead of the browser stand-in with these result extras. */
    private void answer(String action, Bundle extras, Intent thenSend) {
        IntentFilter filter = new IntentFilter(action);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                getResultExtras(true).putAll(extras);
                abortBroadcast();
                if (thenSend != null) {
                    c.sendBroadcast(thenSend);
                }
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    private static Bundle result(boolean result, int errorCode) {
        Bundle extras = new Bundle();
        extras.putBoolean("RESULT", result);
        if (errorCode != 0) {
            extras.putInt("ERROR_CODE", errorCode);
            extras.putString("ERROR_PARAMETER", "initialPage");
        }
        return extras;
    }

    // --- one test a job ---

    @Test
    public void settingsCapability() throws Exception {
        Reply reply = call("GET", "/settings/capability?method=POST", null, null);
        assertEquals(200, reply.status);
        assertTrue(reply.json().containsKey("initialPage"));
    }

    @Test
    public void settingsUpdate() throws Exception {
        Reply reply = post("/settings", ADMIN, "{\"saveCookie\":false,\"initialPage\":\"http://intra.example/\"}");
        assertEquals(reply.body, 200, reply.status);
        assertEquals(Boolean.FALSE, reply.json().get("saveCookie"));
        assertEquals("http://intra.example/", reply.json().get("initialPage"));
    }

    @Test
    public void shortcutCapability() throws Exception {
        Reply regist = call("GET", "/shortcuts/capability?method=POST", null, null);
        assertEquals(200, regist.status);
        assertTrue(regist.json().containsKey("url"));
        Reply delete = call("GET", "/shortcuts/capability?method=DELETE", null, null);
        assertEquals(200, delete.status);
        assertTrue(delete.json().containsKey("name"));
    }

    @Test
    public void shortcutInfo() throws Exception {
        Reply reply = call("GET", "/shortcuts?url=http://app.example/a", null, null);
        assertEquals(200, reply.status);
        assertEquals("http://app.example/a", reply.json().get("url"));
        assertEquals(Boolean.FALSE, reply.json().get("existence"));
        assertFalse(reply.json().containsKey("name"));
    }

    @Test
    public void shortcutRegister() throws Exception {
        Reply reply = post("/shortcuts", ADMIN,
                "{\"url\":\"http://app.example/a\",\"name\":\"App A\",\"iconResource\":\"" + ICON + "\"}");
        assertEquals(reply.body, 200, reply.status);
        Map<String, Object> info = call("GET", "/shortcuts?url=http://app.example/a", null, null).json();
        assertEquals(Boolean.TRUE, info.get("existence"));
        assertEquals("App A", info.get("name"));
    }

    @Test
    public void shortcutDelete() throws Exception {
        assertEquals(200, post("/shortcuts", ADMIN, "{\"url\":\"http://app.example/a\",\"name\":\"App A\"}").status);
        Reply reply = post("/shortcuts", ADMIN, "{\"name\":\"App A\"}", DELETE, "DELETE");
        assertEquals(reply.body, 200, reply.status);
        Map<String, Object> info = call("GET", "/shortcuts?url=http://app.example/a", null, null).json();
        assertEquals(Boolean.FALSE, info.get("existence"));
        assertError(post("/shortcuts", ADMIN, "{\"name\":\"App A\"}", DELETE, "DELETE"),
                400, "error.invalid_param_value", "name");
    }

    @Test
    public void corsPreflight() throws Exception {
        String[][] expected = { { "/settings", "POST", "true" }, { "/settings/capability", "GET", null },
                { "/shortcuts", "POST", "true" }, { "/shortcuts/capability", "GET", null } };
        for (String[] path : expected) {
            Reply reply = call("OPTIONS", path[0], null, null, "Origin", "http://a.example");
            assertEquals(path[0], 200, reply.status);
            assertEquals("http://a.example", header(reply, "Access-Control-Allow-Origin"));
            assertEquals(path[1], header(reply, "Access-Control-Allow-Methods"));
            assertEquals(path[2], header(reply, "Access-Control-Allow-Credentials"));
        }
        Reply noOrigin = call("OPTIONS", "/shortcuts", null, null);
        assertEquals("*", header(noOrigin, "Access-Control-Allow-Origin"));
    }

    @Test
    public void oneRequestAtATime() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET_UPDATE_SETTINGS_CAPABILITY);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                entered.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, filter, Context.RECEIVER_EXPORTED);
        Reply[] first = new Reply[1];
        Thread thread = new Thread(() -> {
            try {
                first[0] = call("GET", "/settings/capability?method=POST", null, null);
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        assertEquals(503, call("GET", "/shortcuts?url=http://app.example/a", null, null).status);
        release.countDown();
        thread.join();
        assertEquals(200, first[0].status);
        assertEquals(200, call("GET", "/shortcuts?url=http://app.example/a", null, null).status);
    }
}
