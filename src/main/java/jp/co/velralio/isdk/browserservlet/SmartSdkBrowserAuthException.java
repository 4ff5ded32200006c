/*
 * Checked, message-only exception for authentication failures; callers must catch or declare it.
 */
package jp.co.velralio.isdk.browserservlet;

/**
 * 認証例外クラス
 */
public class SmartSdkBrowserAuthException extends Exception {

    /**
     * コンストラクタ
     *
     * @param message メッセージ
     */
    public SmartSdkBrowserAuthException(String message) {
        super(message);
    }

}
