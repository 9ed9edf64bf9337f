/*
 * Runs as a started foreground service that watches the phone call state and turns a ringing call
 * into a visual alert while the "mode_run" preference is "Y". On ringing it shows a full-screen
 * overlay and starts a 40 ms timer that cycles the overlay's background, blinks the camera torch
 * and raises screen brightness. When the call stops ringing, or the overlay button is pressed, the
 * timer stops, the torch goes off and the saved brightness is written back. Separately,
 * step-counter or accelerometer events are counted, and once 50 are seen with auto shutdown on,
 * the service restores the ringer, marks the mode off and stops itself. The timer thread and the
 * main-thread handlers share popupLayout, modeRunning, colorIndex and colorMap.
 */
package com.renvator.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.renvator.R;
import com.renvator.activity.MainActivity;
import com.renvator.util.Applications;
import com.renvator.util.ColorMap;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be started through onStartCommand before it can react to calls, since the overlay,
 * telephony listener and sensors are all set up there.
 */
public class ServiceTel extends Service implements ServiceMarker, SensorEventListener {
	private TelephonyManager telephonyManager;
	
	/**
	 * Set true when an enabled alert starts ringing and false when it is dismissed or the call
	 * leaves ringing; the timer task reads it to choose between turning the torch on and off.
	 */
	private boolean modeRunning = false;
	/**
	 * Never reset, so a later alert continues the three-step and four-step phase where the
	 * previous one stopped.
	 */
	private long tickCount = 0;
	/**
	 * Index into colorMap, kept in 0..98 by the timer task.
	 */
	private int colorIndex = 0;
	/**
	 * Maps a glitter index to a color string that updateGlitterColor passes to Color.parseColor.
	 */
	private HashMap colorMap;
	
	private RelativeLayout popupLayout, glitterLayer;
	private LayoutInflater layoutInflater;
	private WindowManager windowManager;
	private AudioManager audioManager;
	
	private Camera camera;
	
	private Button popupButton;
	private Timer strobeTimer;
	private TimerTask strobeTimerTask;
	
	/**
	 * Brightness read from system settings when a new strobe task is scheduled, written back when
	 * the strobe stops.
	 */
	private int savedBrightness;
	
	private SensorManager sensorManager;
	private Sensor shakeSensor;
	/**
	 * Counts qualifying sensor events toward the threshold of 50 that triggers checkAutoShutdown.
	 */
	private int shakeCount = 0;
	/**
	 * Wall-clock time of the previous accelerometer event; it starts at 0, so the first event's
	 * time gap is huge and its speed is near zero.
	 */
	private long lastShakeTime;
	private float shakeSpeed;
	/**
	 * Axis values from the previous accelerometer event, used to measure the change since then.
	 */
	private float lastAccelX;
	private float lastAccelY;
	private float lastAccelZ;
	private float accelX;
	private float accelY;
	private float accelZ;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Tears down the overlay, listeners and ringer changes; it runs after stopSelf from
	 * checkAutoShutdown as well as on any other stop.
	 */
	@Override
	public void onDestroy() {
		if ( popupLayout != null ) {
			popupLayout.setVisibility(View.GONE);
			
			if ( strobeTimer != null ) {
				strobeTimer.cancel();
				strobeTimer = null;
				strobeTimerTask = null;

				if ( colorMap == null ) colorMap = new HashMap(); 
				colorMap.clear();
				colorMap = ColorMap.buildColorMap();

				// Destroyed during an alert, e.g. by auto shutdown: the torch and brightness are
				// put back as when the call ends.
				turnFlashOff();
				setScreenBrightness(savedBrightness);
			}
		}
		
		// If setupPopup never ran, windowManager is still null and the resulting exception is
		// swallowed here along with any removal failure.
		try {
			windowManager.removeView(popupLayout);
		} catch ( Exception e ) {
			// noop
		}

		popupLayout = null;

		sensorManager.unregisterListener(this);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// The ringer mode stored before muting is restored only when muting was enabled.
		if ( Applications.preferences.getString("mute", "Y").equals("Y") ) {
			audioManager.setRingerMode(Applications.preferences.getInt("ringer_mode", AudioManager.RINGER_MODE_NORMAL));
		}

		// Marks the mode off so the next onStartCommand shows the "off" title.
		Applications.preferences.putString("mode_run", "N");
		
		super.onDestroy();
	}
	
