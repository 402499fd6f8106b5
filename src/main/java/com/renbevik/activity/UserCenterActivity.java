/*
 * Shows the signed-in user's summary and links to related screens. onCreate fetches the session
 * user once through getDataResource. That fills name, mobile, points, valid date and an avatar
 * chosen by gender, and keeps the raw reply in userJson. The checked-list and profile rows pass
 * that string on as the "userJson" extra, so the profile screen shows what was fetched here.
 * Sign-out posts to the server. On msg "ok" it clears the saved credentials, opens login and exits
 * the client.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevik.service.HttpUtils;
import com.renbevik.util.CloseActivity;
import com.renbevik.util.DialogUtil;
import com.renbevik.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity{
	
	private Button back_btn ;
	private Button buy_points_btn ;
	private ImageView user_image ;
	private TextView user_realname ;
	private TextView user_mobile ;
	private TextView user_points;
	private TextView valid_date;
	private RelativeLayout user_checked_rlo ;
	private RelativeLayout user_profile_rlo ;
	private RelativeLayout user_setup_rlo ;
	private RelativeLayout user_signout_rlo ;
	/**
	 * Raw reply of the session request, forwarded to child screens as received; it stays empty
	 * only if the request itself throws.
	 */
	private String userJson = "" ;

	
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_center);
        Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.scroll_view));
        back_btn = (Button) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		    	UserCenterActivity.this.finish();
		    	overridePendingTransition(R.anim.left_in,R.anim.right_out);
				
			}
		});
        buy_points_btn = (Button) findViewById(R.id.buy_points_btn);
        buy_points_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent("com.renbevik.activity.ACTION_TOFAVORPRODUCT");
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        user_image = (ImageView) findViewById(R.id.user_image);
        user_realname = (TextView) findViewById(R.id.user_realname);
        user_mobile = (TextView) findViewById(R.id.user_mobile);
        user_points = (TextView) findViewById(R.id.user_points);
        valid_date = (TextView) findViewById(R.id.valid_date);
        
        // Called once in onCreate; nothing in this class refreshes the data later.
        getDataResource();
        
        user_checked_rlo = (RelativeLayout) findViewById(R.id.user_checked_rlo);
        user_checked_rlo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent("com.renbevik.activity.ACTION_TOUSERCHECKED");
				intent.putExtra("userJson", userJson);	
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        user_profile_rlo = (RelativeLayout) findViewById(R.id.user_profile_rlo);
        user_profile_rlo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent("com.renbevik.activity.ACTION_TOUSERPROFILE");
				intent.putExtra("userJson", userJson);	
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        user_setup_rlo = (RelativeLayout) findViewById(R.id.user_setup_rlo);
        user_setup_rlo.setOnClickListener(new View.OnClickListener() {
			
			// The setup row has a listener, but its handler is empty.
			public void onClick(View v) {
				
			}
		});
        
        user_signout_rlo = (RelativeLayout) findViewById(R.id.user_signout_rlo);
        user_signout_rlo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// exitClient runs only after a successful sign-out; on failure the user stays here
				// after the dialog.
				if (doSignOut()) {
					CloseActivity.exitClient(UserCenterActivity.this);
				}

			}
			
			// Posts with no parameters, so the server works from its session. Only msg equal to
			// "ok" is success. Any other reply, parse error or exception falls through to the
			// server_exception dialog and returns false.
			private boolean doSignOut() {
		        String url = "http://www.app-server.example/appSignOut";
		        
				try {
		        	JSONObject jsonObj= new JSONObject(HttpUtils.postRequest(url,null));
		        	if (jsonObj.get("msg").equals("ok")) {
		        		  /**这里退出，清空用户、密码*/
		                SharedPreferences preferences = getSharedPreferences(
		                        "onehouse", MODE_PRIVATE);
		                SharedPreferences.Editor editor = preferences.edit();
		                editor.remove("name");
		                editor.remove("pass");    
		                editor.commit(); 	       		
		        		Intent intent = new Intent("com.renbevik.activity.ACTION_TOLOGIN");			
		    			startActivity(intent);
		    			overridePendingTransition(R.anim.left_in, R.anim.right_out);										
		    			return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();

				} catch (Exception e) {
					e.printStackTrace();
				}
				DialogUtil.showDialog(UserCenterActivity.this, R.string.server_exception, false);
				return false;
			}
		});

    }

  	@Override
	protected void onDestroy() {
    	super.onDestroy();
    }
  	
  	
 	private void getDataResource(){
        String url = "http://www.app-server.example/getUserFromSession";
        try { 
        	userJson = HttpUtils.postRequest(url, null);
        	JSONObject jo = new JSONObject(userJson);
        	user_realname.setText(jo.get("real_name").toString());
        	user_mobile.setText(jo.get("mobile").toString());  
        	user_points.setText(jo.get("points").toString());
        	// The date is shown after a fixed label exactly as the server sent it.
        	valid_date.setText("到期日："+jo.get("valid_date").toString());
        	// gender 1 picks the female avatar and any other number the male one. A non-numeric
        	// value throws after the text fields are already set.
        	int gender = Integer.valueOf(jo.get("gender").toString());
        	user_image.setImageResource(((gender==1) ? R.drawable.user_female : R.drawable.user_male));
        	
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.showDialog(this, R.string.server_exception, false);
        }
		 
	}

}
