/*
 * Shows the profile carried in the "userJson" extra, the JSON text the user centre fetched. Name,
 * mobile and invite code are shown as received, and the avatar follows gender (1 female, otherwise
 * male). The business and ID card images are loaded through Utils.getImageBitMap from the server
 * host plus the stored paths.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevik.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity{
	
	private Button back_btn ;
	private ImageView user_image ;
	private ImageView user_busicard ;
	private ImageView user_idcard ;
	private TextView user_realname ;
	private TextView user_mobile ;
	private TextView user_invitecode;

	
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_profile);
        Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.scroll_view));
        back_btn = (Button) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		    	UserProfileActivity.this.finish();
		    	overridePendingTransition(R.anim.left_in,R.anim.right_out);
				
			}
		});
        user_image = (ImageView) findViewById(R.id.user_image);
        user_busicard = (ImageView) findViewById(R.id.user_busicard);
        user_idcard = (ImageView) findViewById(R.id.user_idcard);
        user_realname = (TextView) findViewById(R.id.user_realname);
        user_mobile = (TextView) findViewById(R.id.user_mobile);
        user_invitecode = (TextView) findViewById(R.id.user_invitecode);
       
        Intent intent = getIntent();
        String userJson = intent.getStringExtra("userJson") ;
        // Malformed JSON or a missing key throws JSONException, which is only logged; fields set
        // before it keep their values.
        try {
        	JSONObject jo = new JSONObject(userJson);
        	user_realname.setText(jo.get("real_name").toString());
        	user_mobile.setText(jo.get("mobile").toString());  
        	user_invitecode.setText(jo.get("invite_code").toString());
        	int gender = Integer.valueOf(jo.get("gender").toString());
        	user_image.setImageResource(((gender==1) ? R.drawable.user_female : R.drawable.user_male));
        	// The stored path is appended straight to the host with no separator added.
        	user_busicard.setImageBitmap(Utils.getImageBitMap("http://www.app-server.example"+jo.get("business_card")));
        	user_idcard.setImageBitmap(Utils.getImageBitMap("http://www.app-server.example"+jo.get("id_card")));
        	
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

  	@Override
	protected void onDestroy() {
    	super.onDestroy();
    }
  	
  	

}
