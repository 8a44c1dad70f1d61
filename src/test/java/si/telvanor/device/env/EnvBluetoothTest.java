/*
 * Tests EnvManager on top of BtDeviceManager with one bonded shadow device. start() sets the
 * device type, creates and initializes both managers, and registers a listener that records
 * connection changes and measurements in thread-safe lists. BLE tests connect, offer
 * device-information and pressure services on the newest GATT, and fire connection and
 * notification callbacks by hand. The classic test reaches the RFCOMM socket by reflection, reads
 * the poll the app writes and feeds it text lines. tearDown calls env.cleanup so no connection or
 * thread carries into the next test.
 */
package si.telvanor.device.env;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import si.telvanor.ble.protocol.weatherflow.BleProtocol;
import si.telvanor.ble.protocol.weatherflow.KestrelProtocol;
import si.telvanor.bluetooth.BleServices;
import si.telvanor.bluetooth.BtConnection;
import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.env.message.Measurement;

/**
 * Weather meters through BtDeviceManager and EnvManager, with Robolectric's Bluetooth shadows as
 * the meter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvBluetoothTest {
	static final String MAC = "00:11:22:33:44:55";

	/**
	 * CopyOnWriteArrayList, because on the classic path the receive thread adds readings while the
	 * test thread polls and reads them.
	 */
	final List<Measurement> measurements = new CopyOnWriteArrayList<>();
	final List<Boolean> connections = new CopyOnWriteArrayList<>();
	Application app;
	BluetoothAdapter adapter;
	BluetoothDevice device;
	BtDeviceManager btManager;
	EnvManager env;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("Meter");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	/**
	 * Called at the start of each test rather than in setUp, so each test sets its device type
	 * before the managers are built.
	 */
	void start(int type) {
		shadowOf(device).setType(type);
		btManager = new BtDeviceManager();
		btManager.init(app);
		env = new EnvManager();
		env.init(null, btManager);
		env.addListener(new EnvListener() {
			@Override
			public void onDeviceConnectionChanged(EnvDevice d, boolean connected) {
				connections.add(connected);
			}

			@Override
			public void onMeasurement(BleProtocol protocol, Measurement m) {
				measurements.add(m);
			}
		});
	}

	@After
	public void tearDown() {
		if (env != null) {
			env.cleanup();
		}
	}

	static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid, byte[] value) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		ch.addDescriptor(new BluetoothGattDescriptor(BleServices.CLIENT_CONFIG_DESCRIPTOR_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		ch.setValue(value);
		service.addCharacteristic(ch);
		return ch;
	}

	/** A Drop meter on the gatt: model number in Device Information, station pressure in bar * 10^4. */
	static BluetoothGattCharacteristic offerDropServices(BluetoothGatt gatt) {
		BluetoothGattService di = new BluetoothGattService(BleServices.DI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic(di, BleServices.DI_STRING_2, "Drop D3".getBytes(StandardCharsets.US_ASCII));
		BluetoothGattService drop = new BluetoothGattService(KestrelProtocol.DROP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Status 7 (present, active, valid), then 10000 = 1.0000 bar.
		BluetoothGattCharacteristic pressure = characteristic(drop, KestrelProtocol.STATION_PRESSURE, new byte[] {7, 0x10, 0x27});
		shadowOf(gatt).addDiscoverableService(di);
		shadowOf(gatt).addDiscoverableService(drop);
		return pressure;
	}

	/**
	 * Each connect opens a new GATT on the device, so the last one is the current connection.
	 */
	static BluetoothGatt lastGatt(BluetoothDevice device) {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}

	/** Connect, discover, read device info, subscribe; a notification becomes a Measurement in mbar. */
	@Test
	public void bleMeterStreamsMeasurements() {
		start(BluetoothDevice.DEVICE_TYPE_LE);
		// connectToDevice returns true once the attempt starts; the link counts as up only after
		// the connection callback below.
		assertTrue(env.connectToDevice(MAC, BtDeviceManager.DeviceType.BLE, 1, 1000));
		BluetoothGatt gatt = lastGatt(device);
		BluetoothGattCharacteristic pressure = offerDropServices(gatt);
		// Discovery, the model-number read and the subscription all happen inside this callback
		// chain, since the checks below run without idling any looper.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

		assertEquals(ConnectionState.CONNECTED, env.getDeviceState(MAC));
		assertEquals(Collections.singletonList(true), connections);
		EnvDevice envDevice = env.getDevice(MAC);
		assertEquals("Drop D3", envDevice.getDevice().getDeviceInfo().getModelNumber());
		// The display name joins the model number and a bracketed type tag with a bar.
		assertEquals("Drop D3|[BLE Meter]", envDevice.getDisplayName());
		// The last bytes written to the GATT are the enable-notification value on the
		// client-config descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		// The first measurement comes from the pressure characteristic's initial value: 1.0000 bar
		// = 1000 mbar.
		assertEquals(1000f, measurements.get(0).getStationPressure(), 0.01f);

		pressure.setValue(new byte[] {7, (byte) 0x94, 0x27});   // 10132 = 1.0132 bar
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, pressure);
		// Each notification adds exactly one measurement.
		assertEquals(2, measurements.size());
		assertEquals(1013.2f, measurements.get(1).getStationPressure(), 0.01f);
	}

	/** After the link drops, connecting again leaves one EnvDevice listening: each reading comes once. */
	@Test
	public void reconnectAfterDropDeliversEachReadingOnce() {
		start(BluetoothDevice.DEVICE_TYPE_LE);
		env.connectToDevice(MAC, BtDeviceManager.DeviceType.BLE, 1, 1000);
		BluetoothGatt gatt = lastGatt(device);
		offerDropServices(gatt);
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// A non-success status with STATE_DISCONNECTED drops the link, after which the manager
		// keeps no state for the address.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		assertNull(env.getDeviceState(MAC));

		// What KestrelActivity.onResume does for a device it does not see connected.
		env.disconnectAll();
		env.connectToDevice(MAC, BtDeviceManager.DeviceType.BLE, 1, 1000);
		gatt = lastGatt(device);
		BluetoothGattCharacteristic pressure = offerDropServices(gatt);
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(ConnectionState.CONNECTED, env.getDeviceState(MAC));

		// Earlier readings are cleared so the count covers only this notification; a second
		// listening EnvDevice would make it 2.
		measurements.clear();
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, pressure);
		assertEquals(1, measurements.size());
	}

	/** Classic meter: KestrelProtocol's CR LF lines over RFCOMM, with its "S\r" polls going out. */
	@Test
	public void classicMeterParsesLinesAndPolls() throws Exception {
		start(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		// DeviceType.BT opens an RFCOMM connection, and the app starts writing its polls without
		// being asked.
		assertTrue(env.connectToDevice(MAC, BtDeviceManager.DeviceType.BT, 1, 200));
		// The socket is opened on the receive thread, so rfcommSocket waits for it.
		BluetoothSocket socket = rfcommSocket(btManager.getConnection(MAC));

		InputStream sent = shadowOf(socket).getOutputStreamSink();
		// Waits up to 200 × 10 ms = 2 s for the two poll bytes to reach the shadow socket's output
		// sink.
		for (int i = 0; i < 200 && sent.available() < 2; i++) {
			Thread.sleep(10);
		}
		byte[] poll = new byte[2];
		assertEquals(2, sent.read(poll));
		assertEquals("S\r", new String(poll, StandardCharsets.US_ASCII));
		assertEquals(ConnectionState.CONNECTED, env.getDeviceState(MAC));

		// A line of field names, a line of units, then a data line after a prompt; the parser
		// converts each value by its unit into the Measurement's metric fields.
		shadowOf(socket).getInputStreamFeeder().write(("DT,TP,RH,BP,AL,WS\r\ns,*C,%,inHg,ft,mph\r\n"
				+ "> S12:00,21.5,45,29.92,1000,10\r\n").getBytes(StandardCharsets.US_ASCII));
		Measurement m = awaitMeasurement();
		assertEquals(21.5f, m.getDryBulbTemp(), 0.01f);
		assertEquals(45f, m.getRelativeHumidity(), 0.01f);
		// 29.92 inHg ≈ 1013.2 mbar, 1000 ft × 0.3048 = 304.8 m and 10 mph ≈ 4.47 m/s.
		assertEquals(1013.2f, m.getBarometricPressure(), 0.1f);
		assertEquals(304.8f, m.getAltitude(), 0.01f);
		assertEquals(4.47f, m.getWindSpeed(), 0.01f);
	}

	/**
	 * Polls every 10 ms for up to 2 s because classic readings arrive on another thread, and fails
	 * if none came.
	 */
	Measurement awaitMeasurement() throws InterruptedException {
		for (int i = 0; i < 200 && measurements.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertFalse(measurements.isEmpty());
		return measurements.get(0);
	}

	/** The socket that BtConnection's receive thread opened (it keeps it to itself). */
	static BluetoothSocket rfcommSocket(BtConnection conn) throws Exception {
		// Reads BtConnection's private receiveThread field and that thread's socket field by
		// reflection, so renaming either field breaks this helper.
		Field threadField = BtConnection.class.getDeclaredField("receiveThread");
		threadField.setAccessible(true);
		Object thread = threadField.get(conn);
		Field socketField = thread.getClass().getDeclaredField("socket");
		socketField.setAccessible(true);
		// The socket field is set only once the thread has opened it, so it is polled for up to 2
		// s.
		for (int i = 0; i < 200 && socketField.get(thread) == null; i++) {
			Thread.sleep(10);
		}
		BluetoothSocket socket = (BluetoothSocket) socketField.get(thread);
		assertNotNull(socket);
		return socket;
	}
}
