/*
 * Checks how version strings are read from update file names and how a target file is picked
 * against Build.DISPLAY.
 */
package jp.dradania.ht.osupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ITG400SharedLibTest {

    private final ITG400SharedLib lib = new ITG400SharedLib(RuntimeEnvironment.getApplication());

    @Test
    public void applyVersionX400AcceptsOnly40PfuNames() {
        // Only names starting with 40 and ending in .pfu, in any case, pass; a space goes before
        // the build part, and a suffix such as _full is dropped.
        assertEquals("40.1.2 B3", lib.getApplyVersionX400("40.1.2B3.pfu"));
        assertEquals("40.1.2 B3", lib.getApplyVersionX400("40.1.2B3_full.PFU"));
        assertNull(lib.getApplyVersionX400("41.1.2B3.pfu"));
        assertNull(lib.getApplyVersionX400("40.1.2B3.zip"));
        assertNull(lib.getApplyVersionX400("4.1.2B3.pfu"));
    }

    @Test
    public void targetNameIsFirstFileNewerThanRunningVersion() {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "40.9.0");
        // Versions compare part by part as numbers: 40.10.0 is newer than 40.9.0 though it sorts
        // lower as text, and 40.8.10 is older.
        assertEquals("40.10.0_full.zip", lib.getTargetName(new ArrayList<>(List.of("40.8.10_full.zip", "40.10.0_full.zip"))));
        assertNull(lib.getTargetName(new ArrayList<>(List.of("40.9.0_full.zip"))));
    }
}
