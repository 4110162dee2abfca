/*
 * Checks how the boot receiver moves the stored "status" preference. With nothing stored it starts
 * nothing. With "start" it stores a non-empty finish value and starts StartupActivity in a new
 * task. When the reboot tool package is installed, it first sets "restart" and asks that tool for
 * one more reboot once the dev.ioc.state property reads ready.
 */
package jp.dradania.ht.osupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The device boots: Android sends BOOT_COMPLETED to the receivers in the manifest. */
    private Intent boot(Duration after) {
        // idleFor moves the main looper's clock on by after, so work the receiver posts with a
        // delay inside that span also runs before the next started activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(after);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void finishesAfterUpdateBootAndStartsReport() {
        assertNull(boot(Duration.ZERO));
        assertEquals("", prefs.getString("status", ""));

        // commit writes at once, so the receiver reads the new value when the broadcast arrives.
        prefs.edit().putString("status", "start").commit();
        Intent report = boot(Duration.ZERO);

        assertEquals(StartupActivity.class.getName(), report.getComponent().getClassName());
        assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("finish", prefs.getString("status", null));
        assertTrue(prefs.getString("finish", "").length() > 0);
    }

    @Test
    public void asksRebootToolForOneMoreRebootWhenIocReady() throws Exception {
        PackageInfo tool = new PackageInfo();
        tool.packageName = "jp.co.dradania.caios.os.app.reboottool";
        shadowOf(app.getPackageManager()).installPackage(tool);
        prefs.edit().putString("status", "start").commit();
        // the IOC gets ready 2 s later; until then the checks must leave the main thread free
        Thread ioc = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            ShadowSystemProperties.override("dev.ioc.state", "ready");
        });
        ioc.start();

        assertNull(boot(Duration.ofSeconds(5)));
        assertEquals("restart", prefs.getString("status", null));
        ioc.join();
        // With the property now ready, two more simulated seconds let the receiver's pending check
        // run and start the tool.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent reboot = shadowOf(app).getNextStartedActivity();
        assertEquals("jp.co.dradania.caios.os.app.reboottool.RebootTool", reboot.getComponent().getClassName());
        assertEquals("CASIO_REBOOT", reboot.getStringExtra("command"));

        // the reboot that the tool makes
        assertEquals(StartupActivity.class.getName(), boot(Duration.ZERO).getComponent().getClassName());
        assertEquals("finish", prefs.getString("status", null));
    }
}
