/*
 * Feeds each result of the newer LE scanner, whether single or batched, to
 * BtDeviceManager.onDeviceFound. A failed scan is only logged, with its error code.
 */
package si.telvanor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.List;

import si.telvanor.bt.log.ALog;

/**
 * LE scan results (SDK 21 and up), reported through BtDeviceManager.onDeviceFound.
 */
public class ModernLeScanCallback extends ScanCallback {
	private static final String TAG = ModernLeScanCallback.class.getName();
	private final BtDeviceManager manager;

	public ModernLeScanCallback(BtDeviceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		BluetoothDevice device = result.getDevice();
		ScanRecord record = result.getScanRecord();
		// The name advertised in this scan record is preferred over the device's cached name,
		// which may be older or missing.
		String name = (record != null && record.getDeviceName() != null) ? record.getDeviceName() : device.getName();
		manager.onDeviceFound(device, device.getBluetoothClass(), name, result.getRssi());
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		for (ScanResult result : results) {
			// Batched results go through the single-result path. The callback type 0 is not read
			// there.
			onScanResult(0, result);
		}
	}

	@Override
	public void onScanFailed(int errorCode) {
		ALog.warn(TAG, "ModernLeScanCallback.onScanFailed: Error %d", errorCode);
	}
}
