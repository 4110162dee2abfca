/*
 * Reads back what the app reported, for the tests and Launch: result.xml from the app's external
 * files folder, and the result extra of the finishupdate broadcasts the application has sent.
 */
package jp.dradania.ht.osupdateservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/** What the app reports: result.xml and the finishupdate broadcast. */
final class Reports {

    private Reports() {
    }

    /** result.xml, parsed as XML; null when the app wrote none. */
    static Document resultXml(Context context) throws Exception {
        File file = new File(context.getExternalFilesDir(null), "result.xml");
        return file.exists() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file) : null;
    }

    /** The value of an element of result.xml. */
    static String element(Document xml, String name) {
        // Takes the first element of that name; if none exists, item(0) is null and this throws
        // NullPointerException.
        return xml.getElementsByTagName(name).item(0).getTextContent();
    }

    /** The result of the last finishupdate broadcast; null when none was sent. */
    static String broadcastResult() {
        String result = null;
        // All broadcasts are scanned in order, so a later finishupdate overwrites an earlier one's
        // result.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("jp.dradania.ht.osupdateservice.finishupdate".equals(sent.getAction())) {
                result = sent.getStringExtra("result");
            }
        }
        return result;
    }
}
