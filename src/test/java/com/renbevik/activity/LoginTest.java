package com.renbevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.renbevik.util.CloseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("onehouse", Context.MODE_PRIVATE);
	}

	@Test
	public void launcherOpensLoginWithSavedCredentials() throws Exception {
		prefs().edit().putString("name", "13800000001").putString("pass", "secret").commit();
		LoginActivity login = launcher();
		assertEquals("13800000001", text(login, R.id.mobile));
		assertEquals("secret", text(login, R.id.password));
	}

	@Test
	public void loginSavesCredentialsAndOpensMain() throws Exception {
		register("13800000002", "pw2222", 0);
		LoginActivity login = launcher();
		type(login, R.id.mobile, "13800000002");
		type(login, R.id.password, "pw2222");
		click(login, R.id.login_btn);
		idleUntil(() -> login.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("13800000002", prefs().getString("name", null));
		assertEquals("pw2222", prefs().getString("pass", null));
		MainActivity main = next(login, "com.renbevik.activity.ACTION_TOMAIN");
		assertEquals("年终经纪人评优", text(main, R.id.tv_title));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
		register("13800000003", "pw3333", 0);
		LoginActivity login = launcher();
		click(login, R.id.login_btn);
		assertEquals(string(R.string.mobile_empty_alert), dialogMessage());
		type(login, R.id.mobile, "13800000003");
		click(login, R.id.login_btn);
		assertEquals(string(R.string.password_empty_alert), dialogMessage());
		type(login, R.id.password, "wrong");
		click(login, R.id.login_btn);
		idleUntil(() -> string(R.string.user_login_error).equals(dialogMessage()));
		assertEquals(string(R.string.user_login_error), dialogMessage());
		assertFalse(login.isFinishing());
		assertNull(prefs().getString("name", null));
	}

	@Test
	public void lostConnectionShowsNetworkToast() throws Exception {
		LoginActivity login = launcher();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		login.sendBroadcast(change);
		idleUntil(() -> true);
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		login.sendBroadcast(change);
		idleUntil(() -> true);
		assertEquals(string(R.string.network_exception), ShadowToast.getTextOfLatestToast());

		ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(CloseActivity.activityList.contains(closed.get()));
		closed.pause().stop().destroy();
		assertFalse(CloseActivity.activityList.contains(closed.get()));
	}
}
