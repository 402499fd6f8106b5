package com.renbevik.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存用户登录信息
 */
public class FileService {

	private Context context;

	public FileService(Context context) {
		this.context = context;
	}

	/**
	 * 把手机号和密码保存进名为prefsName的sp文件
	 */
	public boolean saveBytsp(String name, String pass, String prefsName) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		editor.putString("name", name);
		editor.putString("pass", pass);
		return editor.commit();
	}
}
