/*
 * Shared HTTP helpers for the servlets in this package. They build the error JSON object, write
 * JSON replies with the CORS origin header, answer CORS preflights, parse Basic Authorization
 * credentials and test Content-Type and Content-Length. Subclasses call printCorsHeader from
 * doOptions, and printResponseJSONBody or its credential variant for every other reply; both take
 * the Access-Control-Allow-Origin value from the allowOrigins context parameter. The constants set
 * a 10000 ms (10 s) reply wait and limits of 1048576 bytes (1024 × 1024) for request bodies and
 * Intent extras.
 */
package jp.co.velralio.isdk.browserservlet;

import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

/**
 * Smart SDK 用サービススーパークラスです。 <br>
 * Smart SDKのサービスで共通で使用する基本的な処理を定義しています。 <br>
 */
public class SmartSdkBrowserBaseServlet extends HttpServlet {
    private static final String TAG = "SmartSdkBrowserBaseServlet";

    // JS-API最大レスポンス待ち時間(ms)
    protected static final int MAX_BROWSER_WAIT_TIME = 10000;

    // Request受信・送信ボディ最大サイズ(byte)
    protected static final int MAX_REQUEST_SIZE = 1048576;

    // Request受信・送信JS-API最大送受信サイズ(byte)
    protected static final int MAX_BROWSER_INTENT_EXTRAS = 1048576;

    // JSON Body送受信時の送受信フォーマット(Mimeタイプ)
    protected static final String DEFAULT_JSON_CONTENT_TYPE = "application/json";

    /**
     * Creates the errors map.
     * 
     * @param msgId the message Id
     * @param msg the message String
     * @return Map<String, Object> the Map of the error java object of JSONIC
     */
    protected Map<String, Object> createErrorsMap(String msgId, String msg) {

        // Builds {"errors": {"message_id": msgId, "message": msg}}; for example
        // ("error.system_busy", "") encodes as
        // {"errors":{"message_id":"error.system_busy","message":""}}.
        Map<String, Object> entryMap = new HashMap<String, Object>();

        Map<String, String> errorsMap = new HashMap<String, String>();
        errorsMap.put(SmartSdkBrowserServletCommonDefine.ErrorDefine.ERROR_MESSAGE_ID_KEY, msgId);
        errorsMap.put(SmartSdkBrowserServletCommonDefine.ErrorDefine.ERROR_MESSAGE_KEY, msg);
        entryMap.put(SmartSdkBrowserServletCommonDefine.ErrorDefine.ERRORS_KEY, errorsMap);

        return entryMap;
    }

    /**
     * ResponseのAllow-Origin用の値を取得
     * 
     * @param allowOriginParam リクエスト受信時のOriginの値
     * @return String Allow-Originの値 (context-param "allowOrigins"(,区切り)にあるOriginのみ返し、それ以外は"*")
     */
    private String getResponseOriginHeaderValue(String allowOriginParam) {
        // allowOrigins is split on commas only, so a space after a comma becomes part of the next
        // entry.
        String allowOrigins = getServletContext().getInitParameter("allowOrigins");
        if (allowOriginParam == null || allowOriginParam.length() <= 0 || allowOrigins == null
                || !Arrays.asList(allowOrigins.split(",")).contains(allowOriginParam)) {
            allowOriginParam = "*";
        }
        return allowOriginParam;
    }

