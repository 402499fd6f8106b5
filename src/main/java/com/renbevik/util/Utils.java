package com.renbevik.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Utils {

	private static ProgressDialog loadingDialog;

	/**
	 * 给view下的所有TextView设置图标字体
	 */
	public static void fontAwesomeSet(Context context, View view) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"), view);
	}

	private static void setTypeface(Typeface font, View view) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(font);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setTypeface(font, group.getChildAt(i));
			}
		}
	}

	/**
	 * 在新线程中下载图片，当前线程等待其结果
	 * @return 图片，取不到时为null
	 */
	public static Bitmap getImageBitMap(final String url) {
		FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
			public Bitmap call() throws Exception {
				InputStream in = new URL(url).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		});
		new Thread(task).start();
		try {
			return task.get();
		} catch (Exception e) {
			return null;
		}
	}

	public static void showLoadingDialog(Context context, String message, boolean cancelable) {
		closeLoadingDialog();
		loadingDialog = ProgressDialog.show(context, null, message, true, cancelable);
	}

	public static void closeLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	/**
	 * 保留前keep个字符，其余每个字符换成*
	 */
	public static String formatDataStar(String data, int keep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			sb.append(i < keep ? data.charAt(i) : '*');
		}
		return sb.toString();
	}

	/**
	 * 去掉html中除keptTag以外的所有标签
	 */
	public static String clearHtmlTags(String html, String keptTag) {
		return html.replaceAll("(?i)<(?!/?" + keptTag + "\\b)[^>]*>", "");
	}
}
