/*
 * Logs a user in by mobile and password. Both fields are prefilled from the "onehouse"
 * preferences, and after a successful server reply they are saved back through FileService before
 * the main screen opens. A login click validates the fields, shows a loading dialog and starts a
 * fresh MyThread, which calls doLogin off the main thread. doLogin then sends an empty message so
 * MyHandler closes the dialog. Both helper classes reach the activity only through a
 * WeakReference. The other two buttons open the find-password and register screens by implicit
 * action.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renbevik.service.FileService;
import com.renbevik.service.HttpUtils;
import com.renbevik.util.DialogUtil;
import com.renbevik.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements OnClickListener {
	@SuppressWarnings("unused")
	private static String ERROR = "LoginException";
	private EditText mobile, password;
	private Button login_button, forgotpwd_btn, register_btn;
	private FileService fileService;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Activity上面的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		mobile = (EditText) findViewById(R.id.mobile);
		password = (EditText) findViewById(R.id.password);
		fileService = new FileService(this);
		// The keys "name" and "pass" hold the saved mobile and password; a missing key leaves its
		// field empty.
		SharedPreferences preferences = getSharedPreferences("onehouse", MODE_PRIVATE);
		mobile.setText(preferences.getString("name", ""));
		password.setText(preferences.getString("pass", ""));

		login_button = (Button) findViewById(R.id.login_btn);
		login_button.setOnClickListener(this);
		
		forgotpwd_btn = (Button) findViewById(R.id.forgotpwd_btn);
		forgotpwd_btn.setOnClickListener(this);
		
		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			if (validate()){
				Utils.showLoadingDialog(this, getResources().getText(R.string.on_logining).toString(), false);
				// 线程只能启动一次，每次登录用新线程
				mThread = new MyThread(LoginActivity.this);
				mThread.start();
			}
			break;
		case R.id.forgotpwd_btn:
			// 找回密码
			Intent intent = new Intent("com.renbevik.activity.ACTION_TOFINDPSWD");
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.register_btn:
			// 注册
			Intent intent_register = new Intent("com.renbevik.activity.ACTION_TOREGISTER");
			startActivity(intent_register);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		}

	}

	/**
	 * Checks the mobile before the password, so with both empty only the mobile alert shows.
	 * Returns true only when both fields are non-empty.
	 */
	private boolean validate() {
		boolean result = false;
		if (mobile.getText().toString().equals("")) {
			DialogUtil.showDialog(this, R.string.mobile_empty_alert, false);
		} else if (password.getText().toString().equals("")) {
			DialogUtil.showDialog(this, R.string.password_empty_alert, false);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 验证用户登陆信息是否正确，并保存进sp文件
	 */
	private boolean loginPro() {
		// Becomes true only when the reply's msg equals "ok". A failed save to preferences shows
		// an alert but still counts as success. Any exception, such as a network or JSON failure,
		// shows the server-exception dialog and leaves this false.
		boolean result = false;
		String mobileText = mobile.getText().toString();
		String pswdText = password.getText().toString();
		try {
			if (query(mobileText, pswdText).get("msg").equals("ok")) {
				boolean flag = fileService.saveBytsp(mobileText, pswdText,
						"onehouse");// 保存用户信息进sp文件
				if (!flag) {
					DialogUtil.showDialog(this, R.string.user_savesp_error, false);
				}
				result = true;
			}
		} catch (Exception e) {
			DialogUtil.showDialog(this, R.string.server_exception, false);
		}
		return result;
	}

	/**
	 * 根据用户名和密码..到网络获取数据返回
	 * 
	 * @throws Exception
	 * @throws JSONException
	 */
	private JSONObject query(String mobile, String password)
			throws JSONException, Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobile);
		map.put("password", password);
		// "remember" is sent as "0" on every login.
		map.put("remember", "0");
		String url = "http://www.app-server.example/loginSubmit";

		return new JSONObject(HttpUtils.postRequest(url, map));
	}
	
	/**
	 * Created at construction so onDestroy has a non-null value to pass; onClick replaces it with
	 * a new thread for each login.
	 */
	private MyThread mThread = new MyThread(LoginActivity.this);
	private final Handler mHandler = new MyHandler(LoginActivity.this);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mThread);
	}
	
	private static class MyThread extends Thread {

		WeakReference<LoginActivity> laThreadRef;

		public MyThread(LoginActivity activity) {
			laThreadRef = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void run() {
			super.run();
			// Skips the login when the activity has already been collected.
			if (laThreadRef != null && laThreadRef.get() != null) {
				LoginActivity la = laThreadRef.get();
				la.doLogin();
			}
		}
	}
	
	private static class MyHandler extends Handler {
		private final WeakReference<LoginActivity> laHandler;
		
		public MyHandler(LoginActivity activity) {
			laHandler = new WeakReference<LoginActivity>(activity);
		}
		
		@Override 
		public void handleMessage(Message msg) {
			// Any message closes the loading dialog; neither the message content nor the weak
			// reference is read.
			Utils.closeLoadingDialog();
		}
	}
	
	/**
	 * Runs on MyThread. On success it opens the main screen and finishes; otherwise it shows the
	 * login-error dialog. Either way it sends message 0 so the handler closes the loading dialog.
	 */
	private void doLogin() {
		if (loginPro()) {
			Intent intent = new Intent("com.renbevik.activity.ACTION_TOMAIN");
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			finish();

		} else {
			DialogUtil.showDialog(this, R.string.user_login_error, false);
			
		}
		mHandler.sendEmptyMessage(0);
	}
	
}
