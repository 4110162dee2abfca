/*
 * Runs FileUtil copy and unzip work, either directly or on an AsyncTask that shows a
 * non-cancelable progress dialog, updates its message as work proceeds and then posts a Message
 * with what 0 to the caller's Handler. The Message obj is "ng" when the task produced a result
 * list with no "0" (success) entry, and "ok" otherwise. Each asynchronous method packs its
 * arguments into a String array, and doInBackground reads them back in that order for its task
 * type.
 */
package jp.dradania.ht.osupdateservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class FileFunction {
    /**
     * Shared by every task this object starts and read in onPostExecute; each asynchronous call
     * overwrites it before executing, so a finishing task posts to the handler set most recently.
     */
    private Handler mHandler;
    private static final int ASYN_COPY = 1;
    private static final int ASYN_UNZIP = 2;
    private static final int ASYN_ZIP = 3;
    private static final int ASYN_DEL = 4;
    private static final String TAG = "FileFunction";
    private Context mContext;

    public FileFunction(Context context) {
        mContext = context;
    }

    /** 削除*/
    public void removeDir(String srcDir) {
        FileUtil.deleteTarget(srcDir);
    }

    /** Copy ファイル
     * @srcFile: srcFileを含めファイル絶対パス
     * @destPath: 目的フォルド*/
    public void copyFile(String destPath, String srcFile) {
        // copyToDirectory returns 0 on success and -1 otherwise; it takes the source first and the
        // destination second, the reverse of this method's parameters.
        int result = FileUtil.copyToDirectory(srcFile, destPath);
        if (result != 0) { // エラーの場合、ログ出力
            Log.e(TAG, mContext.getString(R.string.copy_fail, srcFile, destPath));
        }
    }

    /** Copy ファイル（非同期実行）
     * @destPath: 目的フォルド
     * @sourceFile: fileに含めファイル絶対パス*/
    public void copyFileAsyn(String destPath, String sourceFile, Handler handler) {
        // The destination goes first, because doInBackground treats element 0 as the destination
        // and every later element as a source.
        String[] sourceFiles = {destPath, sourceFile};
        mHandler = handler;
        new BackgroundWork(ASYN_COPY).execute(sourceFiles);
    }

    public void unzipFileAsyn(String zipFile, String destPath, String tempDir,
            Handler handler) {
        String[] extraStr = {zipFile, destPath, tempDir};
        mHandler = handler;
        new BackgroundWork(ASYN_UNZIP).execute(extraStr);
    }

    public void unzipFileAsyn(String zipFile, String destPath, String tempDir,
            String filename, Handler handler) {
        // A fourth element makes the task extract only the entry with that name.
        String[] extraStr = {zipFile, destPath, tempDir, filename};
        mHandler = handler;
        new BackgroundWork(ASYN_UNZIP).execute(extraStr);
    }

    /**
     * Executed once per call; mType picks both the dialog text and the work done in
     * doInBackground.
     */
    private class BackgroundWork extends AsyncTask<String, String, ArrayList<String>> {
        private int mType;
        private ProgressDialog mPDialog;

        public BackgroundWork(int type) {
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            // Without a context no dialog is created.
            if (mContext==null)
                return;
            mPDialog = new ProgressDialog(mContext);
            mPDialog.setCancelable(false);
            mPDialog.setTitle(mContext.getString(R.string.update_confirming));
            switch (mType) {
                case ASYN_COPY:
                    mPDialog.setMessage(mContext.getString(R.string.copying));
                    break;
                case ASYN_UNZIP:
                    mPDialog.setMessage(mContext.getString(R.string.unzipping));
                    break;
                case ASYN_ZIP:
                    mPDialog.setMessage(mContext.getString(R.string.zipping));
                    break;
                case ASYN_DEL:
                    mPDialog.setMessage(mContext.getString(R.string.deleting));
                    break;
            }
            mPDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            ArrayList<String> resultList = null;
            int fileNum = strings.length;
            String destPath;
            String zipFile;
            switch (mType) {
                case ASYN_COPY:
                    Log.d(TAG, "start copy");
                    destPath = strings[0];
                    resultList = new ArrayList<String>();
                    // Starts at 1 because element 0 is the destination; one result string is added
                    // per source, e.g. ["0", "-1"].
                    for (int i = 1; i < fileNum; i++) {
                        publishProgress(mContext
                                .getString(R.string.copying)
                                + "\n"
                                + strings[i]);
                        int result = FileUtil.copyToDirectory(strings[i], destPath);
                        resultList.add("" + result);
                    }
                    break;
                case ASYN_UNZIP:
                    Log.d(TAG, "start unzip");
                    publishProgress(mContext.getString(R.string.unzipping)
                            + "\n" + strings[0]);
                    zipFile = strings[0];
                    destPath = strings[1];
                    String tempDir = strings[2];
                    String targetFile = null;
                    if (strings.length > 3) {
                        targetFile = strings[3];
                    }
                    resultList = new ArrayList<String>();
                    // The destination is cleared before extracting, so its earlier contents are
                    // gone even when the extraction then fails.
                    FileUtil.deleteTarget(destPath);
                    int result;
                    if (targetFile != null) {
                        // The path built here contains a separator, so extractZip writes into a
                        // subfolder of destPath named after the zip and stops after the one entry;
                        // the result is 0, or 1 on an I/O error.
                        result = FileUtil.extractZip(tempDir + "/" + zipFile, destPath, targetFile);
                    } else {
                        // extractZipFiles looks for zipFile inside tempDir.
                        result = FileUtil.extractZipFiles(zipFile, destPath, tempDir);
                    }
                    resultList.add("" + result);
                    break;
                case ASYN_ZIP:
                    publishProgress(mContext.getString(R.string.zipping) + "\n"
                            + strings[0]);
                    FileUtil.createZipFile(strings[0]);
                    // Returning null makes onPostExecute report "ok", because there is no list to
                    // check.
                    return null;
                case ASYN_DEL:
                    resultList = new ArrayList<String>();
                    for (int i = 0; i < fileNum; i++) {
                        publishProgress(mContext.getString(R.string.deleting) + "\n"
                                + strings[i]);
                        result = FileUtil.deleteTarget(strings[i]);
                        resultList.add("" + result);
                    }
                    break;
            }
            return resultList;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            // The dialog is changed here on the UI thread, not in doInBackground.
            mPDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // The dialog is dismissed on the UI thread before the handler is notified.
            mPDialog.dismiss();

            Message msg = new Message();
            msg.what = 0;
            // For example, ["-1", "0"] gives "ok" because one copy succeeded, ["-1"] or ["1"]
            // gives "ng", and null gives "ok".
            if (result != null && !result.contains("0")) {
                msg.obj = "ng";
            } else {
                msg.obj = "ok";
            }
            mHandler.sendMessage(msg);
        }
    }
}
