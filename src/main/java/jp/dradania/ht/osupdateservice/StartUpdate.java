/*
 * Checks an update package named by the launching Intent, then runs an ITG400Update through a
 * chain of Handler messages until it starts the update or reports a result code. onCreate checks
 * internal free space, clears the default preferences, records the start time and package path,
 * checks where the file sits, takes a full wake lock and posts GET_BUILD_PROP. That case sets the
 * package path and unzip folder, then posts message 0. The default branch checks power, shows a
 * progress dialog and posts START_ITG400_UPDATE, which saves "apply", "postVer", "prevVer" and
 * "status" before calling startUpdate. Failures go through errorReport or errorSend, which write
 * result.xml and broadcast the finishupdate action with a result code.
 */
package jp.dradania.ht.osupdateservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every step after onCreate runs as a message on mHandler, built with the no-argument constructor,
 * so the steps run one at a time on the thread that created the activity.
 */
public class StartUpdate extends Activity {
    /** Log Tag */
    private static final String TAG = "OSUpdateService";

    /** バージョン情報 */
    private static String mVersion = "";

    // メッセージID
    private static final int GET_UPDATE_FILE = 2;
    /**
     * The case for this ID only sets the package path and unzip folder. It is the first message
     * onCreate posts.
     */
    private static final int GET_BUILD_PROP = 3;
    /**
     * The case for this ID stores msg.obj as the package path, then shows the dialog and posts
     * START_ITG400_UPDATE 100 ms later, as the default case does.
     */
    private static final int SET_UPDATE_FILE = 6;
    private static final int START_ITG400_UPDATE = 7;

    /**
     * Result codes are strings. They go into the broadcast's "result" extra and the result element
     * of result.xml.
     */
    private static final String RESULT_UPDATE_OK = "0";         // 更新成功
    /**
     * Sent when needUpdate returns false.
     */
    private static final String RESULT_NO_UPDATE = "1";         // 更新不要／失敗
    private static final String RESULT_UPDATE_FAIL = "2";       // 失敗
    private static final String RESULT_FILE_ERROR = "-1";       // アップデートファイルエラー
    /**
     * Sent when isPowerHealthy returns false.
     */
    private static final String RESULT_BATTERY_LOW = "-2";      // バッテリー不足

    /** 必要空き容量(300MB) */
    private static final long FREE_SPACE_MIN = 300 * 1024 *1024;

    // ------- -------- -------- -------- -------- -------- -------- -------- 
    
    /** 更新ファイル名 */
    private String updateZip = null;

    /** アップデータ */
    private ITG400Update itg400Update = null;

    /** 更新時に使用するフォルダ */
    private String updateFilePath = null;

    /** Context */
    private Context mContext = null;

    /** PowerManager:電源管理 */
    private PowerManager powerManager = null;

    /** WakeLock */
    private PowerManager.WakeLock wakeLock = null;

    /** ファイル操作のユーティリティクラス */
    private FileFunction mFileFunc;

    /** 内蔵ストレージの空き容量（バイト単位 */
    private long mFreeSpace = 0;

    /** プログレスダイアログ */
    private ProgressDialog mProgressDialog = null;

    /** Preferences */
    private SharedPreferences mPref = null;
    /**
     * One editor serves every write. prefSetString and prefSetInt commit after each put, so every
     * value is stored before the next step reads it.
     */
    private SharedPreferences.Editor mPrefEditor = null;

    // ------- -------- -------- -------- -------- -------- -------- -------- 

