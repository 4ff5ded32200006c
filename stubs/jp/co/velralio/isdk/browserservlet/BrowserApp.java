/*
 * Stand-in for the device's browser app: the one receiver of the broadcasts that the servlets send.
 * It keeps the settings and the shortcuts in memory and answers in the extras that each servlet
 * reads: result extras for the ordered broadcasts, and RESPONSE_UPDATE_SETTINGS and
 * RESPONCE_SHORTCUT_INFO broadcasts for the two requests that wait for one.
 */
package jp.co.velralio.isdk.browserservlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.isdk.browserservlet.SmartSdkBrowserServletCommonDefine.BrowserIntent;

import org.json.JSONException;
import org.json.JSONObject;

class BrowserApp extends BroadcastReceiver {
    private static final String SETTINGS_CAPABILITY = "{\"initialPage\":\"string\",\"saveCookie\":\"boolean\","
            + "\"checkSSLError\":\"boolean\",\"saveFormData\":\"boolean\",\"savePassword\":\"boolean\","
            + "\"restrictUsageforUsers\":\"boolean\"}";
    private static final String NAME_CAPABILITY =
            "\"name\":{\"minLength\":1,\"maxLength\":32,\"availableCharacterType\":\"all\"}";
    private static final String REGIST_SHORTCUT_CAPABILITY = "{\"url\":{\"minLength\":1,\"maxLength\":256,"
            + "\"availableCharacterType\":\"ascii\"}," + NAME_CAPABILITY + ",\"iconResource\":{\"maxSize\":65536}}";
    private static final String DELETE_SHORTCUT_CAPABILITY = "{" + NAME_CAPABILITY + "}";

    private final JSONObject settings;
    /** Shortcuts by URL: each holds its name and its icon (or null). */
    private final Map<String, Object[]> shortcuts = new LinkedHashMap<String, Object[]>();

    BrowserApp() throws JSONException {
        settings = new JSONObject("{\"initialPage\":\"about:blank\",\"saveCookie\":true,\"checkSSLError\":true,"
                + "\"saveFormData\":false,\"savePassword\":false,\"restrictUsageforUsers\":false}");
    }

    /** Registers a new browser with its settings at their defaults and no shortcuts. */
    static void register(Context context) throws JSONException {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BrowserIntent.GET_UPDATE_SETTINGS_CAPABILITY);
        filter.addAction(BrowserIntent.REQUEST_UPDATE_SETTINGS.ACTION_NAME);
        filter.addAction(BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.ACTION_NAME);
        filter.addAction(BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.ACTION_NAME);
        filter.addAction(BrowserIntent.REQUEST_REGIST_SHORTCUT.ACTION_NAME);
        filter.addAction(BrowserIntent.REQUEST_DELETE_SHORTCUT.ACTION_NAME);
        filter.addAction(BrowserIntent.GET__SHORTCUT_INFO.ACTION_NAME);
        context.registerReceiver(new BrowserApp(), filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BrowserIntent.GET__SHORTCUT_INFO.ACTION_NAME.equals(action)) {
            answerShortcutInfo(context, intent);
            return;
        }
        Bundle result = getResultExtras(true);
        result.putBoolean("RESULT", true);
        if (BrowserIntent.GET_UPDATE_SETTINGS_CAPABILITY.equals(action)) {
            result.putString("CAPABILITY", SETTINGS_CAPABILITY);
        } else if (BrowserIntent.GET__REGIST_SHORTCUT_CAPABILITY.ACTION_NAME.equals(action)) {
            result.putString("CAPABILITY", REGIST_SHORTCUT_CAPABILITY);
        } else if (BrowserIntent.GET__DELETE_SHORTCUT_CAPABILITY.ACTION_NAME.equals(action)) {
            result.putString("CAPABILITY", DELETE_SHORTCUT_CAPABILITY);
        } else if (BrowserIntent.REQUEST_REGIST_SHORTCUT.ACTION_NAME.equals(action)) {
            Bitmap icon = intent.getParcelableExtra("ICON");
            shortcuts.put(intent.getStringExtra("URL"), new Object[] { intent.getStringExtra("NAME"), icon });
        } else if (BrowserIntent.REQUEST_DELETE_SHORTCUT.ACTION_NAME.equals(action)) {
            boolean deleted = false;
            for (Iterator<Object[]> it = shortcuts.values().iterator(); it.hasNext();) {
                if (it.next()[0].equals(intent.getStringExtra("NAME"))) {
                    it.remove();
                    deleted = true;
                }
            }
            if (!deleted) {
                // read by ShortcutsServlet as an invalid "name"
                result.putBoolean("RESULT", false);
                result.putInt("ERROR_CODE", 1);
                result.putString("ERROR_PARAMETER", "name");
            }
        } else if (BrowserIntent.REQUEST_UPDATE_SETTINGS.ACTION_NAME.equals(action)) {
            updateSettings(context, intent, result);
        }
    }

    private void answerShortcutInfo(Context context, Intent intent) {
        if ("cancel".equals(intent.getStringExtra("REQUEST_ID"))) {
            return;
        }
        String url = intent.getStringExtra("URL");
        Intent response = new Intent(BrowserIntent.GET__SHORTCUT_INFO.RESPONCE_NAME);
        response.putExtra("RESULT", true);
        response.putExtra("URL", url);
        response.putExtra("EXISTENCE", shortcuts.containsKey(url));
        if (shortcuts.containsKey(url)) {
            response.putExtra("NAME", (String) shortcuts.get(url)[0]);
        }
        context.sendBroadcast(response);
    }

    /** Checks each setting against the capability; applies them all, or none. */
    private void updateSettings(Context context, Intent intent, Bundle result) {
        List<String> invalid = new ArrayList<String>();
        try {
            JSONObject capability = new JSONObject(SETTINGS_CAPABILITY);
            JSONObject update = new JSONObject(intent.getStringExtra("SETTINGS"));
            for (Iterator<String> keys = update.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = update.get(key);
                String type = capability.optString(key);
                if (!("string".equals(type) && value instanceof String)
                        && !("boolean".equals(type) && value instanceof Boolean)) {
                    invalid.add(key);
                }
            }
            if (invalid.isEmpty()) {
                for (Iterator<String> keys = update.keys(); keys.hasNext();) {
                    String key = keys.next();
                    settings.put(key, update.get(key));
                }
            }
        } catch (JSONException e) {
            invalid.add("SETTINGS");
        }
        if (!invalid.isEmpty()) {
            result.putBoolean("RESULT", false);
            result.putInt("ERROR_CODE", 1);
            result.putString("ERROR_PARAMETER", String.join(",", invalid));
            return;
        }
        Intent response = new Intent(BrowserIntent.RESPONSE_UPDATE_SETTINGS.ACTION_NAME);
        response.putExtra("RESULT", true);
        response.putExtra("SETTING_RESULT", settings.toString());
        response.putExtra("PACKAGE_NAME", intent.getStringExtra("PACKAGE_NAME"));
        response.putExtra("REQUEST_ID", intent.getStringExtra("REQUEST_ID"));
        context.sendBroadcast(response);
    }
}
