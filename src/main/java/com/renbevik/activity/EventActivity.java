/*
 * Shows a paged list of events, using the same pattern as the record list but without search.
 * onCreate adds a "load more" footer and loads page 1 through initializeAdapter, which calls query
 * and builds the adapter. The footer button appends further pages through loadMoreData, and
 * onScroll removes the footer once every row reported by the server is shown. Tapping a row opens
 * the event detail screen with its id.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.renbevik.adapter.NoticeArrayAdapter;
import com.renbevik.service.HttpUtils;
import com.renbevik.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends BaseActivity implements AbsListView.OnScrollListener {
	
	private Button back_btn;
	private ListView listView;
	private NoticeArrayAdapter adapter; 
	private int visibleLastIndex = 0;  //最后的可视项索引
	/**
	 * Row count from the response's size.rowcount; pages hold 10 rows, so there are ceil(dataSize
	 * / 10) pages.
	 */
	private int dataSize = 0; //数据集总数量
	private int visibleItemCount; // 当前窗口可见项总数
	
	private View loadMoreView; //加载更多视图布局
	private Button loadMoreButton; //加载更多按钮 
    private Handler handler = new Handler();
    /**
     * 1-based number of the last page loaded; the load-more button advances it.
     */
    private int pageNow = 1;  
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.event_list);
		Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.icons_container));
		
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);  
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);  
        
		loadMoreButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {  
                // 设置按钮文字loading  
                loadMoreButton.setText(getResources().getText(R.string.loading));
     
                // Runs after 2000 ms: with dataSize 12, ceil(1.2) = 2, so one click loads page 2
                // and the next shows the all-loaded toast.
                handler.postDelayed(new Runnable() {  
                    public void run() {   	
                    	if(pageNow < Math.ceil(dataSize/10.0)){
                    		pageNow ++;
                    		// loadMoreData requests the already incremented pageNow and rolls it
                    		// back on a parse error.
                    		loadMoreData();   
                    		adapter.notifyDataSetChanged();   // 通知UI更新   
                    		// 恢复按钮文字   
                    		loadMoreButton.setText(getResources().getText(R.string.load_more));
                    	}else{
                    		//数据加载完毕
                    		Toast.makeText(EventActivity.this, getResources().getText(R.string.dataload_all), Toast.LENGTH_LONG).show();
                    		loadMoreButton.setText(getResources().getText(R.string.load_more));
                    	}
                    }  
                }, 2000);   
            }     
        });  
  
    	//添加加载更多按钮
    	this.listView = (ListView) findViewById(R.id.notice_list_view);
    	// Added before setAdapter, which older Android versions require for the footer to appear.
    	this.listView.addFooterView(loadMoreView);  
    	
    	this.initializeAdapter(pageNow);
    	this.listView.setAdapter(adapter);
    	this.listView.setOnScrollListener(this);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				view.setBackgroundColor(getResources().getColor(R.color.lightgray)); //设置被选中记录背景色为灰色
				
				try {
					
					// The item's string form is parsed as JSON to read its id; a parse error is
					// only logged.
					JSONObject jo = new JSONObject(listView.getAdapter().getItem(position).toString());
					
					Intent intent = new Intent("com.renbevik.activity.ACTION_TOEVENTDETAIL");
					intent.putExtra("id", jo.get("id").toString());
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}  		
		});  
    	
		//返回按钮
    	back_btn = (Button)this.findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				EventActivity.this.finish();
				EventActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}  
		});
	}
	
	@Override  
	protected void onDestroy() {  
		super.onDestroy();  
	}
    
	  /**
     * 初始化ArrayAdapter，获取服务端返回数据
     * @param pageno 分页
     */
    private void initializeAdapter(int pageno){
	    //调用搜索函数
    	JSONObject jsonObj = this.query(pageno);
    
		try {
			//获取返回json数据中数据size
			JSONObject sObj = new JSONObject(jsonObj.get("size").toString());
			// dataSize is not reset on failure, so it keeps its previous value, which is 0 on the
			// first load.
			dataSize = Integer.valueOf(sObj.get("rowcount").toString());

			//重置返回数据
			String response = jsonObj.get("list").toString();
			
		    JSONArray jsonArr = new JSONArray(response);
		    adapter = new NoticeArrayAdapter(jsonArr,EventActivity.this,R.layout.notice_item);
		} catch (JSONException e) {
			e.printStackTrace();
			// A failed or malformed response leaves an empty list with the footer still shown.
			adapter = new NoticeArrayAdapter(new JSONArray(),EventActivity.this,R.layout.notice_item);
		}
    }
     
    private void loadMoreData(){
     	JSONObject jsonObj = query(pageNow);
 		try {
			//重置返回数据
			String response = jsonObj.get("list").toString();
		    JSONArray jsonArr = new JSONArray(response);
		    for(int i=0;i<jsonArr.length();i++) {
		    	// Appends this page's items to the existing adapter; the click handler then calls
		    	// notifyDataSetChanged.
		    	adapter.addNewItems((JSONObject)jsonArr.get(i));
		    }
		} catch (JSONException e) {
			e.printStackTrace();
			// Undoes the caller's increment so the next click retries the same page.
			pageNow--;
		}	
    }
    
    /**
     * 通过HttpUtils获取返回结果
     * @param pageno 分页
     * @return 服务端返回的json，请求失败时为空json
     */
    private JSONObject query(int pageno){
    	String url = "http://www.service.example/getEventList";
    	Map<String,String> map = new HashMap<String,String>();
    	map.put("nowPage", String.valueOf(pageno));
 		
	    // Returned empty when the request or parse fails; callers' get calls then throw
	    // JSONException.
	    JSONObject jsonObj = new JSONObject();
	    try {  
	    	jsonObj = new JSONObject(HttpUtils.postRequest(url,map));
	    } catch(Exception e) {  
	    	e.printStackTrace();
	    }  
	    return jsonObj;
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {	
		this.visibleItemCount = visibleItemCount;  
        // 计算最后可见条目的索引  
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;  
        // 所有的条目已经和最大条数相等，则移除底部的View  
        if(totalItemCount == dataSize+1){  
            // Posted so the footer is removed after the current scroll callback and layout pass.
            handler.post(new Runnable() { //布局过程之外移除
                public void run() {
                    listView.removeFooterView(loadMoreView); //移除
                }
            });
            Toast.makeText(this,this.getResources().getText(R.string.dataload_all) , Toast.LENGTH_LONG).show();  
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}	
}