	@SuppressLint("HandlerLeak")
	final Handler glitterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			updateGlitterColor(msg.what);
		}
	};
	
	@SuppressLint("HandlerLeak")
	private final Handler colorHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			// A what of 0 gives a white background and any other value gives black; the glitter
			// layer is hidden either way. Messages still queued after onDestroy are ignored.
			if ( popupLayout == null ) return;

			if ( msg.what == 0 ) { 
				popupLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
			} else {
				popupLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
			} 
			
			glitterLayer.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Returning false lets the Handler's own handleMessage run after this callback as well.
	 */
	private final Handler shakeResetHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if ( msg.what == 1 ) {
				shakeCount = 0;
			}

			return false;
		}
	});
	
	/**
	 * Writes the global system brightness setting, so the change outlasts this service unless
	 * savedBrightness is written back.
	 */
	private void setScreenBrightness(int level) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
    }
	
	private void setupPopup() {
		layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		popupLayout = (RelativeLayout)layoutInflater.inflate(R.layout.popup_layer, null);
		
		windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		glitterLayer = (RelativeLayout)popupLayout.findViewById(R.id.layer_glitter);
		popupButton = (Button)popupLayout.findViewById(R.id.layer_btn);
		
		TextView phoneNumberTV = (TextView)popupLayout.findViewById(R.id.tv_phonenumber);
		// TYPE_PHONE is used below Android O; from O the overlay must use TYPE_APPLICATION_OVERLAY
		// instead.
		int flagType = WindowManager.LayoutParams.TYPE_PHONE;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			flagType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		
		// Covers the whole screen and is shown over the lock screen so a ringing call is visible
		// while the device is locked.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, flagType,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                PixelFormat.TRANSLUCENT);

		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.x = 0;
		
		if ( windowManager == null ) windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		
		// The overlay is added once per service, hidden until a call rings.
		windowManager.addView(popupLayout, params); // add layout
		popupLayout.setVisibility(View.GONE);
		
		// Starts the overlay with a white background and the glitter layer hidden.
		colorHandler.sendEmptyMessage(0);
		
		// The map is cleared and then replaced with a freshly built one; the same steps recur
		// wherever the strobe stops.
		if ( colorMap == null )  colorMap = new HashMap(); 
		colorMap.clear();
		colorMap = ColorMap.buildColorMap();
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Replaces the pending reset of the shake count with one five minutes out, so the count
		// resets five minutes after the last event.
		shakeResetHandler.removeMessages(1);
		shakeResetHandler.sendEmptyMessageDelayed(1, 5 * 60000);
		
		// Each step-counter event adds one, whatever step total it reports.
		if ( event.sensor.getType() == Sensor.TYPE_STEP_COUNTER ) {
			shakeCount++;

			if ( shakeCount >= 50 ) checkAutoShutdown();
		} else if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) { // for lower version OS, TYPE_STEP_COUNTER not available
			long currTime = System.currentTimeMillis();
			long timeDiff = (currTime - lastShakeTime);
			lastShakeTime = currTime;
			accelX = event.values[0];
			accelY = event.values[1];
			accelZ = event.values[2];
			// Speed is the change in the sum of the three axes per millisecond, times 10000; for
			// example, a summed change of 10 over 100 ms gives 10 / 100 * 10000 = 1000, above 800,
			// so it counts.
			shakeSpeed = Math.abs(accelX + accelY + accelZ - lastAccelX - lastAccelY - lastAccelZ) / timeDiff * 10000;
			if ( shakeSpeed > 800 ) {
				shakeCount++;
			}

			lastAccelX = event.values[0];
			lastAccelY = event.values[1];
			lastAccelZ = event.values[2];
			
			if ( shakeCount >= 50 ) {
				checkAutoShutdown();
			}
		} else {
			return;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// noop
	}
	
	/**
	 * With auto shutdown off, nothing is reset, so every later event at or above 50 calls this
	 * again.
	 */
	private void checkAutoShutdown() {
		if ( Applications.preferences.getString("auto_shutdown", "N").equals("Y") ) {
			shakeCount = 0;

			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			if ( Applications.preferences.getString("mute", "Y").equals("Y") ) 
				audioManager.setRingerMode(Applications.preferences.getInt("ringer_mode", AudioManager.RINGER_MODE_NORMAL));

			updateNotificationStatus(false);

			Applications.preferences.putString("mode_run", "N");

			// Refreshes the main screen's status only when a main activity instance exists and the
			// app has a running task; any failure in the refresh is ignored.
			MainActivity ma = (MainActivity) MainActivity.foregroundActivity; 
			if ( ma != null && isAppInForeground(ma) ) {
				try {
					ma.refreshStatus();
				} catch ( Exception e ) {
					// noop
				}
			}

			stopSelf();
		}
	}
	
	private void registerShakeSensors() {
		shakeCount = 0;
		
		// KitKat and newer count step-counter events at UI rate; older versions use the
		// accelerometer at game rate to detect shakes.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

			sensorManager.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_UI);
		} else {
			sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			sensorManager.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	/**
	 * Below Android O it builds a minimum-priority ongoing notification directly; from O it goes
	 * through a notification channel.
	 */
	private void showNotification(String title, String text) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			showChannelNotification(title, text);
		} else {
			Intent intent;
			PendingIntent pendingIntent;

			intent = new Intent();
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
			mBuilder.setContentTitle(getResources().getString(R.string.app_name));
			mBuilder.setContentText(title);
			mBuilder.setSubText(text);

			mBuilder.setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_stat_new_a : R.mipmap.ic_launcher);
			mBuilder.setOngoing(true);
			mBuilder.setWhen(0L);

			mBuilder.setShowWhen(false);

			mBuilder.setPriority(Notification.PRIORITY_MIN); 

			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

			// The same id 666 is used on both paths, so every later call replaces the one
			// foreground notification.
			startForeground(666, mBuilder.build());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	private void showChannelNotification(String title, String text) {
		String channelName = getResources().getString(R.string.app_name); // The user-visible name of the channel.  
        int importance = NotificationManager.IMPORTANCE_LOW; 
        NotificationChannel mChannel = new NotificationChannel("com.renvator.service", channelName, importance);  
        mChannel.setLightColor(Color.BLUE);  
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mChannel.setShowBadge(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
        mNotificationManager.createNotificationChannel(mChannel);

		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setAction("GLITTER");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "com.renvator.service");
		mBuilder.setOngoing(true);

		mBuilder.setSmallIcon(R.drawable.ic_stat_new_a);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setPriority(4); 
		mBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setShowWhen(false);
		mBuilder.setWhen(0L);
		
		startForeground(666, mBuilder.build());
	}
	
	/**
	 * Returns true when any listed task's base activity belongs to the context's package, not only
	 * the task in front.
	 */
	private boolean isAppInForeground(Context context) {
		if ( context == null ) return false;

		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

		for ( ActivityManager.RunningTaskInfo runningTaskInfo : tasks ) {
			if ( context.getPackageName().equalsIgnoreCase(runningTaskInfo.baseActivity.getPackageName()) )
				return true;
		}

		return false;
	}
	
	/**
	 * Title follows the argument, and the message joins the enabled modes; for example,
	 * auto_shutdown "Y", mute "Y" and flash_onoff "N" give the mute text + auto-on text.
	 */
	public void updateNotificationStatus(boolean serviceRunning) {
		String title = "";
		String message = "";

		title = ( serviceRunning ) ? getResources().getString(R.string.status_on) : getResources().getString(R.string.status_off);
		if ( Applications.preferences.getString("auto_shutdown", "N").equals("Y") ) {
			if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") ) {
				message = getResources().getString(R.string.mode_mute) + " + " + getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_on); 
			} else if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("N") ) {
				message = getResources().getString(R.string.mode_mute)
							+ " + " + getResources().getString(R.string.mode_auto_on); 
			} else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") ) {
				message = getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_on); 
			} else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("N") ) {
				message = getResources().getString(R.string.mode_auto_on); 
			}
		} else {
			if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") ) {
				message = getResources().getString(R.string.mode_mute) + " + " + getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_off); 
			} else if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("N") ) {
				message = getResources().getString(R.string.mode_mute)
							+ " + " + getResources().getString(R.string.mode_auto_off); 
			} else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") ) {
				message = getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_off); 
			} else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("N") ) {
				message = getResources().getString(R.string.mode_auto_off); 
			}
		}
		showNotification(title, message);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( popupLayout == null ) setupPopup();
		
		try {
			String title = "";
			String message = "";
			// Unlike updateNotificationStatus, the title here is chosen from the stored "mode_run"
			// preference.
			title = ( Applications.preferences.getString("mode_run", "N").equals("Y") ) ? getResources().getString(R.string.status_on) : getResources().getString(R.string.status_off);
			
			if ( Applications.preferences.getString("auto_shutdown", "N").equals("Y") ) {
				if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") )
					message = getResources().getString(R.string.mode_mute) + " + " + getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_on); 
				else if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("N") )
					message = getResources().getString(R.string.mode_mute)
							+ " + " + getResources().getString(R.string.mode_auto_on); 
				else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") )
					message = getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_on); 
				else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("N") )
					message = getResources().getString(R.string.mode_auto_on); 
			} else {
				if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") )
					message = getResources().getString(R.string.mode_mute) + " + " + getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_off); 
				else if ( Applications.preferences.getString("mute", "Y").equals("Y") && Applications.preferences.getString("flash_onoff", "Y").equals("N") )
					message = getResources().getString(R.string.mode_mute)
							+ " + " + getResources().getString(R.string.mode_auto_off); 
				else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("Y") )
					message = getResources().getString(R.string.mode_flash)
							+ " + " + getResources().getString(R.string.mode_auto_off); 
				else if ( Applications.preferences.getString("mute", "Y").equals("N") && Applications.preferences.getString("flash_onoff", "Y").equals("N") )
					message = getResources().getString(R.string.mode_auto_off); 
			}
			
			showNotification(title, message);
		} catch ( Exception e ) {
			// noop
		}

		telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		Applications.setService(this);

		// Each start request also resets shakeCount to 0.
		registerShakeSensors();

		// If the system kills the service, it restarts it and delivers the last intent again.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Ringing starts the alert only when "mode_run" is "Y"; every other call state stops it, and
	 * both paths do nothing once onDestroy has cleared popupLayout.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {		
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			super.onCallStateChanged(state, incomingNumber);

			if ( state == TelephonyManager.CALL_STATE_RINGING ) {
				if ( popupLayout == null ) return;

				if ( Applications.preferences.getString("mode_run", "N").equals("Y") ) {
					modeRunning = true;
					popupLayout.setVisibility(View.VISIBLE);

					// The timer and task are reused if a second ringing event arrives before the
					// call ends; only a new task is scheduled and saves the brightness, since a
					// scheduled task cannot be scheduled again.
					if ( strobeTimer == null ) strobeTimer = new Timer();

					if ( strobeTimerTask == null ) {
						strobeTimerTask = new TimerTask() {
							@Override
							public void run() {
								// Over three ticks the background goes white, then the next
								// glitter color, then black; for example, ticks 0, 1, 2 give
								// white, glitter, black, and tick 3 gives white again.
								if ( tickCount % 3 == 0 ) {
									colorHandler.sendEmptyMessage(0);
								} else if ( tickCount % 3 == 1 ) {
									glitterHandler.sendEmptyMessage(colorIndex);

									colorIndex++;
									// Keeps the index in 0..98, so 99 glitter colors are cycled.
									if ( colorIndex >= 99 ) colorIndex = 0;
								} else if ( tickCount % 3 == 2 ) {
									colorHandler.sendEmptyMessage(1);
								}

								// The torch is turned on at one tick in four when flash is
								// enabled; for example, on at tick 0, then off at ticks 1 to 3,
								// lighting 40 ms of every 160 ms.
								if ( tickCount % 4 == 0 ) {
									if ( Applications.preferences.getString("flash_onoff", "Y").equals("Y") ) {
										if ( modeRunning ) turnFlashOn();
										else turnFlashOff();
									}
								} else {
									// Runs on three of every four ticks even when flash is
									// disabled.
									turnFlashOff();
								}

								tickCount++;
							}
						};

						// Runs the first tick at once and then every 40 ms on the timer's own
						// thread.
						strobeTimer.schedule(strobeTimerTask, 0, 40);

						// The stored brightness is read before raising it to 200, which is also
						// the fallback if no value is stored.
						savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
						setScreenBrightness(200);
					}

					popupButton.setVisibility(View.VISIBLE);
					// Pressing the button stops the alert only for this ringing; returning false
					// leaves the touch event unconsumed.
					popupButton.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent e) {
							if ( e.getAction() == MotionEvent.ACTION_DOWN ) {
								popupLayout.setVisibility(View.GONE);

								turnFlashOff();
								modeRunning = false;

								if ( strobeTimer != null ) {
									strobeTimer.cancel();
									strobeTimer = null;
									strobeTimerTask = null;

									if ( colorMap == null ) colorMap = new HashMap(); 
									colorMap.clear();
									colorMap = ColorMap.buildColorMap();

									setScreenBrightness(savedBrightness);
								}
							}

							return false;
						}
					});
				}
			} else {
				// Any state other than ringing, such as idle or off-hook, hides the overlay and
				// stops the strobe if it was running.
				if ( popupLayout == null ) return;

				popupLayout.setVisibility(View.GONE);
				modeRunning = false;

				turnFlashOff();

				if ( strobeTimer != null ) {
					strobeTimer.cancel();
					strobeTimer = null;
					strobeTimerTask = null;

					if ( colorMap == null ) colorMap = new HashMap(); 
					colorMap.clear();
					colorMap = ColorMap.buildColorMap();

					setScreenBrightness(savedBrightness);
				}
			}
		}
	};
	
	/**
	 * From Android M the torch of the first listed camera is switched off; earlier versions stop
	 * and release the Camera opened by turnFlashOn.
	 */
	private void turnFlashOff() {
		 try {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
		         CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		         try {
					camManager.setTorchMode(camManager.getCameraIdList()[0], false);
				} catch ( CameraAccessException e ) {
					e.printStackTrace();
				}
			} else {
				if ( getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ) {
					// If no camera is open, the exception is caught below and only printed.
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * From Android M the torch of the first listed camera is switched on; earlier versions open
	 * the Camera and start a preview in torch mode, once for each torch tick.
	 */
	private void turnFlashOn() {
		try {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
		         CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		         try {
					camManager.setTorchMode(camManager.getCameraIdList()[0], true);
				} catch ( CameraAccessException e ) {
					e.printStackTrace();
				}
			} else {
				if ( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ) {
                } else {
					camera = Camera.open();
					Parameters params = camera.getParameters();
					params.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(params);
					camera.startPreview();
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any failure in the lookup or the parse is swallowed after the layer is already made visible,
	 * so it keeps its previous color.
	 */
	private void updateGlitterColor(int i) {
		try {
			int color;
			glitterLayer.setVisibility(View.VISIBLE);
			
			// The int index is boxed for the lookup, so the map's keys must be Integer for a
			// match.
			color = Color.parseColor((String)colorMap.get(i));
			glitterLayer.setBackgroundColor(color);
		} catch ( Exception e ) {
			// noop
		}
	}
}
