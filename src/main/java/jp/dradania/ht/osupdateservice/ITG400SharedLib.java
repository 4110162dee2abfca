package jp.dradania.ht.osupdateservice;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  ITG400 OS Update : Common Functions
 */
public class ITG400SharedLib {
    private static final String TAG = "ITG400SharedLib";

    private Context mContext = null;

    private static final int GroupIndexVersion1 = 1;
    private static final int GroupIndexVersion2 = 2;
    private static final int GroupIndexVersion3 = 3;

    public ITG400SharedLib(Context context) {
        mContext = context;
    }

    /**
     * Returns the absolute path of application specific cache directory on
     * the external storage device.
     *
     * @return absolute path of application specific cache directory
     */
    public String getTempDirectory() {
        return mContext.getExternalCacheDir().getPath();
    }

    /**
     * Returns target file name.
     *
     * @param list list of file names.
     * @return target file name.
     */
    public String getTargetName( ArrayList<String> list ) {
        String ret = null;
        for( int i=0; i<list.size(); i++ ) {
            String filepath = list.get(i);
            String suffix = getSuffix(filepath);
            // Only .ota, .zip and .pfu, in any case, are candidates. The first candidate in list
            // order that is newer than the OS wins, and null comes back for an empty list or no
            // match.
            if( !suffix.equalsIgnoreCase("ota") && !suffix.equalsIgnoreCase("zip") && !suffix.equalsIgnoreCase("pfu") ) {
                // do nothing
            } else if( applyable(filepath) == false ) {
                // do nothing (not applied file)
            } else {
                ret = filepath;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns display information name from build.prop file.
     *
     * @return OS Version.
     */
    public String getOsVersion() {
        String ret = Build.DISPLAY.trim();
        return ret;
    }

    /**
     * Returns applied OS update version name: the file name part before the last "_".
     *
     * @param filepath  Full path of application specific cache directory, filename
     * @return String of applied OS update version name.
     */
    public String getApplyVersion( String filepath ) {
        String ret = null;

        int s = filepath.lastIndexOf(File.separator);// found index
        if( s >= 0 ) {
            s++;// skip the separator
        } else {
            s = 0;
        }
        // Both "." and "_" must exist with the last "_" before the last ".". For "40.1.2_full.zip"
        // the result is "40.1.2". For "40.1.2.zip" it is null.
        int e1 = filepath.lastIndexOf(".");
        int e2 = filepath.lastIndexOf("_");
        if( (e1 >= 0) && (e2 >= 0) && (e1 >= e2) ) {
            ret = filepath.substring(s, e2);
        }
        return ret;
    }

    /**
     * Returns the version of a "40.*.pfu" file name.
     * 
     * @param name     String of applied OS update version name (format)
     * @return        String of applied OS update version match format
     */
    public String getApplyVersionX400(String name) {
        String strDebugTag = "getApplyVersionX400";
        // Two-digit prefix, dot, version digits, optional letter+digits suffix, any tail, then
        // ".pfu" in any case. For "40.1.2B3.pfu" groups 1-3 are "40", "1.2" and "B3", giving
        // "40.1.2 B3".
        Pattern pattern = Pattern.compile( "^([0-9]{2})\\.([A-Za-z]?[0-9\\.]+)([A-Za-z]?[0-9]*)?(.+)?\\.[Pp][Ff][Uu]$" );
        Matcher matcher = pattern.matcher(name);
        String result = null;
        String matchName = null;
        Log.d(TAG, strDebugTag + " start" );                    //デバッグ用ログ出力
        if (matcher.find()) {
            matcher.group();
            if ( matcher.groupCount() == 4) {
                matchName = matcher.group(GroupIndexVersion1) + "." + matcher.group(GroupIndexVersion2) + (matcher.group(GroupIndexVersion3) == null || matcher.group(GroupIndexVersion3).length() == 0 ? "" : " " + matcher.group(GroupIndexVersion3));
                try {
                    // Only the "40" prefix is accepted. Any other two-digit prefix returns null.
                    if( Integer.parseInt(matcher.group(GroupIndexVersion1)) == 40 ) {
                        result = matchName;
                    }
                } catch (NumberFormatException nfe) {}
            }
        }
        Log.d(TAG, result == null ? "null" : result );          //デバッグ用ログ出力
        Log.d(TAG, strDebugTag + " end" );                      //デバッグ用ログ出力
        return result;
    }

    
    /**
     * Returns applied OS update version name from build.prop.
     *
     * @param file file path.
     * @return applied OS update version name
     */
    public String getApplyVersion( File file ) {
        final String key = "ro.build.display.id=";
        String buff = null;
        InputStream in = null;

        try {
            in = new FileInputStream(file);
            if( in != null ) {
                BufferedReader br =
                    new BufferedReader(new InputStreamReader(in));

                while( (buff = br.readLine()) != null ) {
                    if( buff.startsWith(key) == true ) {
                        // version
                        break;
                    }
                }
                br.close();
            }

        } catch( Exception ex ) {
        } finally {
            try {
                if( in != null ) {
                    in.close();
                }
            } catch( IOException ie ) {
                ie.printStackTrace();
            }
        }

        // Keeps the value after "=", trimmed: "ro.build.display.id= 40.1.2 " gives "40.1.2". The
        // result is null if the key is absent or the file cannot be opened.
        if( buff != null ) {
            buff = buff.substring(buff.indexOf("=") + 1).trim();
        }
        return buff;
    }

    private static String getSuffix( String filepath ) {
        String ret;
        if( filepath == null ) {
            ret = null;
        } else {
            int pos = filepath.lastIndexOf(".");
            if( pos != -1 ) {
                ret = filepath.substring(pos + 1);
            } else {
                // With no dot, the whole string is returned as the suffix.
                ret = filepath;
            }
        }
        return ret;
    }

    private boolean applyable( String filepath ) {
        boolean ret = true;
        // A name without "_" before its last "." yields null here, and such a file is never
        // applicable.
        String applied = getApplyVersion(filepath);
        if( applied == null ) {
            ret = false;
        } else {
            // Spaces are stripped because the OS display id may contain them while file names do
            // not.
            String current = getOsVersion().replace(" ", "");
            // Part by part, numbers by value: "40.10.0" against current "40.9.0" gives a positive
            // value, so the file counts as applicable. Equal or older versions are skipped, so a
            // package matching the running OS never reinstalls.
            int val = compareVersion(applied, current);
            if( val <= 0 ) {
                // current is newer.
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Compares two version names part by part: a run of digits by its value, anything else by
     * its characters.
     */
    private static int compareVersion( String a, String b ) {
        Pattern part = Pattern.compile("[0-9]+|[^0-9]+");
        Matcher ma = part.matcher(a);
        Matcher mb = part.matcher(b);
        while( ma.find() ) {
            if( !mb.find() ) {
                return 1;
            }
            String pa = ma.group().replaceFirst("^0+(?=[0-9])", "");
            String pb = mb.group().replaceFirst("^0+(?=[0-9])", "");
            int val = pa.compareTo(pb);
            // the longer of two numbers is the larger one
            if( Character.isDigit(pa.charAt(0)) && Character.isDigit(pb.charAt(0)) && pa.length() != pb.length() ) {
                val = pa.length() - pb.length();
            }
            if( val != 0 ) {
                return val;
            }
        }
        return mb.find() ? -1 : 0;
    }
}
