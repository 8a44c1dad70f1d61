/*
 * Writes a string to a file named by filename at the external storage root, replacing any earlier
 * content, and reports success as a boolean; IO errors are logged and give false.
 */
package si.telvanor.ballistic.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import si.telvanor.bt.log.ALog;
import si.telvanor.util.FileSystem;

public class StorageWriter {

    private static final String TAG = StorageWriter.class.getName();

    public static boolean writeToStorage(String data, String filename, Context context) {
        boolean writeSuccess = true;

        try {
            String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = FileSystem.buildPath(FileSystem.PathType.FILE, baseDir, filename);
            File file = new File(filePath);
            FileOutputStream stream = new FileOutputStream(file);
            try {
                // The writer uses the platform default charset; closing it flushes buffered text,
                // and the finally closes the stream even when writing throws.
                OutputStreamWriter output = new OutputStreamWriter(stream);
                output.write(data);
                output.close();
            } finally {
                stream.close();
            }
        } catch (IOException e){
            ALog.error(TAG,"IOHelper.writeToPrivateStorage: File write failed:",e,true);
            writeSuccess = false;
        }

        return writeSuccess;
    }
}
