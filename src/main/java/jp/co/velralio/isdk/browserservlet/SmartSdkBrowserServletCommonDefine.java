/*
 * Holds the constants shared inside this package: HTTP header names and the Basic scheme word,
 * CORS header names, the keys and message ids of the error JSON body, the key names of the
 * shortcut and settings JSON bodies, and the action names and extra keys of the Intents sent to
 * the other side of the broadcast. The class is package-private with a private constructor, so it
 * is used only through static references from this package. Every field is a static final String
 * or int set from a literal, so it is a compile-time constant that the compiler copies into each
 * class that reads it, and changing a value means rebuilding those classes too. Under
 * BrowserIntent each operation class pairs an ACTION_NAME with IN keys, put on the outgoing
 * Intent, and OUT keys, read back from the reply.
 */
package jp.co.velralio.isdk.browserservlet;

/**
 * パッケージ内で共通的に使用する定数を定義するクラスです。
 *
 */

/* package */class SmartSdkBrowserServletCommonDefine {
    // コンストラクタの使用を制限
    private SmartSdkBrowserServletCommonDefine(){

    }
    /// JSON MIME Type
    public static final String JSON_MIME_TYPE = "application/json";

    /// Content-Type HEADER
    public static final String CONTENT_TYPE_HEADER = "Content-Type";

    /// Character Type
    public static final String CHARACTER_TYPE = "utf-8";

    /// WWW-Authenticate HEADER
    public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

    /// Authorization HEADER
    public static final String AUTHORIZATION_HEADER = "Authorization";

    /// Supported authentication: Basic Access Authentication
    public static final String WWW_AUTHENTICATE_BASIC_VALUE = "Basic";

    /// Debug Flag
    public static final boolean IS_DEBUG = false;

    /**
     *
     * サーブレットが扱うCORSヘッダーのフィールド名
     *
     */
    public class CorsDefine {

        /// Access-Control-Allow-Originヘッダー
        public static final String ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";

        /// Access-Control-Allow-Methodsヘッダー
        public static final String ALLOW_METHODS_HEADER = "Access-Control-Allow-Methods";

        /// Access-Control-Allow-Headersヘッダー
        public static final String ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";

        /// Access-Control-Max-Ageヘッダー
        public static final String MAX_AGE_HEADER = "Access-Control-Max-Age";

        /// Access-Control-Allow-Credentialsヘッダー
        public static final String ALLOW_CREDENTIAL_HEADER = "Access-Control-Allow-Credentials";

    }

    /**
     *
     * サーブレットで出力するエラー情報のフォーマットに使用するキー文字列
     *
     */
    public class ErrorDefine {

        /// restful api errors
        public static final String ERRORS_KEY = "errors";

        /// restful api /errors/message_id
        public static final String ERROR_MESSAGE_ID_KEY = "message_id";

        /// restful api /errors/message
        public static final String ERROR_MESSAGE_KEY = "message";

        /// no indispensable header error
        public static final String INDISPENSABLE_HEADER_ERROR = "error.no_indispensable_header";

        /// no indispensable query error
        public static final String INDISPENSABLE_QUERY_ERROR = "error.no_indispensable_query";

        /// no indispensable param error
        public static final String INDISPENSABLE_PARAM_ERROR = "error.no_indispensable_param";

        /// param value error
        public static final String INVALID_PARAM_VALUE_ERROR = "error.invalid_param_value";

        /// query value error
        public static final String INVALID_QUERY_VALUE_ERROR = "error.invalid_query_value";

        /// header value error
        public static final String INVALID_HEADER_VALUE_ERROR = "error.invalid_header_value";

        /// not_authorized(認証未完了)
        public static final String NOT_AUTHORIZED_ERROR = "error.not_authorized";

        /// not_input_authentication(認証情報なし)
        public static final String NOT_INPUT_AUTHENTICATION_ERROR = "error.not_input_authentication";

        /// login_failed
        public static final String LOGIN_FAILED_ERROR = "error.login_failed";

        /// system_busy(APIリクエストに対するレスポンスが未受信)
        public static final String SYSTEM_BUSY_ERROR = "error.system_busy";

        /// forbidden(不正アクセス)
        public static final String FORBIDDEN_ERROR = "error.forbidden";

        /// invalid_content_type_error(Content-Type不正)
        public static final String INVALID_CONTENT_TYPE_ERROR = "error.invalid_content_type";

        /// parameter error code
        public static final int PARAM_ERROR_CODE = 1;

        /// no parameter error code
        public static final int NO_PARAM_ERROR_CODE = 2;

        /// forbidden error code
        public static final int FORBIDDEN_ERROR_CODE = 3;

    }
    /**
     * ショートカットに関するJSONBODYのフォーマットに使用するキー文字列
     *
     */
    public class ShortCutDefine {
        /// restful api shortcut json
        public static final String URL_KEY = "url";

        /// restful api shortcut json
        public static final String NAME_KEY = "name";

        /// restful api shortcut json
        public static final String EXISTENCE_KEY = "existence";

        /// restful api shortcut json
        public static final String ICON_RESOURCE_KEY = "iconResource";

        /// restful api shortcut json
        public static final String METHOD_KEY = "method";

        /// restful api shortcut json
        public static final String METHOD_GET = "GET";

        /// restful api shortcut json
        public static final String METHOD_POST = "POST";

        /// restful api shortcut json
        public static final String METHOD_PUT = "PUT";

        /// restful api shortcut json
        public static final String METHOD_DELETE = "DELETE";

        /// restful api shortcut json
        public static final String AVAILABLE_CHAR_TYPE_KEY = "availableCharacterType";

        /// restful api shortcut json
        public static final String CHAR_TYPE_NUMERAL = "numeral";

        /// restful api shortcut json
        public static final String CHAR_TYPE_ASCII = "ascii";

        /// restful api shortcut json
        public static final String MAX_LENGTH_KEY = "maxLength";

        /// restful api shortcut json
        public static final String MIN_LENGTH_KEY = "minLength";

        /// restful api shortcut json
        public static final String MAX_SIZE_KEY = "maxSize";


    }

    /**
     * 機能設定等のJSONBODYのフォーマットに使用するキー文字列
     *
     */
    public class SettingDefine {

        /**
         * SettingDefine is an inner class, but its constants are reached as
         * SettingDefine.INITIAL_PAGE_KEY with no instance, because inner classes may declare
         * compile-time constants as static members. This key names the initial-page entry of a
         * settings JSON object; JSON keys are case-sensitive, so clients must send exactly this
         * spelling.
         */
        public static final String INITIAL_PAGE_KEY = "initialPage";

        /**
         * Key for the cookie-saving entry; like every key here it is matched exactly, so
         * saveCookie and SaveCookie are different keys.
         */
        public static final String SAVE_COOKIE_KEY = "saveCookie";

        /**
         * Key for the SSL-error checking entry; the capital SSL is part of the key and must be
         * matched as written.
         */
        public static final String CHECK_SSL_ERROR_KEY = "checkSSLError";

        /**
         * Key for the form-data saving entry of the same JSON object.
         */
        public static final String SAVE_FORM_DATA_KEY = "saveFormData";

        /**
         * Key for the password saving entry of the same JSON object.
         */
        public static final String SAVE_PASSWORD_KEY = "savePassword";

        /**
         * Key for the per-user usage restriction entry; the lowercase f inside it is part of the
         * key, so a client must send it exactly like this.
         */
        public static final String RESTRICT_USAGE_FOR_USERS_KEY = "restrictUsageforUsers";
    }

    /**
     *
     * Smart SDK Browser Intentのアクション、extra名称
     *
     * 設定変更機能に関するJS-APIのアクション、extra名称を定義します。
     *
     */
    public static class BrowserIntent {

        /**
         * GetUpdateSettingCapabilityアクション.
         *
         * GetUpdateSettingCapabilityアクション。
         * GetUpdateSettingCapabilityアクションを送信する際に使用します。
         */
        public static final String GET_UPDATE_SETTINGS_CAPABILITY = "jp.co.velralio.isdk.browser.remote.GET_UPDATE_SETTINGS_CAPABILITY";

        /**
         * GetUpdateSettingCapabilityアクションのレスポンスIntent関連.
         *
         * GetUpdateSettingCapabilityアクションのレスポンスIntent情報をまとめたクラスです。
         *
         */
        public static class UPDATE_SETTINGS_CAPABILITY_OUT {
            /**
             * ERROR_CODE値.
             *
             * レスポンスにセットするERROR_CODE値です。
             */
            public static final String ERROR_CODE = "ERROR_CODE";

            /**
             * 処理結果.
             *
             * 処理結果を示すboolean値をセットするキー名です。
             */
            public static final String RESULT = "RESULT";

            /**
             * ケーパビリティ.
             *
             * 設定変更APIのケイパビリティ文字列をセットするキー名です。
             */
            public static final String CAPABILITY = "CAPABILITY";
        }

        /**
         * GetUpdateSettingCapabilityアクションにセットするIntent情報.
         *
         * GetUpdateSettingCapabilityアクションにセットするIntent情報をまとめたクラスです。
         */
        public static class UPDATE_SETTINGS_CAPABILITY_IN {
            /**
             * パッケージ名.
             */
            public static final String PACKAGE_NAME = "PACKAGE_NAME";

            /**
             * リクエストID.
             */
            public static final String REQUEST_ID = "REQUEST_ID";
        }

        /**
         *
         * RequestUpdateSettingsアクションに伴うレスポンス
         * ResponseUpdateSettingsアクション.
         *
         * 設定変更処理の開始のリクエストに対するレスポンスです。
         *
         */
        public static class RESPONSE_UPDATE_SETTINGS {
            /**
             * レスポンスアクション名.
             */
            public static final String ACTION_NAME = "jp.co.velralio.isdk.browser.remote.RESPONSE_UPDATE_SETTINGS";

            /**
             *
             * RESPONSE_UPDATE_SETTINGSアクションのextra名称.
             *
             */
            public static class OUT {
                /**
                 * リクエストのレスポンスにセットするRESULT値.
                 *
                 * REQUEST_UPDATE_SETTINGSに対する結果が格納されています。
                 */
                public static final String RESULT = "RESULT";

                /**
                 * 結果文字列.
                 * 設定変更処理の実施結果を受け取るためのキーです。
                 *
                 */
                public static final String SETTING_RESULT = "SETTING_RESULT";

                /**
                 * パッケージ名.
                 */
                public static final String PACKAGE_NAME = "PACKAGE_NAME";

                /**
                 * リクエストID.
                 */
                public static final String REQUEST_ID = "REQUEST_ID";

                /**
                 * ERROR_CODE値.
                 */
                public static final String ERROR_CODE = "ERROR_CODE";

                /**
                 * ERROR_PARAMETER値.
                 */
                public static final String ERROR_PARAMETER = "ERROR_PARAMETER";
            }
        }

        /**
         *
         * RequestUpdateSettingsアクション.
         *
         * 設定変更処理を開始します。
         */
        public static class REQUEST_UPDATE_SETTINGS {
            /**
             *
             * 設定変更機能アクション名.
             *
             * 設定変更機能アクション名を定義しています。
             *
             */
            public static final String ACTION_NAME = "jp.co.velralio.isdk.browser.remote.REQUEST_UPDATE_SETTINGS";

            /**
             * レスポンスにセットされるextra名称.
             */
            public static class OUT {
                /**
                 * Has the same literal as RESPONSE_UPDATE_SETTINGS.OUT.ERROR_CODE, so either
                 * constant reads the same extra from a Bundle.
                 */
                public static final String ERROR_CODE = "ERROR_CODE";

                /**
                 * Has the same literal as RESPONSE_UPDATE_SETTINGS.OUT.ERROR_PARAMETER, so the two
                 * constants read the same extra.
                 */
                public static final String ERROR_PARAMETER = "ERROR_PARAMETER";

                /**
                 * Same literal as the other RESULT keys in this class; that causes no clash,
                 * because each reply carries its own Bundle.
                 */
                public static final String RESULT = "RESULT";
            }

            /**
             * REQUEST_UPDATE_SETTINGSアクションにセットするIntent情報.
             */
            public static class IN {
                /**
                 * パッケージ名.
                 */
                public static final String PACKAGE_NAME = "PACKAGE_NAME";

                /**
                 * リクエストID.
                 */
                public static final String REQUEST_ID = "REQUEST_ID";

                /**
                 *
                 * 設定値.
                 *
                 */
                public static final String SETTINGS = "SETTINGS";
            }
        }

        /**
         *
         * RequestRegistShortcutアクション.
         *
         * ショートカット登録処理を開始します。
         *
         */
        public static class REQUEST_REGIST_SHORTCUT {

            /**
             *
             * ショートカット登録アクション名.
             *
             * ショートカット登録アクション名を定義しています。
             *
             */
            public static final String ACTION_NAME = "jp.co.velralio.isdk.browser.remote.REQUEST_REGIST_SHORTCUT";

            /**
             * ショートカット登録アクションのレスポンスにセットされる情報.
             *
             */
            public class OUT {

                /**
                 * REQUEST_REGIST_SHORTCUTに対する結果をセットするキー名です。
                 */
                public static final String RESULT = "RESULT";
                /**
                 * ERROR_CODE値.
                 */
                public static final String ERROR_CODE = "ERROR_CODE";
                /**
                 * ERROR_PARAMETER値.
                 */
                public static final String ERROR_PARAMETER = "ERROR_PARAMETER";
            }

            /**
             *
             * ショートカット登録アクションにセットするIntent情報.
             *
             * ショートカット登録アクションにセットするIntent情報をまとめたクラスです。
             *
             */
            public class IN {
                /**
                 *
                 * リクエストID.
                 */
                public static final String REQUEST_ID = "REQUEST_ID";

                /**
                 *
                 * パッケージ名.
                 */
                public static final String PACKAGE_NAME = "PACKAGE_NAME";

                /**
                 *
                 * 名称.
                 *
                 * 名称を定義しています。
                 *
                 */
                public static final String NAME = "NAME";

                /**
                 *
                 * ショートカットのオリジナル動作URL.
                 *
                 * ショートカットのオリジナル動作URLを定義しています。
                 *
                 */
                public static final String URL = "URL";

                /**
                 * 画像.
                 */
                public static final String ICON = "ICON";
            }
        }

        /**
         *
         * RequestDeleteShortcutアクション.
         *
         * ショートカット削除処理を開始します。
         *
         */
        public static class REQUEST_DELETE_SHORTCUT {

            /**
             *
             * ショートカット削除アクション名.
             *
             * ショートカット削除アクション名を定義しています。
             *
             */
            public static final String ACTION_NAME = "jp.co.velralio.isdk.browser.remote.REQUEST_DELETE_SHORTCUT";


            /**
             * ショートカット削除アクションのレスポンスにセットされる情報.
             *
             */
            public class OUT {

                /**
                 * REQUEST_DELETE_SHORTCUTに対する結果をセットするキー名です。
                 */
                public static final String RESULT = "RESULT";
                /**
                 * ERROR_CODE値.
                 */
                public static final String ERROR_CODE = "ERROR_CODE";
                /**
                 * ERROR_PARAMETER値.
                 */
                public static final String ERROR_PARAMETER = "ERROR_PARAMETER";
            }

            /**
             *
             * ショートカット削除アクションにセットするIntent情報.
             *
             * ショートカット削除アクションにセットするIntent情報をまとめたクラスです。
             *
             */
            public class IN {

                /**
                 *
                 * リクエストID.
                 */
                public static final String REQUEST_ID = "REQUEST_ID";

                /**
                 *
                 * 名称.
                 *
                 * 名称を定義しています。
                 *
                 */
                public static final String NAME = "NAME";

                /**
                 *
                 * パッケージ名.
                 */
                public static final String PACKAGE_NAME = "PACKAGE_NAME";
            }
        }


        /**
         *
         * ショートカット存在確認アクション名(アクションのみの場合に使用します。).
         *
         * ショートカット存在確認のIntentに応じる際に使用します。
         *
         */
        public static class GET__SHORTCUT_INFO {

            /**
             *
             * ショートカット存在確認アクション名.
             *
             * ショートカット存在確認のIntentに利用されます。<br>
             *
             */
            public static final String ACTION_NAME       = "jp.co.velralio.isdk.browser.remote.GET_SHORTCUT_INFO";

            /**
             *
             * ショートカット存在確認、レスポンスアクション名.
             *
             * ショートカット存在確認のレスポンスに利用されます。<br>
             *
             */
            public static final String RESPONCE_NAME     = "jp.co.velralio.isdk.browser.remote.RESPONCE_SHORTCUT_INFO";

            /**
             *
             * レスポンスにセットされるIntent情報.
             *
             */
            public static class OUT {

                /**
                 * ERROR_CODE値.
                 */
                public static final String ERROR_CODE = "ERROR_CODE";
                /**
                 *
                 * 処理結果.
                 *
                 * 処理結果を定義しています。
                 *
                 */
                public static final String RESULT = "RESULT";

                /**
                 *
                 * URL.
                 *
                 * オンディマ動作アプリケーションのURLを定義しています。
                 *
                 */
                public static final String URL = "URL";

                /**
                 *
                 * ショートカットの存在結果.
                 *
                 * ショートカットの存在結果を定義しています。
                 *
                 */
                public static final String EXISTENCE = "EXISTENCE";

                /**
                 *
                 * ショートカットの名称.
                 *
                 * ショートカットの名称を定義しています。
                 *
                 */
                public static final String NAME = "NAME";

            }

            /**
             *
             * ショートカット存在確認アクションにセットするIntent情報.
             *
             */
            public static class IN {
                /**
                 *
                 * リクエストID.
                 */
                public static final String REQUEST_ID = "REQUEST_ID";

                /**
                 *
                 * パッケージ名.
                 */
                public static final String PACKAGE_NAME = "PACKAGE_NAME";

                /**
                 *
                 * オンディマ動作アプリケーションのURL.
                 *
                 * オンディマ動作アプリケーションのURLを定義しています。
                 *
                 */
                public static final String URL = "URL";
            }
        }

        /**
         *
         * Smart SDK Shortcut登録Capability情報 取得アクション、extra名称
         *
         */
        public static class GET__REGIST_SHORTCUT_CAPABILITY {

            /**
             * Action of the registration-capability request. doGetRegist builds its Intent with
             * it, and ServletRegistReceiver accepts a reply only when the delivered Intent has
             * this action; any other action is recorded as a failure and ends in 503.
             */
            public static final String ACTION_NAME = "jp.co.velralio.isdk.browser.remote.GET_REGIST_SHORTCUT_CAPABILITY";

            /**
             * OUT keys are read from the result extras of the ordered broadcast, not from the
             * Intent's own extras, so a responder must set them as result extras for the servlet
             * to see them.
             */
            public static class OUT {

                /**
                 * Boolean success flag read with a default of false, so a responder that leaves it
                 * out produces 503 with error.system_busy.
                 */
                public static final String RESULT = "RESULT";

                /**
                 * JSON text; on success JSONIC decodes it and the servlet encodes the result again
                 * as the 200 body, so text that does not parse as JSON cannot reach the client as
                 * it is.
                 */
                public static final String CAPABILITY = "CAPABILITY";
            }

            /**
             * IN keys are set as extras on the outgoing Intent before the broadcast.
             */
            public static class IN {

                /**
                 * Carries the servlet's simple class name.
                 */
                public static final String REQUEST_ID = "REQUEST_ID";
                /**
                 * Carries the servlet's package name; other actions' IN classes use the same
                 * literal without conflict, because each Intent holds its own extras.
                 */
                public static final String PACKAGE_NAME = "PACKAGE_NAME";
            }
        }

        /**
         *
         * Smart SDK Shortcut削除Capability情報 取得アクション、extra名称
         *
         * オンディマンドアプリの項目、ケーパビリティ情報取得JS-APIのアクション、extra名称を定義しています。
         *
         */
        public static class GET__DELETE_SHORTCUT_CAPABILITY {
            /**
             * Action of the deletion-capability request; doGetDelete builds its Intent with it,
             * and ServletDeleteReceiver records a failure for any other action it is handed.
             */
            public static final String ACTION_NAME = "jp.co.velralio.isdk.browser.remote.GET_DELETE_SHORTCUT_CAPABILITY";

            /**
             * These share their literals with GET__REGIST_SHORTCUT_CAPABILITY.OUT, but the
             * deletion flow reads them only through this class, so a change here affects the
             * deletion flow alone.
             */
            public static class OUT {

                /**
                 * Success flag; a missing value reads as false and leads to 503.
                 */
                public static final String RESULT = "RESULT";

                /**
                 * Capability JSON text that becomes the 200 body after it is decoded and encoded
                 * again.
                 */
                public static final String CAPABILITY = "CAPABILITY";
            }

            /**
             * Extras set on the deletion-capability request Intent, with the same literals as the
             * registration request.
             */
            public static class IN {
                /**
                 * Carries the servlet's simple class name.
                 */
                public static final String REQUEST_ID = "REQUEST_ID";
                /**
                 * Carries the servlet's package name.
                 */
                public static final String PACKAGE_NAME = "PACKAGE_NAME";
            }
        }
    }


}
