package com.renbevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestBase {

	private static final String NEWEST = "年终经纪人评优";

	private static int dotPicture(MainActivity main, int id) {
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void mainShowsSliderNoticesAndMenu() throws Exception {
		server.events.getJSONObject(4).remove("createtime");
		MainActivity main = open(new Intent("com.renbevik.activity.ACTION_TOMAIN"));
		ViewPager slider = (ViewPager) main.findViewById(R.id.vp);
		assertEquals(4, slider.getAdapter().getCount());
		assertEquals(4, ((ViewGroup) main.findViewById(R.id.ll_dot)).getChildCount());
		assertEquals(NEWEST, text(main, R.id.tv_title));
		assertTrue(hasPicture((ImageView) slider.getChildAt(0)));
		idleUntil(() -> slider.getCurrentItem() == 1);
		assertEquals(server.events.getJSONObject(1).getString("title"), text(main, R.id.tv_title));
		assertEquals(R.drawable.dot_focused, dotPicture(main, R.id.v_dot1));
		assertEquals(R.drawable.dot_normal, dotPicture(main, R.id.v_dot0));

		ListView notices = (ListView) main.findViewById(R.id.notice_list_view);
		assertEquals(5, notices.getAdapter().getCount());
		assertEquals("", ((TextView) notices.getAdapter().getView(4, null, notices).findViewById(R.id.notice_date)).getText());
		View row = clickRow(notices, 0);
		assertEquals(NEWEST, ((TextView) row.findViewById(R.id.notice_name)).getText().toString());
		assertTrue(hasPicture(row.findViewById(R.id.notice_image)));
		EventDetailActivity detail = next(main, "com.renbevik.activity.ACTION_TOEVENTDETAIL");
		assertEquals(NEWEST, text(detail, R.id.event_title));

		int[] menu = { R.id.menu_house_query, R.id.menu_favor_product, R.id.menu_latest_events, R.id.menu_user_center };
		String[] actions = { "EDATA", "FAVORPRODUCT", "EVENT", "USER" };
		for (int i = 0; i < menu.length; i++) {
			click(main, menu[i]);
			next(main, "com.renbevik.activity.ACTION_TO" + actions[i]);
		}
		for (int id : new int[] { R.id.menu_house_effective, R.id.menu_house_reward }) {
			ShadowToast.reset();
			click(main, id);
			assertEquals(string(R.string.on_developing), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void sliderHasOneDotPerEvent() throws Exception {
		while (server.events.length() > 2) {
			server.events.remove(2);
		}
		MainActivity main = open(new Intent("com.renbevik.activity.ACTION_TOMAIN"));
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.ll_dot)).getChildCount());
		ViewPager slider = (ViewPager) main.findViewById(R.id.vp);
		idleUntil(() -> slider.getCurrentItem() == 1);
		idleUntil(() -> slider.getCurrentItem() == 0);
		assertEquals(NEWEST, text(main, R.id.tv_title));
		assertEquals(R.drawable.dot_focused, dotPicture(main, R.id.v_dot0));
	}

	@Test
	public void mainOpensWithoutNetworkOrEvents() throws Exception {
		network(false);
		MainActivity offline = open(new Intent("com.renbevik.activity.ACTION_TOMAIN"));
		assertEquals("", text(offline, R.id.tv_title));
		network(true);
		while (server.events.length() > 0) {
			server.events.remove(0);
		}
		MainActivity empty = open(new Intent("com.renbevik.activity.ACTION_TOMAIN"));
		assertEquals(0, ((ViewPager) empty.findViewById(R.id.vp)).getAdapter().getCount());
		click(empty, R.id.menu_latest_events);
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eventsLoadPageByPageAndOpenDetail() throws Exception {
		EventActivity events = open(new Intent("com.renbevik.activity.ACTION_TOEVENT"));
		ListView list = (ListView) events.findViewById(R.id.notice_list_view);
		assertEquals(11, list.getCount());
		assertEquals(1, list.getFooterViewsCount());
		network(false);
		loadMore(events);
		assertEquals(11, list.getCount());
		network(true);
		loadMore(events);
		assertEquals(12, list.getCount());
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(string(R.string.dataload_all), ShadowToast.getTextOfLatestToast());

		network(false);
		EventActivity offline = open(new Intent("com.renbevik.activity.ACTION_TOEVENT"));
		ListView empty = offline.findViewById(R.id.notice_list_view);
		assertEquals(0, empty.getCount());
		network(true);
		EventActivity again = open(new Intent("com.renbevik.activity.ACTION_TOEVENT"));
		ListView first = (ListView) again.findViewById(R.id.notice_list_view);
		assertEquals(11, first.getCount());
		clickRow(first, 0);
		EventDetailActivity detail = next(again, "com.renbevik.activity.ACTION_TOEVENTDETAIL");
		assertEquals(NEWEST, text(detail, R.id.event_title));
	}

	@Test
	public void eventDetailShowsPlainContent() throws Exception {
		EventDetailActivity detail = open(new Intent("com.renbevik.activity.ACTION_TOEVENTDETAIL").putExtra("id", "3"));
		assertEquals("新房源核实功能上线", text(detail, R.id.event_title));
		assertEquals("2026-03-07", text(detail, R.id.event_date));
		assertTrue(hasPicture(detail.findViewById(R.id.event_image)));
		assertEquals("新房源核实功能上线。\n详情请咨询客服，名额有限。活动编号：3\n欢迎各位经纪人参加。",
				text(detail, R.id.event_content));
	}

	@Test
	public void offersPageIsInDevelopment() throws Exception {
		FavorProductActivity offers = open(new Intent("com.renbevik.activity.ACTION_TOFAVORPRODUCT"));
		click(offers, R.id.buy);
		assertEquals(string(R.string.on_developing), dialogMessage());
		click(offers, R.id.back_btn);
		assertTrue(offers.isFinishing());
	}
}
