/*
 * Answers HTTP requests for shortcut capability information by asking another component through an
 * ordered broadcast and relaying its JSON reply. The method query parameter of a GET, POST or
 * DELETE, picks the registration or the deletion capability. doGet validates it and hands off to
 * doGetRegist or doGetDelete, which each send an Intent, block the request thread for up to
 * MAX_BROWSER_WAIT_TIME ms on a new receiver, and then write either the decoded capability JSON
 * with 200 or a system_busy error with 503. The receiver is filled on another thread, so its
 * fields are touched only under its own monitor.
 */
package jp.co.velralio.isdk.browserservlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

/**
 * ショートカットのケーパビリティ取得を行うサーブレット <br>
 *
 */
public class ShortcutsCapabilityServlet extends SmartSdkBrowserBaseServlet {
    private static final String TAG = "SettingsCapabilityServlet";
    /**
     * Answers a CORS preflight: printCorsHeader adds the origin, allowed-methods (GET only),
     * allowed-headers and max-age headers and sets status 200, with no credentials header and no
     * body.
     */
    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        Log.i(TAG, "doOptions");

        printCorsHeader(req, resp, "GET", false);
    }

    /**
     * リクエストに応じたメソッドを呼び分けます。 <br>
     *
     * GETメソッドかつmethodパラメータ指定が有りの場合は、指定された値に応じて呼び分けを行います。<br>
     *
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // コンテキストの取得
        Context context = (Context) getServletContext().getAttribute(
                "org.mortbay.ijetty.context");

        // The HTTP method here is always GET; the operation is named instead by the method query
        // parameter, for example ?method=DELETE.
        String methodStr = req
                .getParameter(SmartSdkBrowserServletCommonDefine.ShortCutDefine.METHOD_KEY);

        // A missing or empty parameter, such as ?method=, gets 400 with
        // {"errors":{"message_id":"error.no_indispensable_query","message":"method"}}.
        if ((methodStr == null) || (methodStr.length() <= 0)) {
            // methodがnullの場合
            Log.d(TAG, "Method is null");
            Map<String, Object> resultStr = createErrorsMap(
                    SmartSdkBrowserServletCommonDefine.ErrorDefine.INDISPENSABLE_QUERY_ERROR, "method");
            printResponseJSONBody(req, HttpServletResponse.SC_BAD_REQUEST, resp,
                    resultStr);
            return;
        }

        // The comparison is exact and case-sensitive, so ?method=post or ?method=PUT ends here
        // with 400 and error.invalid_query_value, and only POST and DELETE go on.
        if (!SmartSdkBrowserServletCommonDefine.ShortCutDefine.METHOD_POST.equals(methodStr)
                && !SmartSdkBrowserServletCommonDefine.ShortCutDefine.METHOD_DELETE.equals(methodStr)) {
            // 不正な値の場合
            Log.d(TAG, "Method query invalid data[" + methodStr + "]");
            Map<String, Object> resultStr = createErrorsMap(
                    SmartSdkBrowserServletCommonDefine.ErrorDefine.INVALID_QUERY_VALUE_ERROR, "method");
            printResponseJSONBody(req, HttpServletResponse.SC_BAD_REQUEST, resp,
                    resultStr);
            return;
        }

        // After the checks above exactly one of these branches runs.
        if (SmartSdkBrowserServletCommonDefine.ShortCutDefine.METHOD_POST.equals(methodStr)) {
            doGetRegist(req, resp, context);
        } else if (SmartSdkBrowserServletCommonDefine.ShortCutDefine.METHOD_DELETE
                .equals(methodStr)) {
            doGetDelete(req, resp, context);
        }
    }

    /**
     * GET(Regist)リクエストに対する処理を行います。 <br>
     *
     * JS-APIに次の値を要求します
     * Intent:GET_REGIST_SHORTCUT_CAPABILITY
     *
     */
    private void doGetRegist(HttpServletRequest request,
            HttpServletResponse response, Context context)
            throws ServletException, IOException {

        // A new receiver for each request keeps one request's flags and reply apart from every
        // other request.
        ServletRegistReceiver receiver = new ServletRegistReceiver();

        Intent intent = new Intent(
                SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.ACTION_NAME
                );

        // The outgoing extras carry this servlet's package name and, as the request id, its simple
        // class name.
        intent.putExtra(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.IN.PACKAGE_NAME,
                getClass().getPackage().getName());
        intent.putExtra(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.IN.REQUEST_ID,
                getClass().getSimpleName());

        // This receiver is the final result receiver of an ordered broadcast, so it runs after
        // every other receiver and sees the result extras they set. With a null scheduler it is
        // called on the context's main thread, not on this request thread.
        context.sendOrderedBroadcast(intent, null, receiver, null, 0, null,
                null);

        try {
            // Blocks until onReceive marks the receiver received or 10000 ms pass, and returns at
            // once if the reply came first. An interrupt is only logged, and the flags below are
            // then checked as they would be after a timeout.
            receiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
        } catch (InterruptedException e) {
            Log.d(TAG, "receive failed.", e);
        }

        // レスポンス生成
        if (receiver.getIsReceived() && receiver.getReceivedResult()) {
            // OK

            printResponseJSONBody(request, HttpServletResponse.SC_OK, response,
                    JSON.decode(receiver.getReceivedJSON()));
        } else {
            // NG
            Map<String, Object> resultStr = createErrorsMap(
                    SmartSdkBrowserServletCommonDefine.ErrorDefine.SYSTEM_BUSY_ERROR, "");
            // Reached on timeout, on interrupt, on a RESULT extra that is false or absent, and on
            // an unexpected action; the 503 body carries error.system_busy with an empty message.
            printResponseJSONBody(request,
                    HttpServletResponse.SC_SERVICE_UNAVAILABLE, response,
                    resultStr);
        }
    }

    /**
     * GET(DELETE)リクエストに対する処理を行います。 <br>
     *
     * JS-APIに次の値を要求します
     * Intent:GET_DELETE_SHORTCUT_CAPABILITY
     *
     */
    private void doGetDelete(HttpServletRequest request,
            HttpServletResponse response, Context context)
            throws ServletException, IOException {

        // The flow is the same as in doGetRegist. Only the action and extra constants differ, and
        // the receiver accepts the deletion action alone.
        ServletDeleteReceiver receiver = new ServletDeleteReceiver();

        Intent intent = new Intent(
                SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.ACTION_NAME
                );

        intent.putExtra(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.IN.PACKAGE_NAME,
                getClass().getPackage().getName());
        intent.putExtra(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.IN.REQUEST_ID,
                getClass().getSimpleName());

        context.sendOrderedBroadcast(intent, null, receiver, null, 0, null,
                null);

        try {
            receiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
        } catch (InterruptedException e) {
            Log.d(TAG, "receive failed.", e);
        }

        // レスポンス生成
        if (receiver.getIsReceived() && receiver.getReceivedResult()) {
            // OK

            printResponseJSONBody(request, HttpServletResponse.SC_OK, response,
                    JSON.decode(receiver.getReceivedJSON()));
        } else {
            // NG
            Map<String, Object> resultStr = createErrorsMap(
                    SmartSdkBrowserServletCommonDefine.ErrorDefine.SYSTEM_BUSY_ERROR, "");
            printResponseJSONBody(request,
                    HttpServletResponse.SC_SERVICE_UNAVAILABLE, response,
                    resultStr);
        }
    }

    /**
     * GET(Delete)Capabilityリクエスト に対するレスポンスをセットするためのBroadcastReceiverです。
     *
     * Capabilityリクエスト に対する結果をセットします。<br>
     *
     */
    private class ServletDeleteReceiver extends BroadcastReceiver {
        /**
         * Set to true by onReceive on both of its branches; waitForReceive and the servlet test it
         * to tell a reply from a timeout.
         */
        private boolean isReceived = false;
        /**
         * Copied from the reply's RESULT extra; false when that extra is missing or the action is
         * unexpected.
         */
        private boolean receivedResult = false;
        /**
         * Capability JSON text from the CAPABILITY extra; null until a reply arrives and after an
         * unexpected action.
         */
        private String receivedJSON = null;

        public ServletDeleteReceiver() {

        }

        /**
         * 受信済みかフラグの取得を行います。<br>
         *
         * @return 受信済みの場合はtrue、それ以外はfalse
         */
        public synchronized boolean getIsReceived() {
            // The getters lock the same monitor that onReceive writes under, so the request thread
            // sees values written on the broadcast thread.
            return isReceived;
        }

        /**
         * 受信したJSONの取得を行います。
         * 受信が終わっていないときは正しい値を取得できません。<br>
         *
         * @return 受信したJSON
         */
        public synchronized String getReceivedJSON() {
            return receivedJSON;
        }

        /**
         * 受信した結果の取得を行います。
         * 受信が終わっていないときは正しい値を取得できません。<br>
         *
         * @return 受信した結果
         */
        public synchronized boolean getReceivedResult() {
            return receivedResult;
        }

        /**
         * Intent受信時の処理です。
         *
         * JS-APIのIntent受信時の処理です。<br>
         *
         * @param context [in] コンテキスト
         * @param intent [in] 受信したintent情報
         * @return なし
         *
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the deletion-capability action is accepted; any other action, null included,
            // takes the failure branch.
            if (SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.ACTION_NAME
                    .equals(action)) {
                // With true, an empty Bundle comes back when no result extras were set, so the
                // reads below fall back to false and null.
                Bundle bundle = getResultExtras(true);
                // 結果の取り出し
                boolean result = bundle
                        .getBoolean(
                                SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.OUT.RESULT,
                                false);
                String jsonStr = bundle
                        .getString(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.OUT.CAPABILITY);

                // 値のセット
                synchronized (this) {
                    // All three fields and the notifyAll change under one lock, so a woken waiter
                    // never sees a partly written reply.
                    receivedResult = result;
                    this.receivedJSON = jsonStr;
                    isReceived = true;
                    notifyAll();
                }
            } else {
                // An unexpected action is still marked received, with failure, so the waiting
                // request ends now with 503 instead of after the full timeout.
                Log.e(TAG, "Unknown Intent[" + action + "]");

                // 値のセット
                synchronized (this) {
                    receivedResult = false;
                    this.receivedJSON = null;
                    isReceived = true;
                    notifyAll();
                }
            }
        }

        /**
         * BroadReceiverのwaitを行います。
         *
         * すでに受信済みの場合(getIsReceived()で確認可能)は待ちません。<br>
         *
         * @param timeout [in] 待ち時間(ミリ秒)
         * @return なし
         */
        public void waitForReceive(long timeout) throws InterruptedException {
            // The flag check and the wait share the lock that onReceive uses, so a reply arriving
            // between them is not lost: onReceive cannot notify until wait has released the
            // monitor.
            synchronized (this) {
                if (!getIsReceived()) {
                    // Returns after notifyAll or after timeout ms; a timeout of 0 would wait
                    // without limit.
                    wait(timeout);
                }
            }
        }
    }

    /**
     * GET(Regist)Capabilityリクエスト に対するレスポンスをセットするためのBroadcastReceiverです。
     *
     * Capabilityリクエスト に対する結果をセットします。<br>
     *
     */
    private class ServletRegistReceiver extends BroadcastReceiver {
        /**
         * Same three fields and locking rules as in ServletDeleteReceiver.
         */
        private boolean isReceived = false;
        private boolean receivedResult = false;
        private String receivedJSON = null;

        public ServletRegistReceiver() {

        }

        /**
         * 受信済みかフラグの取得を行います。<br>
         *
         * @return 受信済みの場合はtrue、それ以外はfalse
         */
        public synchronized boolean getIsReceived() {
            return isReceived;
        }

        /**
         * 受信したJSONの取得を行います。
         * 受信が終わっていないときは正しい値を取得できません。<br>
         *
         * @return 受信したJSON
         */
        public synchronized String getReceivedJSON() {
            return receivedJSON;
        }

        /**
         * 受信した結果の取得を行います。
         * 受信が終わっていないときは正しい値を取得できません。<br>
         *
         * @return 受信した結果
         */
        public synchronized boolean getReceivedResult() {
            return receivedResult;
        }

        /**
         * Intent受信時の処理です。
         *
         * JS-APIのIntent受信時の処理です。<br>
         *
         * @param context [in] コンテキスト
         * @param intent [in] 受信したintent情報
         * @return なし
         *
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Accepts only the registration-capability action; any other action is recorded as a
            // failure.
            if (SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.ACTION_NAME
                    .equals(action)) {
                Bundle bundle = getResultExtras(true);
                // 結果の取り出し
                boolean result = bundle
                        .getBoolean(
                                SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.OUT.RESULT,
                                false);
                String jsonStr = bundle
                        .getString(SmartSdkBrowserServletCommonDefine.BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.OUT.CAPABILITY);

                // 値のセット
                synchronized (this) {
                    receivedResult = result;
                    this.receivedJSON = jsonStr;
                    isReceived = true;
                    notifyAll();
                }
            } else {
                Log.e(TAG, "Unknown Intent[" + action + "]");

                // 値のセット
                synchronized (this) {
                    receivedResult = false;
                    this.receivedJSON = null;
                    isReceived = true;
                    notifyAll();
                }
            }
        }

        /**
         * BroadReceiverのwaitを行います。
         *
         * すでに受信済みの場合(getIsReceived()で確認可能)は待ちません。<br>
         *
         * @param timeout [in] 待ち時間(ミリ秒)
         * @return なし
         */
        public void waitForReceive(long timeout) throws InterruptedException {
            synchronized (this) {
                if (!getIsReceived()) {
                    wait(timeout);
                }
            }
        }
    }
}
