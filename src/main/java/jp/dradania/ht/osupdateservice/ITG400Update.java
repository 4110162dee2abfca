/*
 * Finds an OS update package among files already extracted into a cache directory and hands it to
 * an external installer activity. The constructor points mUnzipDir at the external cache root, and
 * setUnzipDir narrows it to a subdirectory named after the zip. getUpdateFile keeps the readable
 * plain files there that open as zip archives with a positive total entry size, and
 * ITG400SharedLib.getTargetName picks the first with an ota, zip or pfu suffix whose version part
 * is newer than the running OS. The chosen full path is stored in mUpdateFile, which needUpdate
 * and startUpdate read, so setUnzipDir should come before getUpdateFile.
 */
package jp.dradania.ht.osupdateservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 *  ITG400 OS Update : Plug-in
 */
public class ITG400Update {

    private static final String TAG = "ITG400Update";

    private Context mContext = null;

    /**
     * Package and activity class of the installer that startUpdate launches; the path and the
     * boolean flag travel as extras under the two keys below.
     */
    private static final String ITG400_UPDATE =
      "com.android.JrdSdcardUpgrade";
    private static final String ITG400_UPDATE_CLASS =
      ITG400_UPDATE + ".JrdSdcardUpgradeActivity";
    private static final String ARG_PATH_STRING = "path";
    private static final String ARG_SILENT_BOOL = "bypass";

    /**
     * Directory scanned by getUpdateFile; it begins as the cache root and becomes a subdirectory
     * of it once setUnzipDir is called.
     */
    private String mUnzipDir = null;
    private String mZipName = null;
    /**
     * Full path chosen by getUpdateFile or injected through setUpdateFilePath; null means nothing
     * is selected, which needUpdate and startUpdate both test.
     */
    private String mUpdateFile = null;

    private ITG400SharedLib mLib = null;

    public ITG400Update( Context context ) {
        mContext = context;
        mLib = new ITG400SharedLib( mContext );
        mUnzipDir = mLib.getTempDirectory();
    }

    public String getUpdateDirectory () {
        return mUnzipDir;
    }
    
    public String getUpdateFilePath () {
        return mUpdateFile;
    }    

    public String getOsVersion () {
        return mLib.getOsVersion();
    }    
        
    public String getApplyVersion (String filepath) {
        return mLib.getApplyVersion(filepath);
    }
    
    public String getApplyVersionX400 (String name) {
        return mLib.getApplyVersionX400(name);
    }

    public String getApplyVersionOfBuildProp () {
        // Reads the ro.build.display.id value from system/build.prop inside the extracted tree; it
        // yields null when the file is absent or has no such line.
        File file = new File( mUnzipDir + File.separator + "system/build.prop" );
        return mLib.getApplyVersion(file);
    }

    public void setUpdateFilePath (String path) {
        mUpdateFile = path;
    }
        
    /**
     * The name is joined as given, so "pkg" gives "<cache>/pkg"; mUpdateFile is not reset here.
     */
    public void setUnzipDir( String zipName ) {
        mZipName = zipName;
        mUnzipDir = mLib.getTempDirectory() + File.separator + mZipName;
    }

    /**
     * Returns target file path for OS Update.
     *
     * @return Returns update file path, or null.
     */
    public String getUpdateFile() {
        File dir = new File( mUnzipDir );
        String target = null;
        if( dir != null && dir.isDirectory() && dir.canRead() ) {
            // get files
            File[] files = dir.listFiles();
            if( files != null ) {
                ArrayList<String> list = new ArrayList<String>();
                // get paths of file.
                for( File file : files ) {
                    // A file that cannot be opened as a zip yields size 0 and is skipped. Only the
                    // bare name goes into the list, since the version is parsed from the file
                    // name; the full path is rebuilt from mUnzipDir once a target is chosen.
                    if( !file.isDirectory() && file.canRead() &&
                             getZipExtractedSize( file ) >= 1 ) {
                        // add file to array
                        list.add( file.getName() );
                        Log.d(TAG, "Extracted File: " + file.getName());
                    }
                }
                if( list.size() > 0 ) {
                    // get apply file
                    target = mLib.getTargetName( list );
                    if( target == null ) {
                        Log.e(TAG, "No selectable file.");
                        // Every failure path sets SD_ERROR_FACTOR_FILE and returns null, leaving
                        // any previous mUpdateFile untouched.
                        ErrorCode.code = ErrorCode.SD_ERROR_FACTOR_FILE;
                    }
                } else {
                    Log.e(TAG, "No update file found.");
                    ErrorCode.code = ErrorCode.SD_ERROR_FACTOR_FILE;
                }
            } else {
                Log.e(TAG, "No file in " + mUnzipDir);
                ErrorCode.code = ErrorCode.SD_ERROR_FACTOR_FILE;
            }
        } else {
            Log.e(TAG, "Not found directory: " + mUnzipDir);
            ErrorCode.code = ErrorCode.SD_ERROR_FACTOR_FILE;
        }
        if( target != null ) {
            Log.d(TAG, "Selected file for OS-" + mLib.getOsVersion()
                            + " : " + target);
            mUpdateFile = mUnzipDir + File.separator + target;
            return mUpdateFile;
        }
        return null;
    }
    
    /**
     * Sums the uncompressed size of every entry and returns 0 when the file cannot be opened as a
     * zip; ZipEntry.getSize gives -1 for an unknown size, which lowers the sum.
     */
    private long getZipExtractedSize(File file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile( file );
        } catch(ZipException e) {
            Log.e(TAG, "ZipException: " + e);
        } catch(IOException e) {
            Log.e(TAG, "IOException: " + e);
        }

        long size = 0;
        if( zipFile == null ) {
            return 0;
        }
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while (zipEntries.hasMoreElements()) {
            ZipEntry entry = zipEntries.nextElement();
            size += entry.getSize();
        }
        try {
            zipFile.close();
        } catch(IOException e) {
        }
        return size;
    }

    /**
     * Check Update file has been exist.
     * @return boolean
     */
    public boolean needUpdate() {
        // Scans only when no path is set yet, so a path found earlier or injected through
        // setUpdateFilePath is kept as it is.
        if( mUpdateFile == null ) {
            getUpdateFile();
        }
        return (mUpdateFile != null);
    }

    /**
     * Start activity for applying an update.
     */

    public void startUpdate() {
        if( mUpdateFile == null ) {
            return;
        }
        Uri uri = Uri.parse( mUpdateFile );
        String filePath = (uri == null) ? mUpdateFile : uri.getPath();
        try {
            if( filePath != null ) {
                File file = new File( filePath );
                filePath = file.getCanonicalPath();
            }
        } catch( IOException e ) {
            filePath = mUpdateFile;
        }

        Intent it = new Intent();
        it.putExtra( ARG_PATH_STRING, filePath );
        it.putExtra( ARG_SILENT_BOOL, true );
        // With an explicit component the intent goes only to that activity; if it is not
        // installed, startActivity throws ActivityNotFoundException.
        it.setClassName( ITG400_UPDATE, ITG400_UPDATE_CLASS );
        Log.d( TAG, "Start itg400 update: " + filePath );
        mContext.startActivity( it );
    }
}
