/*
 * Looks up, registers and deletes browser shortcuts over REST by exchanging Android broadcasts
 * with a separate browser component. GET sends a lookup broadcast and waits on a dynamically
 * registered InfoReceiver. POST registers a shortcut, and POST with X-HTTP-Method-Override
 * "DELETE" deletes one. Register and delete run the same steps in order: size and Content-Type
 * checks, JSON body parsing and typing, an admin-role check, an ordered broadcast fetching a
 * capability JSON that ShortCutInfo.capabilityCheck validates against, then an ordered broadcast
 * carrying the actual request. Each receiver class stores its reply under its own monitor and
 * wakes the servlet thread blocked in waitForReceive, and every failure ends in a JSON error map
 * with a 400, 401, 403 or 503 status.
 */
package jp.co.velralio.isdk.browserservlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.json.JSONObject;

/**
 * ブラウザのショートカット情報の取得・登録・削除を行うRESTサービスのServlet
 */
public class ShortcutsServlet extends SmartSdkBrowserBaseServlet {
	private static final String TAG = "ShortcutsServlet";

	/**
	 * Reached only from doPost when the override header is exactly "DELETE". The body must be a
	 * JSON object with a string "name"; other keys are ignored. Every exit writes exactly one
	 * response through printResponseJSONBodyWithCredential and then returns.
	 */
	private void doDeleteMethod(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		Log.i(TAG, "doDelete");

		// Oversized bodies are rejected before the Content-Type header or the input stream is
		// touched, so JSON.decode never reads them.
		if (isOverContentLength(req, MAX_REQUEST_SIZE)) {
		
			Log.e(TAG, "Request size over 1048576.");
			printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,resp,createErrorsMap("error.invalid_content_type", ""));
				
		} else {
			
			String contentType = req.getHeader("Content-Type");
			
			// A missing or empty header gives error.no_indispensable_header naming Content-Type,
			// while a present header that hasContentType rejects gives error.invalid_header_value
			// with an empty value.
			if ( (null==contentType)||(0>=contentType.length())  ) {
				Log.e(TAG, "Content-Type header can't find.");
				printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
						resp, createErrorsMap("error.no_indispensable_header","Content-Type"));
			} else if (!hasContentType(contentType, "application/json") ) {
				Log.e(TAG, "Content-Type can't find.");
				printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
						resp, createErrorsMap("error.invalid_header_value",""));
			} else {
				Map<String,Object> requestMap;
				// A body that fails to parse returns 400 with the same error.invalid_content_type
				// key that oversized bodies get.
				try {
					// リクエストボディをJSON decodeする
					requestMap = JSON.decode(req.getInputStream());

				} catch (JSONException e1) {
					Log.e(TAG, "JSON Parse failed", e1);
					printResponseJSONBodyWithCredential(req,HttpServletResponse.SC_BAD_REQUEST,
							resp, createErrorsMap("error.invalid_content_type", ""));
					return;
				}

				// sbError collects missing required keys joined by "_and_", and sbErrorParameter
				// collects wrong-typed keys joined by ","; with only "name" checked here, each
				// holds at most "name".
				StringBuffer sbError = new StringBuffer();
				StringBuffer sbErrorParameter = new StringBuffer();
				String name = null;
				
				//必須パラメータのnameが存在しない
				if (requestMap.get("name") == null) {
					if(sbError.length() <= 0){
						sbError.append("name");
					}else{
						sbError.append("_and_").append("name");
					}
				//必須パラメータのnameの型がStringではない
				}else if ( ! (requestMap.get("name") instanceof String) ){
					Log.e(TAG, "Request param can't cast string.[NAME]");
					if(sbErrorParameter.length() <= 0){
						sbErrorParameter.append("name");
					}else{
						sbErrorParameter.append(",").append("name");
					}
				}else{
					name = (String)requestMap.get("name");
				}
				
				//必須パラメータなのにvalueが存在しない
				if (sbError.length() > 0) {
					// Missing keys are reported before wrong types, so at most one error response
					// is written for the body.
					printResponseJSONBodyWithCredential( req,HttpServletResponse.SC_BAD_REQUEST,
							resp, createErrorsMap("error.no_indispensable_param", sbError.toString()));
					return;
				}else if(sbErrorParameter.length() > 0){
					printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
							resp, createErrorsMap("error.invalid_param_value", sbErrorParameter.toString()));
					return;
				}
				
				// ショートカット情報を格納
				ShortCutInfo sci = new ShortCutInfo("http://localhost", name,null);

				/*=========== 機器のユーザー権限確認 ============*/

				//権限確認
				Log.v(TAG, "Start machine admin check");
				// Parameter validation runs before the credential check, so a malformed body gets
				// 400 even without credentials. A null result from getAuthorizationParam yields
				// 401 error.not_input_authentication; otherwise its first two entries go to
				// hasAdminRole.
				String[] part = getAuthorizationParam(req);
				
				if (part == null) {
					Log.i(TAG, "machine admin check: failed split");
					// ユーザー権限なしのJSONレスポンスを作成
					printResponseJSONBodyWithCredential(req,
							HttpServletResponse.SC_UNAUTHORIZED, resp,
							createErrorsMap("error.not_input_authentication", ""));
					return;
				}
					
				// Outcomes: not admin gives 403 error.not_authorized, SmartSdkBrowserAuthException
				// gives 401 error.login_failed, and any other exception, such as a connection
				// failure, gives 503 error.system_busy. The specific catch has to stay above the
				// generic Exception catch.
				try {
					// 機器の管理者ユーザー権限確認 
					SmartSdkConnector conn = new SmartSdkConnector();
					boolean isAdmin = conn.hasAdminRole(part[0], part[1]);
					if (!isAdmin) {
						Log.i(TAG, "machine admin check: user has not admin role");

						// ユーザー権限なしのJSONレスポンスを作成
						printResponseJSONBodyWithCredential(req,
								HttpServletResponse.SC_FORBIDDEN, resp,
								createErrorsMap("error.not_authorized", ""));
						return;
					}
				}catch ( SmartSdkBrowserAuthException sec){
					Log.e(TAG, "machine admin check: fail to login", sec);
					// ユーザー情報読み込みに失敗したときのJSONレスポンスを作成
					printResponseJSONBodyWithCredential(req,
							HttpServletResponse.SC_UNAUTHORIZED, resp,
							createErrorsMap("error.login_failed", ""));
					return;
				} catch (Exception e) {
					Log.e(TAG, "machine admin check: fail to connect", e);
					// 接続エラーの場合のJSONレスポンスを作成
					printResponseJSONBodyWithCredential(req,
							HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp,
							createErrorsMap("error.system_busy", ""));
					return;
				}
				

				/*=========== 削除能力の取得 ============*/
				Context context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");

				// Broadcast実行
				ServletDeleteReceiver deleteReceiver = new ServletDeleteReceiver();
				// The capability request goes out as an ordered broadcast with deleteReceiver as
				// the final result receiver, so the answer is read from result extras rather than
				// from a registered filter. The Context comes from a servlet-context attribute set
				// by the hosting container.
				Intent intent = new Intent("jp.co.velralio.isdk.browser.remote.GET_DELETE_SHORTCUT_CAPABILITY");
				intent.putExtra("PACKAGE_NAME", this.getClass().getPackage().getName()); 
				intent.putExtra("REQUEST_ID", this.getClass().getSimpleName()); 
				context.sendOrderedBroadcast(intent, null, deleteReceiver, null,0, null, null);

				// NOTE: 1回リトライする処理
				//       ・タイムアウト or エラーの場合、リトライ
				//       リトライでもエラーの場合、503 を返信する
				Log.d(TAG, "wait for request capability");

				// Trace with retryCnt 0 and maxRetry 1: the first wait runs, and if no successful
				// reply arrived, retryCnt becomes 1, the thread sleeps 2000 ms and a fresh
				// receiver gets a second broadcast. After the second wait, retryCnt >= maxRetry
				// ends the loop whatever happened, so there are at most two broadcasts and two
				// waits.
				int retryCnt = 0;
				int maxRetry = 1;
				for (;;) {
					try {
						// An interrupt leaves the loop at once; the check after the loop then
						// answers 503 unless a successful reply was already stored.
						deleteReceiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
					} catch (InterruptedException e) {
						Log.d(TAG, "receive failed.", e);
						break;
					}
					// A reply whose RESULT is false counts as a failure and is retried exactly
					// like a timeout.
					if ((deleteReceiver.isReceived == true && deleteReceiver.getReceivedResult() == true)
							|| retryCnt >= maxRetry) {
						// 正常受信 または リトライOver
						break;
					} else {
						retryCnt++;
						Log.i(TAG, "wait for boot browser");
						try {
							Thread.currentThread().sleep(2000);
						} catch (InterruptedException e) {
						}

						// A new receiver per attempt means a late reply to the first broadcast
						// lands on the discarded receiver and cannot be taken as the answer to the
						// retry.
						deleteReceiver = new ServletDeleteReceiver();
						context.sendOrderedBroadcast(intent, null, deleteReceiver, null,
								0, null, null);
					}
				}

				// Reached after success, after retries run out, or after an interrupt; only a
				// stored successful reply lets processing continue.
				if (deleteReceiver.isReceived == false || deleteReceiver.getReceivedResult()== false) {
					printResponseJSONBodyWithCredential(req,
							HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp,
							createErrorsMap("error.system_busy", ""));
					return;
				}

				/*=========== パラメータがCapabilityに対しValidかチェック ============*/
				String errorParameter = sci.capabilityCheck(deleteReceiver.getReceivedJSON());
				// capabilityCheck returns "" when all limits pass and a comma-joined key list
				// otherwise. A non-empty list yields 400 error.invalid_query_value carrying that
				// list, whereas the register path uses error.invalid_param_value.
				if (errorParameter == null || errorParameter.length() > 0) {
					printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
							resp, createErrorsMap("error.invalid_query_value", errorParameter));
					return;
				}

				/*=========== 削除 ============*/
				Log.d(TAG, "send broadcast[jp.co.velralio.isdk.browser.remote.REQUEST_DELETE_SHORTCUT]");

				// Broadcast実行
				RequestShortcutDeleteReceiver requestDeleteReceiver = new RequestShortcutDeleteReceiver();
				// The delete request carries only the name. PACKAGE_NAME and REQUEST_ID are this
				// class's package name and simple name, as in every request broadcast here.
				Intent requestIntent = new Intent(
						"jp.co.velralio.isdk.browser.remote.REQUEST_DELETE_SHORTCUT");
				requestIntent.putExtra("PACKAGE_NAME", this.getClass().getPackage().getName()); 
				requestIntent.putExtra("REQUEST_ID", this.getClass().getSimpleName()); 
				requestIntent.putExtra("NAME", sci.getName());

				// 要求送信
				context.sendOrderedBroadcast(requestIntent, null, requestDeleteReceiver, null,0, null,null);

				Log.d(TAG, "wait for request result");

				// 要求結果の受信待ち
				try {
					// Unlike the capability step, the result is awaited once for 1000 ms with no
					// retry; an interrupt simply leaves isReceived false.
					requestDeleteReceiver.waitForReceive(1000);
				} catch (InterruptedException e) {
					// 受信できていない場合は後続の判定で503エラーとなる
					Log.e(TAG, "receive failed.", e);
				}

				// No reply, or RESULT false with ERROR_CODE 0 (the receiver's default when the
				// extra is absent), gives 503. RESULT false with PARAM_ERROR_CODE gives 400 with
				// the reply's ERROR_PARAMETER string as the error value.
				if (requestDeleteReceiver.isReceived() == false
					|| (requestDeleteReceiver.getReceivedResult() == false && requestDeleteReceiver.getReceivedErrorCode() == 0)) {
					printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
							resp, createErrorsMap("error.system_busy", ""));
					return;
				}
				else if(requestDeleteReceiver.getReceivedResult() == false
						&& requestDeleteReceiver.getReceivedErrorCode() == SmartSdkBrowserServletCommonDefine.ErrorDefine.PARAM_ERROR_CODE) {
					printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
							resp, createErrorsMap("error.invalid_param_value", requestDeleteReceiver.getReceivedErrorKeySet()));
					return;
				}

				// 正常時はresponseに何も入れなくてもよい。
				printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_OK,
						resp, null);
			}
		}
	}


	/**
	 * Looks up a shortcut by the url query parameter, with no admin check. The reply receiver is
	 * registered before the request is sent, so a fast reply cannot be missed, and every exit
	 * after registration unregisters it.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Log.i(TAG, "doGet");

		/*=========== 取得 ============*/
		Context context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
		
		// URLを取得する
		String url = req.getParameter("url");

		// An absent or empty url returns 400 before any receiver is registered, so nothing needs
		// unregistering on this path.
		if (url == null || url.length() <=0 ) {
			Log.d(TAG, "url is null");
			printResponseJSONBody(req, HttpServletResponse.SC_BAD_REQUEST, resp,
					createErrorsMap("error.no_indispensable_query", "url"));
			return;
		}

		// Broadcast実行
		Log.d(TAG, "PACKAGE_NAME" + this.getClass().getPackage().getName());
		Log.d(TAG, "REQUEST_ID" + "  " + this.getClass().getSimpleName());

		InfoReceiver getInfoReceiver = new InfoReceiver();

		// Broadcast受信登録
		IntentFilter infoIntentFilter = new IntentFilter();
		infoIntentFilter.addAction("jp.co.velralio.isdk.browser.remote.RESPONCE_SHORTCUT_INFO");
		// With no permission and a null scheduler, onReceive runs on the process's main thread
		// while this request thread blocks in waitForReceive.
		context.registerReceiver(getInfoReceiver, infoIntentFilter, null, null);

		Intent getInfo = new Intent("jp.co.velralio.isdk.browser.remote.GET_SHORTCUT_INFO");
		getInfo.putExtra("PACKAGE_NAME", this.getClass().getPackage().getName());
		getInfo.putExtra("REQUEST_ID", this.getClass().getSimpleName());
		getInfo.putExtra("URL", url);

		// 要求送信
		context.sendBroadcast(getInfo);

		// NOTE: 1回リトライする処理
		//       ・タイムアウトの場合、取得をキャンセルしてリトライ
		//       リトライでも受信できない場合、503 を返信する
		Log.d(TAG, "wait for request result");

		int retryCnt = 0;
		int maxRetry = 1;
		// Same two-attempt shape as register and delete, but the same receiver is kept and only
		// arrival of any reply matters; RESULT is examined after the loop. An interrupt is logged
		// and treated like a timeout.
		for (;;) {
			try {
				getInfoReceiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
			} catch (InterruptedException e) {
				Log.e(TAG, "receive failed.", e);
			}

			if (getInfoReceiver.isReceived() || retryCnt >= maxRetry) {
				break;
			} else {
				retryCnt++;
				Log.i(TAG, "wait for boot browser");
				try {
					Thread.currentThread().sleep(2000);
				} catch (InterruptedException e) {
				}
				// Rechecking after the 2000 ms sleep catches a reply that arrived during the
				// sleep, which avoids a needless cancel and resend.
				if (getInfoReceiver.isReceived()) {
					break;
				} else {
					Log.i(TAG, "retry....");
					// A cancel broadcast precedes the resend so that only one lookup is
					// outstanding at a time.
					sendCancelGetInfo(context);
					context.sendBroadcast(getInfo);
				}
			}
		}

		// No reply after both attempts: the outstanding lookup is cancelled, 503 is written and
		// the receiver is unregistered.
		if (!getInfoReceiver.isReceived()) {
			// Broadcastに対して応答が受信できないときのJSONレスポンスを作成
			Log.i(TAG, "NG no responce....");
			sendCancelGetInfo(context);
			printResponseJSONBody(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp,
					createErrorsMap("error.system_busy", ""));
			context.unregisterReceiver(getInfoReceiver);
			return;
		}

		// Broadcastの受信結果がエラーの場合
		if (!getInfoReceiver.getReceivedResult()) {
			// A reply whose RESULT is false also gives 503, but no cancel is sent because the
			// lookup has already been answered.
			Log.i(TAG, "NG get....");
			printResponseJSONBody(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp,
					createErrorsMap("error.system_busy", ""));
			context.unregisterReceiver(getInfoReceiver);
			return;
		}

		// Broadcastの受信結果が正常
		Map<String, Object> jsonForResponse = new HashMap<String, Object>();
		// "url" echoes the URL from the reply rather than the query value. "name" appears only
		// when existence is true, so an unregistered URL yields just {"url": ..., "existence":
		// false}.
		jsonForResponse.put("url", getInfoReceiver.getReceivedUrl());
		boolean existence = getInfoReceiver.getReceivedExistence();
		jsonForResponse.put("existence", existence);

		// existenceがtrueの場合はnameを含める
		if (existence) {
			String name = getInfoReceiver.getReceivedName();
			if(name==null){
				name = "";
			}
			jsonForResponse.put("name", name);
		}
		
		// 正常時JSONレスポンスを作成
		printResponseJSONBody(req, HttpServletResponse.SC_OK, resp, jsonForResponse);

		context.unregisterReceiver(getInfoReceiver);
	}

	/**
	 * Answers a CORS preflight advertising POST. Deletes also travel as POST with
	 * X-HTTP-Method-Override, which is how doPost dispatches them.
	 */
	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Log.i(TAG, "doOptions");
		boolean isPreFlight = true;
		printCorsHeader(req, resp, "POST", isPreFlight);
	}

	
	/**
	 * A non-empty X-HTTP-Method-Override other than "POST" must be exactly "DELETE" to reach
	 * doDeleteMethod; the match is case-sensitive, so "delete" gets 400
	 * error.invalid_header_value. A missing, empty or "POST" header proceeds to registration.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		Log.i(TAG, "doPost");
		String overrideMethod = req.getHeader("X-HTTP-Method-Override");
		
		if ((overrideMethod != null) &&(! overrideMethod.isEmpty()) && ("POST".equals(overrideMethod) == false)) {
			
			if ("DELETE".equals(overrideMethod)) {
				doDeleteMethod(req, resp);
			}else{
				Log.e(TAG, "X-HTTP-Method-Override invalid data["+overrideMethod+"]");			
				printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
						resp, createErrorsMap("error.invalid_header_value",""));
			}
		
		} else {

			if (isOverContentLength(req, MAX_REQUEST_SIZE)) {

				Log.e(TAG, "Request size over 1048576.");
				printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,resp,createErrorsMap("error.invalid_content_type", ""));

			} else {
			
				String contentType = req.getHeader("Content-Type");
				
				if ( (null==contentType)||(0>=contentType.length())  ) {
					Log.e(TAG, "Content-Type header can't find.");
					printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
							resp, createErrorsMap("error.no_indispensable_header","Content-Type"));
				} else if (!hasContentType(contentType, "application/json") ) {
					Log.e(TAG, "Content-Type can't find.");
					printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
							resp, createErrorsMap("error.invalid_header_value",""));
				} else {				
					Map<String,Object> requestMap;
					try {
						// リクエストボディをJSON decodeする
						requestMap = JSON.decode(req.getInputStream());

					} catch (JSONException e1) {
						Log.e(TAG, "JSON Parse failed", e1);
						printResponseJSONBodyWithCredential(req,HttpServletResponse.SC_BAD_REQUEST,
								resp, createErrorsMap("error.invalid_content_type", ""));
						return;
					}
					
					// Examples: {"name":"A"} gives error.no_indispensable_param "url"; {} gives
					// "url_and_name"; {"url":1,"name":2} gives error.invalid_param_value
					// "url,name"; {"name":3} reports only the missing url, because missing keys
					// win over type errors.
					StringBuffer sbError = new StringBuffer();
					StringBuffer sbErrorParameter = new StringBuffer();
					String url = null;
					String name = null;
					String iconResource = null;
					
					//必須パラメータのurlが存在しない
					if (requestMap.get("url") == null) {
						if(sbError.length() <= 0){
							sbError.append("url");
						}else{
							sbError.append("_and_").append("url");
						}
					//必須パラメータのurlの型がStringではない
					}else if ( ! (requestMap.get("url") instanceof String) ){
						Log.e(TAG, "Request param can't cast string.[URL]");
						if(sbErrorParameter.length() <= 0){
							sbErrorParameter.append("url");
						}else{
							sbErrorParameter.append(",").append("url");
						}
					}else{
						url = (String)requestMap.get("url");
					}
					
					//必須パラメータのnameが存在しない
					if (requestMap.get("name") == null) {
						if(sbError.length() <= 0){
							sbError.append("name");
						}else{
							sbError.append("_and_").append("name");
						}
					//必須パラメータのnameの型がStringではない
					}else if ( ! (requestMap.get("name") instanceof String) ){
						Log.e(TAG, "Request param can't cast string.[NAME]");
						if(sbErrorParameter.length() <= 0){
							sbErrorParameter.append("name");
						}else{
							sbErrorParameter.append(",").append("name");
						}
					}else{
						name = (String)requestMap.get("name");
					}
					
					
					//任意パラメータのiconResource
					if( requestMap.get("iconResource") == null) {
					//パラメータなし            何もしない
					}else if ( ! (requestMap.get("iconResource") instanceof String) ){
					//パラメータの型がStringではない
						Log.e(TAG, "Request param can't cast string.[ICON_RESOURCE]");
						// A present but non-string iconResource is a type error; absent or JSON
						// null leaves iconResource null and is accepted.
						if(sbErrorParameter.length() <= 0){
							sbErrorParameter.append("iconResource");
						}else{
							sbErrorParameter.append(",").append("iconResource");
						}
					}else{
						// With a null iconResource, getConvertedIconData later returns null and
						// the ICON extra is sent as null.
						iconResource = (String)requestMap.get("iconResource");
					}
					
					//必須パラメータなのにvalueが存在しない
					if (sbError.length() > 0) {
						printResponseJSONBodyWithCredential( req,HttpServletResponse.SC_BAD_REQUEST,
								resp, createErrorsMap("error.no_indispensable_param", sbError.toString()));
						return;
					}else if(sbErrorParameter.length() > 0){
						printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
								resp, createErrorsMap("error.invalid_param_value", sbErrorParameter.toString()));
						return;
					}
					
					// ショートカット情報を格納
					ShortCutInfo sci = new ShortCutInfo(url, name,iconResource);

					/*=========== 機器のユーザー権限確認 ============*/

					//権限確認
					Log.v(TAG, "Start machine admin check");
					// Same credential and admin-role flow as the delete path, run only after the
					// body has validated.
					String[] part = getAuthorizationParam(req);
					
					if (part == null) {
						Log.i(TAG, "machine admin check: failed split");
						// ユーザー権限なしのJSONレスポンスを作成
						printResponseJSONBodyWithCredential(req,
								HttpServletResponse.SC_UNAUTHORIZED, resp,
								createErrorsMap("error.not_input_authentication", ""));
						return;
					}
						
					try {
						// 機器の管理者ユーザー権限確認 
						SmartSdkConnector conn = new SmartSdkConnector();
						boolean isAdmin = conn.hasAdminRole(part[0], part[1]);
						if (!isAdmin) {
							Log.i(TAG, "machine admin check: user has not admin role");

							// ユーザー権限なしのJSONレスポンスを作成
							printResponseJSONBodyWithCredential(req,
									HttpServletResponse.SC_FORBIDDEN, resp,
									createErrorsMap("error.not_authorized", ""));
							return;
						}
					}catch ( SmartSdkBrowserAuthException sec){
						Log.e(TAG, "machine admin check: fail to login", sec);
						// ユーザー情報読み込みに失敗したときのJSONレスポンスを作成
						printResponseJSONBodyWithCredential(req,
								HttpServletResponse.SC_UNAUTHORIZED, resp,
								createErrorsMap("error.login_failed", ""));
						return;
					} catch (Exception e) {
						Log.e(TAG, "machine admin check: fail to connect", e);
						// 接続エラーの場合のJSONレスポンスを作成
						printResponseJSONBodyWithCredential(req,
								HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp,
								createErrorsMap("error.system_busy", ""));
						return;
					}
					

					/*=========== 登録能力の取得 ============*/
					Context context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");

					// Broadcast実行
					ServletRegistReceiver registReceiver = new ServletRegistReceiver();
					// Registration fetches its own capability JSON through a separate action; that
					// JSON carries the url, name and iconResource limits that capabilityCheck
					// reads.
					Intent intent = new Intent("jp.co.velralio.isdk.browser.remote.GET_REGIST_SHORTCUT_CAPABILITY");
					intent.putExtra("PACKAGE_NAME", this.getClass().getPackage().getName()); 
					intent.putExtra("REQUEST_ID", this.getClass().getSimpleName()); 
					context.sendOrderedBroadcast(intent, null, registReceiver, null,0, null, null);

					// NOTE: 1回リトライする処理
					//       ・タイムアウト or エラーの場合、リトライ
					//       リトライでもエラーの場合、503 を返信する
					Log.d(TAG, "wait for request capability");

					// Same two-attempt loop as delete: at most two ordered broadcasts 2000 ms
					// apart, each with a fresh ServletRegistReceiver.
					int retryCnt = 0;
					int maxRetry = 1;
					for (;;) {
						try {
							registReceiver.waitForReceive(MAX_BROWSER_WAIT_TIME);
						} catch (InterruptedException e) {
							Log.d(TAG, "receive failed.", e);
							break;
						}
						if ((registReceiver.isReceived == true && registReceiver.getReceivedResult() == true)
								|| retryCnt >= maxRetry) {
							// 正常受信 または リトライOver
							break;
						} else {
							retryCnt++;
							Log.i(TAG, "wait for boot browser");
							try {
								Thread.currentThread().sleep(2000);
							} catch (InterruptedException e) {
							}

							registReceiver = new ServletRegistReceiver();
							context.sendOrderedBroadcast(intent, null, registReceiver, null,
									0, null, null);
						}
					}

					if (registReceiver.isReceived == false || registReceiver.getReceivedResult()== false) {
						printResponseJSONBodyWithCredential(req,
								HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp,
								createErrorsMap("error.system_busy", ""));
						return;
					}

					/*=========== 生成しようとしているURLがCapabilityに対しValidかチェック ============*/
					String errorParameter = sci.capabilityCheck(registReceiver.getReceivedJSON());
					// For example, a 40-character name against a name maxLength of "32" makes
					// capabilityCheck return "name", which becomes the error value here.
					if (errorParameter == null || errorParameter.length() > 0) {
						printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
								resp, createErrorsMap("error.invalid_param_value", errorParameter));
						return;
					}

					/*=========== iconResourceがnullでないのにパースに失敗した場合は　ICON情報が不当なため400エラーとする ============*/
					Bitmap iconData = null;
					// Icon decoding happens only after the capability checks pass. Base64.decode
					// throws IllegalArgumentException on malformed text, and BitmapFactory returns
					// null for bytes it cannot decode, which makes createScaledBitmap throw;
					// either way the catch answers 400 for iconResource.
					try {
						iconData = sci.getConvertedIconData();
					} catch (Exception e) {
						Log.e(TAG, "icon data null.");
						printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
								resp, createErrorsMap("error.invalid_param_value", "iconResource"));
						return;
					}

					/*=========== 登録 ============*/
					Log.d(TAG, "send broadcast[jp.co.velralio.isdk.browser.remote.REQUEST_REGIST_SHORTCUT]");

					// Broadcast実行
					RequestShortcutRegistReceiver requestRegistReceiver = new RequestShortcutRegistReceiver();
					// The register request carries URL, NAME and the 72×72 Bitmap, or null, as the
					// Parcelable ICON extra.
					Intent registIntent = new Intent(
							"jp.co.velralio.isdk.browser.remote.REQUEST_REGIST_SHORTCUT");
					registIntent.putExtra("PACKAGE_NAME", this.getClass().getPackage().getName()); 
					registIntent.putExtra("REQUEST_ID", this.getClass().getSimpleName()); 
					registIntent.putExtra("URL", sci.getUrl());
					registIntent.putExtra("NAME", sci.getName());
					registIntent.putExtra("ICON", iconData);

					// 要求送信
					context.sendOrderedBroadcast(registIntent, null, requestRegistReceiver, null,0, null,null);

					Log.d(TAG, "wait for request result");

					// 要求結果の受信待ち
					try {
						// A single 1000 ms wait with no retry; an interrupt leaves isReceived
						// false, which the next check turns into 503.
						requestRegistReceiver.waitForReceive(1000);
					} catch (InterruptedException e) {
						// 受信できていない場合は後続の判定で503エラーとなる
						Log.e(TAG, "receive failed.", e);
					}

					// Same status mapping as delete: no reply or a false RESULT with code 0 gives
					// 503, and PARAM_ERROR_CODE gives 400 with the reply's parameter list.
					if (requestRegistReceiver.isReceived() == false
						|| (requestRegistReceiver.getReceivedResult() == false && requestRegistReceiver.getReceivedErrorCode() == 0)) {
						printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
								resp, createErrorsMap("error.system_busy", ""));
						return;
					}
					else if(requestRegistReceiver.getReceivedResult() == false
							&& requestRegistReceiver.getReceivedErrorCode() == SmartSdkBrowserServletCommonDefine.ErrorDefine.PARAM_ERROR_CODE) {
						printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_BAD_REQUEST,
								resp, createErrorsMap("error.invalid_param_value", requestRegistReceiver.getReceivedErrorKeySet()));
						return;
					}

					// 正常時はresponseに何も入れなくてもよい。
					printResponseJSONBodyWithCredential(req, HttpServletResponse.SC_OK,
							resp, null);
				}
			}
		}
	}

	/**
	 * ショートカット情報の中身を格納するクラス
	 *
	 */
	private class ShortCutInfo {
		/** URL */
		private String url;
		/** 名称 */
		private String name;
		/** 64baseエンコードされたBitmapイメージ */
		private String bitmap64BaseEncoded;
		
		/**
		 * コンストラクタ
		 * @param url URL
		 * @param name 名称
		 * @param bmp 64baseエンコードされたBitmapイメージ
		 */
		public ShortCutInfo(String url, String name, String bmp) {
			// Values are stored as given, nulls included. The delete path passes the fixed URL
			// shown there and a null icon, so only the name varies between delete requests.
			this.url = url;
			this.name = name;
			this.bitmap64BaseEncoded = bmp;
		}
		
		// isNumerルーチン
		private boolean isDigit(String aDigit) {
			// True only when the string parses as a Java int: "-12" passes, while "", "1.5", "12a"
			// and out-of-range values such as "3000000000" fail; null returns false.
			try {
				if(aDigit!=null){
					Integer.parseInt(aDigit);
				}else{
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		}
		
		/**
		 * Capabilityチェック
		 * @param capability  要求能力
		 * @return 能力に対する入力エラーパラメータを含む文字列(コンマ区切り)
		 * 			例：url,name... / ただし、入力エラーが無い場合は(両方とも入力制限的にOK) 長さ０の文字列が返る
		 */
		public String capabilityCheck(String capability) {
			List<String> paramList = new ArrayList<String>();
			try {
				// Reads an optional "url" object, a required "name" object and an optional
				// "iconResource" object, whose limits are strings parsed with Integer.parseInt.
				// Without url limits the range is 0 to Integer.MAX_VALUE with no character rule,
				// and without iconResource there is no size limit; getJSONObject throws if "name"
				// is missing.
				JSONObject root = new JSONObject(capability);
				int minUrlSize = 0;
				int maxUrlSize = Integer.MAX_VALUE;
				String charType_url = "";
				if (root.has("url")) {
					minUrlSize = Integer.parseInt(root.getJSONObject("url")
							.getString("minLength"));
					maxUrlSize = Integer.parseInt(root.getJSONObject("url")
							.getString("maxLength"));
					charType_url = root.getJSONObject("url")
							.getString("availableCharacterType");
				}
				int minNameSize = Integer.parseInt(root.getJSONObject("name")
						.getString("minLength"));
				int maxNameSize = Integer.parseInt(root.getJSONObject("name")
						.getString("maxLength"));
				String charType_name = root.getJSONObject("name")
						.getString("availableCharacterType");
				int maxIconSize = Integer.MAX_VALUE;
				if (root.has("iconResource")) {
					maxIconSize = Integer.parseInt(root.getJSONObject("iconResource")
							.getString("maxSize"));
				}

				// 1.Length
				if (url == null || url.length() < minUrlSize
						|| url.length() > maxUrlSize) {
					Log.d(TAG, "url length error.");
					paramList.add("url");
				}
				// Lengths are UTF-16 char counts from String.length(); for example, "Printer" has
				// length 7, so with minLength "1" and maxLength "5" the key "name" is added.
				if (name == null || name.length() < minNameSize
						|| name.length() > maxNameSize) {
					Log.d(TAG, "name length error.");
					paramList.add("name");
				}
				// Icon size compares the byte length of the Base64 text in the platform default
				// charset, not the decoded image size; for example, a 4000-character encoded
				// string against maxSize "3000" adds "iconResource".
				if (bitmap64BaseEncoded != null && bitmap64BaseEncoded.getBytes().length > maxIconSize) {
					Log.d(TAG, "iconResource length error.");
					paramList.add("iconResource");
				}

				// 2.CharacterType(numeral or ascii)
				if (charType_url.equals("numeral")) {
					// "numeral" requires the value to parse as an int through isDigit, and "ascii"
					// requires every character to be encodable in US-ASCII; any other type string,
					// including the "" default, imposes no character rule.
					if (!(isDigit(url))) {
						Log.d(TAG, "url charType error.");
						paramList.add("url");
					}
				} else if (charType_url.equals("ascii")) {
					// A fresh encoder is made for each check because CharsetEncoder instances hold
					// state and must not be shared across threads.
					Charset charset = Charset.forName("US-ASCII");
					CharsetEncoder encoder = charset.newEncoder();
					if (url == null || !encoder.canEncode(url)) {
						Log.d(TAG, "url charType error.");
						paramList.add("url");
					}
				}
				if (charType_name.equals("numeral")) {
					if (!(isDigit(name))) {
						Log.d(TAG, "name charType error.");
						paramList.add("name");
					}

				} else if (charType_name.equals("ascii")) {
					Charset charset = Charset.forName("US-ASCII");
					CharsetEncoder encoder = charset.newEncoder();
					if (name == null || !encoder.canEncode(name)) {
						Log.d(TAG, "name charType error.");
						paramList.add("name");
					}
				}
			} catch (org.json.JSONException e) {
				// On a JSONException the remaining checks are skipped, and the keys collected
				// before the failure are still joined and returned.
				Log.e(TAG, "capabilityCheck faild.", e);
			}
			
			// Keys are joined with "," in check order: url length, name length, icon size, url
			// characters, name characters.
			StringBuilder sb =  new StringBuilder();		
			for ( String strParam : paramList ) {
				if(sb.length() <= 0){
					sb.append(strParam);
				}else{
					sb.append(",").append(strParam);
				}
			}
			
			return sb.toString();
		}
		
		/**
		 * 64baseエンコードとされたBitmapのイメージを返却する。
		 * @return 64baseエンコードとされたBitmapのイメージ
		 */
		public String getBitmap64BaseEncoded() {
			return bitmap64BaseEncoded;
		}

		/**
		 * 64baseエンコードとされたBitmapのイメージをデコードし、デコードしたBitmapのイメージをリサイズした後、返却する。
		 * @return デコードされリサイズ後のBitmapのイメージ
		 */
		public Bitmap getConvertedIconData() {

			Bitmap bmp = null;
			// Null input returns null without error. Otherwise the decoded image is scaled to
			// exactly 72×72 with filtering, whatever its aspect ratio, and decode failures
			// propagate as exceptions to doPost.
			if (bitmap64BaseEncoded == null) {

				Log.d(TAG,"Icon data is null.");
				bmp = null;
			}else{
				/** 64baseエンコードされたBitmapイメージをデコードする */
				byte[] iconData = Base64.decode(bitmap64BaseEncoded, Base64.DEFAULT);
				
				/** デコードしたイメージからBitmapを生成する */
				Bitmap fromIconData = BitmapFactory.decodeByteArray(iconData,0,iconData.length);
				
				/** Bitmapイメージのリサイズを行う */
				bmp = Bitmap.createScaledBitmap(fromIconData, 72, 72, true);
			}
			return bmp;
		}

		/**
		 * Nameを返却する。
		 * @return ショートカットの名称
		 */
		public String getName() {
			return name;
		}

		/**
		 * URLを返却する。
		 * @return ショートカットのURL
		 */
		public String getUrl() {
			return url;
		}
	}

	/**
	 * ショートカット情報を受信するReceiver用クラス
	 *
	 */
	private class InfoReceiver extends BroadcastReceiver {

		/** 受信したかフラグ */
		private boolean isReceived = false;
		
		/** 受信結果 */
		private boolean receivedResult = false;

		/** 受信したエラーコード */
		private int receivedErrorCode = 0;
		
		/** 受信したURL */
		private String receivedUrl = null;
		
		/** 受信したExistence */
		private boolean receivedExistence = false;
		
		/** 受信したName */
		private String receivedName = null;

		/**
		 * 受信したかフラグを取得する
		 * @return 受信したとき:true, 受信していないとき:false
		 */
		public synchronized boolean getIsReceived() {
			return isReceived;
		}

		/**
		 * 受信したエラーコードを取得する
		 * @return 受信したエラーコード
		 */
		public synchronized int getReceivedErrorCode() {
			return receivedErrorCode;
		}
		
		/**
		 * 受信したExistence情報
		 * @return Existence情報(true:既に登録されているURL false：未登録のURL)
		 */
		public synchronized boolean getReceivedExistence() {
			return receivedExistence;
		}
		
		/**
		 * 受信したName情報
		 * @return Name情報
		 */
		public synchronized String getReceivedName() {
			return receivedName;
		}
		
		/**
		 * 受信結果を取得する。
		 * @return 受信結果(surccess:true failure:false)
		 */
		public synchronized boolean getReceivedResult() {
			return receivedResult;
		}
		
		/**
		 * 受信したURLを取得する。
		 * @return 受信したURL
		 */
		public synchronized String getReceivedUrl(){
			return receivedUrl;
		}
		
		/**
		 * Returns the same flag as getIsReceived; doGet uses this form.
		 */
		public synchronized boolean isReceived(){
			return isReceived;
		}

		/**
		 * Runs on the main thread because of how doGet registered it. Extras are read with
		 * defaults (RESULT false, ERROR_CODE 99, URL and NAME ""), and all fields plus isReceived
		 * are written in one synchronized block, so the waiting thread never sees a half-filled
		 * result. An intent without extras is ignored, and the waiter times out.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "InfoReceiver::onReceive()");

			if (intent != null) {
				String action = intent.getAction();
				Log.i(TAG, "onReceive[" + action + "]");
				if ("jp.co.velralio.isdk.browser.remote.RESPONCE_SHORTCUT_INFO".equals(action)) {
					Log.i(TAG, "Receive RESPONCE_NAME!");

					Bundle data = intent.getExtras();
					if (data != null) {

						boolean result = data.getBoolean("RESULT", false);
						int errorCode = data.getInt("ERROR_CODE", 99);
						String url = data.getString("URL", "");
						boolean existence = data.getBoolean("EXISTENCE", false);
						String name = data.getString("NAME", "");
						Log.i(TAG, "RESULT     :" + result);
						Log.i(TAG, "ERROR_CODE :" + errorCode);
						Log.i(TAG, "URL        :" + url);
						Log.i(TAG, "EXISTENCE  :" + existence);
						Log.i(TAG, "NAME       :" + name);
						
						synchronized (this) {
							this.receivedResult = result;
							this.receivedErrorCode = errorCode;
							this.receivedUrl = url;
							this.receivedExistence = existence;
							this.receivedName = name;
							this.isReceived = true;
							this.notifyAll();
						}
					}

				} else {
					// Any other action clears the fields and wakes the waiter but leaves
					// isReceived false, so doGet's loop treats it like a timeout.
					Log.e(TAG, "Unknown Intent["+action+"]");
					synchronized (this) {
						this.receivedResult = false;
						this.receivedErrorCode = 0;
						this.receivedUrl = "";
						this.receivedExistence = false;
						this.receivedName = "";
						this.isReceived = false;
						this.notifyAll();
					}
				}
			}
		}

		/** receive時のwait処理 */
		public void waitForReceive(long timeoutMillis) throws InterruptedException {
			// Checking the flag and waiting under the same monitor that onReceive locks means a
			// reply delivered before this call is seen at once. The call returns on a notify or on
			// timeout, so callers must check isReceived again afterwards.
			synchronized (this) {
				if (!getIsReceived()) {
					wait(timeoutMillis);
				}
			}
		}

	}

	/**
	 * 削除能力(Capability)を受信するReceiver用クラス
	 *
	 */
	private class ServletDeleteReceiver extends BroadcastReceiver {

		/** 受信したかフラグ */
		private boolean isReceived = false;
		
		/** 受信結果 */
		private boolean receivedResult = false;

		/** JSON Result */
		private String receivedJSON = null;
		
		/**
		 * 受信したかフラグを取得する
		 * @return 受信したとき:true, 受信していないとき:false
		 */
		public synchronized boolean getIsReceived() {
			return isReceived;
		}

		/**
		 * 受信したCapabilityJSONを返却する。
		 * @return capabilityJSON
		 */
		public synchronized String getReceivedJSON() {
			return receivedJSON;
		}
		
		/**
		 * 受信結果を取得する。
		 * @return 受信結果(surccess:true failure:false)
		 */
		public synchronized boolean getReceivedResult() {
			return receivedResult;
		}

		/**
		 * As the result receiver of an ordered broadcast it sees the original action.
		 * getResultExtras(true) creates an empty bundle when none was set, so data is never null,
		 * a missing RESULT reads false and a missing CAPABILITY reads null.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("jp.co.velralio.isdk.browser.remote.GET_DELETE_SHORTCUT_CAPABILITY".equals(action)) {

				//deleteの場合　return previous bundleを使う
        		Bundle data = getResultExtras(true);
				
				boolean result = data.getBoolean("RESULT", false);			
				String capability = data.getString("CAPABILITY");
				synchronized (this) {
					this.receivedResult = result;
					this.receivedJSON = capability;
					this.isReceived = true;
					this.notifyAll();
				}
			} else {
				// An unexpected action still marks the receiver as received, but with a failed
				// result, so the caller's retry loop moves on at once instead of waiting out the
				// timeout.
				Log.e(TAG, "Unknown Intent["+action+"]");
				synchronized (this) {
					this.receivedResult = false;
					this.receivedJSON = null;
					this.isReceived = true;
					this.notifyAll();
				}
			}
		}

		/** receive時のwait処理 */
		public void waitForReceive(long timeoutMillis) throws InterruptedException {
			synchronized (this) {
				if (!getIsReceived()) {
					wait(timeoutMillis);
				}
			}
		}
	}

	/**
	 * 登録能力(Capability)を受信するReceiver用クラス
	 *
	 */
	private class ServletRegistReceiver extends BroadcastReceiver {

		/** 受信したかフラグ */
		private boolean isReceived = false;
		
		/** 受信結果 */
		private boolean receivedResult = false;

		/** JSON Result */
		private String receivedJSON = null;
		
		/**
		 * 受信したかフラグを取得する
		 * @return 受信したとき:true, 受信していないとき:false
		 */
		public synchronized boolean getIsReceived() {
			return isReceived;
		}

		/**
		 * 受信したCapabilityJSONを返却する。
		 * @return capabilityJSON
		 */
		public synchronized String getReceivedJSON() {
			return receivedJSON;
		}
		
		/**
		 * 受信結果を取得する。
		 * @return 受信結果(surccess:true failure:false)
		 */
		public synchronized boolean getReceivedResult() {
			return receivedResult;
		}

		/**
		 * Mirrors ServletDeleteReceiver for the registration capability action: the result bundle
		 * is created if absent, and RESULT defaults to false.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("jp.co.velralio.isdk.browser.remote.GET_REGIST_SHORTCUT_CAPABILITY".equals(action)) {

				//registの場合は　return previous bundleを使う
				Bundle data = getResultExtras(true);
				
				boolean result = data.getBoolean("RESULT", false);			
				String capability = data.getString("CAPABILITY");
				synchronized (this) {
					this.receivedResult = result;
					this.receivedJSON = capability;
					this.isReceived = true;
					this.notifyAll();
				}
			} else {
				// As in the delete capability receiver, a mismatched action is recorded as a
				// received failure, which makes the caller retry or answer 503.
				Log.e(TAG, "Unknown Intent["+action+"]");
				synchronized (this) {
					this.receivedResult = false;
					this.receivedJSON = null;
					this.isReceived = true;
					this.notifyAll();
				}
			}
		}

		/** receive時のwait処理 */
		public void waitForReceive(long timeoutMillis) throws InterruptedException {
			synchronized (this) {
				if (!getIsReceived()) {
					wait(timeoutMillis);
				}
			}
		}
	}
	
	
	
	/**
	 * 削除要求受信するReceiver用クラス
	 *
	 */
	private class RequestShortcutDeleteReceiver extends BroadcastReceiver {

		/** 受信したかフラグ */
		private boolean isReceived = false;
		
		/** 受信結果 */
		private boolean receivedResult = false;

		/** 受信したエラーコード */
		private int receivedErrorCode = 0;

		/** 受信したエラーパラメータ */
		private String receivedErrorKeySet;

		/**
		 * 受信したかフラグを取得する
		 * @return 受信したとき:true, 受信していないとき:false
		 */
		public synchronized boolean getIsReceived() {
			return isReceived;
		}
		
		/**
		 * 受信したエラーコードを取得する
		 * @return 受信したエラーコード
		 */
		public synchronized int getReceivedErrorCode() {
			return receivedErrorCode;
		}

		/**
		 * 受信したエラーパラメータ
		 * @return 受信したエラーパラメータ
		 */
		public synchronized String getReceivedErrorKeySet() {
			return receivedErrorKeySet;
		}

		/**
		 * 受信結果を取得する。
		 * @return 受信結果(surccess:true failure:false)
		 */
		public synchronized boolean getReceivedResult() {
			return receivedResult;
		}

		public synchronized boolean isReceived(){
			return isReceived;
		}

		/**
		 * ERROR_CODE defaults to 0, which doDeleteMethod maps to 503 when RESULT is false, and
		 * ERROR_PARAMETER becomes the 400 error value when the code is PARAM_ERROR_CODE.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "receive["+action+"]");
			
			if ("jp.co.velralio.isdk.browser.remote.REQUEST_DELETE_SHORTCUT".equals(action)) {
				//deleteの場合　return previous bundleを使う
                Bundle data = getResultExtras(true);
				
				boolean result = data.getBoolean("RESULT", false);
				int errorCode = data.getInt("ERROR_CODE", 0);
				String errorKeySet = data.getString("ERROR_PARAMETER");			
				synchronized (this) {
					this.receivedResult = result;
					this.receivedErrorCode = errorCode;
					this.receivedErrorKeySet = errorKeySet;
					this.isReceived = true;
					this.notifyAll();
				}
			} else {
				// An unexpected action is recorded as received with RESULT false and code 0, which
				// the caller answers with 503.
				Log.e(TAG, "Unknown Intent["+action+"]");
				synchronized (this) {
					this.receivedResult = false;
					this.receivedErrorCode = 0;
					this.receivedErrorKeySet = "";
					this.isReceived = true;
					this.notifyAll();
				}
			}
		}

		/** receive時のwait処理 */
		public void waitForReceive(long timeoutMillis) throws InterruptedException {
			synchronized (this) {
				if (!getIsReceived()) {
					wait(timeoutMillis);
				}
			}
		}
	}

	
	/**
	 * 登録要求受信するReceiver用クラス
	 *
	 */
	private class RequestShortcutRegistReceiver extends BroadcastReceiver {

		/** 受信したかフラグ */
		private boolean isReceived = false;
		
		/** 受信結果 */
		private boolean receivedResult = false;

		/** 受信したエラーコード */
		private int receivedErrorCode = 0;

		/** 受信したエラーパラメータ */
		private String receivedErrorKeySet;

		/**
		 * 受信したかフラグを取得する
		 * @return 受信したとき:true, 受信していないとき:false
		 */
		public synchronized boolean getIsReceived() {
			return isReceived;
		}
		
		/**
		 * 受信したエラーコードを取得する
		 * @return 受信したエラーコード
		 */
		public synchronized int getReceivedErrorCode() {
			return receivedErrorCode;
		}

		/**
		 * 受信したエラーパラメータ
		 * @return 受信したエラーパラメータ
		 */
		public synchronized String getReceivedErrorKeySet() {
			return receivedErrorKeySet;
		}

		/**
		 * 受信結果を取得する。
		 * @return 受信結果(surccess:true failure:false)
		 */
		public synchronized boolean getReceivedResult() {
			return receivedResult;
		}

		public synchronized boolean isReceived(){
			return isReceived;
		}

		/**
		 * Same reading as the delete request receiver: the result bundle is created if absent,
		 * with RESULT defaulting to false and ERROR_CODE to 0.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "receive["+action+"]");
			
			if ("jp.co.velralio.isdk.browser.remote.REQUEST_REGIST_SHORTCUT".equals(action)) {
				//registの場合は　return previous bundleを使う
                Bundle data = getResultExtras(true);
				boolean result = data.getBoolean("RESULT", false);
				int errorCode = data.getInt("ERROR_CODE", 0);
				String errorKeySet = data.getString("ERROR_PARAMETER");			
				synchronized (this) {
					this.receivedResult = result;
					this.receivedErrorCode = errorCode;
					this.receivedErrorKeySet = errorKeySet;
					this.isReceived = true;
					this.notifyAll();
				}
			} else {
				// An unexpected action is recorded as a received failure with code 0, which doPost
				// turns into 503.
				Log.e(TAG, "Unknown Intent["+action+"]");
				synchronized (this) {
					this.receivedResult = false;
					this.receivedErrorCode = 0;
					this.receivedErrorKeySet = "";
					this.isReceived = true;
					this.notifyAll();
				}
			}
		}

		/** receive時のwait処理 */
		public void waitForReceive(long timeoutMillis) throws InterruptedException {
			synchronized (this) {
				if (!getIsReceived()) {
					wait(timeoutMillis);
				}
			}
		}
	}

	
	/**
	 * 取得キャンセルBroadcastを送信するメソッド
	 * @param context アプリケーションコンテキスト
	 */
	void sendCancelGetInfo(Context context) {
		// The cancel reuses the lookup action and differs only in REQUEST_ID "cancel", with no URL
		// or PACKAGE_NAME extra; it is a plain broadcast, and no reply is awaited.
		Intent cancelCtrlManualIntent = new Intent("jp.co.velralio.isdk.browser.remote.GET_SHORTCUT_INFO");
		cancelCtrlManualIntent.putExtra("REQUEST_ID", "cancel");
		context.sendBroadcast(cancelCtrlManualIntent);
	}


	
}
