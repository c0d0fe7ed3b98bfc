/*
 * Returns a fixed version label; canUseJanus returns only the static flag and never reads the
 * context.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

public class GetVersionInfo {
	public static boolean isUsingJanus = true;


	public static String getVersionName(){
		return "v2.0.8";
	}

	public static boolean canUseJanus(Context context) {
		return isUsingJanus;
	}

}
