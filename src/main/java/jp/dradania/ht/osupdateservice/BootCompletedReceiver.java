/*
 * Handles the boot broadcast for a two-step update flow kept in the default preferences under
 * "status". A "start" status becomes "restart" and, once a system property reads "ready", an
 * activity of the reboot tool is launched with a reboot command extra. A "restart" status becomes
 * "finish" with a timestamp, the stored update details are logged and StartupActivity is opened.
 * If the reboot tool is not installed, a "start" status goes straight to the finish step on the
 * same boot, and any other status value leaves everything unchanged.
 */
package jp.dradania.ht.osupdateservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * Package and activity class that the reboot intent targets; onReceive also uses the package
     * name to check whether the tool is installed.
     */
    private static final String REBOOT_TOOL = "jp.co.dradania.caios.os.app.reboottool";
    private static final String REBOOT_TOOL_CLASS = REBOOT_TOOL + ".RebootTool";
    private static final String TAG = "BootCompleteReceiver";

    /**
     * Held statically so the delayed Runnable, which outlives onReceive, can still start the
     * activity; each call to rebootAtIocReady replaces it.
     */
    private static Context mContext;

    private void rebootAtIocReady(Context context) {
        mContext = context;
        // The Handler binds to the looper of the thread running onReceive, so every check below
        // runs on that thread; the first check comes 3000 ms after posting.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String state = getSystemProperty("dev.ioc.state", "unknown");
                // Checks the property again 2000 ms later, without holding the thread, until it
                // reads exactly "ready". An unreadable property keeps "unknown", so the checks go on.
                if (!state.equals("ready")) {
                    handler.postDelayed(this, 2000);
                    return;
                }
                Intent intent = new Intent();
                intent.setClassName(REBOOT_TOOL, REBOOT_TOOL_CLASS);
                intent.putExtra("command", "CASIO_REBOOT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(intent);
            }
        }, 3000);
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties class; defvalue is
     * returned only when the lookup throws, and any value that get returns is passed through as
     * is.
     */
    private static String getSystemProperty(String key, String defvalue) {
        String value = defvalue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            value = (String) getMethod.invoke(clazz, key);
        } catch (Exception e) {
            Log.e(TAG, "get Exception: " + e);
        }
        return value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        PackageInfo packageInfo = null;

        // A missing package raises NameNotFoundException, which leaves packageInfo null.
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(REBOOT_TOOL, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Without the reboot tool, a pending "start" status skips the extra reboot
        if (packageInfo == null && prefs.getString("status", "").equals("start")) {
            editor.putString("status", "restart");
            editor.commit();
        }

        // commit updates this same prefs object, so after the step above the value read here is
        // already "restart" and the second branch runs on this boot.
        if (prefs.getString("status", "").equals("start")) { // the case user updating
            editor.putString("status", "restart");
            editor.commit();
            rebootAtIocReady(context);
        } else if (prefs.getString("status", "").equals("restart")) { // the case second boot
            editor.putString("status", "finish");
            Date date = new Date();
            // Formatted on a 24-hour clock in the default time zone.
            String str_datetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
            editor.putString("finish", str_datetime);
            editor.commit();
            Log.d(TAG, "finished. new version: " + Build.DISPLAY + "\n" +
                  "update: " + prefs.getString("update", "?") + "\n" +
                  "apply: " + prefs.getString("apply", "?") + "\n" +
                  "status: " + prefs.getString("status", "?") + "\n" +
                  "prevVer: " + prefs.getString("prevVer", "?") + "\n" +
                  "postVer: " + prefs.getString("postVer", "?"));
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            Intent startIntent = new Intent(context, StartupActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                 Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(startIntent);
        }
    }
}
