/*
 * Static file helpers: sizing pictures by file length, formatting byte counts, free space and
 * folder sizes, copying files or folders recursively into a directory, extracting a zip into a
 * subfolder named after it, packing a folder into a zip stored inside it, and deleting files or
 * folder trees. Copy and delete return 0 for success and -1 for failure, extraction returns 0 or
 * 1, and zip creation only logs its errors. The copy, zip and delete helpers call themselves for
 * subfolders, and the copy and extract paths create missing target folders before writing.
 */
package jp.dradania.ht.osupdateservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Chunk size for every stream copy and for the zip output buffer.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Picks BitmapFactory's inSampleSize from the file length alone, not from the image
     * dimensions: e.g. a 100,000-byte file is under 307200 and decodes with scale 4, about a
     * quarter of each side.
     */
    public static Bitmap fitSizePic(File file) {
        Bitmap bmp;
        int scale;
        BitmapFactory.Options opt;

        opt = new BitmapFactory.Options();
        if (file.length() < 20480) { // 20k
            scale = 1;
        } else if (file.length() < 51200) { // 50k
            scale = 2;
        } else if (file.length() < 307200) { // 300k
            scale = 4;
        } else if (file.length() < 819200) { // 800k
            scale = 6;
        } else if (file.length() < 1048576) { // 1M
            scale = 8;
        } else {
            scale = 10;
        }

        opt.inSampleSize = scale;
        bmp = BitmapFactory.decodeFile(file.getPath(), opt);

        return bmp;
    }

    /**
     * Formats a byte count with two decimals and a unit, or as a bare number below 1024. tmp is
     * the count of whole digits, taken from the integer quotient; the float quotient padded with
     * "000" is cut to those digits plus the dot and two decimals. E.g. 1536 gives integer quotient
     * 1 and tmp 1, and "1.5000" is cut to "1.50KB".
     */
    public static String byteToString(long value) {
        String result = "";

        if (value >= 1024 * 1024 * 1024) { // GB
            int tmp;
            tmp = String.valueOf((float) (value / (1024 * 1024 * 1024))).indexOf(".");
            result = (value / (float) (1024 * 1024 * 1024) + "000").substring(0, tmp + 3) + "GB";
        } else if (value >= 1024 * 1024) { // MB
            int tmp;
            tmp = String.valueOf((float) (value / (1024 * 1024))).indexOf(".");
            result = (value / (float) (1024 * 1024) + "000").substring(0, tmp + 3) + "MB";
        } else if (value >= 1024) { // KB
            int tmp;
            tmp = String.valueOf((float) (value / (1024))).indexOf(".");
            result = (value / (float) (1024) + "000").substring(0, tmp + 3) + "KB";

        } else { // B
            result = String.valueOf(value);
        }
        return result;
    }

    /**
     * Returns available blocks times block size in bytes, e.g. 1000 blocks of 4096 bytes give
     * 4096000, or -1 for a null path; a missing folder is created first so that StatFs has a path
     * to query.
     */
    public static long getInternalFreeSize(String path) {
        long availableSpare = -1L;
        StatFs statFs;
        if (path != null) {
            if (!new File(path).exists()) {
                // 确保文件夹存在
                new File(path).mkdirs();
            }
            // 实例化指定路径的stat对象
            statFs = new StatFs(path);
            // 获得每个区块的大小(byte)
            long blockSize = statFs.getBlockSize();
            // 获得可用的区块个数
            long blocks = statFs.getAvailableBlocks();
            // 存储空间剩余大小计算.
            availableSpare = blocks * blockSize;
        }
        return availableSpare;
    }

    public static String fileSizeMsg(File file) {
        if (file.isFile()) {
            return byteToString(file.length());
        }
        return byteToString(getFolderSize(file));
    }

    /**
     * Sums file lengths through all subfolders; a missing or unlistable folder adds 0.
     */
    private static long getFolderSize(File file) {
        long size = 0;
        if (file.exists()) {
            File flist[] = file.listFiles();
            if (flist != null) {
                for (int i = 0; i < flist.length; i++) {
                    if (flist[i].isDirectory()) {
                        size = size + getFolderSize(flist[i]);
                    } else {
                        size = size + flist[i].length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * True only when the string holds no separator, i.e. a bare name rather than a path.
     */
    public static boolean checkPath(String path) {
        if (path.indexOf(File.separator) == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for anything other than a readable directory with at least one entry, so missing paths,
     * plain files and unlistable folders all count as empty.
     */
    public static boolean isPathEmpty(String name) {
        File f = new File(name);
        if (f.isDirectory()) {
            if (f.canRead()) {
                String[] list = f.list();
                if (list != null && list.length > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    public static String getDirInfo(File fileTemp) {
        int countFiles = 0;
        int countFolders = 0;
        // 子项目中的文件没记算
        File[] fileList = fileTemp.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    countFolders++;
                } else {
                    countFiles++;
                }
            }
        }
        // The plural is used only above one, and there is no space after the comma: 0 files and 3
        // folders give "0 file,3 folders".
        return countFiles + (countFiles > 1 ? " files," : " file,")
                + countFolders + (countFolders > 1 ? " folders" : " folder");
    }

    public static String time2String(long time) {
        // Other times are formatted with the default locale and time zone through the deprecated
        // Date.toLocaleString.
        if (time == 0) {
            return "-";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);// millis
        return calendar.getTime().toLocaleString();
    }

    /**
     * Copies a file or a whole folder into desPath, creating desPath if it is missing; returns 0
     * only when every file was copied, otherwise -1.
     */
    public static int copyToDirectory(String srcPath, String desPath) {
        File fileToCopy = new File(srcPath);
        File fileTemp = new File(desPath);
        int result = 0;
        if (!fileTemp.exists()) {
            fileTemp.mkdirs();
        }
        if (fileToCopy.isFile() && fileTemp.isDirectory()
                && fileTemp.canWrite()) {
            FileInputStream input;
            BufferedInputStream inBuff;
            FileOutputStream output;
            BufferedOutputStream outBuff;

            // 新建目标文件
            String name = srcPath.substring(srcPath
                    .lastIndexOf(File.separator), srcPath.length());
            // name keeps its leading separator, e.g. "/x.txt" from "/s/x.txt"; with desPath "/d"
            // the target becomes "/d//x.txt", which File treats as "/d/x.txt".
            fileTemp = new File(desPath + File.separator + name);

            try {
                // 创建输出文件流
                output = new FileOutputStream(fileTemp);
                // 建立缓冲输出流
                outBuff = new BufferedOutputStream(output);
                // 打开源文件
                input = new FileInputStream(fileToCopy);
                // 建立缓冲输入流
                inBuff = new BufferedInputStream(input);

                // 缓冲数组
                byte[] b = new byte[BUFFER_SIZE];
                int len;
                while ((len = inBuff.read(b, 0, BUFFER_SIZE)) != -1) {
                    outBuff.write(b, 0, len);
                }
                // 刷新此缓冲的输出流
                outBuff.flush();
                // 关闭流
                inBuff.close();
                outBuff.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException: " + e.getMessage());
                return -1;
            } catch (IOException e) {
                Log.e(TAG, "IOException" + e.getMessage());
                return -1;
            }
        } else if (fileToCopy.isDirectory() && fileTemp.isDirectory()
                && fileTemp.canWrite()) {
            // 如果当前项为子目录 进行递归
            String[] fileList;
            fileList = fileToCopy.list();
            if (fileList == null) {
                return -1;
            }
            String toPath = desPath
                    + srcPath.substring(srcPath.lastIndexOf(File.separator),
                            srcPath.length());
            // 在目标目录下创建文件夹
            int fileCount = fileList.length;
            fileTemp = new File(toPath);
            // mkdir fails when a folder of that name already exists in desPath, so copying a
            // folder into a destination that already holds one of that name returns -1 without
            // copying anything.
            result = fileTemp.mkdir() ? 0 : -1;
            if (result == -1) {
                return -1;
            }
            // 复制目录: -1 when any child fails
            for (int i = 0; i < fileCount; i++) {
                // A failing child marks the result -1, but the remaining children are still
                // copied.
                if (copyToDirectory(srcPath + File.separator
                        + fileList[i], toPath) != 0) {
                    result = -1;
                }
            }
        } else if (!fileTemp.canWrite()) {
            Log.e(TAG, "cannot write directory: " + desPath + " " + srcPath);
            return -1;
        } else {
            // nothing was copied, e.g. the source is missing
            Log.e(TAG, "cannot copy: " + srcPath);
            return -1;
        }
        return result;
    }

    // zip解压缩
    public static int extractZipFiles(String zipFile, String destPath,
            String tempDir) {
        Log.d(TAG, "extractZipFiles: " + zipFile + " " + destPath + " "
                + tempDir);
        // Trailing separators are added so that tempDir + zipFile forms a path; e.g. "u.zip", "/d"
        // and "/t" lead to extractZip("/t/u.zip", "/d/", null), which extracts into "/d//u/".
        if (destPath.charAt(destPath.length() - 1) != File.separatorChar) {
            destPath += File.separator;
        }
        if (tempDir.charAt(tempDir.length() - 1) != File.separatorChar) {
            tempDir += File.separator;
        }
        return extractZip(tempDir + zipFile, destPath, null);
    }

    /**
     * Extracts every entry, or only the entry named filename, into a folder under destPath named
     * after the zip's base name. A zipFile without a separator is looked up inside destPath.
     * Returns 1 on an I/O error and 0 otherwise, including when filename matches no entry.
     */
    public static int extractZip(String zipFile, String destPath,
            String filename) {
        Log.d(TAG, "extractZip: " + zipFile + (filename == null ? " " : "(" + filename + ") ") + destPath);
        ZipInputStream zipIn;
        ZipEntry zipEntry;
        FileOutputStream fos;

        String folder;
        // 缓冲数组
        byte[] b = new byte[BUFFER_SIZE];
        int len;
        // The base name runs from after the last separator up to the last dot, e.g. "/t/u.zip"
        // gives "u".
        if (zipFile.contains(File.separator)) {
            String zippath = zipFile
                    .substring(zipFile.lastIndexOf(File.separator) + 1,
                            zipFile.lastIndexOf("."));
            folder = destPath + File.separator + zippath + File.separator;
        } else {
            zipFile = destPath + zipFile;
            String zippath = zipFile.substring(
                    zipFile.lastIndexOf(File.separator) + 1, zipFile
                            .lastIndexOf("."));
            folder = destPath + zippath + File.separator;
        }
        // 创建目录
        if (!new File(folder).isDirectory()) {
            new File(folder).mkdirs();
        }
        int result = 0;
        try {
            // 读取压缩文件
            zipIn = new ZipInputStream(new FileInputStream(zipFile));
            // 解压缩
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // When filename is set, every other entry is skipped without being read.
                if (filename != null && !filename.equals(zipEntry.getName()))
                    continue;
                // Entries whose canonical path would leave folder, e.g. "../x", are skipped so
                // nothing is written outside it.
                if (!isInsideFolder(folder, zipEntry.getName())) {
                    Log.e(TAG, "skip entry outside destination: " + zipEntry.getName());
                    zipIn.closeEntry();
                    continue;
                }
                // Directory entries only create folders; their files come as separate entries.
                if (zipEntry.isDirectory()) {
                    if (!new File(folder + zipEntry.getName()).isDirectory()) {
                        new File(folder + zipEntry.getName()).mkdirs();
                    }
                    continue;
                }
                // Parent folders are created here because an archive need not list a directory
                // entry before the files inside it.
                if (zipEntry.getName().lastIndexOf(File.separator) > 0) {
                    String subfolder = zipEntry.getName().substring(0, zipEntry.getName().lastIndexOf(File.separator));
                    if (!new File(folder + subfolder).isDirectory()) {
                        new File(folder + subfolder).mkdirs();
                    }
                }
                // 写入文件
                fos = new FileOutputStream(folder + zipEntry.getName());
                while ((len = zipIn.read(b, 0, BUFFER_SIZE)) != -1) {
                    fos.write(b, 0, len);
                }

                // 关闭当前项
                zipIn.closeEntry();
                // 关闭文件流
                fos.close();
                // Once the single requested entry is written, the scan ends.
                if (filename != null)
                    break;
            }
            // 关闭文件流
            zipIn.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage());
            result = 1;
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            result = 1;
        }
        Log.d(TAG, "result = " + result);
        return result;
    }

    /**
     * Compares canonical paths, which resolve ".." and links; the added separator keeps a sibling
     * such as "/d/u2" from matching the base "/d/u". A canonicalisation error propagates as
     * IOException, which extractZip turns into result 1.
     */
    private static boolean isInsideFolder(String folder, String entryName) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder, entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Packs every entry of the folder at path into "<name>.zip" stored inside that folder, e.g.
     * "/a/b" yields "/a/b/b.zip" with entries such as "c.txt" and "sub/d.txt". Nothing is done
     * unless the folder can be read and written, and errors are only logged.
     */
    public static void createZipFile(String path) {
        ZipOutputStream zos;
        String[] fileList;

        int fileCount;
        File file; // 文件
        file = new File(path);
        // The listing is taken before the archive is created inside this same folder, and an
        // archive left there by an earlier call is skipped, so no zip is packed into itself.
        fileList = file.list();

        // zipname keeps its leading separator, which collapses when the result is handed to File.
        String zipname = path.substring(path.lastIndexOf(File.separator), path.length());
        if (file.canRead() && file.canWrite()) {
            // 取得文件的个数
            fileCount = fileList.length;
            if (path.charAt(path.length() - 1) != File.separatorChar) {
                path += File.separator;
            }
            try {
                File zip = new File(path + zipname + ".zip");
                zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip), BUFFER_SIZE));
                // 递归遍历文件
                for (int i = 0; i < fileCount; i++) {
                    File child = new File(path + fileList[i]);
                    if (child.equals(zip)) {
                        continue;
                    }
                    zip_folder(child, fileList[i], zos);
                }

                // 关闭流
                zos.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
            }
        }
    }

    /**
     * Writes a file as one entry named entryName, or recurses into a folder, extending the name
     * with "/" and each child's name; an empty folder adds no entry.
     */
    private static void zip_folder(File folder, String entryName, ZipOutputStream zos) throws IOException {
        ZipEntry zipEntry;
        BufferedInputStream bis;
        // 取得路径下的文件列表
        String[] fileNamesDir;
        // 缓冲数组
        byte[] bufferZip = new byte[BUFFER_SIZE];
        String fpath;
        int fileCount;
        // 如果不是目录（文件夹）
        if (folder.isFile()) {
            // Entries keep their path below the zipped folder, e.g. "sub/a.txt".
            zipEntry = new ZipEntry(entryName);
            zos.putNextEntry(zipEntry);
            bis = new BufferedInputStream(new FileInputStream(folder));
            Log.i(TAG, "zip name = " + zipEntry.getName());
            // 从源文件中将字节读取到缓冲区
            int length;
            while ((length = bis.read(bufferZip, 0, BUFFER_SIZE)) != -1) {
                // 将字节写入到zip输出流中
                zos.write(bufferZip, 0, length);
            }
            zos.closeEntry();
            bis.close();
        } else if (folder.isDirectory()) {
            Log.e(TAG, "zip dir name = " + folder.getPath());
            fpath = folder.getPath();
            fileNamesDir = folder.list();
            // 取得文件的个数
            fileCount = fileNamesDir.length;
            // 递归遍历文件

            for (int i = 0; i < fileCount; i++) {
                File myFile = new File(fpath + File.separator + fileNamesDir[i]);
                zip_folder(myFile, entryName + "/" + fileNamesDir[i], zos);
            }
        }
    }

    /**
     * Deletes a file or a folder tree; returns -1 when the path is missing, when a file is not
     * writable, or when the folder still exists after its contents are removed.
     */
    public static int deleteTarget(String deleteFileName) {
        File file, temp;
        String[] fileList;
        file = new File(deleteFileName);

        // 文件判断
        if (file.exists()) {
            // A writable file returns 0 here; an unwritable one falls through and, since it is not
            // a directory, ends at -1.
            if (file.isFile() && file.canWrite()) {
                // 删除源文件
                file.delete();
                return 0;
            }
        } else {
            return -1;
        }

        if (file.exists() && file.isDirectory() && file.canRead()) {
            // 取得文件的名字列表
            fileList = file.list();
            // An empty folder returns 0 right after delete is called.
            if (fileList != null && fileList.length == 0) {
                file.delete();
                return 0;
            } else if (fileList != null && fileList.length > 0) {
                // Each child is deleted in turn, subfolders recursively, and their results are not
                // checked; the final delete of the folder itself decides the return value.
                for (int i = 0; i < fileList.length; i++) {
                    temp = new File(file.getAbsolutePath() + File.separator + fileList[i]);
                    // 目录
                    if (temp.isDirectory()) {
                        // 递归遍历文件夹
                        deleteTarget(temp.getAbsolutePath());
                    } else if (temp.isFile()) {
                        // 删除当前文件
                        temp.delete();
                    }
                }
            }
            // 删除
            if (file.exists()) {
                if (file.delete()) {
                    return 0;
                }
            }
        }
        return -1;
    }
}
