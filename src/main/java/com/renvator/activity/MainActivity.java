/*
 * Main screen that lets the user switch a mute mode on or off and shows whether it is active. On
 * Android 6.0 and later, creating the screen runs a chain of permission dialogs: overlay drawing,
 * then write-settings, then do-not-disturb access. Each return from a settings screen restarts the
 * chain, so every grant is checked again. The toggle asks for confirmation in a ConfirmDialog;
 * confirming calls applyMuteMode, which silences or restores the ringer, records the state in
 * Applications.preferences and starts or stops ServiceTel, and then the activity finishes. The
 * status shown comes from whether ServiceTel is running in this process.
 */
package com.renvator.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import base.ui.dialog.ConfirmDialog;
import base.ui.dialog.PermissionDialog;

import com.gomfactory.adpie.sdk.AdPieSDK;
import com.gomfactory.adpie.sdk.AdView;
import com.renvator.R;
import com.renvator.service.ServiceTel;
import com.renvator.util.Applications;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/*
* == MainActivity ==============================================================
*
* MainActivity
* - main screen for RenvaTor
*
* ============================================================================================
*/
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Holds this instance from the end of onCreate until finish or onDestroy resets it to null;
     * being public and static, it keeps a strong reference to the activity while set.
     */
    public static Activity foregroundActivity = null;

    /**
     * Reassigned from the system service on each applyMuteMode call rather than once in onCreate.
     */
    private AudioManager audioManager;

    private TextView statusText;
    private ImageView statusImage;
    private ToggleButton toggleButton;
    private AdView adView;

    /**
     * Both dialogs are created in onCreate, and the null checks elsewhere recreate them if needed.
     * One PermissionDialog instance is reused for all three permission prompts, so only one prompt
     * is shown at a time.
     */
    private PermissionDialog permissionDialog;
    private ConfirmDialog confirmDialog;

    // ========================================================================================

    /* Applies mute mode configured by user */
    private void applyMuteMode(boolean isMuteMode){
        // The argument is the toggle's state after the user's click: true turns mute mode on,
        // false turns it off.
        if(isMuteMode){
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The current ringer mode is saved before anything changes it, so turning the mode off
            // can restore it; the save happens even when "mute" is not "Y". Example: with the
            // ringer on vibrate and mute "Y", RINGER_MODE_VIBRATE is stored and the ringer becomes
            // silent.
            Applications.preferences.putInt("ringer_mode", audioManager.getRingerMode());

            /* silence the ringer if muting is enabled */
            if(Applications.preferences.getString("mute",
                    "Y").equals("Y")) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }

            /* setting registry */
            Applications.preferences.putString("mode_run", "Y");

            /* apply UI */
            statusText.setText(getResources().getString(R.string.status_on));

            // The running state shows speaker_off; placeholder and error use the same drawable, so
            // the image stays the same while loading or if loading fails.
            RequestCreator request = Picasso.get().load(R.drawable.speaker_off);
            request.placeholder(R.drawable.speaker_off);
            request.error(R.drawable.speaker_off);
            request.into(statusImage);

            /* start service */
            if(!isServiceRunning(MainActivity.this)){
                // Guarded so that an already running ServiceTel is not started a second time.
                startService(new Intent(MainActivity.this, ServiceTel.class));
            }
        }
        else{
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            /* restore the saved ringer mode */
            if(Applications.preferences.getString("mute",
                    "Y").equals("Y")) {
                // Falls back to RINGER_MODE_NORMAL when no ringer mode was ever saved. If "mute"
                // is not "Y" at this point, the ringer is left as it is.
                audioManager.setRingerMode(
                        Applications.preferences.getInt("ringer_mode", AudioManager.RINGER_MODE_NORMAL));
            }

            /* setting registry */
            Applications.preferences.putString("mode_run", "N");

            /* apply UI */
            statusText.setText(getResources().getString(R.string.status_off));

            RequestCreator request = Picasso.get().load(R.drawable.speaker_on);
            request.placeholder(R.drawable.speaker_on);
            request.error(R.drawable.speaker_on);
            request.into(statusImage);

            /* stop service */
            if(isServiceRunning(MainActivity.this)) {
                stopService(new Intent(MainActivity.this, ServiceTel.class));
            }
        }
    }

    /* Check the service is running or not */
    private static boolean isServiceRunning(Context context) {
        // Compared against the fully qualified class name that RunningServiceInfo reports.
        String className = ServiceTel.class.getName();

        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        if(services != null){
            for(ActivityManager.RunningServiceInfo service : services){
                ComponentName componentName = service.service;
                String serviceName = componentName.getClassName();
                int pid = service.pid;
                // A match needs a nonzero pid, the ServiceTel class name and a pid equal to this
                // app's own process; a ServiceTel in any other process counts as not running.
                if(pid != 0) {
                    if(serviceName.equals(className)) {
                        if(pid == Process.myPid()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasOverlayPermission() {
        // Android 6.0 and later use Settings.canDrawOverlays. Older versions query the
        // SYSTEM_ALERT_WINDOW app op for this uid and package, and only MODE_ALLOWED counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this.getApplicationContext());
        } else {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            return appOpsManager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }

    }

    /**
     * First step of the permission chain and the entry point for both onCreate and
     * onActivityResult. Below Android 6.0 it does nothing. If overlay drawing is missing, it shows
     * a non-cancelable dialog whose button opens this app's overlay settings with request code 1;
     * otherwise it moves on to checkSystemPermissions.
     */
    private void checkOverlayPermission() {

        // requires overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean permitted = hasOverlayPermission();
            if (permitted == false) {

                // request permission
                try {
                    if (this.permissionDialog == null) {
                        this.permissionDialog = new PermissionDialog(this);
                    }

                    this.permissionDialog.setCancelable(false);

                    String message = getResources().getString(R.string.access_draw);
                    String description = getResources().getString(R.string.access_draw_desc);

                    this.permissionDialog.show(message, description, R.drawable.access_draw, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 1);
                            permissionDialog.dismiss();
                        }
                    });

                } catch (Exception ex) {
                    // Any exception while building or showing the dialog is reduced to a short
                    // toast.
                    Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkSystemPermissions();
                }
            }
        }
    }

    /**
     * Second and third steps of the chain. Write-settings access is requested first (request code
     * 3). Do-not-disturb policy access (request code 2) is checked only once write-settings access
     * is granted. When both are granted, nothing is shown.
     */
    private void checkSystemPermissions() {

        if (Settings.System.canWrite(this) == false) {

            // request permission
            if (this.permissionDialog == null) {
                this.permissionDialog = new PermissionDialog(this);
            }

            this.permissionDialog.setCancelable(false);

            String message = getResources().getString(R.string.access_sys);
            String description = getResources().getString(R.string.access_sys_desc);

            this.permissionDialog.show(message, description, R.drawable.access_sys, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 3);
                    permissionDialog.dismiss();
                }
            });

        } else {

            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // On newer Android versions, switching the ringer to silent as applyMuteMode does
            // requires this notification policy access.
            boolean permitted = notificationManager.isNotificationPolicyAccessGranted();

            if (permitted == false) {

                // request permission
                if (this.permissionDialog == null) {
                    this.permissionDialog = new PermissionDialog(this);
                }

                this.permissionDialog.setCancelable(false);

                String message = getResources().getString(R.string.access_disturb);
                String description = getResources().getString(R.string.access_disturb_desc);

                this.permissionDialog.show(message, description, R.drawable.access_disturb, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivityForResult(intent, 2);

                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivityForResult(intent, 2);
                        }

                        permissionDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Syncs the text, image and toggle with the actual ServiceTel state rather than the saved
     * "mode_run" value. Any exception, such as views not yet bound, is ignored and leaves the UI
     * as it was.
     */
    public void refreshStatus() {

        try {
            if(isServiceRunning(MainActivity.this)){
                statusText.setText(getResources().getString(R.string.status_on));

                RequestCreator request = Picasso.get().load(R.drawable.speaker_off);
                request.placeholder(R.drawable.speaker_off);
                request.error(R.drawable.speaker_off);
                request.into(statusImage);

                toggleButton.setChecked(true);
            }
            else{
                statusText.setText(getResources().getString(R.string.status_off));

                RequestCreator request = Picasso.get().load(R.drawable.speaker_on);
                request.placeholder(R.drawable.speaker_on);
                request.error(R.drawable.speaker_on);
                request.into(statusImage);

                toggleButton.setChecked(false);
            }

        } catch (Exception e){}

    }

    // ========================================================================================

    @Override
    public void finish() {

        super.finish();
        // Cleared after super.finish so the static reference does not outlive the screen.
        MainActivity.foregroundActivity = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check system permission
        if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
            // A return from any of the three settings screens restarts the whole chain from the
            // overlay check, whatever the result code. Example: the user grants overlay drawing
            // and returns with code 1; the overlay check passes, so checkSystemPermissions runs
            // and shows the write-settings dialog if that access is still missing.
            checkOverlayPermission();
        }

    }

    @Override
    public void onClick(View v) {

        /* toggle button */
        switch (v.getId()) {
            case R.id.btn_toggle: {
                try {

                    if (this.confirmDialog == null) {
                        this.confirmDialog = new ConfirmDialog(this);
                    }

                    String message;
                    boolean isToggleOn;

                    // When this listener runs, the ToggleButton has already flipped, so isChecked
                    // is the state the user asked for. Checked picks the set_def message and
                    // unchecked picks set_sys.
                    if(toggleButton.isChecked()){
                        message = getResources().getString(R.string.set_def);
                        isToggleOn = true;
                    }
                    else{
                        message = getResources().getString(R.string.set_sys);
                        isToggleOn = false;
                    }

                    this.confirmDialog.setCancelable(false);
                    this.confirmDialog.show(isToggleOn, message,
                            new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            // Undoes the click by flipping the toggle back to its previous state,
                            // leaving mute mode and the ringer untouched.
                            toggleButton.setChecked(!toggleButton.isChecked());
                            confirmDialog.dismiss();
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                confirmDialog.dismiss();

                                // Commits the state the toggle now shows: ringer, preference,
                                // status UI and service.
                                applyMuteMode(toggleButton.isChecked());

                                // Finishing waits 500 ms on a Handler bound to the main thread's
                                // looper, after the status UI has been updated. Exceptions
                                // anywhere in this confirm path are swallowed.
                                new Handler().postDelayed(new Runnable() {

                                    public void run() {
                                        finish();
                                    }
                                }, 500);

                            } catch (Exception e) {

                            }
                        }
                    });

                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        /* ad banner */
        adView = (AdView) findViewById(R.id.ad_view);
        // The ad SDK is initialized with the app id from resources before the banner's slot is set
        // and loaded.
        AdPieSDK.getInstance().initialize(getApplicationContext(), getResources().getString(R.string.adpie_id));
        adView.setScaleUp(false);
        adView.setSlotId(getResources().getString(R.string.adpie_slot_id_banner));
        adView.load();
        // All three ad callbacks are empty, so load failures and clicks have no effect on the
        // screen.
        adView.setAdListener(new AdView.AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClicked() {
            }
        });

        this.permissionDialog = new PermissionDialog(this);
        this.confirmDialog = new ConfirmDialog(this);

        // The permission chain starts before the views are looked up; it only shows dialogs and
        // does not touch statusText or the toggle.
        this.checkOverlayPermission();

        /* layout objects */
        statusText = (TextView)findViewById(R.id.tv_status);
        statusImage = (ImageView)findViewById(R.id.iv_status);
        toggleButton = (ToggleButton)findViewById(R.id.btn_toggle);
        // Must run after the three views are assigned; otherwise its exception is swallowed and
        // the status stays blank.
        refreshStatus();
        toggleButton.setOnClickListener(MainActivity.this);

        // Set last, so the static reference only ever points at a fully built screen.
        MainActivity.foregroundActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainActivity.foregroundActivity = null;
        // The null check together with the reset to null means the banner is destroyed at most
        // once.
        if(this.adView != null){
            this.adView.destroy();
            this.adView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
