package com.renbevik.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开过的界面，退出时全部关闭
 */
public class CloseActivity {

	public static List<Activity> activityList = new ArrayList<Activity>();

	public static void exitClient(Context context) {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
