/*
 * Runs each servlet job end to end over real HTTP against the webapp that DeviceHost.start brings
 * up, with a new server for every test from startDevice. call() reads the bound port from the
 * Jetty connector, sends the request with java.net.http and keeps status, body and headers in a
 * Reply whose body JSONIC decodes. Tests steer the device in two ways: answer() registers
 * receivers that overwrite the browser's result extras for one broadcast action, and
 * gatewayAnswers() swaps handlers on DeviceHost.gateway to shape the admin-role check. Most checks
 * then compare the status with the errors.message_id and errors.message pair.
 */
package jp.co.velralio.isdk.browserservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.eclipse.jetty.webapp.WebAppContext;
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
    /**
     * A "user:password" pair for call()'s Basic header; the tests expect it to pass the admin
     * check, for example with a 200 from POST /settings.
     */
    private static final String ADMIN = "admin:adminpass";
    private static final String JSON_TYPE = "application/json";
    /**
     * Added to a POST so the servlets treat it as another method; with "DELETE" a POST to
     * /shortcuts deletes by name, and with "PUT" it is refused.
     */
    private static final String METHOD_OVERRIDE = "X-HTTP-Method-Override";
    /** a 4x4 PNG */
    private static final String ICON =
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAD0lEQVR4nGNgaPiPQMRxAF7CF/FUdRSEAAAAAElFTkSuQmCC";

    /**
     * Receivers registered here, including the ones some tests never unregister, end with the
     * test, because Robolectric creates a new application for each test.
     */
    private Context context;
    /**
     * The handler of this server is the WebAppContext that corsPreflight casts and changes while
     * the server runs.
     */
    private Server server;

    /**
     * Keeps the raw body so that a failed status assert can print it as the message.
     */
    private static class Reply {
        int status;
        String body;
        HttpHeaders headers;

        /**
         * Decodes the body again on every call; callers expect a JSON object, so a reply without
         * one fails here rather than at a status check.
         */
        Map<String, Object> json() {
            return JSON.decode(body);
        }
    }

    /**
     * call() always reads the port back from the connector, so no test depends on a fixed port.
     */
    @Before
    public void startDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = DeviceHost.start(context, 0);
    }

    /**
     * The 0 is HttpServer.stop's wait in seconds, so the gateway closes at once.
     */
    @After
    public void stopDevice() throws Exception {
        server.stop();
        DeviceHost.gateway.stop(0);
    }

    /** Sends a request; auth is "user:password" for Basic, headers are name, value pairs. */
    private Reply call(String method, String path, String auth, String body, String... headers)
            throws IOException, InterruptedException {
        // Assumes the first connector is a ServerConnector; getLocalPort gives the port it is
        // actually bound to.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        // For example an "a:b" auth becomes "Basic " plus the Base64 of its UTF-8 bytes; UTF-8
        // matters for settingsUpdate's non-ASCII account.
        if (auth != null) {
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        // Headers must come in name, value pairs; an odd count makes the last name read past the
        // end of the array and throw.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // A new client for each request, pinned to HTTP/1.1 so Java's client sends no HTTP/2
        // upgrade headers on this plain http connection.
        HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request.build(), BodyHandlers.ofString());
        Reply reply = new Reply();
        reply.status = response.statusCode();
        reply.body = response.body();
        reply.headers = response.headers();
        return reply;
    }

    /**
     * Puts Content-Type: application/json ahead of the caller's headers; tests that need the
     * header missing or different use call() instead, since header() adds a value rather than
     * replacing one.
     */
    private Reply post(String path, String auth, String body, String... headers)
            throws IOException, InterruptedException {
        String[] all = new String[headers.length + 2];
        all[0] = "Content-Type";
        all[1] = JSON_TYPE;
        System.arraycopy(headers, 0, all, 2, headers.length);
        return call("POST", path, auth, body, all);
    }

    /**
     * Gives null for a missing header, so corsPreflight can expect null for
     * Access-Control-Allow-Credentials where it must be absent.
     */
    private static String header(Reply reply, String name) {
        return reply.headers.firstValue(name).orElse(null);
    }

    /**
     * Checks the status first, with the body as the failure message, then the errors object;
     * message holds a parameter name such as "method" or "url,iconResource", or "" where no
     * parameter is named.
     */
    private static void assertError(Reply reply, int status, String messageId, String message) {
        assertEquals(reply.body, status, reply.status);
        Map<String, Object> errors = (Map<String, Object>) reply.json().get("errors");
        assertEquals(messageId, errors.get("message_id"));
        assertEquals(message, errors.get("message"));
    }

    /**
     * Answers the ordered broadcast after the browser stand-in, in place of its answer, with these
     * result extras, then sends thenSend (if any).
     */
    private BroadcastReceiver answer(String action, Bundle extras, Intent thenSend) {
        // SYSTEM_LOW_PRIORITY puts this receiver after every receiver of default or higher
        // priority in the ordered broadcast, so its result extras are the ones the sender reads.
        IntentFilter filter = new IntentFilter(action);
        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
        // Returned so a test can unregister it before answering the same action differently; two
        // answer receivers of the same priority would both run.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A new Bundle for each broadcast, so a later receiver that changes the result
                // cannot alter the test's bundle for the next one.
                setResultExtras(new Bundle(extras));
                if (thenSend != null) {
                    // Sent as a normal broadcast after the result is set; browserErrorCodes uses
                    // it to deliver RESPONSE_UPDATE_SETTINGS.
                    c.sendBroadcast(thenSend);
                }
            }
        };
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        return receiver;
    }

    /** Has the gateway answer this path with the status and body (null: none). */
    private static void gatewayAnswers(String path, int status, String body) {
        // createContext rejects a path that already has a handler, so the old one is removed
        // first; removeContext in turn throws if the path has none, so only paths the gateway
        // already serves can be swapped.
        DeviceHost.gateway.removeContext(path);
        DeviceHost.gateway.createContext(path, exchange -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body to HttpExchange, while 0 would mean a chunked one; a
            // null or empty body therefore sends none.
            exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * Result extras as the servlets read them: errorCode 0 leaves out ERROR_CODE and
     * ERROR_PARAMETER, while any other code names initialPage; result(false, 3), for example,
     * gives RESULT false, ERROR_CODE 3 and ERROR_PARAMETER initialPage.
     */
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
        // method=POST asks for the capability of the settings update, which must list initialPage.
        Reply reply = call("GET", "/settings/capability?method=POST", null, null);
        assertEquals(200, reply.status);
        assertTrue(reply.json().containsKey("initialPage"));
    }

    @Test
    public void settingsUpdate() throws Exception {
        // The 200 reply echoes the applied settings, which the next lines read back.
        Reply reply = post("/settings", ADMIN, "{\"saveCookie\":false,\"initialPage\":\"http://intra.example/\"}");
        assertEquals(reply.body, 200, reply.status);
        assertEquals(Boolean.FALSE, reply.json().get("saveCookie"));
        assertEquals("http://intra.example/", reply.json().get("initialPage"));
        // A second administrator whose name and password contain non-ASCII characters must also
        // get through, which needs call()'s UTF-8 encoding.
        assertEquals(200, post("/settings", "kanri:\u7ba1\u7406pass", "{\"saveCookie\":true}").status);
    }

    @Test
    public void shortcutCapability() throws Exception {
        // The POST capability describes url, the DELETE capability describes name.
        Reply regist = call("GET", "/shortcuts/capability?method=POST", null, null);
        assertEquals(200, regist.status);
        assertTrue(regist.json().containsKey("url"));
        Reply delete = call("GET", "/shortcuts/capability?method=DELETE", null, null);
        assertEquals(200, delete.status);
        assertTrue(delete.json().containsKey("name"));
    }

    @Test
    public void shortcutInfo() throws Exception {
        // For a URL with no shortcut, existence is false and the reply has no name key at all.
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
        // A shortcut to delete is registered first, in the same test.
        assertEquals(200, post("/shortcuts", ADMIN, "{\"url\":\"http://app.example/a\",\"name\":\"App A\"}").status);
        Reply reply = post("/shortcuts", ADMIN, "{\"name\":\"App A\"}", METHOD_OVERRIDE, "DELETE");
        assertEquals(reply.body, 200, reply.status);
        Map<String, Object> info = call("GET", "/shortcuts?url=http://app.example/a", null, null).json();
        assertEquals(Boolean.FALSE, info.get("existence"));
        // Deleting the same name a second time is refused as an invalid name value.
        assertError(post("/shortcuts", ADMIN, "{\"name\":\"App A\"}", METHOD_OVERRIDE, "DELETE"),
                400, "error.invalid_param_value", "name");
    }

    @Test
    public void corsPreflight() throws Exception {
        // With no allowOrigins parameter set, any origin is answered with "*".
        assertEquals("*", header(call("OPTIONS", "/settings", null, null, "Origin", "http://a.example"),
                "Access-Control-Allow-Origin"));
        ((WebAppContext) server.getHandler()).setInitParameter("allowOrigins", "http://b.example,http://a.example");
        // Each row is the path, the expected Allow-Methods and the expected Allow-Credentials,
        // where null means the header must be absent: the write paths allow POST with credentials,
        // the capability paths GET without.
        String[][] expected = { { "/settings", "POST", "true" }, { "/settings/capability", "GET", null },
                { "/shortcuts", "POST", "true" }, { "/shortcuts/capability", "GET", null } };
        for (String[] path : expected) {
            Reply reply = call("OPTIONS", path[0], null, null, "Origin", "http://a.example");
            assertEquals(path[0], 200, reply.status);
            assertEquals("http://a.example", header(reply, "Access-Control-Allow-Origin"));
            assertEquals(path[1], header(reply, "Access-Control-Allow-Methods"));
            assertEquals(path[2], header(reply, "Access-Control-Allow-Credentials"));
        }
        // With the list set, a request that sends no Origin still gets "*".
        Reply noOrigin = call("OPTIONS", "/shortcuts", null, null);
        assertEquals("*", header(noOrigin, "Access-Control-Allow-Origin"));
    }

    @Test
    public void oneRequestAtATime() throws Exception {
        // entered tells the test the first request is inside the broadcast; release holds it
        // there, so the second request overlaps it.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET_UPDATE_SETTINGS_CAPABILITY);
        // SYSTEM_HIGH_PRIORITY makes this receiver run before lower-priority receivers, so the
        // first request is held before any answer is given.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                entered.countDown();
                try {
                    // The timeout ends the hold after 10 seconds even if an assert fails before
                    // release is counted down.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // A one-element array lets the lambda hand its reply back to the test thread.
        Reply[] first = new Reply[1];
        Thread thread = new Thread(() -> {
            try {
                first[0] = call("GET", "/settings/capability?method=POST", null, null);
            } catch (IOException | InterruptedException e) {
                // An error thrown here does not fail the test by itself; first[0] then stays null
                // and the status check below fails instead.
                throw new AssertionError(e);
            }
        });
        thread.start();
        // false here means the broadcast never reached the receiver within 10 seconds.
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        // While the first request is held, a second one, even to another servlet, must get 503.
        assertEquals(503, call("GET", "/shortcuts?url=http://app.example/a", null, null).status);
        release.countDown();
        // join() both waits for the first reply and makes the write to first[0] visible to this
        // thread.
        thread.join();
        assertEquals(200, first[0].status);
        // Once the first request is done, requests are accepted again.
        assertEquals(200, call("GET", "/shortcuts?url=http://app.example/a", null, null).status);
    }

    // --- the rules the jobs rest on ---

    @Test
    public void queryChecks() throws Exception {
        // A missing method query is no_indispensable_query; a value the endpoint does not accept,
        // such as GET here or PUT below, is invalid_query_value.
        assertError(call("GET", "/settings/capability", null, null), 400, "error.no_indispensable_query", "method");
        assertError(call("GET", "/settings/capability?method=GET", null, null),
                400, "error.invalid_query_value", "method");
        // An empty method= counts as missing, not as invalid.
        assertError(call("GET", "/shortcuts/capability?method=", null, null),
                400, "error.no_indispensable_query", "method");
        assertError(call("GET", "/shortcuts/capability?method=PUT", null, null),
                400, "error.invalid_query_value", "method");
        assertError(call("GET", "/shortcuts", null, null), 400, "error.no_indispensable_query", "url");
    }

    @Test
    public void headerAndBodyChecks() throws Exception {
        String settings = "{\"saveCookie\":false}";
        // A missing Content-Type names the header in the message; a wrong one gives
        // invalid_header_value with an empty message.
        assertError(call("POST", "/settings", ADMIN, settings), 400, "error.no_indispensable_header", "Content-Type");
        assertError(call("POST", "/settings", ADMIN, settings, "Content-Type", "text/plain"),
                400, "error.invalid_header_value", "");
        // Malformed JSON is reported as invalid_content_type with no parameter.
        assertError(post("/settings", ADMIN, "{saveCookie"), 400, "error.invalid_content_type", "");
        // 1048577 is 1024 times 1024 plus one; the expected reply is the same as for malformed
        // JSON.
        assertError(post("/settings", ADMIN, "x".repeat(1048577)), 400, "error.invalid_content_type", "");

        String shortcut = "{\"url\":\"http://app.example/a\",\"name\":\"App A\"}";
        assertError(post("/shortcuts", ADMIN, shortcut, METHOD_OVERRIDE, "PUT"), 400, "error.invalid_header_value", "");
        assertError(call("POST", "/shortcuts", ADMIN, shortcut), 400, "error.no_indispensable_header", "Content-Type");
        assertError(call("POST", "/shortcuts", ADMIN, shortcut, "Content-Type", "text/plain"),
                400, "error.invalid_header_value", "");
        assertError(post("/shortcuts", ADMIN, "{url"), 400, "error.invalid_content_type", "");
        // With neither url nor name, the message is the single value url_and_name.
        assertError(post("/shortcuts", ADMIN, "{}"), 400, "error.no_indispensable_param", "url_and_name");
        // Only the fields of the wrong type are named, comma-joined without spaces in field order;
        // name, a string, is not listed.
        assertError(post("/shortcuts", ADMIN, "{\"url\":1,\"name\":\"a\",\"iconResource\":2}"),
                400, "error.invalid_param_value", "url,iconResource");

        // Requests made as DELETE check their own body: malformed JSON, a missing name, then a
        // name that is not a string.
        assertError(post("/shortcuts", ADMIN, "{\"name\"", METHOD_OVERRIDE, "DELETE"), 400, "error.invalid_content_type", "");
        assertError(post("/shortcuts", ADMIN, "{}", METHOD_OVERRIDE, "DELETE"), 400, "error.no_indispensable_param", "name");
        assertError(post("/shortcuts", ADMIN, "{\"name\":3}", METHOD_OVERRIDE, "DELETE"),
                400, "error.invalid_param_value", "name");
    }

    @Test
    public void basicCredentialParsing() throws Exception {
        String settings = "{\"saveCookie\":false}";
        String adminToken = Base64.getEncoder().encodeToString(ADMIN.getBytes(StandardCharsets.UTF_8));
        // A lower-case scheme, two spaces before the token and a trailing space are all accepted.
        assertEquals(200, post("/settings", null, settings, "Authorization", "basic  " + adminToken + " ").status);
        // Another scheme, no token at all, or a one-character token that is not valid Base64 all
        // count as no credentials given.
        assertError(post("/settings", null, settings, "Authorization", "Bearer " + adminToken),
                401, "error.not_input_authentication", "");
        assertError(post("/settings", null, settings, "Authorization", "Basic"),
                401, "error.not_input_authentication", "");
        assertError(post("/settings", null, settings, "Authorization", "Basic A"),
                401, "error.not_input_authentication", "");
        // no password: tried as a blank one
        assertError(post("/settings", "admin", settings), 401, "error.login_failed", "");
    }

    @Test
    public void adminCheckOutcomes() throws Exception {
        // Each row is a path, a body and the method sent in the override header, so the POST rows
        // also carry the header.
        String[][] requests = { { "/settings", "{\"saveCookie\":false}", "POST" },
                { "/shortcuts", "{\"url\":\"http://app.example/a\",\"name\":\"App A\"}", "POST" },
                { "/shortcuts", "{\"name\":\"App A\"}", "DELETE" } };
        for (String[] r : requests) {
            // The three refusals in order: no credentials is 401, a wrong password is 401
            // login_failed, and a known user without the admin role is 403.
            assertError(post(r[0], null, r[1], METHOD_OVERRIDE, r[2]), 401, "error.not_input_authentication", "");
            assertError(post(r[0], "admin:wrong", r[1], METHOD_OVERRIDE, r[2]), 401, "error.login_failed", "");
            assertError(post(r[0], "user:userpass", r[1], METHOD_OVERRIDE, r[2]), 403, "error.not_authorized", "");
        }
        // With the gateway stopped, every admin check turns into 503 system_busy rather than a
        // login failure.
        DeviceHost.gateway.stop(0);
        for (String[] r : requests) {
            assertError(post(r[0], ADMIN, r[1], METHOD_OVERRIDE, r[2]), 503, "error.system_busy", "");
        }
    }

    @Test
    public void adminRoleFallsBackToUserAuthRequest() throws Exception {
        // Calls the connector directly, with no servlet in between.
        SmartSdkConnector connector = new SmartSdkConnector();
        // A 404 from the admin endpoint must send the check on to userAuthRequest, which still
        // answers as before.
        gatewayAnswers("/rws/system/auth/adminAuthRequest", 404, null);
        assertTrue(connector.hasAdminRole("admin", "adminpass"));
        assertFalse(connector.hasAdminRole("user", "userpass"));
        try {
            connector.hasAdminRole("admin", "wrong");
            throw new AssertionError("a refused login must throw");
        } catch (SmartSdkBrowserAuthException expected) {
        }
        // A 200 from adminAuthRequest must give true even though its role list is empty.
        gatewayAnswers("/rws/system/auth/adminAuthRequest", 200, "{\"userRole\":{\"roleType\":[]}}");
        assertTrue(connector.hasAdminRole("admin", "adminpass"));
        // With both endpoints answering an empty role list, the check must throw rather than
        // return false.
        gatewayAnswers("/rws/system/auth/userAuthRequest", 200, "{\"userRole\":{\"roleType\":[]}}");
        try {
            connector.hasAdminRole("admin", "adminpass");
            throw new AssertionError("no roles must throw");
        } catch (SmartSdkBrowserAuthException expected) {
        }
        // only a 404 falls back
        gatewayAnswers("/rws/system/auth/adminAuthRequest", 500, null);
        // The user endpoint now grants the admin role, so the expected throw shows that a 500 is
        // not passed over to it.
        gatewayAnswers("/rws/system/auth/userAuthRequest", 200,
                "{\"userRole\":{\"roleType\":[\"machine_administrator\"]}}");
        try {
            connector.hasAdminRole("admin", "adminpass");
            throw new AssertionError("a 500 must throw");
        } catch (SmartSdkBrowserAuthException expected) {
        }
    }

    @Test
    public void browserErrorCodes() throws Exception {
        String update = SmartSdkBrowserServletCommonDefine.BrowserIntent.REQUEST_UPDATE_SETTINGS.ACTION_NAME;
        String settings = "{\"initialPage\":\"http://intra.example/\"}";
        // Indexed by error code minus one: code 1 gives 400 invalid_param_value, 2 gives 400
        // no_indispensable_param and 3 gives 403 forbidden, each naming the ERROR_PARAMETER, here
        // initialPage.
        String[][] expected = { { "400", "error.invalid_param_value" }, { "400", "error.no_indispensable_param" },
                { "403", "error.forbidden" } };
        for (int code = 1; code <= 3; code++) {
            BroadcastReceiver browser = answer(update, result(false, code), null);
            assertError(post("/settings", ADMIN, settings),
                    Integer.parseInt(expected[code - 1][0]), expected[code - 1][1], "initialPage");
            // Unregistered so that the next code's receiver is the only one overriding the result.
            context.unregisterReceiver(browser);
        }
        // no error code: sent once more, then 503
        BroadcastReceiver browser = answer(update, result(false, 0), null);
        assertError(post("/settings", ADMIN, settings), 503, "error.system_busy", "");
        context.unregisterReceiver(browser);
        // accepted, but the applied settings come back failed (the stand-in refuses "zoom" and sends none)
        Intent response = new Intent(SmartSdkBrowserServletCommonDefine.BrowserIntent.RESPONSE_UPDATE_SETTINGS.ACTION_NAME);
        response.putExtra("RESULT", false);
        // The update is accepted, but the response broadcast carries RESULT false, which must turn
        // into 503; this receiver stays registered, but no later request uses this action.
        answer(update, result(true, 0), response);
        assertError(post("/settings", ADMIN, "{\"zoom\":1}"), 503, "error.system_busy", "");

        String capability = SmartSdkBrowserServletCommonDefine.BrowserIntent.GET_UPDATE_SETTINGS_CAPABILITY;
        browser = answer(capability, result(false, 3), null);
        // A refused capability request gives 403 with an empty message, unlike the settings
        // update, which names the parameter.
        assertError(call("GET", "/settings/capability?method=POST", null, null), 403, "error.forbidden", "");
        context.unregisterReceiver(browser);
        // Error code 1 gives 503 here, where the settings update gives 400.
        answer(capability, result(false, 1), null);
        assertError(call("GET", "/settings/capability?method=POST", null, null), 503, "error.system_busy", "");

        String regist = SmartSdkBrowserServletCommonDefine.BrowserIntent.REQUEST_REGIST_SHORTCUT.ACTION_NAME;
        String shortcut = "{\"url\":\"http://app.example/a\",\"name\":\"App A\"}";
        browser = answer(regist, result(false, 0), null);
        // With no error code, registering a shortcut ends in 503.
        assertError(post("/shortcuts", ADMIN, shortcut), 503, "error.system_busy", "");
        context.unregisterReceiver(browser);
        answer(regist, result(false, 1), null);
        // The message is the ERROR_PARAMETER as the browser sent it, so initialPage comes back
        // even for a shortcut.
        assertError(post("/shortcuts", ADMIN, shortcut), 400, "error.invalid_param_value", "initialPage");
    }

    @Test
    public void capabilityCheck() throws Exception {
        // Limits for this test only: url of 1 to 5 numerals, name of 2 to 4 ASCII characters and
        // an icon of at most 10.
        Bundle capability = result(true, 0);
        capability.putString("CAPABILITY", "{\"url\":{\"minLength\":1,\"maxLength\":5,\"availableCharacterType\":\"numeral\"},"
                + "\"name\":{\"minLength\":2,\"maxLength\":4,\"availableCharacterType\":\"ascii\"},"
                + "\"iconResource\":{\"maxSize\":10}}");
        answer(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.ACTION_NAME,
                capability, null);
        // "123456" is 6 characters, over the url maximum of 5, and "a" is 1, under the name
        // minimum of 2, so both are named.
        assertError(post("/shortcuts", ADMIN, "{\"url\":\"123456\",\"name\":\"a\"}"),
                400, "error.invalid_param_value", "url,name");
        // "12a" has a letter and the name's two characters are not ASCII, though its length of 2
        // fits, so both are named again.
        assertError(post("/shortcuts", ADMIN, "{\"url\":\"12a\",\"name\":\"\u65e5\u672c\"}"),
                400, "error.invalid_param_value", "url,name");
        // ICON, about a hundred Base64 characters, is over the maximum of 10 whether counted as
        // text or as decoded bytes, so only iconResource is named.
        assertError(post("/shortcuts", ADMIN, "{\"url\":\"123\",\"name\":\"ab\",\"iconResource\":\"" + ICON + "\"}"),
                400, "error.invalid_param_value", "iconResource");
        // Three numerals, two ASCII letters and no icon are within every limit.
        assertEquals(200, post("/shortcuts", ADMIN, "{\"url\":\"123\",\"name\":\"ab\"}").status);
        // deleting checks the name alone, against the delete capability
        assertError(post("/shortcuts", ADMIN, "{\"name\":\"" + "n".repeat(33) + "\"}", METHOD_OVERRIDE, "DELETE"),
                400, "error.invalid_query_value", "name");
    }
}