    /**
     * リクエストから認証情報を取り出すメソッドです。(Basic認証のみに対応しています)
     * 
     * リクエストヘッダからAuthorizationヘッダを取得し、認証の種類とクレデンシャルログイン及びパスワードの取り出しを行います。 <br>
     * <br>
     * クエリ例:<br>
     * Authorization: Basic dXNlcjpwYXNz<br>
     * dXNlcjpwYXNzが、login:user passowrd:passのBASE64エンコード結果<br>
     * <br>
     * 
     * @param req リクエストオブジェクト
     * @return String[] 取得した認証値格納配列<br>
     *              String[0]=ログイン名<br>
     *              String[1]=パスワード<br>
     */
    protected String[] getAuthorizationParam(HttpServletRequest req) {
        // ユーザ・パスワードの取得
        String[] auth = null;
        // Every failure path below returns null, which means no usable credentials.
        String reqStr = req
                .getHeader(SmartSdkBrowserServletCommonDefine.AUTHORIZATION_HEADER);
        if ((reqStr == null) || (reqStr.length() <= 0)) {
            return auth;
        }
        reqStr = reqStr.trim();
        // The value must start with the six characters of the scheme word plus one space; after
        // trimming, a bare "Basic" has only five and returns null.
        if (reqStr.length() < 6) {
            // 先頭6文字に満たない場合は対象外
            return auth;
        }
        // 先頭6文字切り出し
        String head = reqStr.substring(0, 6);
        // The scheme comparison ignores case, so basic and BASIC pass and a Bearer value returns
        // null.
        if (!SmartSdkBrowserServletCommonDefine.WWW_AUTHENTICATE_BASIC_VALUE
                .concat(" ").toUpperCase().equals(head.toUpperCase())) {
            // basic以外は対象外
            return auth;
        }
        // BASE64文字切り出し
        try {
            head = reqStr.substring(6);
        } catch (Exception e) {
            return auth;
        }
        if ((head == null) || (head.length() <= 0)) {
            return auth;
        }

        head = head.trim();
        // デコード
        try {
            // Malformed Base64 makes decode throw, which gives null; the decoded bytes become a
            // String in the platform default charset.
            reqStr = new String(Base64.decode(head, Base64.DEFAULT));
        } catch (Exception e) {
            return auth;
        }
        // split drops trailing empty parts: user:pass gives [user, pass], user and user: give
        // [user], and a lone colon gives an empty array.
        auth = reqStr.split(":");

        // An empty array becomes null, and a lone name gets an empty password so that index 1 can
        // always be read.
        if (auth.length < 1) {
            // 認証値に問題がある場合はnull扱い
            auth = null;
        } else if (auth.length == 1) {
            // パスワード部がない場合は強制的にブランクを追加
            String[] auth2 = {
                    auth[0], ""
            };
            auth = auth2;
        }

        return auth;
    }

