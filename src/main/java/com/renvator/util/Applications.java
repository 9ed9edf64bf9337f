/*
 * Creates the shared preference store when the application starts, publishing it through a static
 * field that stays null until onCreate runs.
 */
package com.renvator.util;

import android.app.Application;

import com.renvator.service.ServiceMarker;

public class Applications extends Application {

	public static PreferenceStore preferences;
	
	public static void setService(ServiceMarker service) {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		preferences = new PreferenceStore(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
}
