/*
 * Runs after the update. It reads the target version and unzip folder that StartUpdate left in the
 * default preferences, judges success against the running OS version, deletes the unzip folder,
 * writes result.xml and broadcasts the result. A receiver for the same finishupdate action is
 * registered first, so this activity's own broadcast, or one from StartUpdate, unregisters it and
 * finishes the activity. writeResult rewrites the file and then parses it back to log each
 * element.
 */
package jp.dradania.ht.osupdateservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StartupActivity extends Activity {

    /** Log Tag/アクションID */
    private static final String TAG = "StartupActivity";
    /**
     * This is the same action that StartUpdate.errorSend broadcasts.
     */
    private static final String ACTION_UPDATE_FINISH = "jp.dradania.ht.osupdateservice.finishupdate";

    /** 更新終了BroadCast受信用 */
    private FinishBroadcastReceiver mFinishRcv = new FinishBroadcastReceiver();
    private IntentFilter mIntentFilter = new IntentFilter(ACTION_UPDATE_FINISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the sendBroadcast below, so this activity's own result
        // closes it.
        registerReceiver(mFinishRcv, mIntentFilter);

        // Failure is the default unless one of the version rules below matches.
        String result = "2";

        // 結果判定：postVer と現時点のバージョンの比較
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        ITG400Update itg400Update = new ITG400Update(StartupActivity.this);
        String nowVer = itg400Update.getOsVersion();
        String postVer = sharedPref.getString("postVer", "");

        Log.d(TAG, "postVer: " + postVer + ", now: " + nowVer);

        // An empty postVer counts as success, which also happens when StartUpdate never reached
        // startUpdate. Spaces are ignored, so "V1.2 A" matches "V1.2A". A prefix also matches, so
        // "V1.2.3" matches a postVer of "V1.2".
        if( postVer.length() == 0 || postVer.equals(nowVer) ||
            postVer.replace(" ", "").equals(nowVer.replace(" ", ""))) {
            result = "0";       // 1.現時点のバージョンが更新後のバージョンと一致するか
        } else if( nowVer.startsWith(postVer)) {
            result = "0";       // 2.現時点のバージョンが更新後のバージョンで始まるか
        }

        // unzipフォルダを削除
        if (sharedPref.getString("unzip", null) != null) {
            // The folder recorded under "unzip" is deleted whatever the result is.
            FileUtil.deleteTarget(sharedPref.getString("unzip", null));
        }

        // 結果ファイルを書き出す
        writeResult(result);

        // 結果をブロードキャストで送信する
        Intent intent = new Intent(ACTION_UPDATE_FINISH);
        intent.putExtra("result", result);
        // The result broadcast goes to the receiver registered above and to any other listener.
        sendBroadcast(intent);

        Log.i(TAG, "Broadcast sent: " + intent.getAction() + ", result: " + result);
    }

    private void writeResult(String result) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // getExternalFilesDir returns null when shared storage is unavailable. Unlike
        // StartUpdate.errorReport, nothing is broadcast here; onCreate sends the broadcast.
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) {
            // 外部ストレージが使えない場合は、結果ファイルを書き出さない
            Log.e(TAG, "External storage is not available.");
            return;
        }
        String EXTERNAL_REPORT_FOLDER_FILE = externalFilesDir.getPath();
        String EXTERNAL_REPORT_FILE = EXTERNAL_REPORT_FOLDER_FILE + "/result.xml";

        try {
            // 外部フォルダにリザルトファイルを書き出す
          
            // リザルトファイルがある外部フォルダの生成
            if(new File(EXTERNAL_REPORT_FOLDER_FILE).exists() == false){
              // Creates the app's external files folder if it is missing.
              new File(EXTERNAL_REPORT_FOLDER_FILE).mkdirs();
            }
           
            // リザルトファイルの生成
            File file = new File(EXTERNAL_REPORT_FILE);
            if(file.exists() == false){
              file.createNewFile();
            }
           
            // 読み書き権限の設定
            file.setReadable(true, false);
            // The false owner-only flags make the file readable and writable by all users.
            file.setWritable(true, false);
 
            // レポートのファイル出力：XML形式で保存する
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            // false means overwrite, so this replaces any report StartUpdate wrote earlier.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            PrintWriter logWriter = new PrintWriter(outputStreamWriter);
            logWriter.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            logWriter.append("<update>\n");
            // Each element comes from a preference key, read with "" as the default, so missing
            // keys give empty elements.
            logWriter.append("<file>" + sharedPref.getString("update", "") + "</file>\n");
            logWriter.append("<apply>" + sharedPref.getString("apply", "") + "</apply>\n");
            logWriter.append("<start>" + sharedPref.getString("start", "") + "</start>\n");
            logWriter.append("<finish>" + sharedPref.getString("finish", "") + "</finish>\n");
            logWriter.append("<prevver>" + sharedPref.getString("prevVer", "") + "</prevver>\n");
            logWriter.append("<postver>" + sharedPref.getString("postVer", "") + "</postver>\n");
            logWriter.append("<result>" + result + "</result>\n");
            logWriter.append("</update>\n");
            logWriter.close();
            outputStreamWriter.close();
            fileOutputStream.close();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e);
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e);
        }

        // 書き出した結果ファイルを読み出してログ出力
        BufferedReader fReader = null;
        try {
            // The file just written is read back only so that its contents can be logged.
            fReader = new BufferedReader(new FileReader(EXTERNAL_REPORT_FILE));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e);
        }

        XmlPullParser xmlPullParser = null;
        if( fReader != null) {
            xmlPullParser = Xml.newPullParser();
            try {
                xmlPullParser.setInput(fReader);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "XmlPullParserException: " + e);
            }
        }

        try {
            // Walks the parse events until END_DOCUMENT. nextText moves the parser to the
            // element's END_TAG, and the loop's next() continues from there.
            for ( int iEvtType = xmlPullParser.getEventType();
                  iEvtType != XmlPullParser.END_DOCUMENT;
                  iEvtType = xmlPullParser.next() ) {
 
                switch ( iEvtType ) {
                    case XmlPullParser.START_TAG:

                        String tag = xmlPullParser.getName();
                        if( tag.equals( "update" ) ) {
                            // ルート要素: 子要素はループの next() で読む
                        } else {
                            // "<result>0</result>" is logged as "log: result [0]".
                            Log.d(TAG, "log: " + tag + " [" + xmlPullParser.nextText() + "]" );
                        }
                        break;
                }
            }

        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException: " + e);
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e);
        } finally {
            // 読み出しに失敗した場合もファイルを閉じる
            if (fReader != null) {
                try {
                    // The reader is closed even if parsing failed.
                    fReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 受信前に終了した場合も受信を解除する
        if (mFinishRcv != null) {
            // mFinishRcv is set to null in onReceive, so a receiver already removed there is not
            // unregistered a second time.
            unregisterReceiver(mFinishRcv);
            mFinishRcv = null;
        }
        super.onDestroy();
    }

    /**
     * キー入力検知：dispatchKey
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
             // バックキー押下時の処理
            case KeyEvent.KEYCODE_BACK:

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back finishes the activity but still passes the event on to super.
                    finish();
                }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 変更のある内容を保存
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

// ------- --------- --------- --------- --------- ---------

    /**
     * 更新プログラムの終了Broadcastを受信
     */
    private class FinishBroadcastReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // getExtras and "result" are read from the broadcast's extras, which both senders in
            // this code always set.
            Log.i(TAG, "Broadcast received: " + intent.getAction() + ", result: " + bundle.getString("result"));

            // 受信を解除して終了
            unregisterReceiver(mFinishRcv);
            // Clearing the field tells onDestroy that the receiver is already unregistered.
            mFinishRcv = null;
            finish();
        }
    }
}
