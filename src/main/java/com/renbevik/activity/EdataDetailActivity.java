/*
 * Shows one record fetched by the id passed in the intent, with the surname and phone numbers
 * passed through Utils.formatDataStar, and a check button that forwards the raw server response to
 * the check screen. setDataSource runs in onCreate after the views are bound, and the response
 * text it stores in userdata is what the check button sends.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevik.service.HttpUtils;
import com.renbevik.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EdataDetailActivity extends BaseActivity {
	
	private Button back_btn;
	private Button check_btn;
	private ImageView edata_image;
	private TextView edata_name;
	private TextView edata_mobile;
	private TextView edata_address;
	
	/**
	 * Raw JSON text of the detail response; it stays empty if the request throws, and the check
	 * screen then shows nothing.
	 */
	private String userdata = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.edata_detail);
		Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.scroll_view));
		
		//返回按钮
    	back_btn = (Button)this.findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				EdataDetailActivity.this.finish();
				EdataDetailActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}  
		});
    	
		//核实按钮
    	check_btn = (Button)this.findViewById(R.id.check_btn);
    	check_btn.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				Intent intent = new Intent("com.renbevik.activity.ACTION_TOEDATADETAILCHECK");
				intent.putExtra("userdata", userdata);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}  
		});
    	
    	this.edata_image = (ImageView)this.findViewById(R.id.edata_image);
    	this.edata_name = (TextView)this.findViewById(R.id.edata_name);
    	this.edata_mobile = (TextView)this.findViewById(R.id.edata_mobile);
    	this.edata_address = (TextView)this.findViewById(R.id.edata_address);
    	this.setDataSource();
	}
	
	@Override  
	protected void onDestroy() {  
		super.onDestroy();  
	}
	
    private void setDataSource(){
    	String url = "http://www.service.example/getFanginfoDetail";
    	Map<String,String> map = new HashMap<String,String>();
	    // The id comes from the extra set by the list screen.
	    map.put("id", this.getIntent().getStringExtra("id"));
	    try{
	    	userdata = HttpUtils.postRequest(url,map);
	    	JSONObject jsonObj = new JSONObject(userdata);
	    	// The surname is passed to formatDataStar with 1, and each phone number with 3.
	    	String name = Utils.formatDataStar(jsonObj.get("surname").toString(), 1);
	    	this.edata_name.setText(name);
	    	
	    	// telephone may hold several comma-separated numbers; each goes on its own line ending
	    	// in a newline, so "a,b" gives two lines. A single number takes the else branch with
	    	// the same result.
	    	String[] moArr = jsonObj.get("telephone").toString().split(",");
	    	String mobileNo = "";
	    	if(moArr.length>1){
	    		for(int j=0;j<moArr.length;j++){
    				mobileNo += Utils.formatDataStar(moArr[j], 3)+"\n";
	    		}
	    	}else{
	    		mobileNo += Utils.formatDataStar(moArr[0], 3)+"\n";
	    	}
	    	this.edata_mobile.setText(mobileNo);
	    	
	    	// The image is a fixed drawable, not taken from the response.
	    	this.edata_image.setImageResource(R.drawable.no1);
	    	this.edata_address.setText(jsonObj.get("address").toString());

		}catch(JSONException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
    }
}
