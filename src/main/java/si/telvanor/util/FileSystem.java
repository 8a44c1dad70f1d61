/*
 * Holds the app's current data folder and helpers for paths, folders and streams. The data folder
 * starts at external storage; setCurrDataDir replaces it and passes the new path at once to every
 * listener in the static observer list. createParentDirs and prepareFolder create folders on
 * demand and report success. closeStream closes quietly, and buildPath joins segments with single
 * separators.
 */
package si.telvanor.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import si.telvanor.bt.log.ALog;

public class FileSystem {
    private static final String LOG_TAG = FileSystem.class.getName();

    /**
     * Shared by all callers and walked through on each setCurrDataDir call.
     */
    private static ArrayList<MessageListener> observers = new ArrayList<>();

    private static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String dataDir = Environment.getDataDirectory().getAbsolutePath();

    /**
     * Stays at external storage until setCurrDataDir runs.
     */
    private static String currDataDir = externalStorageDir;

    private static String dataDirPrefix= "";
    private static boolean currDataDirSet = false;

    public static String getExternalStorageDir() {
        return externalStorageDir;
    }

    public static String getCurrDataDir() {
        return currDataDir;
    }

    private static void notifyObservers(String currentDataDir) {
        for (MessageListener currentListener : observers) {
            try {
                currentListener.onMessage(currentDataDir);
            } catch (Exception e) {
                ALog.warn(LOG_TAG, String.format("FileSystem.notifyObserversWithChanges: Failed to " +
                        "notify AppData dir change to listener: %s", currentListener), e);
            }
        }
    }

    public static void setCurrDataDir(String currDataDir) {
        ALog.verbose(LOG_TAG, "FileSystem.setCurrDataDir: Setting Current Data folder to: '%s'", currDataDir);
        FileSystem.currDataDir = currDataDir;
        FileSystem.currDataDirSet = true;
        notifyObservers(FileSystem.currDataDir);
    }

    public static boolean createParentDirs(String filePathName){
        boolean result = false;
        if(TextUtils.isEmpty(filePathName)){
            return result;
        }
        File targetFile = new File(filePathName);
        // The result stays true when the file or its parent folder already exists; an empty path
        // gives false.
        result = true;
        if(!targetFile.exists()){
            String parent = (new File(filePathName)).getParent();
            File targetDir = parent == null ? null : new File(parent);
            if(targetDir != null && !targetDir.exists()){
                // Only the parent folders are made, not the file itself, and the result is
                // whatever mkdirs reports.
                result = targetDir.mkdirs();
            }
        }
        return result;
    }

    public static boolean prepareFolder(File collectorsDirectory) {
        boolean success = false;
        if(!collectorsDirectory.exists()){
            success = collectorsDirectory.mkdirs();
        } else {
            success = true;
            // An existing path counts only if it is a directory, so a plain file with that name
            // gives false.
            if(!collectorsDirectory.isDirectory()){
                ALog.warn(LOG_TAG, "FileSystem.prepareFolder: '%s' is not a directory.",
                        collectorsDirectory.getAbsolutePath());
                success = false;
            }
        }
        return success;
    }

    public static void closeStream(Closeable stream){
        if(stream == null) {
            ALog.verbose(LOG_TAG, "FileSystem.closeStream: Cannot close a NULL Stream.");
        } else {
            try {
                stream.close();
            } catch (IOException e) {
                // Close failures are logged and swallowed, which lets this be called from finally
                // blocks.
                ALog.verbose(LOG_TAG, "FileSystem.closeStream: Could not close stream.", e);
            }
        }
    }

    public static String buildPath(String... parts){
        return buildPath(PathType.FOLDER, parts);
    }

    public static String buildPath(PathType kind, String... parts){
        StringBuilder path = new StringBuilder(255);

        for(String part : parts){
            int startChar = 0;
            int endIndex  = part.length();

            // Only one leading and one trailing separator are trimmed, so "//a" is appended as
            // "//a".
            if(part.startsWith(File.separator)){
                startChar = 1;
            }

            if(part.endsWith(File.separator)) {
                endIndex = endIndex - 1;
            }

            // Parts that are empty after trimming are skipped. With "/" as the separator,
            // buildPath("a/", "/b", "/") gives "/a/b/", and buildPath(FILE, "x", "f.txt") gives
            // "/x/f.txt".
            if(endIndex > startChar) {
                path.append(File.separator).append(part, startChar, endIndex);
            }
        }

        if(kind == PathType.FOLDER){
            path.append(File.separator);
        }

        return path.toString();
    }

    public static enum PathType {
        FILE, FOLDER;
    }

}
