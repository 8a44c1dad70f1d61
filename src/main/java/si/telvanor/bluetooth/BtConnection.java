package si.telvanor.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.bt.model.DeviceListener;
import si.telvanor.bt.model.TransportType;
import si.telvanor.util.OsTools;
import si.telvanor.util.Strings;

public class BtConnection extends BaseDevice {
	
	private static final String TAG = BtConnection.class.getName();
	
	private final BluetoothDevice device;
	
	private BtDeviceManager.DeviceType settings;
	
	private BtDeviceManager deviceManager;
	private BtDevice btDevice;
	
	private OutputStream outputStream;
	private UUID rfcommUuid;
	private boolean secure;
	private boolean bondable;
	
	private ReceiveThread receiveThread;   // Bluetooth Receive thread for Bluetooth Classic connections
	private GattCallback gattCallback;     // Callback for Gatt connections
	
	private BluetoothGatt gatt;            // BLE Gatt client
	
	private long connectStartTime;                // Time when Connect was triggered.
	private long lastEventTime;                   // Last time GATT event came
	private long lastDataTime;                   // Last time any data came on a read or notification
	private boolean connectRequested;            // Set to True on OnConnect. Set to Fals if connect cancel was received.
	private boolean autoConnect;                  // Auto-connect flag used when connecting to GATT.
	private RetryThread retryThread;              // Retry thread for BLE connection attempt
	private Context context;                      // Applications Context
	
	private final Object retryLock = new Object();
	
	private final Object pollLock = new Object();
	int pollIndex;
	int pollCycle;
	boolean polling;
	
	private LinkedHashMap<Integer, DeviceListener> dataListeners;

	ArrayList<BluetoothGattCharacteristic> pollCharacteristics;
	ArrayList<NotifyRequest> notifyQueue;
	
	 // ----------------------------------------------------------
	 //  Constructor
	 // ----------------------------------------------------------
	public BtConnection(BtDeviceManager deviceManager, BtDevice device, UUID rfcommUuid, BtDeviceManager.DeviceType settings,
						boolean secure) {
		super(TransportType.BLUETOOTH);
		
		this.deviceManager = deviceManager;			  // Device Manager
		this.btDevice = device;                    // Device
		this.rfcommUuid = rfcommUuid;                 // UUID to use for RFCOMM connections
		this.device = device.getBluetoothDevice();    // Bluetooth Device
		this.settings = settings;                     // Connection settings as they are from DB
		this.secure = secure;                         // Secure Bluetooth connection to use
		
		outputStream = null;
		
		// GATT callbacks are only available on SDK 18 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Stays null below SDK 18; every GATT path checks the SDK first.
			gattCallback = new GattCallback(this);
		}
		
		// Insertion order sets the order in which listeners are called.
		dataListeners = new LinkedHashMap<>(2);

		pollCharacteristics = new ArrayList<>(5);
		notifyQueue = new ArrayList<>(5);
		
