/*
 * Checks the device clock at launch and, when the year reads earlier than 2014, shows an alert
 * that offers to open the system date and time setup screen; otherwise the activity closes at
 * once. Each way out of the alert (either button, cancelling it, or the back key) finishes the
 * activity, so it never stays open behind the dialog.
 */
package jp.dradania.ht.osupdateservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Calendar;

public class OSUpdateDialog extends Activity
             implements DialogInterface.OnCancelListener,
                        DialogInterface.OnClickListener {

    private static final String TAG = "OSUpdateService";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Calendar calendar = Calendar.getInstance();
        // A year before 2014 means the date/time has not been set.
        if (calendar.get(Calendar.YEAR) < 2014) {
            Log.w(TAG, "This year: " + calendar.get(Calendar.YEAR) +" is wrong. Date/time settings must be done.");
            wrongYearDialog();
        } else {
            // With a plausible year nothing is shown and the activity ends immediately.
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void wrongYearDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        dlg.setTitle(R.string.date_and_time);
        dlg.setPositiveButton(R.string.date_and_time_settings_title_setup_wizard, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Opens the setup-wizard form of the settings date/time screen; NEW_TASK starts it
                // in its own task and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list,
                // then this activity finishes.
                Intent intent = new Intent().setClassName("com.android.settings", "com.android.settings.DateTimeSettingsSetupWizard");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                finish();
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                }
        });
        String text = getResources().getString(R.string.date_year_wrong);
        dlg.setMessage(text);
        // Cancelling the dialog reaches onCancel, which finishes the activity the same way the
        // negative button does.
        dlg.setOnCancelListener(this);
        dlg.setCancelable(true);
        dlg.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // FinishOnBack.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
              event.getAction() == KeyEvent.ACTION_DOWN) {
            // Finishes on the back key's down event and still passes the event on to the default
            // handling.
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
