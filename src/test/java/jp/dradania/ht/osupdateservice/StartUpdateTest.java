/*
 * Checks StartUpdate's gatekeeping. A file at the root of external storage is handed to the
 * upgrader activity and recorded in preferences. A file in a subfolder or missing, a low battery
 * that is not plugged in, or less than 300 MB free in the app's data folder stops it. Each refusal
 * is reported as the result of the finishupdate broadcast, and all but the space one also in
 * result.xml.
 */
package jp.dradania.ht.osupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {

    /**
     * Number of ShadowStatFs blocks in one MiB; 300 * MB is the free space the tests treat as just
     * enough.
     */
    private static final int MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    private final Application app = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void setUp() {
        root = Environment.getExternalStorageDirectory();
        // This is exactly the limit, which passes; refusesWhenLessThan300MbFree takes one block
        // away.
        setFreeSpace(300 * MB);
    }

    private void setFreeSpace(int blocks) {
        ShadowStatFs.registerStats(app.getApplicationInfo().dataDir, blocks, blocks, blocks);
    }

    private static File create(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // An empty file is enough, since the checks here look at its place and name, not its
        // content.
        new FileOutputStream(file).close();
        return file;
    }

    private void setBattery(int level, int plugged) {
        // Sent sticky, so any later registration for ACTION_BATTERY_CHANGED gets this state at
        // once; level 20 of scale 100 is 20 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Starts StartUpdate as another app does; returns the intent handed to the upgrader, or null. */
    private Intent start(Intent intent) {
        Robolectric.buildActivity(StartUpdate.class, intent.setClassName(app, StartUpdate.class.getName())).setup();
        // One simulated second lets work that StartUpdate posts to the main thread finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void handsFileAtStorageRootToUpgraderAndRecordsIt() throws Exception {
        File file = create(root, "40.1.2B3.pfu");

        Intent upgrader = start(new Intent().setData(Uri.fromFile(file)));

        assertEquals("com.android.JrdSdcardUpgrade.JrdSdcardUpgradeActivity", upgrader.getComponent().getClassName());
        // The upgrader gets the canonical path, while the preference below keeps the path as
        // given.
        assertEquals(file.getCanonicalPath(), upgrader.getStringExtra("path"));
        assertTrue(upgrader.getBooleanExtra("bypass", false));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(file.getPath(), prefs.getString("update", null));
        assertEquals("40.1.2B3.pfu", prefs.getString("apply", null));
        assertEquals("40.1.2 B3", prefs.getString("postVer", null));
        // prevVer is the running version at the time of the request.
        assertEquals(Build.DISPLAY, prefs.getString("prevVer", null));
        assertEquals("start", prefs.getString("status", null));
        assertTrue(prefs.getString("start", "").length() > 0);
        assertNull(Reports.broadcastResult());
    }

    @Test
    public void refusesFileInSubfolderOrMissing() throws Exception {
        File inFolder = create(new File(root, "sub"), "40.1.2B3.pfu");

        // the "file" extra names the file as well as the data Uri
        assertNull(start(new Intent().putExtra("file", inFolder.getPath())));
        Document xml = Reports.resultXml(app);
        assertEquals(inFolder.getPath(), Reports.element(xml, "file"));
        // -1 covers a file that is not at the root or does not exist; it goes both into result.xml
        // and into the broadcast.
        assertEquals("-1", Reports.element(xml, "result"));
        assertEquals("-1", Reports.broadcastResult());

        assertNull(start(new Intent().setData(Uri.fromFile(new File(root, "missing.pfu")))));
        assertEquals("-1", Reports.element(Reports.resultXml(app), "result"));
    }

    @Test
    public void refusesLowBatteryUnlessPlugged() throws Exception {
        File file = create(root, "40.1.2B3.pfu");

        setBattery(20, 0);
        assertNull(start(new Intent().setData(Uri.fromFile(file))));
        assertEquals("-2", Reports.element(Reports.resultXml(app), "result"));
        assertEquals("-2", Reports.broadcastResult());
        // A refused request leaves status at idle, not start.
        assertEquals("idle", PreferenceManager.getDefaultSharedPreferences(app).getString("status", null));

        setBattery(20, BatteryManager.BATTERY_PLUGGED_AC);
        // At the same 20 %, an AC charger lets the update go on.
        assertTrue(start(new Intent().setData(Uri.fromFile(file))) != null);
    }

    @Test
    public void refusesWhenLessThan300MbFree() throws Exception {
        File file = create(root, "40.1.2B3.pfu");
        setFreeSpace(300 * MB - 1);

        assertNull(start(new Intent().setData(Uri.fromFile(file))));
        // Too little space reports 2 by broadcast only and writes no result.xml.
        assertEquals("2", Reports.broadcastResult());
        assertNull(Reports.resultXml(app));
    }
}