    /**
     * Activity生成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // OS 3.0以降はダイアログテーマを適用
        if( Build.VERSION.SDK_INT > 10 )
        {
            // The theme is set before super.onCreate so the dialog style applies to the window.
            // SDK_INT > 10 means API 11 or later, where the Holo themes exist.
            setTheme( android.R.style.Theme_Holo_Dialog_NoActionBar );
        }
        super.onCreate(savedInstanceState);
        // Kept so the handler can build its progress dialogs and read string resources.
        mContext = this;

        mFileFunc = new FileFunction(this);

        // OSUpdateServiceのバージョン情報を取得する
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup fails, mVersion keeps its earlier value, empty on first use. In this
            // file it appears only in the log line below.
            mVersion = pkgInfo.versionName;
        } catch( Exception e ) {}

        // updateFilePath is read once here, before setUnzipDir runs in the GET_BUILD_PROP case.
        // The "unzip" preference is read again after that call.
        itg400Update = new ITG400Update(StartUpdate.this);

        // 更新時に利用する、【内部】ストレージ上のパス
        updateFilePath = itg400Update.getUpdateDirectory();

        // エラーコードをクリア
        ErrorCode.code = 0;

        Log.i(TAG, "started for " + android.os.Build.MODEL + " Version: " + mVersion);

        // Intent からファイル名を取得
        Intent intent = getIntent();
        // Without an Intent there is no package to read, so the activity ends quietly with no
        // broadcast.
        if(intent == null) {
        	finish();
        	return;
        }

        // 内部ストレージの空き容量を取得
        try {
            // Free space is measured on the partition that holds the app's data directory. If the
            // lookup throws, mFreeSpace stays 0, so the check below fails and the activity ends.
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String internal_path = pkgInfo.applicationInfo.dataDir;
            mFreeSpace = FileUtil.getInternalFreeSize( internal_path );
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e(TAG, "NameNotFoundException: " + e);
        }
        Log.i(TAG, "Internal Free Size: " + FileUtil.byteToString(mFreeSpace));
        
        // FREE_SPACE_MIN is 300 × 1024 × 1024 = 314,572,800 bytes. With 200 MB free, result 2 is
        // only broadcast through errorSend, and no result.xml is written.
        if (mFreeSpace < FREE_SPACE_MIN) {
            // 空き容量不足
            errorSend(RESULT_UPDATE_FAIL);
            finish();
            return;
        }
        
        // preferenceを取得
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefEditor = mPref.edit();
        // Removes every key left from an earlier run, such as postVer and unzip, before this run
        // writes its own values.
        mPrefEditor.clear().commit();

        // 更新ファイル名を設定
        if (intent.getData() != null) {
            Uri src_uri = intent.getData();
            if("file".equals(src_uri.getScheme())) {
            	updateZip = src_uri.getPath();
            } else {
                updateZip = src_uri.toString();
            }
        } else if (intent.getExtras() != null) {
            // If the Intent has neither data nor extras, or no "file" extra, updateZip stays null
            // and the check below reports a file error.
            updateZip = intent.getExtras().getString("file");
        }

        // 更新開始時刻を保存
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // A null updateZip is stored as "" because prefSetString replaces null.
        prefSetString("start", dateFormat.format(new Date()));
        prefSetString("update", updateZip);

        // 更新イメージファイルが使用可能な状態か確認
        if (updateZip == null || updateZip.length() <= 0 || ! isAvailable(new File(updateZip))) {
            // ErrorCode.code was reset to 0 above, so the report carries -1 unless something set
            // that code in between.
            errorReport(RESULT_FILE_ERROR);

            // 終了
            finish();
            return;
        
        } else {
            Log.d(TAG, "system update file: " + updateZip);
            
            // 更新中のスリープを防ぐ
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and CPU on while the update is prepared. onPause and
            // onDestroy release it, and onResume takes it again.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
            wakeLock.acquire();

            // 更新ファイルを設定し、バージョンチェックへ
            Message resend_msg = new Message();
            resend_msg.what = GET_BUILD_PROP;
            resend_msg.obj = updateZip;
            // Preparation continues through the handler after onCreate returns.
            mHandler.sendMessage(resend_msg);
        }
    }

    /**
     * 電力のステータス確認
     * 
     * @return	false = 外部給電なしでバッテリー残量が20%以下
     */
    private boolean isPowerHealthy() {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED Intent without
        // registering anything.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Battery charged %
        int charged = level * 100 / scale;

        // charged is the integer percentage; level 45 with scale 100 gives 45. EXTRA_PLUGGED is 0
        // on battery, and that value falls through the switch to the charge check.
        int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;

        // On AC, USB or wireless power the check passes whatever the charge is.
        switch(status) {
            // 給電状態
            case BatteryManager.BATTERY_PLUGGED_AC:
            case BatteryManager.BATTERY_PLUGGED_USB:
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                Log.i(TAG, "Battery charged " + charged + "%, External power plugged: OK");
                return true;
        }

        // バッテリー使用中は残量チェックのみ
        if (charged <= 20) {
            // The limit is inclusive: level 40 with scale 200 gives 20 and fails, while 21%
            // passes.
            Log.e(TAG, "Battery charged " + charged + "%: Out of range");
            return false;
        }

        Log.i(TAG, "Battery charged " + charged + "%: OK");
        return true;
    }
    
