/*
 * Feeds KestrelProtocol a hand-built DERIVED_MEASUREMENTS_1 value and checks that a field holding
 * the not-available marker decodes to null while the neighbouring pressure field still decodes.
 */
package si.telvanor.ble.protocol.weatherflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import si.telvanor.env.message.Measurement;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KestrelProtocolTest {

	/** A K5 24-bit field holding the "not available" marker 0x800001 gives no value. */
	@Test
	public void k5NotAvailableMarkerGivesNull() {
		byte[] value = new byte[20];
		value[4] = 0x01; value[5] = 0x00; value[6] = (byte) 0x80;   // altitude: 0x800001
		value[7] = (byte) 0x94; value[8] = 0x27;                     // barometric pressure: 1013.2 mbar
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(KestrelProtocol.DERIVED_MEASUREMENTS_1, 0, 0);
		ch.setValue(value);

		// parseCharacteristic returns a general type that is a Measurement for this
		// characteristic; each field decodes on its own, so one missing value leaves the others
		// intact.
		Measurement m = (Measurement) new KestrelProtocol().parseCharacteristic(ch);
		assertNull(m.getAltitude());
		assertEquals(1013.2f, m.getBarometricPressure(), 0.01f);
	}
}
