/*
 * Drives MainActivity and ServiceTel under Robolectric and checks what a user or the system would
 * see: status text, image and toggle, the ConfirmDialog and PermissionDialog contents, ringer
 * mode, saved preferences, the foreground notification, the popup window, the torch and the screen
 * brightness. Each test first sets grants and device state through shadows, then launches the
 * screen or starts the service through the helpers at the end. The service tests start ServiceTel
 * through the real toggle flow, from the intent the main screen sent. Images are compared by their
 * centre pixel, and the popup is found by a view id it contains.
 */
package com.renvator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvator.activity.MainActivity;
import com.renvator.service.ServiceTel;
import com.renvator.util.Applications;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/* The jobs of the main screen and of ServiceTel, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

    /**
     * Reset before each test from Robolectric's application. The system services whose shadows the
     * tests configure are fetched from it.
     */
    private Application app;
    /**
     * Set before a toggle and read after it, because turning the mode on and off changes the
     * ringer.
     */
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Registers Picasso's content provider by hand so that Picasso has a context when the app
        // code calls it.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    // == main screen ===========================================================================

    @Test
    public void startShowsTheStateOfTheService() {
        // With every grant present, no PermissionDialog opens, so the latest dialog stays null.
        grantAll();
        MainActivity activity = launch();
        assertNotNull(Applications.preferences);
        assertSame(activity, MainActivity.foregroundActivity);
        assertNull(ShadowDialog.getLatestDialog());
        // With no ServiceTel listed as running, the screen shows status_off, the speaker_on image
        // and an unchecked toggle.
        assertStatus(activity, R.string.status_off, R.drawable.speaker_on, false);

        // Once ServiceTel is listed as running, a fresh launch shows the on state: status_on,
        // speaker_off and a checked toggle.
        markServiceRunning();
        assertStatus(launch(), R.string.status_on, R.drawable.speaker_off, true);
    }

    @Test
    public void permissionChainAsksForEachMissingGrantInTurn() {
        // Write-settings is refused here, and nothing has granted overlay or Do Not Disturb access
        // yet, so the chain has to visit all three grants.
        writeSettings(AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();

        // The first dialog asks for overlay access; its button opens the overlay settings screen
        // for a result with request code 1.
        ShadowActivity.IntentForResult request = openSettings(activity, R.string.access_draw, R.string.access_draw_desc, R.drawable.access_draw);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(1, request.requestCode);
        // The grant is made before the result is delivered, so the next dialog is for write
        // settings rather than overlay access again.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        request = openSettings(activity, R.string.access_sys, R.string.access_sys_desc, R.drawable.access_sys);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The dialogs come in the order overlay, write settings, Do Not Disturb, but the request
        // codes are 1, 3 and 2, so the codes do not follow the order.
        assertEquals(3, request.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        request = openSettings(activity, R.string.access_disturb, R.string.access_disturb_desc, R.drawable.access_disturb);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, request.intent.getAction());
        assertEquals(2, request.requestCode);
        grantAll();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Once all three are granted, the last dialog is dismissed and no new one opens; a new one
        // would be the latest and would be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void toggleOnAsksThenSilencesTheRingerAndStartsTheService() {
        grantAll();
        // VIBRATE is chosen so that the saved value can be told apart from the SILENT that turning
        // on sets.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MainActivity activity = launch();

        // Cancel leaves the toggle unchecked and starts no service.
        toggle(activity, R.string.status_on, R.string.set_def, R.id.btn_cancel);
        assertFalse(((ToggleButton) activity.findViewById(R.id.btn_toggle)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // After OK, the prior ringer mode VIBRATE is saved under ringer_mode, the ringer becomes
        // SILENT, mode_run becomes "Y" and ServiceTel is started.
        toggle(activity, R.string.status_on, R.string.set_def, R.id.btn_ok);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, Applications.preferences.getInt("ringer_mode", -1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("Y", Applications.preferences.getString("mode_run", "N"));
        assertStatus(activity, R.string.status_on, R.drawable.speaker_off, true);
        assertEquals(ServiceTel.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The screen does not close at once: it finishes only after the main looper has run 500 ms
        // of posted time.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toggleOffAsksThenRestoresTheRingerAndStopsTheService() {
        grantAll();
        markServiceRunning();
        MainActivity activity = launch();
        // The saved ringer_mode is the value that turning off restores: VIBRATE here, while the
        // current mode is SILENT.
        Applications.preferences.putInt("ringer_mode", AudioManager.RINGER_MODE_VIBRATE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // Turning off uses status_off as the title and set_sys as the message.
        toggle(activity, R.string.status_off, R.string.set_sys, R.id.btn_ok);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("N", Applications.preferences.getString("mode_run", "Y"));
        assertStatus(activity, R.string.status_off, R.drawable.speaker_on, false);
        // The stop request is for ServiceTel, which ends the mode the screen had shown as running.
        assertEquals(ServiceTel.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // == service ===============================================================================

    @Test
    public void serviceStartAddsHiddenPopupNotifiesAndListens() {
        ServiceTel service = startService().get();
        // The popup is added to the window manager as soon as the service starts, but stays GONE
        // until a call rings.
        assertEquals(View.GONE, popup().getVisibility());

        // With the preferences as the launch leaves them, the text is mute, flash and auto-off
        // joined by " + ".
        assertEquals(app.getString(R.string.status_on), notification(service, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.mode_mute) + " + " + app.getString(R.string.mode_flash) + " + "
                + app.getString(R.string.mode_auto_off), notification(service, Notification.EXTRA_TEXT));
        // The content intent resolves to MainActivity, so tapping the notification opens the main
        // screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // The service listens both for call state through TelephonyManager and for sensor events
        // through SensorManager.
        assertNotNull(shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
        assertTrue(shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE)).hasListener(service));
    }

    @Test
    public void notificationTextFollowsMuteFlashAndAutoShutdown() {
        String mute = app.getString(R.string.mode_mute) + " + ";
        String flash = app.getString(R.string.mode_flash) + " + ";
        ServiceController<ServiceTel> controller = startService();
        // There are four mute/flash combinations under each auto_shutdown value, eight cases in
        // all. Each present part ends in " + ", and the auto part always closes the text; for
        // example mute N, flash Y, auto Y gives flash + auto_on.
        for (String auto : new String[] {"Y", "N"}) {
            String last = app.getString(auto.equals("Y") ? R.string.mode_auto_on : R.string.mode_auto_off);
            String[][] cases = {{"Y", "Y", mute + flash + last}, {"Y", "N", mute + last}, {"N", "Y", flash + last}, {"N", "N", last}};
            for (String[] c : cases) {
                Applications.preferences.putString("auto_shutdown", auto);
                Applications.preferences.putString("mute", c[0]);
                Applications.preferences.putString("flash_onoff", c[1]);
                // A new start command, with start id 2, rebuilds the notification from the
                // preferences just written.
                controller.startCommand(0, 2);
                assertEquals(c[2], notification(controller.get(), Notification.EXTRA_TEXT));
                // updateNotificationStatus(false) must produce the same text as a start command.
                controller.get().updateNotificationStatus(false);
                assertEquals(c[2], notification(controller.get(), Notification.EXTRA_TEXT));
            }
        }
        controller.destroy();
    }

    @Test
    public void incomingCallStrobesUntilTouchedOrAnswered() throws Exception {
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" gives the strobe a torch to switch. Brightness 120 is the value that must
        // come back after the strobe.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        ServiceController<ServiceTel> controller = startService();

        // Ringing shows the popup, raises brightness from 120 to 200 and starts the torch.
        call(controller.get(), TelephonyManager.CALL_STATE_RINGING);
        View popup = popup();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(200, brightness());
        assertTrue(torchLights(camera));
        // Running the posted work lets the strobe give the popup a plain colour background.
        ShadowLooper.idleMainLooper();
        assertTrue(popup.getBackground() instanceof ColorDrawable);

        // A touch on layer_btn stops the strobe: popup GONE, torch off, brightness back to 120.
        popup.findViewById(R.id.layer_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertStrobeStopped(camera, popup);

        call(controller.get(), TelephonyManager.CALL_STATE_RINGING);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Answering the call (OFFHOOK) stops the strobe just as a touch does.
        call(controller.get(), TelephonyManager.CALL_STATE_OFFHOOK);
        assertStrobeStopped(camera, popup);
        // Idling before destroy runs the work the stop posted, so it does not run after the
        // service is gone.
        ShadowLooper.idleMainLooper();
        controller.destroy();
    }

    @Test
    public void secondRingingKeepsOneStrobeAndTheSavedBrightness() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        ServiceController<ServiceTel> controller = startService();

        call(controller.get(), TelephonyManager.CALL_STATE_RINGING);
        // The second RINGING arrives while the brightness is already 200. After IDLE the
        // brightness must be 120, the value from before the first ring, not 200.
        call(controller.get(), TelephonyManager.CALL_STATE_RINGING);
        call(controller.get(), TelephonyManager.CALL_STATE_IDLE);
        assertEquals(120, brightness());
        ShadowLooper.idleMainLooper();
        controller.destroy();
    }

    @Test
    public void fiftyStepsShutTheModeDownAndRefreshTheScreen() {
        Applications.preferences.putString("auto_shutdown", "Y");
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        grantAll();
        MainActivity activity = launch();
        // The task list gives MainActivity as a running task's base activity. The test then checks
        // that the still-open screen changes to the off state.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ServiceTel service = startService(activity).get();
        assertStatus(activity, R.string.status_on, R.drawable.speaker_off, true);

        // Fifty step events end the mode: the ringer returns to the saved VIBRATE, the title
        // becomes status_off, mode_run is "N", the screen shows off and the service stops itself.
        steps(service, 50);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(app.getString(R.string.status_off), notification(service, Notification.EXTRA_TITLE));
        assertEquals("N", Applications.preferences.getString("mode_run", "Y"));
        assertStatus(activity, R.string.status_off, R.drawable.speaker_on, false);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stepCountResetsFiveMinutesAfterTheLastStep() {
        Applications.preferences.putString("auto_shutdown", "Y");
        ServiceTel service = startService().get();

        // 49 steps, then a 5-minute pause, reset the count, so the next step is the first again
        // and the service keeps running.
        steps(service, 49);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        steps(service, 1);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // After the reset, 1 + 48 + 1 steps are each within four minutes of the one before, so
        // they reach 50 and shut the mode down.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        steps(service, 48);
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        steps(service, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStopRemovesPopupAndRestoresTheRinger() throws Exception {
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ServiceController<ServiceTel> controller = startService();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        call(controller.get(), TelephonyManager.CALL_STATE_RINGING);
        assertTrue(torchLights(camera));
        View popup = popup();

        // Destroying the service removes the popup, stops the strobe, unregisters the sensor
        // listener, restores the VIBRATE saved on start and sets mode_run to "N".
        controller.destroy();
        ShadowLooper.idleMainLooper();
        assertNull(popup());
        assertStrobeStopped(camera, popup);
        assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(controller.get()));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("N", Applications.preferences.getString("mode_run", "Y"));
    }

    // == helpers ===============================================================================

    /* Grants overlay and Do Not Disturb access; writing settings is granted by default. */
    private void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    /**
     * Sets the write-settings app-op for this app's uid and package; MODE_ERRORED refuses it and
     * MODE_ALLOWED grants it.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private MainActivity launch() {
        // setup() creates, starts and resumes the activity and makes its window visible, so views
        // are laid out and the first dialog or the status is already shown.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void markServiceRunning() {
        // The same pid, 42, is given to this process and to the listed ServiceTel entry, so the
        // two match.
        ShadowProcess.setPid(42);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ServiceTel.class);
        info.pid = 42;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private ServiceController<ServiceTel> startService() {
        // Grants everything first so that the launch opens no PermissionDialog in front of the
        // toggle.
        grantAll();
        return startService(launch());
    }

    /* Turns the mode on from the main screen, with a step counter, and runs the service it starts. */
    private ServiceController<ServiceTel> startService(MainActivity activity) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The step counter sensor is added before the service is built, so the service's sensor
        // listening and the step tests have a counter to use.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        toggle(activity, R.string.status_on, R.string.set_def, R.id.btn_ok);
        // The service is built from the very intent the toggle started, so anything that intent
        // carries reaches the first start command, start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ServiceTel.class, intent).create().startCommand(0, 1);
    }

    /* Taps the toggle, checks the ConfirmDialog's title and message, then taps one of its buttons. */
    private void toggle(MainActivity activity, int title, int message, int button) {
        activity.findViewById(R.id.btn_toggle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(title), text(dialog.findViewById(R.id.tv_title)));
        assertEquals(app.getString(message), text(dialog.findViewById(R.id.tv_message)));
        dialog.findViewById(button).performClick();
        // Either button must dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    /* Checks the PermissionDialog's texts and image, taps its button and returns the screen it opens. */
    private ShadowActivity.IntentForResult openSettings(MainActivity activity, int message, int description, int image) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), text(dialog.findViewById(R.id.tv_message)));
        assertEquals(app.getString(description), text(dialog.findViewById(R.id.tv_description)));
        // The image is compared by its centre pixel, through the same decode that the expected
        // drawable uses.
        assertEquals(color(image), color((ImageView) dialog.findViewById(R.id.iv_image)));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // Returns, and consumes, the next activity started for a result: the settings screen
        // opened by the button.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Checks the three parts of the status area together: text, image and toggle state.
     */
    private void assertStatus(MainActivity activity, int status, int image, boolean checked) {
        assertEquals(app.getString(status), text(activity.findViewById(R.id.tv_status)));
        assertEquals(color(image), color((ImageView) activity.findViewById(R.id.iv_status)));
        assertEquals(checked, ((ToggleButton) activity.findViewById(R.id.btn_toggle)).isChecked());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /* The centre pixel tells the placeholder images apart. */
    private int color(int drawable) {
        return centre(BitmapFactory.decodeResource(app.getResources(), drawable));
    }

    private static int color(ImageView view) {
        // This assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast.
        return centre(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static int centre(Bitmap bitmap) {
        // Reads the pixel at half the width and half the height; a 100×60 bitmap gives pixel (50,
        // 30).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String notification(ServiceTel service, String extra) {
        // Reads from the last notification passed to startForeground, so after a refresh it gives
        // the newest text and title.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(extra).toString();
    }

    /**
     * Scans the window manager's views for the one containing layer_glitter; it returns null once
     * the service has removed the popup.
     */
    private View popup() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.layer_glitter) != null) return view;
        }
        return null;
    }

    private int brightness() {
        // Returns -1 when no brightness has been written.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /* The strobe lights the torch on one tick in four; waits up to a second for it. */
    private static boolean torchLights(CameraManager camera) throws InterruptedException {
        // Polls up to 500 times at 2 ms each, about one second, and stops as soon as the torch is
        // on.
        for (int i = 0; i < 500 && !shadowOf(camera).getTorchMode("0"); i++) Thread.sleep(2);
        return shadowOf(camera).getTorchMode("0");
    }

    /**
     * Checks the stopped state: popup GONE, torch off and the brightness restored to 120.
     */
    private void assertStrobeStopped(CameraManager camera, View popup) {
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(shadowOf(camera).getTorchMode("0"));
        assertEquals(120, brightness());
    }

    private static void call(ServiceTel service, int state) {
        // Sets the call state through TelephonyManager's shadow, which passes it to the service's
        // registered listener.
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "0123456789");
    }

    /**
     * Sends count step-counter events with values 0, 1, 2 and so on, starting again at 0 on each
     * call. The tests vary only the number of events.
     */
    private static void steps(ServiceTel service, int count) {
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        for (int i = 0; i < count; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {i}).build());
        }
    }
}
