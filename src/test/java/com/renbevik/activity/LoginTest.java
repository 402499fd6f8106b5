package com.renbevik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

	@Test
	public void launcherOpensLoginWithSavedCredentials() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("onehouse", Context.MODE_PRIVATE).edit()
				.putString("name", "13800000001").putString("pass", "secret").commit();
		LoginActivity login = launcher();
		assertEquals("13800000001", text(login, R.id.mobile));
		assertEquals("secret", text(login, R.id.password));
	}
}
