/*
 * Runs FileUtil copy, unzip, zip and delete work on an AsyncTask behind a progress dialog titled
 * with the operation, and reports outcomes to the user with toasts. onPostExecute toasts on full
 * or partial failure and then sends an empty message 0 to the stored Handler whatever the outcome.
 * copyFile instead runs synchronously on the calling thread and toasts its own failure.
 */
package jp.dradania.ht.osupdateservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class FileTool {
    /**
     * Set by each asynchronous call and read when any task finishes, so the handler from the
     * latest call receives the completion message.
     */
    private Handler mHandler;
    private static final int ASYN_COPY = 1;
    private static final int ASYN_UNZIP = 2;
    private static final int ASYN_ZIP = 3;
    private static final int ASYN_DEL = 4;
    private static final String TAG = "FileTool";
    private Context mContext;

    public FileTool(Context context) {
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
        // 0 means success; any other value is logged and shown as the copy_fail text filled with
        // both paths.
        int result = FileUtil.copyToDirectory(srcFile, destPath);
        if (result != 0) { // エラーの場合、ログ出力
            Log.e(TAG, mContext.getString(R.string.copy_fail, srcFile, destPath));
            Toast.makeText(mContext,
                    mContext.getString(R.string.copy_fail, srcFile, destPath),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Copy ファイル（非同期実行）
     * @destPath: 目的フォルド
     * @sourceFile: fileに含めファイル絶対パス*/
    public void copyFileAsyn(String destPath, String sourceFile, Handler handler) {
        // Element 0 is the destination, and doInBackground copies each later element into it.
        String[] sourceFiles = {destPath, sourceFile};
        mHandler = handler;
        new BackgroundWork(ASYN_COPY).execute(sourceFiles);
    }

    public void unzipFileAsyn(String zipFile, String destPath, String tempDir,
            Handler handler) {
        // doInBackground reads these back in this order: zip name, destination folder, folder
        // holding the zip.
        String[] extraStr = {zipFile, destPath, tempDir};

        mHandler = handler;
        new BackgroundWork(ASYN_UNZIP).execute(extraStr);
    }

    private class BackgroundWork extends
            AsyncTask<String, Void, ArrayList<String>> {
        private int mType;
        private ProgressDialog mPDialog;

        public BackgroundWork(int type) {
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show creates and shows the dialog at once, with the operation as
            // title and a please-wait message; a type not listed here would leave mPDialog null.
            switch (mType) {
                case ASYN_COPY:
                    mPDialog = ProgressDialog.show(mContext,
                            mContext.getString(R.string.copying),
                            mContext.getString(R.string.pleaseWait));
                    break;
                case ASYN_UNZIP:
                    mPDialog = ProgressDialog.show(mContext,
                            mContext.getString(R.string.unzipping),
                            mContext.getString(R.string.pleaseWait));
                    break;
                case ASYN_ZIP:
                    mPDialog = ProgressDialog.show(mContext,
                            mContext.getString(R.string.zipping),
                            mContext.getString(R.string.pleaseWait));
                    break;
                case ASYN_DEL:
                    mPDialog = ProgressDialog.show(mContext,
                            mContext.getString(R.string.deleting),
                            mContext.getString(R.string.pleaseWait));
                    break;
            }
        }

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            ArrayList<String> resultList = null;
            int fileNum = strings.length;
            String destinationPath;
            switch (mType) {
                case ASYN_COPY:
                    destinationPath = strings[0];
                    resultList = new ArrayList<String>();
                    // One result string is added per source; with the single source that
                    // copyFileAsyn passes, the list is ["0"] or ["-1"].
                    for (int i = 1; i < fileNum; i++) {
                        Log.d(TAG, "copy: " + strings[i] + " ==> "
                                + destinationPath);
                        int result = FileUtil.copyToDirectory(strings[i],
                                destinationPath);
                        resultList.add("" + result);
                    }
                    break;
                case ASYN_UNZIP:
                    // extractZip gives 1 on failure, which onPostExecute shows as a toast.
                    resultList = new ArrayList<String>();
                    // extractZipFiles places the contents in a subfolder of strings[1] named after
                    // the zip.
                    resultList.add("" + FileUtil.extractZipFiles(strings[0], strings[1], strings[2]));
                    break;
                case ASYN_ZIP:
                    FileUtil.createZipFile(strings[0]);
                    // The null is not read, because onPostExecute only dismisses the dialog for
                    // this type.
                    return null;
                case ASYN_DEL:
                    resultList = new ArrayList<String>();
                    for (int i = 0; i < fileNum; i++) {
                        // deleteTarget returns 0 or -1 for each path.
                        int result = FileUtil.deleteTarget(strings[i]);
                        resultList.add("" + result);
                    }
                    break;
            }
            return resultList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Each branch dismisses the dialog first; result is non-null for every type except
            // ASYN_ZIP, whose branch does not read it.
            switch (mType) {
                case ASYN_COPY:
                    mPDialog.dismiss();
                    // No "0" means every copy failed; otherwise a "-1" beside a "0" means partial
                    // success, e.g. ["0", "-1"] shows copy_some_fail and ["0"] shows nothing.
                    if (!result.contains("0")) {
                        // 全て失敗
                        Toast.makeText(mContext, R.string.copy_fail,
                                Toast.LENGTH_SHORT).show();
                    } else if (result.contains("-1")) {
                        // 一部成功
                        Toast.makeText(mContext, R.string.copy_some_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ASYN_UNZIP:
                    mPDialog.dismiss();
                    // The list holds a single entry, "0" or "1", so only full failure can be
                    // reported.
                    if (!result.contains("0")) {
                        Toast.makeText(mContext, R.string.unzip_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ASYN_ZIP:
                    mPDialog.dismiss();
                    break;
                case ASYN_DEL:
                    mPDialog.dismiss();
                    if (!result.contains("0")) {
                        // 全て失敗
                        Toast.makeText(mContext, R.string.delete_fail,
                                Toast.LENGTH_SHORT).show();
                    } else if (result.contains("-1")) {
                        // 一部成功
                        Toast.makeText(mContext, R.string.delete_some_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // Sent for every outcome, so the handler learns that the task finished but not whether
            // it succeeded.
            mHandler.sendEmptyMessage(0);
        }
    }
}
