/*
 * Checks that a background unzip of a missing archive ends by messaging the given handler and
 * shows the unzip failure toast.
 */
package jp.dradania.ht.osupdateservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Message> ended = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles msg once handleMessage returns.
            ended.add(Message.obtain(msg));
        }
    };

    /** Runs the main looper until the job in the background has sent its message. */
    private Message awaitEnd() throws Exception {
        // Runs up to 500 rounds of 10 ms real sleep plus 10 ms of looper time, about 5 s; if no
        // message came, get(0) throws IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 500 && ended.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return ended.get(0);
    }

    @Test
    public void failedUnzipIsShown() throws Exception {
        // The archive name does not exist, so the unzip can only fail.
        new FileTool(activity).unzipFileAsyn("missing.zip", tmp.newFolder("dest").getPath(), tmp.getRoot().getPath(), handler);

        awaitEnd();
        assertEquals(activity.getString(R.string.unzip_fail), ShadowToast.getTextOfLatestToast());
    }
}