		// Cleared for good when a remote disconnect arrives with status 22.
		bondable = true;                                        // Start conn. attempt with bondable setting
	}
	
	// ----------------------------------------------------------
	 //  Set and update connection settings
	 // ----------------------------------------------------------
	public void setSettings(BtDeviceManager.DeviceType settings, boolean secure) {
		// secure is read when connectSocket creates a socket, so an already open socket keeps its
		// kind.
		this.settings = settings;
		this.secure = secure;
	}
	
	
	// ----------------------------------------------------------
	// True if connection state is anything but disconnected
	 // ----------------------------------------------------------
	public boolean isConnected() {
		// Also true while CONNECTING or DISCOVERY.
		return state != ConnectionState.DISCONNECTED;
	}
	
	// ----------------------------------------------------------
	 // Get info about Bluetooth device connected to this connection
	 // ----------------------------------------------------------
	public BtDevice getBtDevice() {
		return btDevice;
	}
	
	public BtDeviceManager.DeviceType getSettings() {
		return settings;
	}

	// ----------------------------------------------------------
	 // Get time of last Data Changed indication
	 // ----------------------------------------------------------
	public long getLastDataTime() {
		// Updated by both characteristic reads and notifications, in System.currentTimeMillis()
		// milliseconds.
		return lastDataTime;
	}
	
	// ----------------------------------------------------------
	 // Stop connection attempts and close GATT connection.
	 // ----------------------------------------------------------
	public void stopAndClose() {
		// Stop connection attempts
		connectRequested = false;
		// connectRequested is already false here, so the disconnect callback starts no RetryThread
		// and a running one leaves its loop.
		closeGatt();
	}
	
	// ----------------------------------------------------------
	 // Close existing GATT connection to device
	 // ----------------------------------------------------------
	public void closeGatt() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// With no GATT client it returns here, leaving the state and the poll queue untouched.
			if (gatt == null) {
				ALog.warn(TAG, "BtConnection.bleDisconnectGattInt: " +
				              "GATT is null. Cannot close.");
				return;
			}
			ALog.verbose(TAG, "BtConnection.bleDisconnectGattInt: Closing connection to device...");
			// disconnect() comes before close(). Once gatt is dropped, getCharacteristic,
			// hasService and reads need a new connectGatt.
			gatt.disconnect();
			ALog.verbose(TAG, "BtConnection.bleDisconnectGattInt: Closing GATT client...");
			gatt.close();
		} else {
			ALog.warn(TAG, "BtConnection.bleDisconnectGattInt: BLE connectivity not available on " +
			              "SDK %d.", Build.VERSION.SDK_INT);
		}
		
		gatt = null;
		clearPollCharacteristics();
		// Reset so the first poll after reconnecting counts as the first cycle again, which is
		// where bonding and CONNECTED happen.
		pollCycle = 0;
		 // Reported even when BLE is unavailable on this SDK.
		 setConnectionState(ConnectionState.DISCONNECTED);
	 }
	
	// ----------------------------------------------------------
	 // Set connection state and notify the manager and all registered
	 // listeners about the change.
	 // ----------------------------------------------------------
	private void setConnectionState(ConnectionState newState) {
		
		// Don't do anything if the state is already set as specified.
		if (this.state == newState) {
			ALog.info(TAG, "BtConnection.setConnState: Already in state: %s", this.state);
			return;
		}
		
		// Save the new state in this connection object
		this.state = newState;
		
		// Notify Bluetooth Connection manager about state change
		String address = device.getAddress();
		// The manager is told before the data listeners. Repeated states return above, so both
		// hear only real transitions.
		deviceManager.callbackConnStateChanged(address, this.state);
		
		// Notify all registered receivers about change of connection state.
		notifyObserversStateChange(address, this.state);
	}
	
	// ----------------------------------------------------------
	 // Connect to Bt LE device
	 // ----------------------------------------------------------
	public boolean connectGatt(Context context, boolean autoConnect) {
		// Returns true only when a GATT client object was obtained. Whether the link comes up is
		// reported later in onGattConnectionStateChange.
		boolean connected = false;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ALog.warn(TAG, "BtConnection.bleConnectGatt: BLE connectivity not available on SDK %d.",
			          Build.VERSION.SDK_INT);
			gatt = null;
			return false;
		}
		
		// Kept for RetryThread and for restarting retries from the disconnect callback.
		this.context = context;
		this.autoConnect = autoConnect;
		
		// Open connection to GATT server
		if (connectGattInt(context, autoConnect)) {
			connected = true;
		} else {
			// Connect failed; fire up thread to re-try connection in background
			if (retryThread == null || !retryThread.isAlive()) {
				// A live retry thread blocks a second thread, including for calls made from
				// the retry thread itself.
				ALog.verbose(TAG, "BtConnection.bleConnectGatt: Failed to connect immediately. " +
				                  "Starting retry thread...");
				// Thread not running. Create and start new.
				retryThread = new RetryThread();
				retryThread.start();
			} else {
				ALog.verbose(TAG, "BtConnection.bleConnectGatt: Failed to connect immediately. " +
				              "Retry thread already running...");
			}
		}
		return connected;
	}
	
	// ----------------------------------------------------------
	 // Try to connect to Bt LE device. Internal version of call which actually opens the connection.
	 // ----------------------------------------------------------
	private boolean connectGattInt(Context context, boolean autoConnect) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			// Set flag to enable connect retries until connect cancel is received
			// or last event from GATT is received.
			connectStartTime = System.currentTimeMillis();
			// Equal values keep the retry thread's elapsed time at 0 until a new GATT state event
			// arrives.
			lastEventTime = connectStartTime;
			connectRequested = true;
			
			// Close existing connection (if any)
			if (gatt != null) {
				ALog.verbose(TAG, "BtConnection.bleConnectGatt: Reconnecting to GATT...");
				closeGatt();
			}
			
			// Set status to connecting
			setConnectionState(ConnectionState.CONNECTING);
			
			ALog.verbose(TAG, "BtConnection.bleConnectGatt: Connecting to GATT.");
			// Connection results come back through gattCallback into the onGatt methods below.
			gatt = device.connectGatt(context, autoConnect, gattCallback);
			if (gatt == null) {
				result = false;
			}
		} else {
			ALog.warn(TAG, "BtConnection.bleConnectGatt: BLE connectivity not available on SDK %d",
			          Build.VERSION.SDK_INT);
			gatt = null;
			result = false;
		}
		
		return result;
	}
	
	// ----------------------------------------------------------
	 // Parse known characteristics by their UUID and extract useful data. Presently, this means
	 // device information strings that are then stored in the deviceInfo structure.
	 // ----------------------------------------------------------
	private void parseCharacteristic(BluetoothGattCharacteristic characteristic) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			UUID charUuid = characteristic.getUuid();
			byte[] value = characteristic.getValue();
			
			// Device Information
			if (BleServices.DI_STRING_1.equals(charUuid)) {
				// Trailing zero bytes are dropped before decoding as US-ASCII. Example: 41 42 00
				// 00 gives length 2 and "AB"; an empty or all-zero value stores null.
				int length = Strings.getLengthWithoutTrailingZeros(value);
				String newValue = (length > 0) ? new String(value, 0, length, Charset.forName("US-ASCII")) : null;
				deviceInfo.setManufacturerName(newValue);
			} else if (BleServices.DI_STRING_2.equals(charUuid)) {
				int length = Strings.getLengthWithoutTrailingZeros(value);
				String newValue = (length > 0) ? new String(value, 0, length, Charset.forName("US-ASCII")) : null;
				deviceInfo.setModelNumber(newValue);
			} else if (BleServices.DI_STRING_3.equals(charUuid)) {
				int length = Strings.getLengthWithoutTrailingZeros(value);
				String newValue = (length > 0) ? new String(value, 0, length, Charset.forName("US-ASCII")) : null;
				deviceInfo.setSerialNumber(newValue);
			} else if (BleServices.DI_STRING_4.equals(charUuid)) {
				int length = Strings.getLengthWithoutTrailingZeros(value);
				String newValue = (length > 0) ? new String(value, 0, length, Charset.forName("US-ASCII")) : null;
				deviceInfo.setHwRevision(newValue);
			} else if (BleServices.DI_STRING_5.equals(charUuid)) {
				int length = Strings.getLengthWithoutTrailingZeros(value);
				String newValue = (length > 0) ? new String(value, 0, length, Charset.forName("US-ASCII")) : null;
				deviceInfo.setFwRevision(newValue);
			} else if (BleServices.DI_STRING_6.equals(charUuid)) {
				int length = Strings.getLengthWithoutTrailingZeros(value);
				String newValue = (length > 0) ? new String(value, 0, length, Charset.forName("US-ASCII")) : null;
				deviceInfo.setSwRevision(newValue);
			} else if (BleServices.DI_SYSTEM_ID.equals(charUuid)) {
				// Read during the poll but not stored.
				ALog.verbose(TAG, "BtConnection.parseBleCharacteristic: DI_SYSTEM_ID");

			} else if (BleServices.DI_PNP_ID.equals(charUuid)) {
				ALog.verbose(TAG, "BtConnection.parseBleCharacteristic: DI_PNP_ID");

			}
		}
	}

	// ----------------------------------------------------------
	 // Queue characteristics from Device Information service
	 // ----------------------------------------------------------
	void queueDeviceInfoCharacteristics() {
		synchronized (pollLock) {
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_STRING_1);
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_STRING_2);
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_STRING_3);
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_STRING_4);
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_STRING_5);
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_STRING_6);
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_SYSTEM_ID);
			addPollCharacteristic(BleServices.DI_SERVICE, BleServices.DI_PNP_ID);
		}
	}
	
	// ----------------------------------------------------------
	 // Queue characteristic to poll on connect.
	 // ----------------------------------------------------------
	public boolean addPollCharacteristic(UUID serviceUuid, UUID charUuid) {
		boolean queued = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			synchronized (pollLock) {
				// Needs a connected gatt with discovered services. A missing service or
				// characteristic returns false and queues nothing; duplicates are not filtered.
				BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
				if (characteristic == null) {
					// Service or Characteristic not available on this device
					ALog.info(TAG, "BtConnection.addPollCharacteristic: The Service %s or Characteristic %s " +
					              "is not supported on this device.",
					          serviceUuid, charUuid);
				} else {
					// Add characteristic to poll queue.
					pollCharacteristics.add(characteristic);
					queued = true;
				}
			}
		}
		
		return queued;
	}
	
	// ----------------------------------------------------------
	 // Clear registered poll characteristics
	 // ----------------------------------------------------------
	 void clearPollCharacteristics() {
		 synchronized(pollLock) {
			 pollCharacteristics.clear();
			 pollIndex = -1;
			 polling = false;
		 }
	 }
	
	// ----------------------------------------------------------
	 // Initiate reading of characteristics.
	 // If a characteristic poll is already running, this call is ignored.
	 // ----------------------------------------------------------
	void startCharacteristicPoll() {
		synchronized (pollLock) {
			// -1 means idle. Any other value means a poll is running or a later cycle finished
			// without clearing.
			if (pollIndex != -1) {
				ALog.warn(TAG, "BtConnection.startCharacteristicPoll: " +
				               "A characteristics poll is already running.");
			} else if (pollCharacteristics.size() <=0) {
				// With an empty queue nothing is read, so onCharacteristicPolled never runs and
				// the state stays DISCOVERY.
				ALog.info(TAG, "BtConnection.startCharacteristicPoll: " +
				               "No characteristics to poll.");
			} else {
				polling = true;
				pollIndex = 0;
				pollCycle++;
				readCharacteristic(pollCharacteristics.get(pollIndex));
			}
		}
	}

	// ----------------------------------------------------------
	 // Read next queued characteristic queue and verify that callback
	 // characteristic is what was expected.
	 // ----------------------------------------------------------
	void onCharacteristicPolled(BluetoothGattCharacteristic receivedCharacteristic) {
		synchronized (pollLock) {
			
			// Do nothing if we are not polling and waiting for characteristics...
			if (! polling) {
				// polling is false when no poll was started or after clearPollCharacteristics, so
				// reads issued by other code do not touch the queue.
				return;
			}
			
			// Check if callback characteristic truly reflects the characteristic we were waiting for
			if (pollIndex >= pollCharacteristics.size() ) {
				// On a later poll cycle the list is not cleared at the end, so polling stays true
				// with pollIndex equal to the list size. Further reads land here.
				ALog.warn(TAG, "BtConnection.pollNextCharacteristic: " +
						"Cannot fetch current Poll Characteristic.");
			} else {
				BluetoothGattCharacteristic invokedCharacteristic = pollCharacteristics.get(pollIndex);
				// Compared by object identity, not UUID. On a mismatch the pending read is issued
				// again and pollIndex does not advance.
				if (receivedCharacteristic != invokedCharacteristic) {
					String rxCharName = UuidNames.getCharacteristicName(receivedCharacteristic);
					String expectedCharName = UuidNames.getCharacteristicName(invokedCharacteristic);
					ALog.warn(TAG, "BtConnection.pollNextCharacteristic: " +
							"Received '%s' characteristic. Expected '%s'. Re-requesting...",
							rxCharName, expectedCharName);
					// Re-read expected characteristic
					readCharacteristic(invokedCharacteristic);
				} else {

					// Initiate next characteristic read
					pollIndex++;
					if (pollIndex >= pollCharacteristics.size()) {
						// Poll complete
						ALog.info(TAG, "BtConnection.onBleCharacteristicReceived: Characteristic poll complete.");
						// pollCycle is reset to 0 only by closeGatt. Bonding and the switch to
						// CONNECTED therefore happen only after the first complete poll following
						// a fresh GATT connection; later polls end here with no state change.
						if (pollCycle == 1) {
							// Resets pollIndex to -1 and polling to false, so further reads no
							// longer advance the queue and a later startCharacteristicPoll is
							// accepted.
							clearPollCharacteristics();
							ALog.info(TAG, "BtConnection.pollNextCharacteristic: Finished enumerating Characteristics on: %s", deviceInfo);
							// Bond device only on first poll cycle
							if (device.getBondState() == BluetoothDevice.BOND_NONE && bondable) {
								// Bonds only a device not yet bonded and not marked unbondable by
								// an earlier disconnect.
								createBond(device);
							} else {
								ALog.info(TAG, "BtConnection.pollNextCharacteristic: Skipping bonding for unbondable device.");
							}
							// For BLE, CONNECTED means the device-information poll has finished,
							// not just that the GATT link is up.
							setConnectionState(ConnectionState.CONNECTED);
						}
					} else {
						// Read next characteristic in poll queue.
						BluetoothGattCharacteristic nextChar = pollCharacteristics.get(pollIndex);
						ALog.verbose(TAG, "BtConnection.pollNextCharacteristic: Reading Characteristic %d.", pollIndex);
						readCharacteristic(nextChar);
					}
				}
			}
		}
	}
	
	// ----------------------------------------------------------
	 // Bond remote Bluetooth LE device
	 // ----------------------------------------------------------
	private static void createBond(BluetoothDevice device) {
		// createBond on BluetoothDevice is public only from API 19.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ALog.info(TAG, "BtConnection.pollNextCharacteristic: Creating bond with device: %s", device);
			if (! device.createBond()) {
				ALog.warn(TAG, "BtConnection.pollNextCharacteristic: Bonding with device %s failed.", device);
			}
		} else {
			ALog.info(TAG, "BtConnection.createBond: Bonding not supported on SDK %d.",
			          Build.VERSION.SDK_INT);
		}
	}

	// ----------------------------------------------------------
	 // Create subscription to get notify callback on data change for specified characteristic
	 // ----------------------------------------------------------
	public void addCharacteristicNotify(UUID serviceUuid, UUID charUuid, boolean enable) {
		ALog.verbose(TAG, "BtConnection.addCharacteristicNotify: Service: %s, Characteristic: %s, %s Notify",
		             serviceUuid, charUuid, enable ? "Enable" : "Disable");
		
		// Requests wait in notifyQueue until applyNextCharacteristicNotify is called once. After
		// that, each finished descriptor write sends the next request, so only one descriptor
		// write is pending at a time.
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
		if (characteristic == null) {
			ALog.info(TAG, "BtConnection.addCharacteristicNotify: Skipping Characteristic notify " +
			              "for non supported Characteristic: %s", charUuid);
		} else {
			NotifyRequest request = new NotifyRequest(characteristic, enable);
			notifyQueue.add(request);
		}
	}
	
	
	// ----------------------------------------------------------
	 // Apply notification queue
	 // ----------------------------------------------------------
	public void applyNextCharacteristicNotify() {
		if (notifyQueue.size() <= 0) {
			ALog.info(TAG, "BtConnection.applyNextCharacteristicNotify: No characteristics notification queue.");
		} else {
			// Requests are applied in the order they were added.
			NotifyRequest request = notifyQueue.remove(0);
			setCharacteristicNotify(request.characteristic, request.enable);
		}
	}

	// ----------------------------------------------------------
	 // Register/Unregister data/event Listener that implements DeviceListener interface
	 // ----------------------------------------------------------
	public void addDataListener(DeviceListener listener) {
		ALog.info(TAG, "BtConnection.addOnDevDataListener: %s", listener);
		
		// Keyed by hashCode. Two listeners with equal hash codes count as one, and the second is
		// refused. Insertion order sets callback order.
		int hash = listener.hashCode();
		if (dataListeners.containsKey(hash)) {
			ALog.warn(TAG, "BtConnection.addOnBtChangeListener: " +
			               "Already subscribed to events. Object: %s", hash, listener);
		} else {
			synchronized (dataListeners) {
				dataListeners.put(hash, listener);
			}
		}
	}
	
	public void removeDataListener(DeviceListener listener) {
		ALog.info(TAG, "BtConnection.removeOnDevDataListener: %s", listener);
		
		// Removes whatever listener is stored under this hash code, which may be a different
		// object with an equal hash.
		int hash = listener.hashCode();
		if (! dataListeners.containsKey(hash)) {
			ALog.warn(TAG, "BtConnection.removeOnBtChangeListener: Listener Hash %d is not present in " +
			                "dictionary. Object: %s. Cannot remove listener.", hash, listener);
		} else {
			synchronized (dataListeners) {
				dataListeners.remove(hash);
			}
		}
	}
	
	private List<DeviceListener> listenersSnapshot() {
		synchronized (dataListeners) {
			return new ArrayList<>(dataListeners.values());
		}
	}
	
	// ----------------------------------------------------------
	 // Generate change of characteristic received to data listeners
	 // ----------------------------------------------------------
	private void notifyObserversCharacteristic(BluetoothGattCharacteristic characteristic) {
		ALog.verbose(TAG, "BtConnection.notifyObserversBleCharacteristicReceived: ");
		
		for (DeviceListener listener : listenersSnapshot()) {
			// Each listener's exception is caught, so one failing listener does not stop the rest.
			try {
				listener.onBleCharacteristicReceived(characteristic);
			} catch (Exception ex) {
				ALog.warn(TAG, String.format("BtConnection.notifyObserversBleCharacteristicReceived: " +
				                             "Failed to notify BLE Characteristic received to listener: %s", listener), ex, true);
			}
		}
	}
	
	
	// ----------------------------------------------------------
	 // Generate callback to listeners about change in connection state
	 // ----------------------------------------------------------
	private void notifyObserversStateChange(String deviceId, ConnectionState state) {
		
		ALog.verbose(TAG, "BtConnection.notifyObserversConnectionStateChange: State: %s, Observers: %d",
		          state, dataListeners.size());
		
		for (DeviceListener listener : listenersSnapshot()) {
			try {
				listener.onConnectionStateChange(deviceId, state);
			} catch (Exception ex) {
				ALog.warn(TAG, String.format("BtConnection.notifyObserversConnectionStateChange: " +
				                             "Failed to notify BLE Characteristic received to listener: %s", listener), ex, true);
			}
		}
	}

	// ----------------------------------------------------------
	 // Notify data listeners.
	 // ----------------------------------------------------------
	private void notifyObserversDataReceived(byte[] data, int dataLen) {
		
		ALog.verboseIf(false,TAG, "BtConnection.notifyObserversDataReceived: %d bytes: %s", dataLen, Strings.toSeparatedHex(data, " ", 0, dataLen));
		
		for (DeviceListener listener : listenersSnapshot()) {
			try {
				listener.onDataReceived(data, dataLen);
			} catch (Exception ex) {
				ALog.warn(TAG, String
						.format("BtConnection.notifyObserversDataReceived: " +
										"Failed to notify data received to listener: %s",
								listener), ex);
			}
		}
	}
	
	@TargetApi(18)
	public void onGattConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		ALog.verbose(TAG, "BtConnection.onGattConnectionStateChange: NewState: %s, Status: %s",
		             GattCallback.getStateName(newState),
		             GattCallback.getStatusName(status));
		
		// Save timestamp of last event received from GATT. The retry thread uses it to detect
		// that a connect attempt has been processed.
		lastEventTime = System.currentTimeMillis();
		
		// A connect leads to onGattServicesDiscovered, which starts the device-information poll.
		// The early returns below skip the retryLock pulse; the retry thread still sees the new
		// lastEventTime on its next 100 ms wake.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// Exit if we are already connected to GATT
			if (state == ConnectionState.CONNECTED) {
				ALog.info(TAG, "BtConnection.onGattConnectionStateChange: Already connected...");
				
				return;
			}
			// Stop retry thread if it is running.
			if (retryThread != null) {
				ALog.info(TAG, "BtConnection.onGattConnectionStateChange: Stopping BLE Retry thread.");
				// cancel() only clears the thread's flag, and the thread leaves within about 100
				// ms.
				retryThread.cancel();
				retryThread = null;
			}
			// Discover services
			if (! gatt.discoverServices()) {
				ALog.warn(TAG, "BtConnection.onGattConnectionStateChange: Failed to start discovery of remote services.");
			}
		} else {
			// Exit if we are already disconnected from GATT
			if (state == ConnectionState.DISCONNECTED) {
				ALog.info(TAG, "BtConnection.onGattConnectionStateChange: Already disconnected...");
				return;
			}
			// Deemed that device is unbondable if the connection is terminated by the remote
			// device (status 22).
			if (status == 22) {
				ALog.warn(TAG, "BtConnection.onGattConnectionStateChange: Detected unbondable device: %s", device);
				// bondable is never set back to true, so this connection object skips bonding from
				// now on.
				bondable = false;
			}
			// Connection attempt failed. Start BLE Retry thread if connection retires are still enabled.
			if (connectRequested && (retryThread == null || !retryThread.isAlive()) && context != null) {
				// context is null until connectGatt has been called, so an RFCOMM-only connection
				// never starts a RetryThread here.
				ALog.info(TAG, "BtConnection.onGattConnectionStateChange: Starting BLE Retry thread.");
				retryThread = new RetryThread();
				retryThread.start();
			}
			setConnectionState(ConnectionState.DISCONNECTED);
		}
		
		// Pulse lock to inform Reconnect thread or attempt to re-connect has been processed
		// and that it can try attempt to re-connect again.
		synchronized(retryLock) {
			retryLock.notify();
		}
	}
	
	@TargetApi(18)
	public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
		// status is only logged; the dump, the queueing and the poll run whatever its value.
		ALog.verbose(TAG, "BtConnection.onGattServicesDiscovered: Status: %d", status);
		
		dumpServices(gatt.getServices());
		
		// Initiate reading of device information characteristics.
		queueDeviceInfoCharacteristics();
		// The queue must be filled after discovery, because addPollCharacteristic looks each entry
		// up on gatt and skips those the device lacks. It holds at most eight entries and may be
		// empty. DISCOVERY is set before the poll starts because onGattCharacteristicRead feeds
		// reads into the poll only in that state.
		setConnectionState(ConnectionState.DISCOVERY);
		// Clears an index left at the list end by a previous poll cycle, so
		// startCharacteristicPoll is not refused.
		pollIndex = -1;
		
		// Blocks the callback thread for one second before the first read.
		OsTools.sleep(1000);
		// Each read's callback issues the next read, so only one poll read is pending at a time.
		startCharacteristicPoll();
	}
	
	@TargetApi(18)
	private void dumpServices(List<BluetoothGattService> gattServices) {
		for (BluetoothGattService service : gattServices) {
			ALog.verbose(TAG, "BtConnection.dumpBleServices: Service: %s, Type: %d, ",
			             service.getUuid(), service.getType());
			List<BluetoothGattCharacteristic> characteristics =
					service.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				ALog.verbose(TAG, "BtConnection.dumpBleServices:     + %s",
				             characteristic.getUuid());
			}
		}
	}
	
	@TargetApi(18)
	public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		UUID charGuid = characteristic.getUuid();
		byte[] value = characteristic.getValue();
		String charName = UuidNames.getUuidName(charGuid.toString());
		if (charName == null) {
			charName = charGuid.toString();
		}
		
		ALog.verbose(TAG, "BtConnection.onGattCharacteristicRead: Characteristic: %s, Value: %s, " +
		              "Status: %d", charName, Strings.toHexString(value), status);

		BluetoothGattService service = characteristic.getService();
		UUID serviceUuid = (service != null) ? service.getUuid() : null;
		// Process characteristics for generic device status information.
		if (serviceUuid != null && serviceUuid.equals(BleServices.DI_SERVICE)) {
			// Parsed before the poll step below, so deviceInfo already holds this value when a
			// finished poll logs it and switches to CONNECTED.
			parseCharacteristic(characteristic);
		}
		lastDataTime = System.currentTimeMillis();
		// Continue queueing up characteristics to poll
		if (state == ConnectionState.DISCOVERY) {
			onCharacteristicPolled(characteristic);
		}
		// Listeners see every read, poll reads included, after any state change the poll caused.
		notifyObserversCharacteristic(characteristic);
	}
	
	public void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	
	}
	
	@TargetApi(18)
	public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		UUID charGuid = characteristic.getUuid();
		byte[] value = characteristic.getValue();
		ALog.verbose(TAG, "BtConnection.onGattCharacteristicChanged: " +
		                  "Characteristic: %s, Value: %s", charGuid,
		              Strings.toHexString(value));
		lastDataTime = System.currentTimeMillis();
		notifyObserversCharacteristic(characteristic);
	}
	
	public void onGattDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
	}
	
	public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Sends the next queued notification request once the previous descriptor write has
		// completed.
		applyNextCharacteristicNotify();
	}
	
	public void onGattReliableWrite(BluetoothGatt gatt, int status) {
	}
	
	public void onGattPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy) {
	}
	
	public void onGattPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy) {
	}
	
	
	// --------------------------------------------------------------------------
	// Connect to Bluetooth device and start RX receive thread
	// --------------------------------------------------------------------------
	boolean connect() {
		
		ALog.verbose(TAG, "BtConnection.connect: ");
		// Set before the thread starts, because run() connects only while this is true.
		connectRequested = true;
		
		// Cancel any thread attempting to make a connection
		if (this.receiveThread != null) {
			// Closes the previous thread's socket before a new thread opens its own.
			receiveThread.cancel();
			receiveThread = null;
		}
		
		// Start the thread to connect and manage the connection
		receiveThread = new ReceiveThread();
		receiveThread.start();
		
		return true;
	}
	
	// --------------------------------------------------------------------------
	// Stop RX receive thread to close the socket
	// --------------------------------------------------------------------------
	void disconnect() {
		ALog.verbose(TAG, "BtConnection.disconnect: ");
		
		// Cleared before the socket is closed, so the receive loops see false and do not
		// reconnect.
		connectRequested = false;
		if (this.receiveThread != null) {
			receiveThread.cancel();
			receiveThread = null;
		}
	}
	
	// -------------------------------------------------------------------
	// Ask the device manager to close this connection.
	// -------------------------------------------------------------------
	public void close() {
		String address = device.getAddress();
		ALog.info(TAG, "BtConnection.close: Closing connection to: %s", address);
		
		deviceManager.close(address);
	}

	// -------------------------------------------------------------------
	 // Subscription URI identifies this connection. Used in overall system
	 // to get or update data.
	 // -------------------------------------------------------------------
	@Override
	public String getName() {
		// The form is "/bt/" followed by the device address as BluetoothDevice reports it.
		return String.format("/bt/%s", device.getAddress());
	}
	
	// -------------------------------------------------------------------
	 // Write sequence of bytes
	 // -------------------------------------------------------------------
	@Override
	public void write(byte[] buffer) {
		ALog.info(TAG, "BtConnection.write: Writing: %s", Strings.toHexString(buffer));
		// Only the RFCOMM path sets outputStream. Without an open socket the bytes are dropped
		// with a warning.
		if (outputStream == null) {
			ALog.warn(TAG, "BtConnection.write: Cannot write to NULL stream. Aborting.");
			return;
		}
		try {
			outputStream.write(buffer);
		} catch (IOException ex) {
			// Errors are logged, not passed to the caller.
			ALog.error(TAG, "BtConnection.write: Exception during write", ex, true);
		}
		return;
	}
	
	// -------------------------------------------------------------------
	 // Read specified characteristic. Will cause OnCharacteristicRead
	 // callback if characteristic is provided by remote device.
	 // -------------------------------------------------------------------
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ALog.verbose(TAG, "BtConnection.bleCharacteristicRead: " +
			                  "Service: %s, Characteristic: %s",
			             characteristic.getService().getUuid(),
			             characteristic.getUuid());
			// Needs a non-null gatt. A false return is only logged, and a poll waiting on this
			// read is not retried.
			if (! gatt.readCharacteristic(characteristic)) {
				ALog.warn(TAG, "BtConnection.bleCharacteristicRead: " +
				               "Failed to read characteristic: %s", characteristic.getUuid());
			} else {
				ALog.verbose(TAG, "BtConnection.bleCharacteristicRead: Waiting for read callback.");
			}
		}
	}
	
	
	// -------------------------------------------------------------------
	 // Enable additional characteristic change notification
	 // -------------------------------------------------------------------
	public boolean setCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (characteristic == null) {
				return false;
			}
			
			ALog.verbose(TAG, "BtConnection.bleCharacteristicNotify: %s, %s", characteristic, enable ? "enabled" : "disabled");
			// Both steps are needed: setCharacteristicNotification enables delivery locally, and
			// the client configuration descriptor write asks the device to send.
			gatt.setCharacteristicNotification(characteristic, enable);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
					BleServices.CLIENT_CONFIG_DESCRIPTOR_UUID);
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			// Completion arrives in onGattDescriptorWrite, which sends the next queued request.
			boolean result = gatt.writeDescriptor(descriptor);
			if (!result) {
				ALog.warn(TAG, "BtConnection.bleCharacteristicNotify: " +
				               "Failed to write update notification descriptor.");
			}
			return result;
		}
		return false;
	}
	
	// -------------------------------------------------------------------
	 // Get Bluetooth Gatt Characteristic
	 // -------------------------------------------------------------------
	public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID charUuid) {
		BluetoothGattCharacteristic result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothGattService service = gatt.getService(serviceUuid);
			if (service != null) {
				result = service.getCharacteristic(charUuid);
			}
		} else {
			ALog.warn(TAG, "BtConnection.getBleCharacteristic: " +
			               "Request for BLE Characteristic from SDK %d",
			          Build.VERSION.SDK_INT);
		}
		
		return result;
	}
	
   // -------------------------------------------------------------------
	 // Check if specified service is provided by GATT Server on the
	 // connected device.
	 // -------------------------------------------------------------------
	public boolean hasService(UUID serviceUuid) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Needs a non-null gatt. Returns false for a service the device lacks or when services
			// are not yet discovered.
			BluetoothGattService service = this.gatt.getService(serviceUuid);
			result = (service != null);
		} else {
			ALog.warn(TAG, "BtConnection.hasBleService: " +
			              "Request for BLE Characteristic from SDK %d",
			          Build.VERSION.SDK_INT);
			result = false;
		}
		
		return result;
	}
	
	// -------------------------------------------------------------------
	 // General interface methods
	 // -------------------------------------------------------------------
	@Override
	public String toString() {
		return(String.format("Bt Dev: %s}", btDevice));
	}
	
	
	/**
	 * One per RFCOMM connection, replaced by connect() and stopped by disconnect().
	 */
	private class ReceiveThread extends Thread {
		// -------------------------------------------------------------------------
		// Thread to establish and handle connections
		// -------------------------------------------------------------------------
		private BluetoothSocket socket;
		private InputStream inputStream;
		private volatile boolean cancelled;
		
		private void closeSocket() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ex) {
				ALog.warn(TAG, String.format("ReceiveThread.closeSocket: " +
						"Failed to close socket to %s.", device), ex);
			}
		}
		
		@Override
		public void run() {
			ALog.info(TAG, "ReceiveThread.run: Device: %s", device);
			setName(String.format("BtRxThread_%s", device.getAddress()));
			
			// Each pass opens a new socket and reads until the link drops. The thread ends when
			// connectSocket fails or connectRequested is cleared.
			do {
				
				// Connect to Bluetooth Device if requested to do so
				if (connectRequested && !cancelled) {
					// A false result ends this thread; only connect() starts a new one.
					if (!connectSocket()) {
						// Terminating Receive thread because the connection could not be opened
						ALog.verbose(TAG, "ReceiveThread.run: Exiting thread.");
						closeSocket();
						return;
					}
					
					// Receive loop which exits only when thread is cancelled
					// or connection is lost.
					readLoop();
					closeSocket();
				}

				// Loop indefinitely if thread is not cancelled
				// This allows to eliminate a Timer and corresponding complexity
				// for re-instantiating the thread in case of connection loss.
			} while (connectRequested && !cancelled);
		}

		// -------------------------------------------------------------------
		 // Receive loop. Indefinite read loop until connection is lost.
		 // -------------------------------------------------------------------
		private void readLoop() {
			byte[] buffer = new byte[1024];
			try {
				do {
					
					// Read first available byte in blocking read
					int readByte = inputStream.read();
					if (readByte < 0) {
						ALog.info(TAG, "ReceiveThread.btRead: " +
						               "Reached EndOfStream. Connection to device %s was lost.", device);
						// Receive thread terminates when connection is lost.
						// It is on connection Manager to restart the thread and establish
						// new connection.
						break;
					}
					buffer[0] = (byte) readByte;
					
					// Read the rest without blocking
					int available = inputStream.available();
					if (available <= 0) {
						// The same buffer is reused on every pass. Listeners must copy what they
						// keep before returning, and only the first dataLen bytes are valid.
						notifyObserversDataReceived(buffer, 1);
					} else {
						// Don't read more than buffer can hold
						if (available > buffer.length - 1) {
							// Index 0 already holds the first byte, leaving 1023 slots. Example:
							// 1500 available bytes are cut to 1023 and listeners get 1024 bytes;
							// the rest comes on later passes.
							available = buffer.length - 1;
						}
						
						// Second read would use blocking, so we read only available data
						available = inputStream.read(buffer, 1, available);
						if (available < 0) {
							ALog.info(TAG, "ReceiveThread.btRead: " +
							               "Reached EndOfStream. Connection to device %s was lost.", device);
							// Receive thread terminates when connection is lost.
							// It is on connection Manager to restart the thread and establish
							// new connection.
							break;
						}
						notifyObserversDataReceived(buffer, available + 1);
					}
					
					// Terminate thread if it is cancelled
				} while (connectRequested);
				ALog.verbose(TAG, "ReceiveThread.btRead: Thread exit requested.");
			} catch (IOException ex) {
				ALog.warn(TAG, String.format("ConnectedThread.btRead: " +
				                             "Connection to device %s was lost.", device), ex);
			}
			
			ALog.info(TAG, "ReceiveThread.btRead: Terminating thread.");
			// Reached on end of stream, on an IOException or when connectRequested was cleared.
			// run() then reconnects if connectRequested is still true.
			setConnectionState(ConnectionState.DISCONNECTED);
		}

		// -------------------------------------------------------------------
		 // Open BT connection in thread loop. Will exit when connection goes
		 // through or thread is cancelled.
		 // -------------------------------------------------------------------
		private boolean connectSocket() {
			BluetoothSocket tmp;
			
			setConnectionState(ConnectionState.CONNECTING);
			
			// Holds the socket kind as a label until a socket exists. The error log below prints
			// it only when socket creation throws, so it shows the label then.
			Object socketType = (secure) ? "Secure" : "Insecure";
			
			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			try {
				if (secure) {
					tmp = device.createRfcommSocketToServiceRecord(rfcommUuid);
					socketType = tmp;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					tmp = device.createInsecureRfcommSocketToServiceRecord(rfcommUuid);
					socketType = tmp;
				} else {
					ALog.warn(TAG, "ReceiveThread.btConnect: Insecure sockets not supported on SDK%d",
					              Build.VERSION.SDK_INT);
					return false;
				}
			} catch (IOException ex) {
				ALog.error(TAG, String.format("ReceiveThread.btConnect: Failed to create %s socket.",
				              socketType), ex, true);
				return false;
			}
			
			// Make tmp socket the class member socket.
			socket = tmp;
			
			// Make connection attempts. If connection does not succeed on any of the attempts
			// we log warning, set connection state to DISCONNECTED and exit the thread.
			int attempt = 0;
			// attempt runs from 0 to 3: up to four connect() calls, with a 500 ms pause after each
			// of the first three failures, so at least 1.5 s pass before giving up.
			while (true) {
				
				// Let this method return with error
				// if we have run out of connect attempts.
				if (attempt > 3 || cancelled) {
					return false;
				}
				
				// Handle any errors thrown while connecting to the socket.
				try {
					if (socket == null) {
						ALog.verbose(TAG, "ReceiveThread.btConnect: Connect attempt %d to %s failed.",
						             attempt, device);
						return false;
					}
					
					// Make a connection attempt. This is a blocking call and will only return
					// on a successful connection or an exception
					socket.connect();
					
					break;
				} catch (Exception ex) {
					ALog.info(TAG, String.format("ReceiveThread.run: Error connecting to %s.",
					             device), ex);
					
					// If connection attempt failed
					if (attempt < 3) {
						OsTools.sleep(500);
						attempt++;
						continue;
					}
					
					ALog.warn(TAG, "ReceiveThread.btConnect: Failed to connect to BT Device %s.",
					              device);
					// This is the only false return here that sets DISCONNECTED itself. The others
					// leave the CONNECTING state set above.
					setConnectionState(ConnectionState.DISCONNECTED);
					return false;
				}
			}

			// outputStream is the field write() uses, so write() works only from here on.
			// CONNECTED is set only after both streams exist, so a listener reacting to it can
			// write at once.
			try {
				// Get input and output streams for talking over BT
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			} catch (IOException ex) {
				ALog.error(TAG, String.format("ConnectedThread.ConnectedThread: " +
						              "Failed to obtain Input/Output streams for BT device %s. " +
						              "Terminating thread.",
						device.getAddress()), ex);
				return false;
			}

			// We got here - connection succeeded and streams are available.
			setConnectionState(ConnectionState.CONNECTED);
			
			return true;
		}
		
		// -------------------------------------------------------------------
		 // Cancel the thread loop
		 // -------------------------------------------------------------------
		public void cancel() {
			ALog.info(TAG, "ReceiveThread.cancel: Cancelling receive thread for %s...", device);
			cancelled = true;
			try {
				// Closing the socket ends a blocking connect() or read() in the receive thread
				// with an exception. Before the thread has made its socket there is none to close.
				if (socket != null)
					socket.close();
				ALog.info(TAG, "ReceiveThread.cancel: BT connection closed.");
			} catch (IOException ex) {
				ALog.error(TAG, String.format("ReceiveThread.cancel: " +
						              "Failed to close socket to %s.",
						device), ex);
			}
		}
		
	}

	/**
	 * Reconnects GATT in the background after a failed or dropped connect, one attempt at a time,
	 * each waiting for the GATT state callback.
	 */
	private class RetryThread extends Thread {
		
		volatile boolean retrying = true;
		
		@Override
		public void run() {
			// context is set only by connectGatt; without it no GATT connect can be made.
			if (context == null) {
				ALog.info(TAG, "BleConnectThread.run: Cannot connect to Device: %s. No Context defined.", device);
				return;
			}
			ALog.info(TAG, "BleConnectThread.run: Device: %s", device);
			setName(String.format("BleGattRetryThread_%s", device.getAddress()));
			
			// Retry to connect for specified number of times or until
			// connection attempt is successful.
			int attempt = 0;
			// Runs until connected, until cancel() is called, or until connectRequested is
			// cleared.
			while (retrying && connectRequested) {
				attempt++;
				// Handle any errors thrown while connecting to the socket.
				try {

					// Disconnect old connection, cancel GATT Client and
					// Open new connection
					closeGatt();
					// retryThread is still set while this thread runs, so a failed connectGatt
					// here does not start a second retry thread.
					connectGatt(context, autoConnect);

					// Wait for indication that the connect attempt has been processed by GATT
					long elapsedTime;
					do {
						synchronized(retryLock) {
							// Wakes on the pulse from onGattConnectionStateChange, or after at
							// most 100 ms. A cancel() or a cleared connectRequested is therefore
							// seen within about 100 ms even if GATT stays silent.
							retryLock.wait(100);
						}
						// elapsedTime stays 0 until a GATT connection-state callback moves
						// lastEventTime past connectStartTime, because connectGattInt sets both to
						// the same instant. Example: a start at 5000 ms and a callback at 5420 ms
						// give 420, which ends the wait.
						elapsedTime = lastEventTime - connectStartTime;
						if (! (retrying && connectRequested) ) {
							ALog.verbose(TAG, "BleConnectThread.run: Thread requested to exit...");
							return;
						}
					} while (elapsedTime <= 0);
					
					// We received connect OK or fail callback from GATT. Check status before continuing
					if (state == ConnectionState.DISCONNECTED) {
						// Reached when the callback reported a disconnect. The loop tries again at
						// once, with no pause.
						ALog.verbose(TAG, "BleConnectThread.run: Failed to connect to device in %dms", elapsedTime);
					} else {
						// Connect successful. Exit thread loop
						ALog.verbose(TAG, "BleConnectThread.run: Connect attempt %d to %s succeeded.",
								attempt, device);
						// Any state other than DISCONNECTED counts as success, including
						// CONNECTING, which the connected callback leaves unchanged.
						return;
					}
				} catch (Exception ex) {
					// Only exceptions count toward this limit. After ten of them, with 1 s pauses
					// between, the thread gives up.
					if (attempt < 10) {
						OsTools.sleep(1000);
					} else {
						ALog.warn(TAG, "BleConnectThread.run: Giving up attempt to connect to BT Device %s.", device);
						return;
					}
				}
			}
			ALog.verbose(TAG, "BleConnectThread.run: Thread requested to exit.");
		}
		
		// -------------------------------------------------------------------
		 // Cancel the thread loop
		 // -------------------------------------------------------------------
		public void cancel() {
			ALog.info(TAG, "BleConnectThread.cancel: Cancelling connect thread for %s...", device);
			retrying = false;
		}
	
	}
	
	/**
	 * One pending notification change, taken from notifyQueue in the order it was added.
	 */
	private class NotifyRequest {
		
		BluetoothGattCharacteristic characteristic;
		boolean enable;
		
		public NotifyRequest(BluetoothGattCharacteristic characteristic, boolean enable) {
			this.characteristic = characteristic;
			this.enable = enable;
		}
	}
}
