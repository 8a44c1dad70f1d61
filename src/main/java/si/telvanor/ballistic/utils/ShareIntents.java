/*
 * Builds a send intent that attaches text saved to a file on external storage. The text is first
 * written through StorageWriter; a failed write only shows a toast and the intent is still built.
 * The attachment path is rebuilt the same way StorageWriter builds it, so the two must stay in
 * step. The subject is the file name, and null is returned if building the intent throws.
 */
package si.telvanor.ballistic.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import si.telvanor.ballistic.lite.R;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.FileSystem;

public class ShareIntents {

    private static final String TAG = ShareIntents.class.getName();

    public static Intent createShareIntent(String data, String filename, String Subject, String mimetype, Context context) {

        boolean inStorage = StorageWriter.writeToStorage(data, filename, context);
        if (!inStorage) {
            Toast.makeText(context,R.string.share_failed_toast,Toast.LENGTH_SHORT).show();
        }

        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = FileSystem.buildPath(FileSystem.PathType.FILE,baseDir,filename);

        Intent intent = null;

        try {
            intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, filename);
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_mail_message_body));
            intent.setType(mimetype);
            File file = new File(filePath);
            // Only an existing file is attached, which after a failed write may be an older file
            // at the same path.
            if (file.exists()) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        } catch (Exception e) {
            ALog.error(TAG, "IntentsHelper.startShareIntent: ",e,true);
            intent = null;
        }

        return intent;
    }
}
