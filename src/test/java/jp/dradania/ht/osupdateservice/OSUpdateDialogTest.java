/*
 * Checks how OSUpdateDialog reacts to the clock's year. Before 2014 it shows a date dialog whose
 * positive button opens the date settings wizard and whose negative button just closes. From 2014
 * it closes at once with no dialog.
 */
package jp.dradania.ht.osupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OSUpdateDialogTest {

    /** Starts OSUpdateDialog on a device whose clock reads the given year. */
    private OSUpdateDialog startIn(int year) {
        // The activity is built inside the block so its start-up reads the stubbed clock; the stub
        // ends when the block closes.
        try (MockedStatic<Calendar> calendar = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            // Each call returns a fresh calendar for 1 June of year.
            calendar.when(Calendar::getInstance).thenAnswer(i -> new GregorianCalendar(year, Calendar.JUNE, 1));
            return Robolectric.buildActivity(OSUpdateDialog.class).setup().get();
        }
    }

    @Test
    public void wrongYearOpensDateSettings() {
        OSUpdateDialog activity = startIn(2013);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Date and time", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.date_year_wrong), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up runs through the main looper, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.DateTimeSettingsSetupWizard", settings.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesByItselfFrom2014OrOnCancel() {
        assertTrue(startIn(2014).isFinishing());
        // No dialog was shown in 2014, so the latest one is null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        OSUpdateDialog activity = startIn(2010);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The negative button starts nothing, unlike the positive one.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
