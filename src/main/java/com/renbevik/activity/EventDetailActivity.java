/*
 * Fetches one event by the id from the intent in onCreate and fills its title, date, image and
 * content from the JSON reply. The image is loaded from the service host plus the reply's
 * titlepics path.
 */
package com.renbevik.activity;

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

public class EventDetailActivity extends BaseActivity {
	
	private Button back_btn;
	private TextView event_title;
	private TextView event_date;
	private ImageView event_image;
	private TextView event_content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.event_detail);
		Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.scroll_view));
		
		//返回按钮
    	back_btn = (Button)this.findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				EventDetailActivity.this.finish();
				EventDetailActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}  
		});
    	
    	this.event_title = (TextView)this.findViewById(R.id.event_title);
    	this.event_date = (TextView)this.findViewById(R.id.event_date);
    	this.event_image = (ImageView)this.findViewById(R.id.event_image);
    	this.event_content = (TextView)this.findViewById(R.id.event_content);
    	this.setDataSource();
	}
	
	@Override  
	protected void onDestroy() {  
		super.onDestroy();  
	}
	
    private void setDataSource(){
    	String url = "http://www.service.example/getEventDetail";
    	Map<String,String> map = new HashMap<String,String>();
	    // The id is the extra set by the event list.
	    map.put("id", this.getIntent().getStringExtra("id"));
	    try{
	    	String response = HttpUtils.postRequest(url,map);
	    	JSONObject jsonObj = new JSONObject(response);
	    	this.event_title.setText(jsonObj.get("title").toString());
	    	this.event_date.setText(jsonObj.get("createtime").toString());
	    	// The image URL is the service host with the titlepics value appended directly, so
	    	// that value is expected to start with a slash.
	    	this.event_image.setImageBitmap(Utils.getImageBitMap("http://www.service.example"+jsonObj.get("titlepics")));
	    	// The content passes through Utils.clearHtmlTags with "br"; then each "<br />" becomes
	    	// a newline and each "&nbsp;" is removed, so "a<br />b&nbsp;" becomes a, a newline,
	    	// and b.
	    	String content = Utils.clearHtmlTags(jsonObj.get("content").toString(),"br").replace("<br />", "\n").replace("&nbsp;", "");
	    	this.event_content.setText(content);
		}catch(JSONException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
    }
}
