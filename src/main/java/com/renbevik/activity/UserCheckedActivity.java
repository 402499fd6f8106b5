/*
 * Lists the user's query log from the server one page at a time, with a load-more button in the
 * list footer. initializeAdapter loads page 1 and stores the total rowcount in dataSize. The
 * button waits two seconds, then fetches and appends the next page while pageNow is below
 * ceil(dataSize/10), the page count the code assumes for ten rows a page. onScroll drops the
 * footer and shows a toast once the list holds every row plus the footer. pageNow and dataSize are
 * shared by the button, the scroll callback and both loaders.
 */
package com.renbevik.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.renbevik.adapter.EdataCheckedAdapter;
import com.renbevik.service.HttpUtils;
import com.renbevik.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCheckedActivity extends BaseActivity  implements AbsListView.OnScrollListener{  
    /*下拉到底部*/  
    private int pageNow=1;    
    private int visibleLastIndex = 0;   //最后的可视项索引  
    private int visibleItemCount;       // 当前窗口可见项总数  
    /**
     * Total row count read from page 1's size.rowcount; it stays 0 if that read fails.
     */
    private int dataSize = 0 ;
    private Button back_btn ;
    
    private EdataCheckedAdapter adapter;  
    private ListView listView;    
    private Handler handler = new Handler();  
    private Button loadMoreButton;  
    private View loadMoreView;  
    
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_checked);
        Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.icons_container));
        
        /*下拉到底部*/ 
        //实例化底部布局  
        loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);  
        loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);  
        loadMoreButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                loadMoreButton.setText(getResources().getText(R.string.loading));// 设置按钮文字loading                 
                handler.postDelayed(new Runnable() {  
                    public void run() {
                    	// Example: dataSize 25 gives ceil(2.5) = 3, so from page 1 the button
                    	// loads pages 2 and 3, and after that only shows the all-loaded toast.
                    	// dataSize 0 never loads more.
                    	if ( pageNow < Math.ceil(dataSize/10.0) ) {
                    		pageNow++;
                            loadMoreData();
                            adapter.notifyDataSetChanged();// 刷新列表 
                            loadMoreButton.setText(getResources().getText(R.string.load_more));// 恢复按钮文字                                                   	
						}else {
                            Toast.makeText(UserCheckedActivity.this,getResources().getText(R.string.dataload_all), Toast.LENGTH_LONG).show();
                            loadMoreButton.setText(getResources().getText(R.string.load_more));// 恢复按钮文字
						}
                    }  
                }, 2000);  
            }  
        });  

        listView = (ListView)findViewById(R.id.edatachecked_list_view);

        // The footer counts as one item in totalItemCount, which is why onScroll compares with
        // dataSize+1.
        listView.addFooterView(loadMoreView); // 设置列表底部视图                  

        initializeAdapter(pageNow);

        // 添加并且显示
        listView.setAdapter(adapter); 
        // 添加滚动监听
        listView.setOnScrollListener(this);      
        
        
        back_btn = (Button) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
		    	UserCheckedActivity.this.finish();
		    	overridePendingTransition(R.anim.left_in,R.anim.right_out);				
			}
		});
        
    }
	
	  @Override  
	  protected void onDestroy() {  
	        super.onDestroy();  
	  }
	  
	  /**
	   * rowcount sits inside size, which is parsed as a second JSON text. A JSON error yields an
	   * empty adapter so setAdapter always gets one, and dataSize keeps whatever was set before
	   * the failure.
	   */
	  private void initializeAdapter(int pageNo) {  
		   
		   JSONObject jsonObj = query(pageNo);
		   
		   try {
			    JSONObject sizeJson = new JSONObject(jsonObj.get("size").toString());//获取rowcount
			    dataSize = Integer.valueOf(sizeJson.get("rowcount").toString());
	            
	            String response = jsonObj.get("list").toString();//获取result数组中的列表 
				JSONArray jsonArr = new JSONArray(response);       
		        adapter = new EdataCheckedAdapter(jsonArr,this,R.layout.edatachecked_item);

			} catch (JSONException e) {
				e.printStackTrace();
				adapter = new EdataCheckedAdapter(new JSONArray(),this,R.layout.edatachecked_item);
			}
	           
	  }  
	  
	  
	  // 加载更多数据  
	  private void loadMoreData() {  
		   

			// The caller has already incremented pageNow, so this fetches the new page. A parse
			// failure rolls pageNow back so the same page is requested next time.
			JSONObject jsonObj = query(pageNow);
			try {
				JSONArray jsonArr = new JSONArray(jsonObj.get("list").toString());
				for (int i = 0; i < jsonArr.length(); i++) {
					adapter.addNewItems((JSONObject) jsonArr.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				pageNow--;
			}
		   
		 
	  }  
	  
	  /**
	   * Never returns null. A failed request or unparseable reply gives an empty object, whose get
	   * calls then throw JSONException and send callers to their fallback paths.
	   */
	  private JSONObject query(int pageNo) {
		  String url = "http://www.app-server.example/myQuerylogApp";
			Map<String, String> map = new HashMap<String, String>();
			map.put("nowPage", String.valueOf(pageNo));
			JSONObject jsonObj ; 
			try {
				jsonObj= new JSONObject(HttpUtils.postRequest(url,map));
			} catch (Exception e) {
				
				e.printStackTrace();
				jsonObj = new JSONObject();
			}
				
			return jsonObj ;
	  }
  
	  @Override  
	  public void onScrollStateChanged(AbsListView view, int scrollState) {  
	  }  
	  
	  @Override  
	  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  
	                       int totalItemCount) {  
	      this.visibleItemCount = visibleItemCount;  
	      visibleLastIndex = firstVisibleItem + visibleItemCount - 1;  
	      
	      // Example: 25 rows plus the footer make 26 items, so every row is present and the footer
	      // can go.
	      if (totalItemCount == dataSize+1 ) {
			handler.post(new Runnable() { //布局过程之外移除
				public void run() {
					listView.removeFooterView(loadMoreView);
				}
			});
			  Toast.makeText(UserCheckedActivity.this,getResources().getText(R.string.dataload_all), Toast.LENGTH_LONG).show();			
		}
	      
	  }  
	  

}
