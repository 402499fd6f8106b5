package com.renbevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	private static final String MOBILE = "13900000001";

	@Test
	public void findPasswordResetsItWithTheSmsCode() throws Exception {
		register(MOBILE, "old111", 0);
		LoginActivity login = launcher();
		click(login, R.id.forgotpwd_btn);
		FindPswdActivity find = next(login, "com.renbevik.activity.ACTION_TOFINDPSWD");
		type(find, R.id.mobile, MOBILE);
		click(find, R.id.getAuthcode_btn);
		assertEquals(string(R.string.authcode_alert), dialogMessage());
		type(find, R.id.authcode, server.codes.get(MOBILE));
		type(find, R.id.password, "new222");
		type(find, R.id.confirm_pswd, "new222");
		click(find, R.id.submit_btn);
		assertEquals(string(R.string.submit_success_login), ShadowToast.getTextOfLatestToast());
		assertTrue(find.isFinishing());
		LoginActivity again = next(find, "com.renbevik.activity.ACTION_TOLOGIN");
		assertLogsIn(again, MOBILE, "new222");
	}

	@Test
	public void findPasswordRejectsBadInput() throws Exception {
		register(MOBILE, "old111", 0);
		FindPswdActivity find = open(new Intent("com.renbevik.activity.ACTION_TOFINDPSWD"));
		click(find, R.id.getAuthcode_btn);
		assertEquals(string(R.string.input_regismobile), dialogMessage());
		type(find, R.id.mobile, "13900000009");
		click(find, R.id.getAuthcode_btn);
		assertEquals("该手机号尚未注册", dialogMessage());
		type(find, R.id.mobile, MOBILE);
		click(find, R.id.submit_btn);
		assertEquals(string(R.string.submit_valid), dialogMessage());
		type(find, R.id.authcode, "000000");
		type(find, R.id.password, "new222");
		type(find, R.id.confirm_pswd, "new333");
		click(find, R.id.submit_btn);
		assertEquals(string(R.string.pswd_valid), dialogMessage());
		type(find, R.id.confirm_pswd, "new222");
		click(find, R.id.getAuthcode_btn);
		type(find, R.id.authcode, server.codes.get(MOBILE).equals("000000") ? "111111" : "000000");
		click(find, R.id.submit_btn);
		assertEquals(string(R.string.authcode_error), dialogMessage());
		assertFalse(find.isFinishing());
	}

	@Test
	public void registerUploadsPhotosAndCreatesTheAccount() throws Exception {
		LoginActivity login = launcher();
		click(login, R.id.register_btn);
		RegisterActivity reg = next(login, "com.renbevik.activity.ACTION_TOREGISTER");
		type(reg, R.id.mobile, MOBILE);
		click(reg, R.id.getAuthcode_btn);
		type(reg, R.id.authcode, server.codes.get(MOBILE));
		type(reg, R.id.password, "reg&1=1");
		type(reg, R.id.real_name, "王芳");
		pick(reg, R.id.upload_busicard, "stubs/server/pictures/event3.png");
		pick(reg, R.id.upload_busicard, "stubs/server/pictures/event4.png");
		pick(reg, R.id.upload_idcard, "stubs/server/pictures/event5.png");
		assertNotNull(((ImageView) reg.findViewById(R.id.imgv_busicard)).getDrawable());
		assertNotNull(((ImageView) reg.findViewById(R.id.imgv_idcard)).getDrawable());
		((CheckBox) reg.findViewById(R.id.checkBox_contract)).setChecked(true);
		click(reg, R.id.submit_btn);
		assertEquals(string(R.string.submit_alert), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(reg::isFinishing);
		assertTrue(reg.isFinishing());

		JSONObject account = server.accounts.get(MOBILE);
		assertEquals(1, account.getInt("gender"));
		assertEquals(0, account.getInt("points"));
		String busicard = account.getString("business_card").substring(8);
		String idcard = account.getString("id_card").substring(8);
		assertEquals(Set.of(busicard, idcard), server.uploads.keySet());
		assertTrue(busicard.endsWith(".png"));
		assertLogsIn(login, MOBILE, "reg&1=1");
	}

	@Test
	public void registerChecksMobileFieldsPhotosAndContract() throws Exception {
		register("13900000002", "taken1", 0);
		RegisterActivity reg = open(new Intent("com.renbevik.activity.ACTION_TOREGISTER"));
		click(reg, R.id.getAuthcode_btn);
		assertEquals(string(R.string.mobile_empty_alert), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.mobile, "12345");
		click(reg, R.id.getAuthcode_btn);
		assertEquals(string(R.string.mobile_error_alert), dialogMessage());
		type(reg, R.id.mobile, "13900000002");
		click(reg, R.id.getAuthcode_btn);
		assertEquals("该手机号已注册", dialogMessage());

		type(reg, R.id.mobile, MOBILE);
		click(reg, R.id.submit_btn);
		assertEquals(string(R.string.submit_valid), dialogMessage());
		type(reg, R.id.authcode, "000000");
		type(reg, R.id.password, "reg111");
		type(reg, R.id.real_name, "王芳");
		click(reg, R.id.submit_btn);
		assertEquals(string(R.string.busicard_upload), dialogMessage());
		File big = File.createTempFile("big", ".png");
		Files.write(big.toPath(), new byte[2 * 1024 * 1024 + 1]);
		pick(reg, R.id.upload_busicard, big.getPath());
		assertEquals(string(R.string.upload_oversize), dialogMessage());
		pick(reg, R.id.upload_busicard, "stubs/server/pictures/event3.png");
		click(reg, R.id.upload_busicard);
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		click(reg, R.id.submit_btn);
		assertEquals(string(R.string.busicard_upload), dialogMessage());
		pick(reg, R.id.upload_busicard, "stubs/server/pictures/event3.png");
		click(reg, R.id.submit_btn);
		assertEquals(string(R.string.idcard_upload), dialogMessage());
		pick(reg, R.id.upload_idcard, "stubs/server/pictures/event5.png");
		click(reg, R.id.submit_btn);
		assertEquals(string(R.string.confirm_contract), dialogMessage());
		((CheckBox) reg.findViewById(R.id.checkBox_contract)).setChecked(true);
		click(reg, R.id.submit_btn);
		assertEquals(string(R.string.authcode_error), dialogMessage());
		assertFalse(server.accounts.containsKey(MOBILE));
	}

	private void assertLogsIn(LoginActivity login, String mobile, String password) throws Exception {
		type(login, R.id.mobile, mobile);
		type(login, R.id.password, password);
		click(login, R.id.login_btn);
		idleUntil(login::isFinishing);
		next(login, "com.renbevik.activity.ACTION_TOMAIN");
	}

	/** Picks the picture at path from the gallery: the host's media store holds it and serves its row. */
	private static void pick(Activity activity, int button, String path) throws Exception {
		click(activity, button);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
			out.write(Files.readAllBytes(new File(path).toPath()));
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idleUntil(() -> true);
	}
}