    /**
     * アップデータファイルの準備確認
     * 
     * updateZipが内蔵ストレージ、SDカードの/(root)にあることを前提とする。
     * それ以外の場所に存在する場合、"result code: -1 ファイルエラー"を返す。
     * 
     * @param file	更新ZIPファイル
     * @return	true = 準備OK
     */
    private boolean isAvailable(File file) {
    	/*
    	 * 読み込み可能な通常ファイルであることを確認する
    	 */
        if (!file.isFile() || !file.canRead()) {
            // Directories, missing files and unreadable files are rejected before any path
            // comparison.
            return false;
        }

        // This value is compared as it stands below. It is not made canonical like the other path.
        String extSd = System.getenv("SECONDARY_STORAGE");
        String extStrage = null;
        String absUpdateZip = null;
        try {
            // カノニカル(正規化パス)で比較することで想定外のパスを排除
            extStrage = Environment.getExternalStorageDirectory().getCanonicalPath();
            absUpdateZip = file.getCanonicalPath();

        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e);
            return false;
        }
    
        if (absUpdateZip == null || extStrage == null) {
            return false;
        }

        if (absUpdateZip.startsWith(extStrage)) {
            // Only files directly in the storage root pass. With root "/storage/emulated/0",
            // "…/0/u.zip" leaves "u.zip" and passes, while "…/0/dl/u.zip" leaves "dl/u.zip" and
            // fails.
            String subPath = absUpdateZip.substring(extStrage.length() + 1);
            /* サブフォルダが検出された場合は想定外ZIPファイルとする */
            if (subPath.indexOf(File.separator) < 0) {
                return true;
            }
        }

        // The same root-only rule applies to the secondary storage path, when that variable is
        // set.
        if (extSd != null && absUpdateZip.startsWith(extSd)) {
            String subPath = absUpdateZip.substring(extSd.length() + 1);
            /* サブフォルダが検出された場合は想定外ZIPファイルとする */
            if (subPath.indexOf(File.separator) < 0) {
            	return true;
            }
        }
        
