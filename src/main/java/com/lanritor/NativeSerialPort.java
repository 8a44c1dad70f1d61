/*
 * Keeps a device path and its File, and loads the native serial_port library when the class is
 * first initialized.
 */
package com.lanritor;

import java.io.File;

public class NativeSerialPort {

	private static final String TAG = NativeSerialPort.class.getName();

	private String path;
	private File file;

	public NativeSerialPort(String devicePath) {
		path = devicePath;
		file = new File(path);
	}

	static {
		System.loadLibrary("serial_port");
	}
}
