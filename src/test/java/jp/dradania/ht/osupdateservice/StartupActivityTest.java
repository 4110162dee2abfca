/*
 * Checks the report StartupActivity makes after the reboot. It compares the stored postVer with
 * Build.DISPLAY, writes result.xml from the stored preferences, deletes the unzip folder and logs
 * the file. It then broadcasts finishupdate and closes itself on receiving that broadcast.
 */
package jp.dradania.ht.osupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the report as BootCompletedReceiver starts it, on a device running os; returns the result. */
    private String report(String postVer, String os) {
        // Build.DISPLAY stands for the version the device booted into.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", os);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("postVer", postVer).commit();
        // Started with FLAG_ACTIVITY_NEW_TASK, as BootCompletedReceiverTest requires of the
        // receiver.
        Intent intent = new Intent(app, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        // Idling delivers the activity's finishupdate broadcast back to it.
        shadowOf(Looper.getMainLooper()).idle();
        // the activity receives its own broadcast and closes
        assertTrue(activity.isFinishing());
        return Reports.broadcastResult();
    }

    @Test
    public void reportsUpdatedVersionAndCleansUp() throws Exception {
        File unzip = new File(app.getExternalCacheDir(), "40.1.2B3");
        // A subfolder inside makes the assert below need a deletion of the whole tree, not just of
        // an empty folder.
        new File(unzip, "system").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("update", "/sdcard/40.1.2B3.pfu").putString("apply", "40.1.2B3.pfu")
                .putString("unzip", unzip.getPath()).putString("prevVer", "40.1.1 B2").commit();

        assertEquals("0", report("40.1.2 B3", "40.1.2 B3"));

        assertFalse(unzip.exists());
        Document xml = Reports.resultXml(app);
        assertEquals("/sdcard/40.1.2B3.pfu", Reports.element(xml, "file"));
        assertEquals("40.1.1 B2", Reports.element(xml, "prevver"));
        assertEquals("40.1.2 B3", Reports.element(xml, "postver"));
        assertEquals("0", Reports.element(xml, "result"));
        assertTrue(ShadowLog.getLogsForTag("StartupActivity").stream()
                .anyMatch(log -> log.msg.equals("log: file [/sdcard/40.1.2B3.pfu]")));
    }

    @Test
    public void comparesPostVerWithRunningVersion() {
        // A missing space before the build part still matches, a postVer without a build matches a
        // running version with one, and an empty postVer counts as success; a different number
        // gives 2.
        assertEquals("0", report("40.1.2 B3", "40.1.2B3"));
        assertEquals("0", report("40.1.2", "40.1.2 B3"));
        assertEquals("0", report("", "40.1.1"));
        assertEquals("2", report("40.1.2 B3", "40.1.1 B3"));
    }
}
