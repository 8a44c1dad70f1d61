/*
 * Drives the meter screen (KestrelActivity) and the device list (DeviceListActivity) through
 * Robolectric's Bluetooth shadows. setUp declares Bluetooth and BLE support and enables the
 * default adapter, and meter() names and types a remote device. Each test stores or picks a meter,
 * then calls Core.getInstance().init(app) before building an activity. The four tests cover
 * picking a meter from a scan, showing and saving readings from a fake K5 over GATT, connecting a
 * stored meter once Bluetooth turns on, and a dual-mode meter. tearDown stops discovery and cleans
 * up the environment manager, because the Core singleton outlives each test.
 */
package si.telvanor.ballistic.kestrel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.ble.protocol.weatherflow.KestrelProtocol;
import si.telvanor.bluetooth.BleServices;

/**
 * The Kestrel screen and the meter list (started directly, as the lite build keeps them behind
 * its "Go Pro" dialog), with Robolectric's Bluetooth shadows as the meters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KestrelBluetoothTest {
	/**
	 * One address is used for BLE meters and the other for classic or dual-mode ones, so a test
	 * that creates both keeps them apart.
	 */
	static final String LE_MAC = "00:11:22:33:44:55";
	static final String BT_MAC = "00:11:22:33:44:66";

	Application app;
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both features are declared so the app treats classic and BLE as present; the adapter
		// starts enabled unless a test turns it off.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void tearDown() {
		// Core persists between tests, so its scan and meter connections are stopped here; the
		// null checks cover a Core whose managers were not set.
		Core core = Core.getInstance();
		if (core.getBluetoothManager() != null) {
			core.getBluetoothManager().cancelDeviceDiscovery();
		}
		if (core.getDeviceManager() != null && core.getDeviceManager().getEnvManager() != null) {
			core.getDeviceManager().getEnvManager().cleanup();
		}
	}

	/**
	 * Name and type are set on the shadow so the scan list and the connection code read them from
	 * the device.
	 */
	BluetoothDevice meter(String mac, String name, int type) {
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		return device;
	}

	/** Scan (classic and BLE), list what is found, pick one: KestrelActivity stores its address and type. */
	@Test
	public void pickedMeterIsStored() throws Exception {
		Core.getInstance().init(app);
		KestrelActivity kestrel = Robolectric.buildActivity(KestrelActivity.class).setup().get();
		// Pressing connect starts the device list for a result; the same intent later starts the
		// list and carries its result back to the screen.
		kestrel.findViewById(R.id.kestrel_conn_button).performClick();
		Intent listIntent = shadowOf(kestrel).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
		list.findViewById(R.id.button_scan).performClick();

		BluetoothDevice classic = meter(BT_MAC, "Kestrel 4500", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		// A classic device is reported the way the system does, by an ACTION_FOUND broadcast;
		// idling the main looper delivers it to the list's receiver.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic)
				.putExtra(BluetoothDevice.EXTRA_NAME, "Kestrel 4500"));
		ShadowLooper.idleMainLooper();

		// The scan interleaves classic and BLE every 10 s.
		java.util.Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
		// Polls for up to 150 × 100 ms = 15 s until the BLE scan has registered a callback, which
		// outlasts the 10 s classic phase.
		for (int i = 0; i < 150 && callbacks.isEmpty(); i++) {
			Thread.sleep(100);
			callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
		}
		BluetoothDevice drop = meter(LE_MAC, "Drop D3", BluetoothDevice.DEVICE_TYPE_LE);
		// The BLE device is handed straight to the registered scan callback.
		callbacks.iterator().next().onScanResult(ScanSettingsAllMatches(), new ScanResult(drop, null, -60, 0));
		ShadowLooper.idleMainLooper();

		ListView found = list.findViewById(R.id.new_devices);
		// The classic entry comes first; each entry is the name, a line break, then the address.
		assertEquals(2, found.getAdapter().getCount());
		assertEquals("Drop D3\n" + LE_MAC, found.getAdapter().getItem(1));
		// Clicking the BLE entry finishes the list with RESULT_OK.
		found.performItemClick(found.getAdapter().getView(1, null, found), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		// Returns the list's result intent to the screen, which stores the picked address and
		// device type in BallisticSettings.
		shadowOf(kestrel).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals(LE_MAC, BallisticSettings.getKestrelDeviceAddress(app));
		assertEquals(BluetoothDevice.DEVICE_TYPE_LE, BallisticSettings.getKestrelBtType(app));
	}

	static int ScanSettingsAllMatches() {
		return android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
	}

	/**
	 * Each characteristic is readable and notifiable and carries the client-config descriptor,
	 * which the app writes to turn notifications on.
	 */
	static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, byte[] value) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		ch.addDescriptor(new BluetoothGattDescriptor(BleServices.CLIENT_CONFIG_DESCRIPTOR_UUID, 0));
		ch.setValue(value);
		service.addCharacteristic(ch);
		return ch;
	}

	/**
	 * A K5 meter over BLE: its readings show on the screen (imperial display) and "set" writes them
	 * to the atmosphere the Atm tab and the calculator load.
	 */
	@Test
	public void bleReadingsAreShownAndSet() {
		// Imperial units and inHg decide the display strings checked below; commit writes them at
		// once, before Core and the screen read them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("measurment_unit", "Imperial")
				.putString("pressure_unit", "inHg").commit();
		BluetoothDevice k5 = meter(LE_MAC, "K5", BluetoothDevice.DEVICE_TYPE_LE);
		// The K5 is bonded and its address and LE type stored, so building the screen opens a GATT
		// connection to it.
		shadowOf(adapter).setBondedDevices(Collections.singleton(k5));
		Core.getInstance().init(app);
		BallisticSettings.setKestrelDeviceAddress(app, LE_MAC);
		BallisticSettings.setKestrelBtType(app, BluetoothDevice.DEVICE_TYPE_LE);
		KestrelActivity kestrel = Robolectric.buildActivity(KestrelActivity.class).setup().get();

		List<BluetoothGatt> gatts = shadowOf(k5).getBluetoothGatts();
		// The newest GATT is the one the screen's connection opened.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService di = new BluetoothGattService(BleServices.DI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// This model string is what the connect button shows once connected.
		characteristic(di, BleServices.DI_STRING_2, "K5 4500".getBytes(StandardCharsets.US_ASCII));
		BluetoothGattService k5Service = new BluetoothGattService(KestrelProtocol.K5_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Wind 4.470 m/s, 21.50 °C, globe, 45.00 %, 1013.2 mbar station pressure.
		BluetoothGattCharacteristic sensors = characteristic(k5Service, KestrelProtocol.SENSOR_MEASUREMENTS,
				new byte[] {(byte) 0x76, 0x11, 0x66, 0x08, 0, 0, (byte) 0x94, 0x11, (byte) 0x94, 0x27, 0, 0, 0, 0});
		// Altitude 500.0 m at offset 4.
		byte[] derived = new byte[20];
		derived[4] = (byte) 0x88; derived[5] = 0x13;
		BluetoothGattCharacteristic derived1 = characteristic(k5Service, KestrelProtocol.DERIVED_MEASUREMENTS_1, derived);
		shadowOf(gatt).addDiscoverableService(di);
		shadowOf(gatt).addDiscoverableService(k5Service);
		// Reporting the link as connected starts discovery of the offered services; idling lets
		// the app finish its reads and subscriptions.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		ShadowLooper.idleMainLooper();
		// The screen draws the latest notification, so each one is let through on its own.
		for (BluetoothGattCharacteristic ch : new BluetoothGattCharacteristic[] {derived1, sensors}) {
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
			ShadowLooper.idleMainLooper();
		}

		assertTrue(((TextView) kestrel.findViewById(R.id.kestrel_conn_button)).getText().toString().contains("K5 4500"));
		// 500 m / 0.3048 = 1640.4 ft, shown in whole feet.
		assertEquals("1640 ft", ((TextView) kestrel.findViewById(R.id.tv_alt_value)).getText().toString());
		// 1013.2 mbar is 29.92 inHg.
		assertEquals("29.92 inHg", ((TextView) kestrel.findViewById(R.id.tv_pressure_value_1)).getText().toString());
		assertEquals("45.0 %", ((TextView) kestrel.findViewById(R.id.tv_humidity_value)).getText().toString());

		// Set writes the displayed readings to the saved atmosphere, which loadFromSettings reads
		// back as the Atm tab and the calculator would.
		kestrel.findViewById(R.id.kestrel_set_button).performClick();
		Atmosphere atm = Atmosphere.loadFromSettings(app);
		assertEquals(1640, atm.getAltitude(false), 0.5);
		assertEquals(29.92, atm.getPressure(PressureUnit.inHg), 0.01);
		// 21.50 °C × 1.8 + 32 = 70.7 °F.
		assertEquals(70.7, atm.getTemperature(false), 0.05);
		assertEquals(45, atm.getHumidity(), 0.01);
		// 4.470 m/s is 10.0 mph.
		assertEquals(10.0, atm.getWindSpeed(false), 0.01);
	}

	/** At app start the stored meter is connected; with Bluetooth off, once Bluetooth turns on. */
	@Test
	public void appStartConnectsStoredMeterWhenBluetoothTurnsOn() {
		BluetoothDevice drop = meter(LE_MAC, "Drop D3", BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(adapter).setBondedDevices(Collections.singleton(drop));
		// The meter is bonded and stored, but Bluetooth is off when Core starts.
		shadowOf(adapter).setEnabled(false);
		BallisticSettings.setKestrelDeviceAddress(app, LE_MAC);
		BallisticSettings.setKestrelBtType(app, BluetoothDevice.DEVICE_TYPE_LE);

		Core.getInstance().init(app);
		// With the adapter off, init opens no GATT.
		assertTrue(shadowOf(drop).getBluetoothGatts().isEmpty());

		shadowOf(adapter).setEnabled(true);
		// The STATE_ON broadcast, once the looper is idled, leads to exactly one connection
		// attempt to the stored meter.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(drop).getBluetoothGatts().size());
	}

	/** A stored dual-mode meter, which no connection type fits, is not left "connecting": the screen opens. */
	@Test
	public void dualModeMeterIsNotLeftConnecting() {
		BluetoothDevice dual = meter(BT_MAC, "Kestrel", BluetoothDevice.DEVICE_TYPE_DUAL);
		shadowOf(adapter).setBondedDevices(Collections.singleton(dual));
		BallisticSettings.setKestrelDeviceAddress(app, BT_MAC);
		BallisticSettings.setKestrelBtType(app, BluetoothDevice.DEVICE_TYPE_DUAL);
		Core.getInstance().init(app);
		// Building the screen returns normally, and the environment manager then holds no state
		// for the dual-mode address, so nothing stays connecting.
		Robolectric.buildActivity(KestrelActivity.class).setup();
		assertNull(Core.getInstance().getDeviceManager().getEnvManager().getDeviceState(BT_MAC));
	}
}
