/*
 * Receives a record's JSON text from the detail screen, posts its id to a query-log service, and
 * shows the full surname, phones and address when the reply's msg is "ok". Any other msg shows
 * values passed through Utils.formatDataStar plus a dialog with that msg. A null or empty extra
 * leaves the views as laid out.
 */
package com.renbevik.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renbevik.service.HttpUtils;
import com.renbevik.util.DialogUtil;
import com.renbevik.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EdataDetailCheckActivity extends BaseActivity {
	
	private Button back_btn;
	private TextView edata_name;
	private TextView edata_mobile;
	private TextView edata_address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.edata_detail_check);
		Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.scroll_view));
		
		//返回按钮
    	back_btn = (Button)this.findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				EdataDetailCheckActivity.this.finish();
				EdataDetailCheckActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}  
		});
    	
    	this.edata_name = (TextView)this.findViewById(R.id.edata_name);
    	this.edata_mobile = (TextView)this.findViewById(R.id.edata_mobile);
    	this.edata_address = (TextView)this.findViewById(R.id.edata_address);
    	this.setData();
	}
	
	@Override  
	protected void onDestroy() {  
		super.onDestroy();  
	}
	
	private void setData(){
    	String url = "http://www.service.example/saveQuerylog";
        // Raw detail response from EdataDetailActivity; it is empty when that screen's request
        // failed.
        String userdata = this.getIntent().getStringExtra("userdata");
        
        if(userdata != null){
	    try{
	    	if(!userdata.equals("")){
		    	JSONObject user = new JSONObject(userdata);
		    	
		    	Map<String,String> map = new HashMap<String,String>();
			    // Only the record's id is sent to the log service.
			    map.put("userdata_id", user.get("id").toString());
			    JSONObject jo = new JSONObject(HttpUtils.postRequest(url,map));
			    
		    	// Equality holds only when msg is the JSON string "ok".
		    	if(jo.get("msg").equals("ok")){
		    		this.edata_name.setText(user.get("surname").toString());
			    	this.edata_mobile.setText(user.get("telephone").toString());
			    	this.edata_address.setText(user.get("address").toString());
		    	}else{
			    	String name = user.get("surname").toString();
			    	this.edata_name.setText(Utils.formatDataStar(name, 1));
			    	
			    	// Each phone number is masked on its own line as on the detail screen, but a
			    	// single number gets no trailing newline here.
			    	String[] moArr = user.get("telephone").toString().split(",");
			    	String mobileNo = "";
			    	if(moArr.length>1){
			    		for(int j=0;j<moArr.length;j++){
		    				mobileNo += Utils.formatDataStar(moArr[j], 3)+"\n";
			    		}
			    	}else{
			    		mobileNo += Utils.formatDataStar(moArr[0], 3);
			    	}
			    	this.edata_mobile.setText(mobileNo);
			    	this.edata_address.setText(user.get("address").toString());
		    		// The dialog shows the server's msg text.
		    		DialogUtil.showDialog(this,jo.get("msg").toString(), false);  
		    	}
	    	
	    	}
		}catch(JSONException e){
			// A missing key or unparseable reply only logs, possibly after some views were already
			// filled.
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
        }
    }
}
