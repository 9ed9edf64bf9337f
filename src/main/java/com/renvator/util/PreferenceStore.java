/*
 * Wraps one private SharedPreferences file, opened by the same fixed name on every call, with
 * typed getters and setters. The context lives in a static field, so each new instance replaces it
 * for all instances.
 */
package com.renvator.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	
	private static Context appContext;

	public PreferenceStore(Context context) {
		appContext = context;
	}
	
	public int getInt(String key, int dvalue){
		SharedPreferences sp = appContext.getSharedPreferences("com.renvator.pref",Context.MODE_PRIVATE);
		// A stored value of another type makes getInt throw ClassCastException, which is caught so
		// the default comes back instead.
		try {
			return sp.getInt(key, dvalue);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return dvalue;
	}
	
	public String getString(String key, String dvalue) {
		SharedPreferences sp = appContext.getSharedPreferences("com.renvator.pref",Context.MODE_PRIVATE);
		try {
			return sp.getString(key, dvalue);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return dvalue;
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor e = appContext.getSharedPreferences("com.renvator.pref",Context.MODE_PRIVATE).edit();
		e.putInt(key, value);
		e.apply();
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor e = appContext.getSharedPreferences("com.renvator.pref",Context.MODE_PRIVATE).edit();
		e.putString(key, value);
		e.apply();
	}
}
