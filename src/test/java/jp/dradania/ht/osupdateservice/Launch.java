/*
 * Runs the app by hand rather than as a test. With -Ddate it opens OSUpdateDialog under a fixed
 * clock and prints the dialog. Otherwise it hands the file from -Dfile to StartUpdate, plays a
 * reboot if the upgrader was started, and prints result.xml and the last finishupdate result.
 * Robolectric only records activities the app starts, so this class builds the ones that must run
 * and drives the main looper in 1 s steps between them.
 */
package jp.dradania.ht.osupdateservice;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app on Robolectric's Android and does the device's part. Not a test.
 *   mvn -q test -Dtest=Launch -Dfile=PATH [-Dos=VERSION]
 *   mvn -q test -Dtest=Launch -Ddate=YYYY-MM-DD
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        if (System.getProperty("date") != null) {
            checkDate(LocalDate.parse(System.getProperty("date")));
        } else {
            // Without -Dfile this is File(""), which is not a file and goes to StartUpdate
            // unchanged.
            update(new File(System.getProperty("file", "")));
        }
    }

    /** Starts StartUpdate with the file, reboots the device after the upgrader and prints the result. */
    private void update(File given) throws Exception {
        // the file goes to the root of the device storage
        File file = given;
        if (given.isFile()) {
            // StartUpdate accepts only files at the storage root, so a real file is copied there
            // first; a path that is not a file is passed as given.
            file = new File(Environment.getExternalStorageDirectory(), given.getName());
            Files.copy(given.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // this machine's real free space for the app's data folder
        File dataDir = new File(app.getApplicationInfo().dataDir);
        dataDir.mkdirs();
        // Free bytes are turned into blocks of ShadowStatFs.BLOCK_SIZE and capped at
        // Integer.MAX_VALUE, since registerStats takes int; total, free and available are all set
        // to this so the 300 MB check sees this disk.
        int blocks = (int) Math.min(dataDir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
        ShadowStatFs.registerStats(dataDir, blocks, blocks, blocks);

        Intent intent = new Intent().setClassName(app, StartUpdate.class.getName())
                .setData(Uri.fromFile(file));
        Robolectric.buildActivity(StartUpdate.class, intent).setup();
        idle();

        Intent upgrader = shadowOf(app).getNextStartedActivity();
        // No upgrader means StartUpdate refused the file, so only what it reported is printed.
        if (upgrader == null) {
            printResult();
            return;
        }
        System.out.println("upgrader: " + upgrader + " " + upgrader.getExtras());

        // reboot into the image that the upgrader applied
        if (System.getProperty("os") != null) {
            // Without -Dos, Build.DISPLAY keeps the old version, and the report compares postVer
            // with the version before the update.
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", System.getProperty("os"));
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent startup = shadowOf(app).getNextStartedActivity();
        if (startup != null) {
            // The receiver's start of StartupActivity is only recorded, so it is built here with
            // that intent.
            Robolectric.buildActivity(StartupActivity.class, startup).setup();
            idle();
        }
        printResult();
    }

    /** Starts OSUpdateDialog on a device whose clock reads the given date. */
    private void checkDate(LocalDate date) {
        // Only the no-argument Calendar.getInstance is stubbed, to midnight of date in the system
        // zone; other Calendar calls stay real, and the stub lasts only inside this block.
        try (MockedStatic<Calendar> calendar = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            calendar.when(Calendar::getInstance).thenAnswer(
                    i -> GregorianCalendar.from(date.atStartOfDay(ZoneId.systemDefault())));
            boolean finished = Robolectric.buildActivity(OSUpdateDialog.class).setup().get().isFinishing();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null) {
                System.out.println("date " + date + ": no dialog, finished: " + finished);
                return;
            }
            System.out.println("title: " + shadowOf(dialog).getTitle());
            System.out.println("message: " + shadowOf(dialog).getMessage());
            System.out.println("buttons: [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    private void printResult() throws Exception {
        File result = new File(app.getExternalFilesDir(null), "result.xml");
        if (result.exists()) {
            System.out.println("result.xml:\n" + new String(Files.readAllBytes(result.toPath()), "UTF-8"));
        }
        System.out.println("broadcast result: " + Reports.broadcastResult());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
