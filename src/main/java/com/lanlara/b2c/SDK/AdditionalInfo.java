/*
 * Builds one semicolon-separated string holding the app version, a fixed app type, the default
 * time zone with its current hour offset, the device maker and model, and the Android release.
 */
package com.lanlara.b2c.SDK;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Date;
import java.util.TimeZone;

public class AdditionalInfo {

	public AdditionalInfo(){
		
	}
	
	public static String getAdditionalInfo(Context context){
		
		StringBuilder appstring = new StringBuilder();
		
		// get version
		String version = "unknown";
		// If the package lookup fails, version stays "unknown" and the string is still built.
		try{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		} 
		
		appstring.append("LanlaRa B2C: " + version + ";");
		appstring.append("AppType:Interview;");
		TimeZone timezone = TimeZone.getDefault();
		appstring.append("TimeZone:" + timezone.getID() + ";");
		
		// acc for daylight savings
		if(timezone.inDaylightTime(new Date(System.currentTimeMillis()))){
			// The offset is in whole hours, because integer division truncates: 19800000 ms (5.5
			// h) becomes 5. During daylight time, the DST savings are added before dividing.
			appstring.append("TimeOffset:" + (timezone.getRawOffset() + timezone.getDSTSavings())/1000/60/60 + ";DateFormat:UTC;");	
		} else {
			appstring.append("TimeOffset:" + timezone.getRawOffset()/1000/60/60 + ";DateFormat:UTC;");	
		}
		
		// get device info
		appstring.append("Device:" + Build.MANUFACTURER + " " + Build.MODEL + ";");
		// get os info 
		appstring.append("Android OS:" + Build.VERSION.RELEASE + ";");
		
		return appstring.toString();
	}
}
