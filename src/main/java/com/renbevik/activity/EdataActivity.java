/*
 * Shows a paged, searchable list of records from a remote search service. onCreate adds a "load
 * more" footer and loads page 1 with empty conditions through initializeAdapter, which calls query
 * and builds a new adapter. The footer button then appends further pages through loadMoreData. The
 * spinner sets filterAttr, and the search button or the keyboard search action rebuilds the list
 * from page 1 with a condition made from filterAttr and the typed text. dataSize, the row count
 * the server reports, decides when paging stops and when onScroll removes the footer; tapping a
 * row opens the detail screen with that record's id.
 */
package com.renbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.adapter.EdataArrayAdapter;
import com.renbevik.service.HttpUtils;
import com.renbevik.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdataActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,AbsListView.OnScrollListener {
	
	private Button back_btn;
	private Spinner filter_area;
	private EditText filter_value;
	private Button search_btn;
	private ListView listView;
	private EdataArrayAdapter adapter; 
	private int visibleLastIndex = 0;  //最后的可视项索引
	/**
	 * Row count taken from the response's size.rowcount, or 0 when parsing fails; the number of
	 * pages is ceil(dataSize / 10).
	 */
	private int dataSize = 0; //数据集总数量
	private int visibleItemCount; // 当前窗口可见项总数
	
	private View loadMoreView; //加载更多视图布局
	private Button loadMoreButton; //加载更多按钮 
    private Handler handler = new Handler();
    /**
     * 1-based number of the last page loaded; initializeAdapter resets it and the load-more button
     * advances it.
     */
    private int pageNow = 1;  
    
    /**
     * Key used in the search condition; the spinner changes it and it starts as address.
     */
    private String filterAttr = "address";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.edata_list);
		Utils.fontAwesomeSet(getApplicationContext(),findViewById(R.id.icons_container));
		
		// Inflated with no parent because it is attached later as the list footer.
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);  
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);  
        
		loadMoreButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {  
                // 设置按钮文字loading  
                loadMoreButton.setText(getResources().getText(R.string.loading));
     
                // Runs on the main-thread handler after 2000 ms and assumes 10 rows per page: with
                // dataSize 25, ceil(2.5) = 3, so clicks load pages 2 and 3, and a click after page
                // 3 shows the all-loaded toast.
                handler.postDelayed(new Runnable() {  
                    public void run() {   	
                    	if(pageNow < Math.ceil(dataSize/10.0)){
                    		pageNow ++;
                    		// pageNow must be incremented first because loadMoreData requests
                    		// pageNow; on a parse error loadMoreData decrements it back.
                    		loadMoreData();   
                    		adapter.notifyDataSetChanged();   // 通知UI更新   
                    		// 恢复按钮文字   
                    		loadMoreButton.setText(getResources().getText(R.string.load_more));
                    	}else{
                    		//数据加载完毕
                    		Toast.makeText(EdataActivity.this, getResources().getText(R.string.dataload_all), Toast.LENGTH_LONG).show();
                    		loadMoreButton.setText(getResources().getText(R.string.load_more));
                    	}
                    }  
                }, 2000);   
            }     
        });  
        
       //添加点击事件ListView
    	this.listView = (ListView) findViewById(R.id.edata_list_view);
    	this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				view.setBackgroundColor(getResources().getColor(R.color.lightgray)); //设置被选中记录背景色为灰色
				
				try {
					
					// The item's string form is parsed as JSON to read its id; a parse error is
					// only logged and nothing opens.
					JSONObject jo = new JSONObject(listView.getAdapter().getItem(position).toString());
					
					// Implicit intent by action string; the system resolves the target from the
					// declared intent filters.
					Intent intent = new Intent("com.renbevik.activity.ACTION_TOEDATADETAIL");
					intent.putExtra("id", jo.get("id").toString());
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}  		
		});  
    
    	//添加加载更多按钮
    	this.listView.addFooterView(loadMoreView);  
    	
    	// The footer is added before setAdapter, which older Android versions require for footers
    	// to appear.
    	this.initializeAdapter("",pageNow);
    	this.listView.setAdapter(adapter);
    	this.listView.setOnScrollListener(this);
    	
    	this.initSpinner();
    	this.initSearch();
    	
    	//返回按钮
    	back_btn = (Button)this.findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				EdataActivity.this.finish();
				EdataActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}  
		});
	}
	
	@Override  
	protected void onDestroy() {  
		super.onDestroy();  
	}
    
	  /**
     * 初始化ArrayAdapter，获取服务端返回数据
     * @param option 搜索条件，为空则显示所有数据
     * @param pageno 分页
     */
    private void initializeAdapter(String option,int pageno){
    	// Resets paging so later load-more clicks continue from this page.
    	pageNow = pageno;
    	// Re-adds the footer if onScroll removed it after an earlier list was fully loaded.
    	if (listView.getFooterViewsCount() == 0) {
    		listView.addFooterView(loadMoreView);
    	}
	    //调用搜索函数
    	JSONObject jsonObj = this.query(pageno,option);
    
		try {
			//获取返回json数据中数据size
			JSONObject sObj = new JSONObject(jsonObj.get("size").toString());
			dataSize = Integer.valueOf(sObj.get("rowcount").toString());

			//重置返回数据
			String response = jsonObj.get("list").toString();
			
		    JSONArray jsonArr = new JSONArray(response);
		    // A new adapter is built on each call, so callers must pass it to setAdapter again, as
		    // the search handlers do.
		    adapter = new EdataArrayAdapter(jsonArr,EdataActivity.this,R.layout.edata_item);
		} catch (JSONException e) {
			e.printStackTrace();
			dataSize = 0;
			adapter = new EdataArrayAdapter(new JSONArray(),EdataActivity.this,R.layout.edata_item);
		}
    }
     
    private void loadMoreData(){
     	// Builds the condition from the current filterAttr and field text, for example filterAttr
     	// address and text Main give {'address':'Main'}.
     	JSONObject jsonObj = query(pageNow,"{'"+filterAttr+"':'"+filter_value.getText()+"'}");
 		try {
			//重置返回数据
			String response = jsonObj.get("list").toString();
		    JSONArray jsonArr = new JSONArray(response);
		    // Appends this page's items to the existing adapter; the caller then calls
		    // notifyDataSetChanged.
		    for(int i=0;i<jsonArr.length();i++) {
		    	adapter.addNewItems((JSONObject)jsonArr.get(i));
		    }
		} catch (JSONException e) {
			e.printStackTrace();
			// Undoes the caller's increment so the next click asks for the same page again.
			pageNow--;
		}	
    }
    
    /**
     * 通过HttpUtils搜索获取返回结果
     * @param option 搜索条件，为空则显示所有数据
     * @param pageno 分页
     * @return 服务端返回的json，请求失败时为空json
     */
    private JSONObject query(int pageno,String option){
	    //调用搜索函数
    	String url = "http://www.service.example/searchFanginfo";
    	// Sent as form fields: the page number, the fixed class name, and the condition string.
    	Map<String,String> map = new HashMap<String,String>();
    	map.put("nowPage", String.valueOf(pageno));
 		map.put("clazz", "Fanginfo");
 		map.put("conditions", option);
 		
	    // Stays an empty object when the request or parse fails, so the callers' get calls throw
	    // JSONException and take their fallback paths.
	    JSONObject jsonObj = new JSONObject();
	    try {  
	    	jsonObj = new JSONObject(HttpUtils.postRequest(url,map));
	    } catch(Exception e) {  
	    	e.printStackTrace();
	    }  
	    return jsonObj;
    } 
    
    /**
     * 初始化筛选区域
     */
    private void initSpinner(){
    	filter_area = (Spinner) findViewById(R.id.filter_area_spinner);
    	filter_area.setOnItemSelectedListener(this);
    	
    	// Spinner entries come from a string-array resource and are matched against string
    	// resources in onItemSelected.
    	ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(this, R.array.filterEdataArr, R.layout.custom_spiner_text_item);
    	sAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		filter_area.setAdapter(sAdapter);
    }
    
    /**
     * 初始化搜索
     */
    private void initSearch(){ 
    	filter_value = (EditText)findViewById(R.id.filter_value); 
        filter_value.setSingleLine();  
        filter_value.setFocusable(false);
        filter_value.setFocusableInTouchMode(true); 
        
    	search_btn = (Button)findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			// An empty field ignores the click and leaves the current list unchanged.
    			if(!filter_value.getText().toString().equals("")){
    				initializeAdapter("{'"+filterAttr+"':'"+filter_value.getText()+"'}",1);
    				listView.setAdapter(adapter);
    			}
    		}
    	});
        
        filter_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard search action is handled; it returns true only when a search
				// ran, so other actions and empty text keep the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					//隐藏键盘  
                    ((InputMethodManager)filter_value.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).  
                                            hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  
                                            InputMethodManager.HIDE_NOT_ALWAYS);  

    				if(!filter_value.getText().toString().equals("")){
    					initializeAdapter("{'"+filterAttr+"':'"+filter_value.getText()+"'}",1);
	    				listView.setAdapter(adapter);
	    				return true;
    				}
				}
				return false;
			}
        });
    }

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		//筛选条件选择事件
		if(parent.getId() == R.id.filter_area_spinner){
			String choosedStr = filter_area.getItemAtPosition(pos).toString();
			if(choosedStr.equals(getResources().getText(R.string.edata_addr))){
				filterAttr = "address";
			}else if(choosedStr.equals(getResources().getText(R.string.edata_surname))){
				filterAttr = "surname";
			}else{
				filterAttr = "telephone";
			}
			
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {	
		// totalItemCount counts the footer, so dataSize + 1 means every row is loaded: with 25
		// rows, 25 items plus the footer gives 26.
		this.visibleItemCount = visibleItemCount;  
        // 计算最后可见条目的索引  
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;  
        // 所有的条目已经和最大条数相等，则移除底部的View  
        if(totalItemCount == dataSize+1){  
            // Removal is posted so the footer is taken out after the current layout and scroll
            // pass, not during it.
            handler.post(new Runnable() { //布局过程之外移除
                public void run() {
                    listView.removeFooterView(loadMoreView); //移除
                }
            });
            Toast.makeText(this,R.string.dataload_all , Toast.LENGTH_LONG).show();  
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
