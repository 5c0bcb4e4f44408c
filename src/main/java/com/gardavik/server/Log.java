package com.gardavik.server;

import com.gardavik.api.BaseApi;

// The library's log: passes on to android.util.Log while BaseApi.LOG is true.
public class Log {

	public static void d(String tag, String msg) {
		if (BaseApi.LOG) android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (BaseApi.LOG) android.util.Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (BaseApi.LOG) android.util.Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BaseApi.LOG) android.util.Log.e(tag, msg);
	}
}
