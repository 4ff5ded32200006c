/*
 * Answers GET requests whose method query is exactly "POST" by asking the browser app, through an
 * ordered broadcast, for its update-settings capability. The JSON text it returns in the
 * CAPABILITY extra becomes the response. ServletReceiver is the broadcast's result receiver. doGet
 * waits for it once, with no retry and no registration, then maps the outcome to 200, 403 for the
 * forbidden code, or 503. Replies go through printResponseJSONBody rather than the credential
 * variant.
 */
package jp.co.velralio.isdk.browserservlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class SettingsCapabilityServlet extends SmartSdkBrowserBaseServlet {
    private static final String TAG = "SettingsCapabilityServlet";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The Android Context comes from the servlet-context attribute and is needed to send the
        // broadcast.
        Context context = (Context)getServletContext().getAttribute("org.mortbay.ijetty.context");

        String method = req.getParameter("method");

        // A missing or empty method query and a wrong value get different error keys, both with
        // status 400.
        if (null == method || method.length() <= 0) {
            Log.d(TAG, "Method is null");
            printResponseJSONBody(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.no_indispensable_query", "method"));
            return;
        }

        if (!"POST".equals(method)) {
            Log.d(TAG, "Method query invalid data[" + method + "]");
            printResponseJSONBody(req, HttpServletResponse.SC_BAD_REQUEST, resp, createErrorsMap(
                    "error.invalid_query_value", "method"));
            return;
        }

        // A new receiver for each request, used only as the final receiver of this one broadcast.
        ServletReceiver receiver = new ServletReceiver();

        Intent intent = new Intent("jp.co.velralio.isdk.browser.remote.GET_UPDATE_SETTINGS_CAPABILITY");
        intent.putExtra("PACKAGE_NAME", getClass().getPackage().getName());
        intent.putExtra("REQUEST_ID", getClass().getSimpleName());

        context.sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);

        try {
            // One wait only; unlike the settings update, there is no resend when the browser is
            // slow to answer.
            receiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
        } catch (InterruptedException ie) {
            // Interruption is only logged, and the checks below then report 503 unless an answer
            // already arrived.
            Log.d(TAG, "receive failed.", ie);
        }

        // Success needs both an answer and RESULT true; CAPABILITY text that fails to decode as
        // JSON is answered with 503.
        if (receiver.isReceived && receiver.getReceivedResult()) {
            try {
                printResponseJSONBody(req, HttpServletResponse.SC_OK, resp, JSON.decode(receiver.getReceivedJSON()));
            } catch (JSONException e) {
                printResponseJSONBody(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp, createErrorsMap(
                        "error.system_busy", ""));
            }
        } else {
            // Only the forbidden code gets 403; every other failure, including a timeout with code
            // 0, gets 503.
            if (SmartSdkBrowserServletCommonDefine.ErrorDefine.FORBIDDEN_ERROR_CODE == receiver.getReceivedErrorCode()) {
                printResponseJSONBody(req, HttpServletResponse.SC_FORBIDDEN, resp, createErrorsMap(
                        "error.forbidden", ""));
            } else {
                printResponseJSONBody(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp, createErrorsMap(
                        "error.system_busy", ""));
            }
        }
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        Log.i(TAG, "doOptions");
        // Preflight advertises GET; the final flag is false here, whereas SettingServlet passes
        // true.
        printCorsHeader(req, resp, "GET", false);
    }

    private class ServletReceiver extends BroadcastReceiver {
        private boolean isReceived = false;
        private boolean receivedResult = false;
        private String receivedJSON = null;
        private int receivedErrorCode = 0;

        public synchronized boolean getIsReceived() {
            return this.isReceived;
        }

        public synchronized int getReceivedErrorCode() {
            return this.receivedErrorCode;
        }

        public synchronized String getReceivedJSON() {
            return this.receivedJSON;
        }

        public synchronized boolean getReceivedResult() {
            return this.receivedResult;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.co.velralio.isdk.browser.remote.GET_UPDATE_SETTINGS_CAPABILITY".equals(action)) {
                // getResultExtras(true) supplies an empty Bundle when nothing was set, so RESULT
                // defaults to false and ERROR_CODE to 0.
                Bundle extras = getResultExtras(true);
                boolean result = extras.getBoolean("RESULT", false);
                String json = extras.getString("CAPABILITY");
                int errorCode = extras.getInt("ERROR_CODE");

                synchronized (this) {
                    this.receivedResult = result;
                    this.receivedJSON = json;
                    this.isReceived = true;
                    this.receivedErrorCode = errorCode;
                    notifyAll();
                }
            } else {
                // An unexpected action leaves the error code as it was, 0 for a fresh receiver, so
                // doGet answers 503.
                Log.e(TAG, "Unknown Intent[" + action + "]");

                synchronized (this) {
                    this.receivedResult = false;
                    this.receivedJSON = null;
                    this.isReceived = true;
                    notifyAll();
                }
            }
        }

        /**
         * Checks before waiting under the lock so an answer that arrived earlier is not missed,
         * then waits once for up to the given time.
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