        // Files anywhere else fail, including files on internal storage.
        return false;
    }

    /**
     * 各種 Handler
     */
    private Handler mHandler = new Handler() {
        // msg.obj holds a path string for the file cases, and "ok" or an error value for the
        // default case. Each step posts the next one instead of calling it, so each runs as its
        // own message.
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            Message resend_msg;
            String filepath;

            switch (msg.what) {
            case GET_BUILD_PROP:

            	// アップデートファイルの設定
                filepath = (String) msg.obj;
                Log.d(TAG, "ota file: " + filepath);
                itg400Update.setUpdateFilePath(filepath);

                // 展開先フォルダ名をファイル名（拡張子があれば除く）から設定する
                String ota_file = filepath.substring(filepath.lastIndexOf(File.separator)+1);
                // Only the last extension is removed: "/sdcard/update.zip" gives "update",
                // "a.b.zip" gives "a.b", and "image" stays "image".
                if (ota_file.lastIndexOf(".") >= 0) {
                    ota_file = ota_file.substring(0, ota_file.lastIndexOf("."));
                }
                itg400Update.setUnzipDir(ota_file);
                // The unzip folder is recorded so StartupActivity can delete it later.
                prefSetString("unzip", itg400Update.getUpdateDirectory());

                Log.d(TAG, "ota file: " + filepath + " (system/build.prop) ==> " + updateFilePath);

                // 準備完了として、バッテリー確認・アップデート開始処理(default)へ
    			resend_msg = new Message();
    			// what 0 has no case of its own, so it lands in default. An obj of "ok" lets that
    			// branch carry on; any other non-null string counts as a failure there.
    			resend_msg.what = 0;
    			resend_msg.obj = "ok";
    			mHandler.sendMessage(resend_msg);
                break;

            case GET_UPDATE_FILE:

            	// アップデートファイルを内部ストレージへコピー
                filepath = (String) msg.obj;
                // The old content at updateFilePath is deleted first. The copy then runs through
                // mFileFunc, which is given mHandler.
                prefSetString("unzip", itg400Update.getUpdateDirectory());

                Log.d(TAG, "ota file: " + filepath + " ==> " + updateFilePath);

                // 別スレッドでファイル転送
                FileUtil.deleteTarget(updateFilePath);
                mFileFunc.copyFileAsyn(updateFilePath, filepath, mHandler);
                break;

            case SET_UPDATE_FILE:

                // アップデートファイルのパスを取得して格納
                filepath = (String) msg.obj;
                Log.d(TAG, "ota file: " + filepath);
                itg400Update.setUpdateFilePath(filepath);

                // アップデート準備画面へ
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setTitle(mContext.getString(R.string.update_confirming));
                mProgressDialog.setMessage(mContext.getString(R.string.pleaseWait));
                mProgressDialog.setCancelable(false); 
                mProgressDialog.show();

                // 少し待ってから、処理開始
                resend_msg = new Message();
                resend_msg.what = START_ITG400_UPDATE;
                // The 100 ms delay returns control to the main thread so the dialog can be drawn
                // before the update step runs.
                mHandler.sendMessageDelayed(resend_msg, 100);
                break;

            case START_ITG400_UPDATE:

                Log.d(TAG, "start update");
                // バージョンチェック(必要な場合のみ更新)
                if (itg400Update.needUpdate()) {
                    // update.zipファイルパスを取得
                    Uri uri = Uri.parse( itg400Update.getUpdateFilePath() );
                    // The stored value may be a plain path or a URI string. Uri.parse of a plain
                    // path such as "/sdcard/u.zip" has that same path from getPath, so both forms
                    // give a file path.
                    String path = null;
                    if (uri == null) {
                        path = itg400Update.getUpdateFilePath();
                    } else {
                        path = uri.getPath();
                    }

                    // canonical path
                    if ( path != null ) {
                        try {
                            path = new File( path ).getCanonicalPath();
                        } catch (IOException e) {
                            // If the canonical form cannot be resolved, the raw stored value is
                            // used.
                            path = itg400Update.getUpdateFilePath();
                        }
                    }

                    // Only the file name is passed to getApplyVersionX400, not the directory.
                    String verNew = itg400Update.getApplyVersionX400(new File(path).getName());
       
                    // アップデート開始
                    mProgressDialog.setTitle(mContext.getString(R.string.system_update_excute));

                    // アップデートファイル名を保存
                    String apply = itg400Update.getUpdateFilePath();
                    // Only the file name is saved: "/sdcard/u.zip" is stored as "u.zip".
                    prefSetString("apply", apply.substring(apply.lastIndexOf(File.separator)+1));
                    prefSetString("postVer", verNew);
                    prefSetString("prevVer", itg400Update.getOsVersion());
                    // postVer saved here is what StartupActivity compares with the running OS
                    // version.
                    prefSetString("status", "start");

                    // 実際のアップデート・スタート
                    itg400Update.startUpdate();
                    break;
                    
                } else {
                    // 更新不要ではなく、失敗とする
                    prefSetString("status", "idle");
                    // errorReport turns this 1 into -1 when ErrorCode.code is nonzero.
                    errorReport(RESULT_NO_UPDATE);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    finish();
                    break;
                }

            default:
                // A null obj or "ok" proceeds. A value such as "error" ends with a file error. The
                // cast assumes obj is a String.
                if( msg.obj != null && !((String) msg.obj).equals( "ok" ) ) {
                    Log.e(TAG, "Update file could not be prepared.");
                    prefSetString("status", "idle");
                    errorReport(RESULT_FILE_ERROR);

                    // 終了
                    finish();
                    break;
                }

                // Battery is checked only after the file step succeeded, so a bad file reports -1
                // even when the battery is low.
                if (!isPowerHealthy()) {
                    Log.e(TAG, "Battery Power is too low.");
                    prefSetString("status", "idle");
                    errorReport(RESULT_BATTERY_LOW);

                    // 終了
                    finish();
                    break;
                }

                // アップデート確認画面へ

                mProgressDialog = new ProgressDialog(mContext);
                // The dialog cannot be cancelled, and the back key is also swallowed below, so the
                // user cannot interrupt the update from here.
                mProgressDialog.setTitle(mContext.getString(R.string.update_confirming));
                mProgressDialog.setMessage(mContext.getString(R.string.pleaseWait));
                mProgressDialog.setCancelable(false); 
                mProgressDialog.show();

                // 少し待ってから、処理開始
                resend_msg = new Message();
                resend_msg.what = START_ITG400_UPDATE;
                mHandler.sendMessageDelayed(resend_msg, 100);
                break;
            }
        }
    };

    /**
     * SharedPreferenceから文字を取得する
     */
    private String prefGetString(String key, String def) {
        return mPref.getString(key, def);
    }

    /**
     * SharedPreferenceから数値を取得する
     */
    private int prefGetInt(String key, int def) {
        return mPref.getInt(key, def);
    }

    /**
     * SharedPreferenceへ文字を設定する
     */
    private void prefSetString(String key, String val) {
        // null becomes "", so keys written here never read back as null. commit writes
        // synchronously, so the value is saved before the next step.
        mPrefEditor.putString(key, (val != null) ? val : "");
        mPrefEditor.commit();
    }

    /**
     * SharedPreferenceへ数値を設定する
     */
    private void prefSetInt(String key, int val) {
        mPrefEditor.putInt(key, val);
        mPrefEditor.commit();
    }

    /**
     * Resume
     * 
     * WakeLockを再取得し、表示中のプログレスダイアログを閉じる
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Takes back the lock that onPause released.
        if ( wakeLock != null && !wakeLock.isHeld()) {
        	wakeLock.acquire();
        }

        // A dialog still showing when the activity returns to the foreground is closed and
        // dropped.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isHeld avoids releasing a lock that onPause has already released.
        if (wakeLock != null && wakeLock.isHeld()) {
        	wakeLock.release();
        }
    }

    /**
     * Pause
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        if ( wakeLock != null && wakeLock.isHeld()) {
        	wakeLock.release();
        }
    }

    /**
     * 結果ファイルの書き出し
     *
     * @param result 結果コード
     */
    private void errorReport(String result) {
        // エラーコードが設定されている場合のみ、ファイルエラーとする
        if (ErrorCode.code != 0) {
            // Any nonzero ErrorCode.code overrides the given code. For example, a battery-low -2
            // is reported as -1.
            result = RESULT_FILE_ERROR;
        }

        // getExternalFilesDir returns null when shared storage is unavailable. In that case only
        // the broadcast goes out.
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) {
            // 外部ストレージが使えない場合は、ブロードキャストのみ送信する
            Log.e(TAG, "External storage is not available.");
            errorSend(result);
            return;
        }
        String EXTERNAL_REPORT_FOLDER_FILE = externalFilesDir.getPath();
        String EXTERNAL_REPORT_FILE = EXTERNAL_REPORT_FOLDER_FILE + "/result.xml";

        try {
            // 外部フォルダにリザルトファイルを書き出す

            // リザルトファイルがある外部フォルダの生成
            if (new File(EXTERNAL_REPORT_FOLDER_FILE).exists() == false) {
                // Creates the app's external files folder if it is missing.
                new File(EXTERNAL_REPORT_FOLDER_FILE).mkdirs();
            }

            // リザルトファイルの生成
            File file = new File(EXTERNAL_REPORT_FILE);
            if (file.exists() == false) {
                file.createNewFile();
            }

            // 読み書き権限の設定
            file.setReadable(true, false);
            // The false owner-only flags make the file readable and writable by all users, not
            // just the app.
            file.setWritable(true, false);

            // レポートのファイル出力：XML形式で保存する
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            // false opens the file for overwrite, so each report replaces the last one.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            PrintWriter logWriter = new PrintWriter(outputStreamWriter);

            logWriter.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            logWriter.append("<update>\n");
            // file and start come from the preferences written in onCreate. A value never set
            // reads as "".
            logWriter.append("<file>" + prefGetString("update", "") + "</file>\n");
            logWriter.append("<start>" + prefGetString("start", "") + "</start>\n");
            logWriter.append("<result>" + result + "</result>\n");

            if( ErrorCode.code != 0 ) {
                // The error code element is written only when ErrorCode.code is nonzero.
                logWriter.append(String.format("<errcode>%d</errcode>\n", ErrorCode.code));
            }

            logWriter.append("</update>\n");
            logWriter.close();
            outputStreamWriter.close();
            fileOutputStream.close();
        
        } catch (FileNotFoundException e) {
            // After either exception, the broadcast below still goes out with the same result.
            Log.e(TAG, "FileNotFoundException: " + e);
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e);
        }

        // 同じ結果をブロードキャストで送信する
        errorSend(result);
     }

    /**
     * エラーをブロードキャストで送信する
     * @param result 結果コード
     */
    private void errorSend(String result) {
        // The action matches StartupActivity's ACTION_UPDATE_FINISH, so a running StartupActivity
        // finishes when this arrives.
        Intent sendIntent = new Intent("jp.dradania.ht.osupdateservice.finishupdate");

        sendIntent.putExtra("result", result);
        sendBroadcast(sendIntent);

        Log.i(TAG, "Broadcast sent: " + sendIntent.getAction() + ", result: " + result);
    }

    /**
     * キー入力検知：onKeyDown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
             // バックキー押下時の処理
            case KeyEvent.KEYCODE_BACK:
                // Consuming the back key stops it from closing the activity while the update is
                // running.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * キー入力検知：dispatchKey
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
             // バックキー押下時の処理
            case KeyEvent.KEYCODE_BACK:

                // Only ACTION_DOWN is swallowed here. ACTION_UP still goes on to super.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
        }
        return super.dispatchKeyEvent(event);
    }
}
