/*
 * Handles a POST of JSON settings by checking its size, Content-Type and JSON syntax, then
 * checking through SmartSdkConnector that the caller has the machine admin role, then forwarding
 * the body to the browser app as an ordered broadcast. The result of that broadcast, caught by
 * BrowserSettingReceiver, says whether the browser accepted the request. If it did, the separately
 * registered BrowserSettingResponseReceiver waits for the RESPONSE_UPDATE_SETTINGS broadcast, and
 * its settings become the JSON reply. That receiver and its Context live in static fields shared
 * across requests. initReceiver sets them before the request broadcast, and destroyReceiver clears
 * them once the outcome is written.
 */
package jp.co.velralio.isdk.browserservlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class SettingServlet extends SmartSdkBrowserBaseServlet {
    private static final String TAG = "SettingServlet";

    /**
     * Kept so destroyReceiver unregisters through the same Context that registered the receiver;
     * null while nothing is registered.
     */
    private static Context mContext = null;
    /**
     * Static so the static destroyReceiver can reach it; doPost reads the settings reply from it
     * after waiting.
     */
    private static BrowserSettingResponseReceiver mResponseReceiver = null;

    /**
     * Unregisters only when both fields are set and always clears both, so a second call, as
     * happens after an interrupted wait, does nothing.
     */
    public static void destroyReceiver() {
        if (null != mContext) {
            if (null != mResponseReceiver) {
                Log.d(TAG, "Release Receiver");
                mContext.unregisterReceiver(mResponseReceiver);
            }
        }
        mResponseReceiver = null;
        mContext = null;
    }

    /**
     * Called before the request broadcast is sent, so a reply that comes back quickly already
     * finds a registered receiver.
     */
    private static void initReceiver(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        mContext = context;
        mResponseReceiver = new BrowserSettingResponseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.velralio.isdk.browser.remote.RESPONSE_UPDATE_SETTINGS");
        mContext.registerReceiver(mResponseReceiver, intentFilter);
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        Log.i(TAG, "doOptions");
        // Answers the CORS preflight, advertising POST as the allowed method.
        printCorsHeader(req, resp, "POST", true);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Log.i(TAG, "doPost");
        ServletContext sContext = getServletContext();
        // The Android Context is taken from this servlet-context attribute and is used both to
        // register the receiver and to send broadcasts.
        Context context = (Context)sContext.getAttribute("org.mortbay.ijetty.context");

        // Rejects the request on its declared length before any of the body is read.
        if (isOverContentLength(req, MAX_REQUEST_SIZE)) {
            Log.e(TAG, "Request size over 1048576.");
            printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.invalid_content_type", ""));
            return;
        }

        String contentTypeHeader = req.getHeader("Content-Type");
        if (contentTypeHeader == null || contentTypeHeader.length() <= 0) {
            Log.e(TAG, "Content-Type header can't find.");
            printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.no_indispensable_header", "Content-Type"));
            return;
        }

        // The header must name application/json; a header that is present but names something else
        // gets a different error key than a missing one.
        if (!hasContentType(contentTypeHeader, "application/json")) {
            Log.e(TAG, "Content-Type can't find.");
            printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.invalid_header_value", ""));
            return;
        }

        // Holds the request body, not a response; this text is what is forwarded to the browser as
        // SETTINGS.
        String responseBody = "";
        try {
            StringBuilder builder = new StringBuilder();
            // Line terminators are dropped as the lines are joined, which still leaves valid JSON
            // valid because JSON allows newlines only as whitespace between tokens.
            BufferedReader reader = new BufferedReader(req.getReader());
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            responseBody = builder.toString();
            // The decoded value is thrown away; decoding only proves the body parses, and the raw
            // text is what gets forwarded.
            JSON.decode(responseBody);
        } catch (JSONException jse) {
            Log.e(TAG, "Request Body parse failed.", jse);
            printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.invalid_content_type", ""));
            return;
        } catch (Exception e) {
            Log.e(TAG, "Read request body failed.", e);
            printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.invalid_content_type", ""));
            return;
        }

        // A second limit on the characters actually read catches bodies that the declared-length
        // check let through.
        if (responseBody.toCharArray().length > MAX_REQUEST_SIZE) {
            Log.e(TAG, "Over request body size.[" + responseBody.toCharArray().length + "]");
            printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.invalid_content_type", ""));
            return;
        }

        Log.v(TAG, "Start machine admin check");
        // A null result means no usable credentials and gets 401; otherwise the first two entries
        // go to hasAdminRole as the credential pair.
        String[] tokens = getAuthorizationParam(req);

        if (null != tokens) {
            try {
                SmartSdkConnector connector = new SmartSdkConnector();
                if (!connector.hasAdminRole(tokens[0], tokens[1])) {
                    Log.i(TAG, "machine admin check: user has not admin role");
                    printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_FORBIDDEN, resp, createErrorsMap(
                            "error.not_authorized", ""));
                    return;
                }
            } catch (SmartSdkBrowserAuthException authe) {
                Log.e(TAG, "machine admin check: fail to login", authe);
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_UNAUTHORIZED, resp, createErrorsMap(
                        "error.login_failed", ""));
                return;
            } catch (Exception e) {
                Log.e(TAG, "machine admin check: fail to connect", e);
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp, createErrorsMap(
                        "error.system_busy", ""));
                return;
            }
        } else {
            Log.i(TAG, "machine admin check: failed split");
            printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_UNAUTHORIZED, resp, createErrorsMap(
                    "error.not_input_authentication", ""));
            return;
        }

        // Registration happens only after every check has passed, so the early returns above have
        // nothing to release.
        initReceiver(context);

        Log.v(TAG, "send broadcast[jp.co.velralio.isdk.browser.remote.REQUEST_UPDATE_SETTINGS]");
        // Acts as the final receiver of the ordered broadcast and reads whatever result extras the
        // browser's receivers set on the way.
        BrowserSettingReceiver receiver = new BrowserSettingReceiver();

        Intent intent = new Intent("jp.co.velralio.isdk.browser.remote.REQUEST_UPDATE_SETTINGS");
        intent.putExtra("PACKAGE_NAME", getClass().getPackage().getName());
        // REQUEST_ID is the simple class name, "SettingServlet", and together with PACKAGE_NAME it
        // tells the browser who is asking.
        intent.putExtra("REQUEST_ID", getClass().getSimpleName());
        intent.putExtra("SETTINGS", responseBody);

        context.sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);

        Log.d(TAG, "wait for request result");
        // Resend once if the browser did not answer yet (it may still be booting).
        for (int retry = 0;; retry++) {
            try {
                // Returns early once onReceive sets isReceived, or after MAX_BROWSER_WAIT_TIME; it
                // does not report which happened, so the state is checked next.
                receiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
            } catch (InterruptedException e) {
                Log.d(TAG, "receive failed.", e);
                // Releases the response receiver and stops waiting; the checks after the loop then
                // decide the reply from the receiver's current state.
                SettingServlet.destroyReceiver();
                break;
            }
            if (!receiver.isReceived() || !receiver.getReceivedResult()) {
                // A nonzero code means the browser answered with a rejection, so a resend would
                // not change the outcome.
                if (0 != receiver.getReceivedErrorCode()) {
                    break;
                }
                if (retry < 1) {
                    Log.i(TAG, "wait for boot browser");
                    try {
                        // An interrupted sleep is ignored and the resend still happens.
                        Thread.sleep(2000L);
                    } catch (InterruptedException ie) {
                    }
                    // A fresh receiver keeps the second wait from seeing the first one's state;
                    // the same intent, with the same body, is sent again.
                    receiver = new BrowserSettingReceiver();
                    context.sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        if (receiver.isReceived() && receiver.getReceivedResult()) {
            Log.d(TAG, "wait for response");
            try {
                // This second wait covers the browser's separate reply broadcast, which arrives
                // after the ordered broadcast has finished.
                mResponseReceiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
            } catch (InterruptedException e) {
                Log.e(TAG, "response received failed.", e);
                SettingServlet.destroyReceiver();
            }
            // The null check is needed because an interrupted wait just above has already cleared
            // mResponseReceiver.
            if (null != mResponseReceiver && mResponseReceiver.isReceived() && mResponseReceiver.getReceivedResult()) {
                // The settings string is decoded so the reply body carries a JSON value rather
                // than a quoted string.
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_OK, resp, JSON
                        .decode(mResponseReceiver.getReceivedSettings()));
                SettingServlet.destroyReceiver();
            } else {
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp, createErrorsMap(
                        "error.system_busy", ""));
                SettingServlet.destroyReceiver();
            }
        } else {
            // The error code from the ordered-broadcast result picks the status and error key, and
            // the browser's error key set is passed through. Any code not matched here gives 503.
            switch (receiver.getReceivedErrorCode()) {
            case SmartSdkBrowserServletCommonDefine.ErrorDefine.PARAM_ERROR_CODE:
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                        "error.invalid_param_value", receiver.getReceivedErrorKeySet()));
                break;
            case SmartSdkBrowserServletCommonDefine.ErrorDefine.NO_PARAM_ERROR_CODE:
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                        "error.no_indispensable_param", receiver.getReceivedErrorKeySet()));
                break;
            case SmartSdkBrowserServletCommonDefine.ErrorDefine.FORBIDDEN_ERROR_CODE:
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_FORBIDDEN, resp, createErrorsMap(
                        "error.forbidden", receiver.getReceivedErrorKeySet()));
                break;
            default:
                printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp, createErrorsMap(
                        "error.system_busy", ""));
                break;
            }
            SettingServlet.destroyReceiver();
        }
        return;
    }

    /**
     * Static nested, so it needs no servlet instance while held in the static field. It records
     * the reply's extras under its own lock and wakes any waiter.
     */
    public static class BrowserSettingResponseReceiver extends BroadcastReceiver {
        private boolean isReceived = false;
        private boolean receivedResult = false;
        private String receivedSettings;

        private int receivedErrorCode = 0;
        private String receivedErrorParameter;
        private String receivedPackageName;
        private String receivedRequestId;

        public synchronized boolean getIsReceived() {
            return this.isReceived;
        }

        public synchronized int getReceivedErrorCode() {
            return this.receivedErrorCode;
        }

        public synchronized String getReceivedErrorParameter() {
            return this.receivedErrorParameter;
        }

        public synchronized String getReceivedPackageName() {
            return this.receivedPackageName;

        }

        public synchronized String getReceivedRequestId() {
            return this.receivedRequestId;
        }

        public synchronized boolean getReceivedResult() {
            return this.receivedResult;
        }

        public synchronized String getReceivedSettings() {
            return this.receivedSettings;
        }

        public synchronized boolean isReceived() {
            return this.isReceived;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive[" + action + "]");
            // Any other action still marks the receiver as received with result false, which
            // releases the waiter so doPost answers 503 at once.
            if ("jp.co.velralio.isdk.browser.remote.RESPONSE_UPDATE_SETTINGS".equals(action)) {
                Bundle bundle = intent.getExtras();
                // A reply without extras records nothing, so the waiter runs until its timeout.
                if (null != bundle) {
                    String packageName = bundle.getString("PACKAGE_NAME");
                    String requestId = bundle.getString("REQUEST_ID");
                    boolean result = bundle.getBoolean("RESULT", false);
                    int errorCode = bundle.getInt("ERROR_CODE", 0);
                    String errorParameter = bundle.getString("ERROR_PARAMETER");
                    String settings = bundle.getString("SETTING_RESULT");

                    Log.d(TAG, "packageName[" + packageName + "]");
                    Log.d(TAG, "requestId[" + requestId + "]");
                    Log.d(TAG, "result[" + result + "]");
                    Log.d(TAG, "errorCode[" + errorCode + "]");
                    Log.d(TAG, "errorKeySet[" + errorParameter + "]");
                    Log.d(TAG, "settings[" + settings + "]");

                    // Every field is set before isReceived and notifyAll under the same lock, so a
                    // waiter that wakes never sees a half-written result.
                    synchronized (this) {
                        this.receivedPackageName = packageName;
                        this.receivedRequestId = requestId;
                        this.receivedResult = result;
                        this.receivedErrorCode = errorCode;
                        this.receivedErrorParameter = errorParameter;
                        this.receivedSettings = settings;
                        this.isReceived = true;
                        notifyAll();
                    }
                }
            } else {
                Log.e(TAG, "Unknown Intent[" + action + "]");

                synchronized (this) {
                    this.receivedPackageName = "";
                    this.receivedRequestId = "";
                    this.receivedResult = false;
                    this.receivedErrorCode = 0;
                    this.receivedErrorParameter = "";
                    this.isReceived = true;
                    this.receivedSettings = "";
                    notifyAll();
                }
            }
        }

        /**
         * Checking isReceived under the lock before waiting keeps a reply that arrived earlier
         * from being missed. There is only one wait, so callers must check isReceived afterwards.
         */
        public void waitForReceive(long time) throws InterruptedException {
            synchronized (this) {
                if (!getIsReceived()) {
                    wait(time);
                }
            }
        }
    }

    /**
     * getResultExtras(true) supplies an empty Bundle when no browser receiver set result extras,
     * so RESULT reads false and ERROR_CODE reads 0 in that case. The retry loop treats that as "no
     * answer yet".
     */
    private class BrowserSettingReceiver extends BroadcastReceiver {
        private boolean isReceived = false;
        private boolean receivedResult = false;

        private int receivedErrorCode = 0;
        private String receivedErrorKeySet;

        public synchronized boolean getIsReceived() {
            return this.isReceived;
        }

        public synchronized int getReceivedErrorCode() {
            return this.receivedErrorCode;
        }

        public synchronized String getReceivedErrorKeySet() {
            return this.receivedErrorKeySet;
        }

        public synchronized boolean getReceivedResult() {
            return this.receivedResult;
        }

        public synchronized boolean isReceived() {
            return this.isReceived;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive[" + action + "]");
            if ("jp.co.velralio.isdk.browser.remote.REQUEST_UPDATE_SETTINGS".equals(action)) {
                Bundle extras = getResultExtras(true);

                boolean result = extras.getBoolean("RESULT", false);
                int errorCode = extras.getInt("ERROR_CODE", 0);
                String errorParameter = extras.getString("ERROR_PARAMETER");

                Log.i(TAG, "result[" + result + "],errorCode[" + errorCode + "],errorKeySet[" + errorParameter + "]");

                synchronized (this) {
                    this.receivedResult = result;
                    this.receivedErrorCode = errorCode;
                    this.receivedErrorKeySet = errorParameter;
                    this.isReceived = true;
                    notifyAll();
                }
            } else {
                // An unexpected action is recorded as a failure with code 0, which the retry loop
                // treats like no answer.
                Log.e(TAG, "Unknown Intent[" + action + "]");

                synchronized (this) {
                    this.receivedResult = false;
                    this.receivedErrorCode = 0;
                    this.receivedErrorKeySet = "";
                    this.isReceived = true;
                    notifyAll();
                }
            }
        }

        /**
         * The same single, lock-guarded wait as the response receiver's waitForReceive.
         */
        public void waitForReceive(long time) throws InterruptedException {
            synchronized (this) {
                if (!getIsReceived()) {
                    wait(time);
                }
            }
        }
    }
}
