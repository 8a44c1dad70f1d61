/*
 * Sets up file logging and the current data directory under an external-storage MILSys folder,
 * then runs the inherited startup, which therefore already sees both.
 */
package si.telvanor.ballistic.lite;

import android.os.Bundle;

import si.telvanor.ballistic.MainActivity;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.FileSystem;

public class MainActivityLite extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String data_dir = FileSystem.buildPath(FileSystem.getExternalStorageDir(), "MILSys");
		ALog.logToFile(FileSystem.buildPath(FileSystem.PathType.FILE, data_dir, "log_bcalc_lite.txt"));
		FileSystem.setCurrDataDir(data_dir);
		super.onCreate(savedInstanceState);
	}
}
