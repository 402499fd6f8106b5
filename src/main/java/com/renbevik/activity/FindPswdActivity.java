/*
 * Drives password recovery by mobile number. One button asks the server to send a verification
 * code. The submit button first runs local checks, then posts the mobile, code and new password,
 * and opens the login screen on success. Both requests go through HttpUtils.postRequest and branch
 * on the "msg" field of the JSON reply. Any exception is only printed, leaving the screen
 * unchanged. The field views are looked up in onCreate, so the click handlers depend on it having
 * run.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renbevik.service.HttpUtils;
import com.renbevik.util.DialogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPswdActivity extends BaseActivity {
	
	private Button submit_btn;
	private Button getAuthcode_btn;
	private EditText mobile;
	private EditText authcode;
	private EditText password;
	private EditText confirm_pswd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Activity上面的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.find_pswd);
        
        submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(validate()) {
					submit();
				}
			}
		});
		
		getAuthcode_btn = (Button) findViewById(R.id.getAuthcode_btn);
		getAuthcode_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				sendAuthcode();
			}
		});
		
		mobile = (EditText) findViewById(R.id.mobile);
		authcode = (EditText) findViewById(R.id.authcode);
		password = (EditText) findViewById(R.id.password);
		confirm_pswd = (EditText) findViewById(R.id.confirm_pswd);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Sends the mobile with type "0". A reply msg other than "ok" is shown to the user as it came,
	 * while "ok" shows the authcode alert string. An empty mobile field skips the request and asks
	 * for the registered number instead.
	 */
	private void sendAuthcode() {
		String url = "http://www.app-server.example/authCode/getAuthcode";
		String mobileIpt = mobile.getText().toString();
		
		if(mobileIpt != null && !mobileIpt.equals("")) {
			try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobileIpt);
				map.put("type", "0");
				JSONObject jsonObj = new JSONObject(HttpUtils.postRequest(url, map));
				if(!jsonObj.get("msg").equals("ok")) {
					DialogUtil.showDialog(this, jsonObj.get("msg").toString(), false);
				}else {
					DialogUtil.showDialog(this, getString(R.string.authcode_alert), false);
				}
			} catch(JSONException je) {
				je.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			DialogUtil.showDialog(this, R.string.input_regismobile, false);
		}
	}
	
/**
 * Returns true only when all four fields are non-empty and the two passwords match exactly; "abc"
 * against "abc " fails on the trailing space. The empty check runs first, so a blank confirm field
 * shows the empty-field message rather than the mismatch one.
 */
private boolean validate() {
		boolean valid = false;
		String mobileStr = mobile.getText().toString();
		String authcodeStr = authcode.getText().toString();
		String passwordStr = password.getText().toString();
		String confirm_pswdStr = confirm_pswd.getText().toString();
		
		if(mobileStr.equals("") || authcodeStr.equals("") || passwordStr.equals("") || confirm_pswdStr.equals("")) {
			DialogUtil.showDialog(this, R.string.submit_valid, false);
			
		} else if(!passwordStr.equals(confirm_pswdStr)) {
			DialogUtil.showDialog(this, R.string.pswd_valid, false);
			
		} else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * 把找回密码的数据（手机号，验证码，新密码）提交上去.
	 */
	private void submit() {
		String mobileStr = mobile.getText().toString();
		String authcodeStr = authcode.getText().toString();
		String passwordStr = password.getText().toString();
		
		String url = "http://www.app-server.example/appFindPswd";
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobileStr);
		map.put("authcode", authcodeStr);
		// The new password goes under the key "shal_password". The confirm field is not sent,
		// because validate has already compared it.
		map.put("shal_password", passwordStr);
		
		try {
			JSONObject jo = new JSONObject(HttpUtils.postRequest(url, map));
			if(jo.get("msg").equals("authError")) {
				DialogUtil.showDialog(this, R.string.authcode_error, false);
				
			} else if(jo.get("msg").equals("ok")){
				Toast.makeText(FindPswdActivity.this, R.string.submit_success_login, Toast.LENGTH_SHORT).show();
				// On "ok" the login screen is opened by its implicit action and this screen is
				// finished, so back does not return to recovery.
				Intent intent = new Intent("com.renbevik.activity.ACTION_TOLOGIN");
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				finish();
			} else {
				DialogUtil.showDialog(this, R.string.submit_fail, false);
			}
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
