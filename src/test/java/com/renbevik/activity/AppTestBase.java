package com.renbevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import com.renbevik.service.HttpUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the server stand-in for each test and opens screens the way Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected AppServer server;
	private String port;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = AppServer.start();
		port = System.getProperty("http.proxyPort");
	}

	/** Takes the network down, so that the app's requests are refused, or brings it back. */
	protected void network(boolean up) {
		System.setProperty("http.proxyPort", up ? port : "1");
	}

	@After
	public void stopServer() {
		for (ActivityController<?> controller : opened) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
				// the screen finished itself
			}
		}
		server.stop();
	}

	/** Resolves the intent through the manifest, as Android does, and opens that screen. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent, info);
		ActivityController<T> controller = Robolectric.buildActivity(
				(Class<T>) Class.forName(info.activityInfo.name), intent);
		opened.add(controller);
		return controller.setup().get();
	}

	protected <T extends Activity> T launcher() throws Exception {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** Opens the screen that the given one started last. */
	protected <T extends Activity> T next(Activity from, String action) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(action, intent.getAction());
		return open(intent);
	}

	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the whole window once, as the screen's next frame does, and gives the picture. */
	protected static Bitmap draw(Activity activity) {
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		return picture;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean hasPicture(ImageView view) {
		Drawable picture = view.getDrawable();
		return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
	}

	/** Waits out the list's "load more" delay and lays the list out again. */
	protected static void loadMore(Activity activity) {
		click(activity, R.id.loadMoreButton);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Clicks the row at position, as a tap on it does, and gives that row. */
	protected static View clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static JSONObject post(String path, String... pairs) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.put(pairs[i], pairs[i + 1]);
		}
		return new JSONObject(HttpUtils.postRequest("http://www.app-server.example/" + path, form));
	}

	/** Registers an account through signSubmit, with the code that the stand-in sent by SMS. */
	protected void register(String mobile, String password, int gender) throws Exception {
		post("authCode/getAuthcode", "mobile", mobile, "type", "1");
		assertEquals("ok", post("signSubmit", "formData", "mobile=" + mobile + "&real_name=李四&gender=" + gender
				+ "&authcode=" + server.codes.get(mobile) + "&firstpwd=" + password + "&invite_code=INV01"
				+ "&business_card=" + upload("event1.png") + "&id_card=" + upload("event2.png")).get("msg"));
	}

	private static String upload(String picture) throws Exception {
		return "/upload/" + new JSONObject(HttpUtils.uploadFile(new File("stubs/server/pictures/" + picture),
				"http://www.app-server.example/uploadC")).getString("src");
	}

	protected void signIn(String mobile, String password, int gender) throws Exception {
		register(mobile, password, gender);
		assertEquals("ok", post("loginSubmit", "mobile", mobile, "password", password, "remember", "0").get("msg"));
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}
}