    /**
     * リクエストメッセージ内のコンテントタイプの判定を行うメソッドです。 <br>
     * <br>
     * 特定コンテンツタイプを含んでいればtrue,それ以外はfalseを返します。 <br>
     * 
     * @param context [in] コンテントタイプ
     * @param checkStr [in] チェックするコンテントタイプ文字列
     * @return true=特定コンテントタイプが一致 / false=特定のコンテントタイプが一致しない
     */
    protected boolean hasContentType(String context, String checkStr) {

        // Either argument null or empty throws IllegalArgumentException.
        if (context == null || context.length() <= 0
                || checkStr == null || checkStr.length() <= 0) {
            throw new IllegalArgumentException("Parameter is null");
        }

        // A case-insensitive substring test, so application/json; charset=UTF-8 matches
        // application/json.
        if (((context.toUpperCase()).contains(checkStr.toUpperCase()))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Content-Lengthが受付可能な大きさ以上であるかを判定します。
     * 
     * @param req [in] HttpServletRequest
     * @param maxsize [in] MAX許容サイズ
     * 
     * @return true=許容外 / false=許容内
     */
    protected boolean isOverContentLength(HttpServletRequest req, int maxsize) {

        // A null request or a limit of zero or less throws IllegalArgumentException.
        if (req == null || maxsize <= 0) {
            throw new IllegalArgumentException("Parameter is null");
        }

        boolean result = false;
        // getContentLength returns -1 when the length is not known, for example on a chunked body,
        // and that counts as too large.
        if (req.getContentLength() == -1) {
            // Content-Lengthが見つかない場合は、エラー扱いとする。
            Log.e(TAG, "isOverContentLength: Content-Length can't find.");
            result = true;
        } else if (req.getContentLength() > maxsize) {
            // The limit itself is allowed: with maxsize 1048576, a length of 1048576 passes and
            // 1048577 is over.
            result = true;
        }

        return result;
    }

    /**
     * CORS Header出力メソッドです。 <br>
     * <br>
     * CORS Headerを出力します。 <br>
     * 
     * @param req HTTPServletRequest
     * @param resp HttpServletResponse
     * @param allowMethods 許可するリクエストメソッド (",区切り) ="GET,POST,OPTIONS"
     * @param isCookie true=Credentialヘッダを出力(Cookie有り) / false=Credentialヘッダを出力しない(Cookie無し)
     */
    protected void printCorsHeader(HttpServletRequest req, HttpServletResponse resp,
            String allowMethods, boolean isCookie) {

        if (resp == null) {
            throw new IllegalArgumentException("parameter is null");
        }

        String origin = req.getHeader("Origin");
        resp.addHeader(SmartSdkBrowserServletCommonDefine.CorsDefine.ALLOW_ORIGIN_HEADER,
                getResponseOriginHeaderValue(origin));
        resp.addHeader(SmartSdkBrowserServletCommonDefine.CorsDefine.ALLOW_METHODS_HEADER, allowMethods);
        resp.addHeader(SmartSdkBrowserServletCommonDefine.CorsDefine.ALLOW_HEADERS_HEADER,
                "Authorization,Content-Type,Origin,X-HTTP-Method-Override");
        // Lets a browser cache this preflight answer for 3600 seconds.
        resp.addHeader(SmartSdkBrowserServletCommonDefine.CorsDefine.MAX_AGE_HEADER, "3600");
        if (isCookie) {
            resp.addHeader(SmartSdkBrowserServletCommonDefine.CorsDefine.ALLOW_CREDENTIAL_HEADER, "true");
        }
        // A preflight needs only these headers and a 200 status, with no body.
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * JSONBody出力メソッドです。 <br>
     * <br>
     * JSONBody出力を行います。 <br>
     * 
     * @param req HTTPServletRequest
     * @param statusCode レスポンスステータスコード (0～999）
     * @param resp HttpServletResponse
     * @param obj JSONにエンコードしてbodyにセットするオブジェクト
     */
    protected void printResponseJSONBody(HttpServletRequest req, int statusCode,
            HttpServletResponse resp, Object obj) {

        // A status outside 0 to 999 or a null response throws before any header is written.
        if (statusCode < 0 || statusCode > 999 || resp == null) {
            throw new IllegalArgumentException("parameter is null");
        }

        String origin = req.getHeader("Origin");
        // Headers and status go out before the body because they cannot change once the response
        // is committed.
        resp.addHeader(SmartSdkBrowserServletCommonDefine.CorsDefine.ALLOW_ORIGIN_HEADER,
                getResponseOriginHeaderValue(origin));
        resp.setStatus(statusCode);
        resp.setContentType(DEFAULT_JSON_CONTENT_TYPE);
        resp.setCharacterEncoding(SmartSdkBrowserServletCommonDefine.CHARACTER_TYPE);

        // A 401 also carries WWW-Authenticate: Basic, which asks the client for Basic credentials.
        if (HttpServletResponse.SC_UNAUTHORIZED == statusCode) {
            resp.addHeader(SmartSdkBrowserServletCommonDefine.WWW_AUTHENTICATE_HEADER,
                    SmartSdkBrowserServletCommonDefine.WWW_AUTHENTICATE_BASIC_VALUE);
        }

        // A null object sends the headers and status with an empty body.
        if (obj != null) {
            try {
                resp.getWriter().println(JSON.encode(obj));
            } catch (IOException e) {
                Log.e(TAG, "HttpServletResponse#getWrinter() failed.", e);
                // If the writer cannot be got or written to, the status becomes 500 and the
                // content type is cleared.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.setContentType(""); // コンテントタイプクリア
            }
        }
    }

    /**
     * JSONBody出力メソッドです。<br>
     * <br>
     * JSONBodyに設定/認証に関する情報を含めて出力を行います。 <br>
     * 
     * @param req HTTPServletRequest
     * @param statusCode レスポンスステータスコード (0～999）
     * @param resp HttpServletResponse
     * @param obj JSONにエンコードしてbodyにセットするオブジェクト
     */
    protected void printResponseJSONBodyWithCredential(HttpServletRequest req,
            int statusCode, HttpServletResponse resp, Object obj) {

        if (statusCode < 0 || statusCode > 999 || resp == null) {
            throw new IllegalArgumentException("parameter is null");
        }
        
        // The range check repeats the one in printResponseJSONBody so that no credentials header
        // is added for an invalid status; the delegate then adds the origin header.
        resp.addHeader(SmartSdkBrowserServletCommonDefine.CorsDefine.ALLOW_CREDENTIAL_HEADER, "true");
        printResponseJSONBody(req, statusCode, resp, obj);
    }

}
