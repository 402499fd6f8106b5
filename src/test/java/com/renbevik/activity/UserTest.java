/*
 * Exercises the user center, sign-out, the list of paid checks and the profile screen through
 * Robolectric, using the server object and helpers inherited from AppTestBase. Each test signs in,
 * adjusts the account on the server where needed, opens screens by intent action and checks the
 * shown fields against that account.
 */
package com.renbevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestBase {

	private static final String MOBILE = "13600000001";

	/**
	 * Returns the resource id the ImageView's drawable was built from, read through its
	 * Robolectric shadow, so a test can tell which bundled picture was chosen.
	 */
	private static int picture(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void userCenterShowsAccountAndSignsOut() throws Exception {
		// The third argument 1 here pairs with the female picture asserted below, while 0 in the
		// profile test pairs with the male one.
		signIn(MOBILE, "pw1111", 1);
		server.accounts.get(MOBILE).put("points", 3).put("valid_date", "2099-12-31");
		// Saved credentials are written to the onehouse preferences first, so sign-out can be seen
		// to erase them.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("onehouse", Context.MODE_PRIVATE);
		prefs.edit().putString("name", MOBILE).putString("pass", "pw1111").commit();
		MainActivity main = open(new Intent("com.renbevik.activity.ACTION_TOMAIN"));
		click(main, R.id.menu_user_center);
		UserCenterActivity center = next(main, "com.renbevik.activity.ACTION_TOUSER");
		assertEquals("李四", text(center, R.id.user_realname));
		assertEquals(MOBILE, text(center, R.id.user_mobile));
		assertEquals("3", text(center, R.id.user_points));
		assertEquals("到期日：2099-12-31", text(center, R.id.valid_date));
		assertEquals(R.drawable.user_female, picture(center, R.id.user_image));
		click(center, R.id.buy_points_btn);
		next(center, "com.renbevik.activity.ACTION_TOFAVORPRODUCT");
		click(center, R.id.user_checked_rlo);
		next(center, "com.renbevik.activity.ACTION_TOUSERCHECKED");

		// Offline sign-out must fail visibly and change nothing: the dialog shows the
		// server-exception text, the center stays open and the saved name survives.
		network(false);
		click(center, R.id.user_signout_rlo);
		assertEquals(string(R.string.server_exception), dialogMessage());
		assertFalse(center.isFinishing());
		assertEquals(MOBILE, prefs.getString("name", null));
		network(true);
		click(center, R.id.user_signout_rlo);
		assertNull(prefs.getString("name", null));
		assertNull(prefs.getString("pass", null));
		assertTrue(main.isFinishing());
		assertTrue(center.isFinishing());
		LoginActivity login = next(center, "com.renbevik.activity.ACTION_TOLOGIN");
		assertEquals("", text(login, R.id.mobile));
		// After sign-out the server session holds no user, so getUserFromSession answers without a
		// mobile.
		assertFalse(post("getUserFromSession").has("mobile"));
	}

	@Test
	public void myChecksLoadPageByPageWithDates() throws Exception {
		signIn(MOBILE, "pw1111", 0);
		server.accounts.get(MOBILE).put("points", 20).put("valid_date", "2099-12-31");
		// Eleven checks are saved straight through the server, one per record id: a full first
		// page and one more row.
		for (int id = 1; id <= 11; id++) {
			assertEquals("ok", post("saveQuerylog", "userdata_id", String.valueOf(id)).get("msg"));
		}
		UserCheckedActivity checked = open(new Intent("com.renbevik.activity.ACTION_TOUSERCHECKED"));
		ListView list = (ListView) checked.findViewById(R.id.edatachecked_list_view);
		assertEquals(11, list.getCount());
		network(false);
		open(new Intent("com.renbevik.activity.ACTION_TOUSERCHECKED"));
		// This offline load must not use up the second page, since the online load below still
		// brings in the eleventh row and drops the footer.
		loadMore(checked);
		network(true);
		TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.edata_date);
		assertTrue(date.getText().toString().matches("查看日期：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		loadMore(checked);
		assertEquals(11, list.getCount());
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(string(R.string.dataload_all), ShadowToast.getTextOfLatestToast());
		// Checks are listed newest first, so the eleventh row is the first one saved, for record
		// id 1 at index 0.
		assertEquals(server.records.getJSONObject(0).getString("address"),
				((TextView) list.getAdapter().getView(10, null, list).findViewById(R.id.edata_address)).getText());
	}

	@Test
	public void profileShowsAccountAndItsPictures() throws Exception {
		signIn(MOBILE, "pw1111", 0);
		UserCenterActivity center = open(new Intent("com.renbevik.activity.ACTION_TOUSER"));
		click(center, R.id.user_profile_rlo);
		UserProfileActivity profile = next(center, "com.renbevik.activity.ACTION_TOUSERPROFILE");
		assertEquals("李四", text(profile, R.id.user_realname));
		assertEquals(MOBILE, text(profile, R.id.user_mobile));
		assertEquals("INV01", text(profile, R.id.user_invitecode));
		assertEquals(R.drawable.user_male, picture(profile, R.id.user_image));
		assertTrue(hasPicture(profile.findViewById(R.id.user_busicard)));
		assertTrue(hasPicture(profile.findViewById(R.id.user_idcard)));
	}
}
