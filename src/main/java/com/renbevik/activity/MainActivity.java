/*
 * Builds the home screen: an auto-rotating slider of up to four event images, a menu that opens
 * other screens, and a notice list sized to show every row inside the scroll view. onCreate
 * fetches the event and notice lists through HttpUtils.postRequest and fills imageViews, titles
 * and dots, which the pager adapter, page listener and ScrollTask then share. Between onStart and
 * onStop, a single-thread scheduler runs ScrollTask every two seconds; it advances currentItem and
 * posts to handler, which moves the pager on the main thread. A failed request is only printed,
 * leaving that part empty.
 */
package com.renbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.adapter.NoticeArrayAdapter;
import com.renbevik.service.HttpUtils;
import com.renbevik.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnClickListener
{
	private LinearLayout menu_house_query = null, menu_house_effective = null, menu_house_reward = null,
			menu_favor_product = null, menu_latest_events = null, menu_user_center = null;
	private ScrollView scrollview;
	
	private ViewPager viewPager;
	private TextView tv_title;
	private LinearLayout ll_dot;
	/**
	 * Filled by setImageSlider with at most four images. Its size is the pager's page count and
	 * the modulus for auto-scrolling.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private List<View> dots;
	/**
	 * Stays empty if the event request fails before it is reassigned, so tv_title then shows an
	 * empty string.
	 */
	private String[] titles = new String[0];
	/**
	 * Written by ScrollTask on the scheduler thread and by the page listener on the main thread,
	 * and read by handler. Being volatile, each write is visible across those threads.
	 */
	private volatile int currentItem = 0;
	private ScheduledExecutorService scheduledExecutorService;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 去掉Activity上面的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.main);  //主界面
		
		scrollview = (ScrollView) findViewById(R.id.scroll_view);
		scrollview.smoothScrollTo(0, 0);
		
		// 初始化字体界面
		Utils.fontAwesomeSet(getApplicationContext(), findViewById(R.id.icons_container));
		
		setImageSlider();
		
		// 设置主导航栏
		setMenuItem();
		
		// 初始化通知信息
		initNotice();
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 初始化通知信息列表
	 */
	private void initNotice(){
		// The list is made non-focusable so it does not take focus from the surrounding scroll
		// view.
		final ListView listView = (ListView) findViewById(R.id.notice_list_view);
		listView.setFocusable(false);
		//1.查询出有效通知列表
        String url="http://www.app-server.example/initNotice";
        String results=null;    
        JSONArray ja = null;
        try 
		{
        	// Posts with no parameter map. The reply must be a JSON object holding a "list" array;
        	// otherwise the exception is printed and the list gets no adapter.
        	results=HttpUtils.postRequest(url,null);
        	JSONObject json= new JSONObject(results);
        	ja = json.getJSONArray("list");  
        	NoticeArrayAdapter nadapter = new NoticeArrayAdapter(ja, this, R.layout.notice_item);
			listView.setAdapter(nadapter);
        }catch(JSONException je) {
			je.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
        
        //2.展示通知内容
        listView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundColor(getResources().getColor(R.color.lightgray));//是被选中的条目为浅灰
				try {
					// The clicked item is turned to text and parsed as JSON to read its "id",
					// which is passed to the event-detail screen as the "id" extra.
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
		
		// Runs after the adapter is set. When the request failed and no adapter exists, the list's
		// height is left unchanged.
		setListViewHeightBasedOnChildren(listView);
	}
    
	/**
	 * Measures every row, adds one divider between each pair of rows, and sets the sum as the
	 * list's fixed height, so all rows show without the list scrolling itself. For example, 3 rows
	 * of 60 px with 1 px dividers give 180 + 1 × 2 = 182.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();  //listView.getLayoutParams()：取listView布局属性
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);    //listView.setLayoutParams(params)：设置listView布局参数

	}
	
    /**
     * 主导航栏设置
     */
	private void setMenuItem() {
		menu_house_query = (LinearLayout) findViewById(R.id.menu_house_query);
		menu_house_effective = (LinearLayout) findViewById(R.id.menu_house_effective);
		menu_house_reward = (LinearLayout) findViewById(R.id.menu_house_reward);
		menu_favor_product = (LinearLayout) findViewById(R.id.menu_favor_product);
		menu_latest_events = (LinearLayout) findViewById(R.id.menu_latest_events);
		menu_user_center = (LinearLayout) findViewById(R.id.menu_user_center);
		menu_house_query.setOnClickListener(this);
		menu_favor_product.setOnClickListener(this);
		menu_latest_events.setOnClickListener(this);
		menu_user_center.setOnClickListener(this);
		
		menu_house_effective.setOnClickListener(this);
		menu_house_reward.setOnClickListener(this);
	}
	
	/**
	 * 图片轮播设置
	 */
	private void setImageSlider() {
		// For each of the first four events, stores its title and loads its "titlepics" image from
		// a path on the app server. It then pairs the image with the matching dot view, v_dot0
		// through v_dot3.
		try {
			String url = "http://www.app-server.example/initEvent";  //查询判断通知事件请求
			String jsonstr = HttpUtils.postRequest(url, null);
			JSONArray jarr = new JSONObject(jsonstr).getJSONArray("list");     //list键是通信内容标值
			// Sized to the full list length though only indexes below four are filled. Pages also
			// stop at four, so the extra slots are never read by onPageSelected.
			titles = new String[jarr.length()];
			//加载轮播画面图片
			imageViews = new ArrayList<ImageView>();
			//设置图片界面区域
			ll_dot = (LinearLayout) findViewById(R.id.ll_dot);    
			dots = new ArrayList<View>();
			for (int i = 0; i < jarr.length() && i < 4; i++) {
				JSONObject obj = new JSONObject(jarr.get(i).toString());
				titles[i] = obj.get("title").toString();
			    //1.事件存储图片设置
				ImageView img = new ImageView(this); 
				String resultUrl = "http://www.app-server.example"+obj.get("titlepics"); 
			    img.setImageBitmap(Utils.getImageBitMap(resultUrl));
			    img.setScaleType(ScaleType.CENTER_CROP);
			    
				imageViews.add(img);
				//2.设置图片下方小圆点..
				if(i==0){
					dots.add(findViewById(R.id.v_dot0));
				}else if(i==1){
					dots.add(findViewById(R.id.v_dot1));
				}else if(i==2){
					dots.add(findViewById(R.id.v_dot2));
				}else if(i==3){
					dots.add(findViewById(R.id.v_dot3));
				}
			}
			
			// Dots without an image are removed from the layout; 2 events leave v_dot0 and v_dot1.
			// With four or more events all dots stay, and with zero none are removed.
			if(jarr.length()==1){
				ll_dot.removeView(findViewById(R.id.v_dot1));
				ll_dot.removeView(findViewById(R.id.v_dot2));
				ll_dot.removeView(findViewById(R.id.v_dot3));
			}else if(jarr.length()==2){
				ll_dot.removeView(findViewById(R.id.v_dot2));
				ll_dot.removeView(findViewById(R.id.v_dot3));
			}else if(jarr.length()==3){
				ll_dot.removeView(findViewById(R.id.v_dot3));
			}
		} catch (JSONException je) {
			je.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}

		tv_title = (TextView) findViewById(R.id.tv_title);
		// The first title is set here because the page listener is not called for the pager's
		// initial page.
		tv_title.setText(titles.length > 0 ? titles[0] : "");

		viewPager = (ViewPager) findViewById(R.id.vp);
		viewPager.setAdapter(new MyAdapter());
		// The listener keeps the title and the focused dot in step with the page, whether it was
		// swiped or moved by ScrollTask.
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}
	
	@Override
	protected void onStart() {
		// A new executor is made on every start because a shut-down one cannot run tasks again.
		// The first step comes after one second, then one every two seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stops further scroll steps while the screen is not visible; onStart creates a fresh
		// scheduler.
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	
	
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		//进入房产信息查询页面
			case R.id.menu_house_query:
				// This loading dialog is also closed by handler, which calls
				// Utils.closeLoadingDialog on every auto-scroll tick.
				Utils.showLoadingDialog(this, getResources().getText(R.string.loading).toString(), false);
				intent = new Intent("com.renbevik.activity.ACTION_TOEDATA");
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case R.id.menu_house_effective:
				Toast.makeText(MainActivity.this, R.string.on_developing, Toast.LENGTH_SHORT).show();
				break;
			case R.id.menu_house_reward:
				Toast.makeText(MainActivity.this, R.string.on_developing, Toast.LENGTH_SHORT).show();
				break;
		//进入最新优惠活动页面
			case R.id.menu_favor_product:
				Utils.showLoadingDialog(this, getResources().getText(R.string.loading).toString(), false);
				intent = new Intent("com.renbevik.activity.ACTION_TOFAVORPRODUCT");
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
		//进入最新事件页面
			case R.id.menu_latest_events:
				Utils.showLoadingDialog(this, getResources().getText(R.string.loading).toString(), false);
				intent = new Intent("com.renbevik.activity.ACTION_TOEVENT");
				intent.putExtra("action", "searchFanginfo");
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
		//进入用户中心页面
			case R.id.menu_user_center:
				Utils.showLoadingDialog(this, getResources().getText(R.string.loading).toString(), false);
				intent = new Intent("com.renbevik.activity.ACTION_TOUSER");
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
		}
	}
	
	/**
	 * Serves the prebuilt imageViews as pages. instantiateItem adds the view for a position to the
	 * pager and returns that view as its key, isViewFromObject matches it by identity, and
	 * destroyItem removes it again.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
	
	private class MyPageChangeListener implements OnPageChangeListener {
		/**
		 * Index of the page whose dot is focused; starts at 0, matching the pager's initial page.
		 */
		private int oldPosition = 0;

		@Override
		public void onPageSelected(int position) {
			// Syncs currentItem with swipes, so the next auto-scroll continues from the swiped
			// page; after a swipe to page 2 of 4, the next tick moves to page 3.
			currentItem = position;
			tv_title.setText(titles[position]);
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	}
	
	private class ScrollTask implements Runnable {

		public void run() {
			// Runs on the scheduler thread, so it only updates currentItem and posts a message;
			// handler changes the pager on the main thread.
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// Wraps to the first page after the last: with 3 images, 2 becomes 0. With no
				// images it stays 0.
				currentItem = imageViews.isEmpty() ? 0 : (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}

	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. Each message moves the pager to the latest currentItem.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
			//关闭等待对话框
			Utils.closeLoadingDialog();
		}

	};

}
