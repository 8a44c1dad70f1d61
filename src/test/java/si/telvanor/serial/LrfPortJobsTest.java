package si.telvanor.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import com.hoho.android.usbaccessory.serial.FtdiSerialAccessoryDriver;
import com.lanritor.NativeSerialPort;
import com.lanritor.SerialPortFinder;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.settings.LrfSettings;
import si.telvanor.crc.CRC16CCITT;
import si.telvanor.lrf.device.LrfDataListener;
import si.telvanor.lrf.device.LrfManager;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Raw;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.parser.LrfProtocol;
import si.telvanor.ballistic.BallisticApplication;
import si.telvanor.ballistic.CalcActivity;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.views.BallisticParameterView;

/** The port list, connecting an LRF, and what the code sends, through SerialManager and LrfManager as Core joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LrfPortJobsTest.App.class, shadows = LrfPortJobsTest.UsbWire.class)
public class LrfPortJobsTest {

    /** The app, whose Core each test starts itself once the devices are in place. */
    public static class App extends BallisticApplication {
        @Override
        public void onCreate() {
        }
    }

    /** Robolectric's connection shadow writes every bulk transfer out; this one also reads (nothing) and keeps control requests. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbWire extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream out = new ByteArrayOutputStream();
        static final List<int[]> control = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return -1;
            }
            synchronized (out) { out.write(buf, off, len); }
            return len;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            return bulkTransfer(ep, buf, 0, len, timeout);
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
            control.add(new int[] {type, request, value});
            return len;
        }
    }

    static final String MAC = "00:11:22:33:44:55";
    static final String BT_PATH = "/bt/" + MAC;

    Application app;
    BluetoothDevice lrf;
    UsbDevice usb;
    SerialManager serial;
    LrfManager lrfs;
    final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        UsbWire.out.reset();
        UsbWire.control.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        lrf = adapter.getRemoteDevice(MAC);
        shadowOf(lrf).setName("LRF");
        shadowOf(lrf).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(lrf)));

        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[] {data});
        usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6010, 0, 0, 0, "maker", "LRF cable", "1",
                new UsbConfiguration[] {config}, "s1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    public String getSerial(String pkg) { return "s1"; }
                });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);

        // The LRF chosen in the settings; Core joins the managers and DeviceManager connects to it.
        choose(BT_PATH, "newcon_1_0", "38400");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lrf_connection", true).commit();
        Core.getInstance().init(app);
        serial = Core.getInstance().getSerialManager();
        lrfs = Core.getInstance().getDeviceManager().getLrfManager();
        lrfs.addListener(new LrfDataListener() {
            public void onMeasurement(LrfProtocol source, Measurement m) { heard.add(m); }
            public void onStatus(LrfProtocol source, Status s) { heard.add(s); }
            public void onOptions(LrfProtocol source, Options o) { heard.add(o); }
            public void onRaw(LrfProtocol source, Raw r) { heard.add(r); }
        });
    }

    @After
    public void tearDown() {
        serial.cleanup();
    }

    void choose(String port, String typeKey, String baud) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lrf_port", port)
                .putString("lrf_type", typeKey).putString("lrf_bauds", baud).commit();
    }

    /** Another LRF chosen in the settings, connected as DeviceManager.initLrf does. */
    void connect(String port, int baud, String typeKey) {
        choose(port, typeKey, String.valueOf(baud));
        lrfs.connectToLrf(LrfSettings.getPort(app), LrfSettings.getBaudrate(app),
                LrfManager.parseDeviceKey(LrfSettings.getType(app)).getProtocolId());
    }

    BluetoothSocket socket() throws Exception {
        return lrf.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    void feed(byte[] bytes) throws Exception {
        shadowOf(socket()).getInputStreamFeeder().write(bytes);
        shadowOf(socket()).getInputStreamFeeder().flush();
    }

    void feed(String text) throws Exception {
        feed(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    Object next() throws InterruptedException {
        Object o = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing reached the listener", o);
        return o;
    }

    void assertMeasurement(float range, float azimuth, float elevation) throws InterruptedException {
        Measurement m = (Measurement) next();
        assertEquals(range, m.getRange(), 0.01f);
        assertEquals(azimuth, m.getAzimuth(), 0.01f);
        assertEquals(elevation, m.getElevation(), 0.01f);
    }

    static String nmea(String body) {
        int cs = 0;
        for (char c : body.toCharArray())
            cs ^= c;
        return String.format("$%s*%02X\r\n", body, cs);
    }

    static byte[] lrf7Measurement(String xml) {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[11 + data.length + 2];
        byte[] head = {0x59, (byte) 0xD9, 1, 11, (byte) (data.length >> 8), (byte) data.length, 0, 0, 0, 0x11, 0};
        System.arraycopy(head, 0, p, 0, 11);
        System.arraycopy(data, 0, p, 11, data.length);
        int crc = CRC16CCITT.checksum(p, 0, 11 + data.length, CRC16CCITT.Variant.XMODEM);
        p[p.length - 2] = (byte) (crc >> 8);
        p[p.length - 1] = (byte) crc;
        return p;
    }

    /** Whether the bytes that come out end with the expected ones within 5 s. */
    static boolean endsWith(InputStream in, byte[] expected) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (in.available() > 0)
                got.write(in.read());
            byte[] b = got.toByteArray();
            if (b.length >= expected.length && java.util.Arrays.equals(expected,
                    java.util.Arrays.copyOfRange(b, b.length - expected.length, b.length)))
                return true;
        }
        return false;
    }

    @Test
    public void portListHoldsUsbBluetoothAndNativePorts() {
        PortInfo usbPort = serial.getPort("/dev/bus/usb/001/002_0");
        assertEquals(PortType.USB_DEVICE, usbPort.getType());
        PortInfo btPort = serial.getPort(BT_PATH);
        assertEquals(PortType.BLUETOOTH, btPort.getType());
        assertEquals("LRF", btPort.getName());
        assertTrue(serial.getFilteredPorts().contains(usbPort));
        assertTrue(serial.getFilteredPorts().contains(btPort));
        for (String tty : new SerialPortFinder().getAllDevices()) {
            PortInfo nativePort = serial.getPort(tty.split("\\|")[1]);
            assertEquals(PortType.NATIVE, nativePort.getType());
            assertTrue(nativePort.getDevice() instanceof NativeSerialPort);
        }
    }

    @Test
    public void eachProtocolsPacketReachesTheListener() throws Exception {
        // The Calc tab listens too: the measurement sets its range, slope and heading.
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        feed(new byte[] {0x2A, 0x0C, 0x4E, 0x06, 0x40, 0x02, 0x0B, (byte) 0x80, 0x32, 0x0A, 0x0D});
        assertMeasurement(523f, 90f, -2.8125f);
        BallisticParameterView range = calc.findViewById(R.id.rangeparameter);
        for (int i = 0; i < 100 && range.getValue() != 523; i++) {   // the Calc tab hears it after this test's listener
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(523, range.getValue());
        assertEquals(-3, ((BallisticParameterView) calc.findViewById(R.id.slopeparameter)).getValue());
        assertEquals("E", ((Button) calc.findViewById(R.id.hdgButton)).getText().toString());

        // A sentence that gives no packet does not hold up the ones after it.
        connect(BT_PATH, 38400, "newcon_2_0");
        feed(nmea("PNCOE,1") + nmea("SNLRF,G,R,D,523.5,M,A,1600,M,I,-50,M"));
        assertMeasurement(523.5f, 90f, -2.8125f);

        // A sentence whose checksum field is broken is dropped.
        connect(BT_PATH, 38400, "newcon_3_0");
        feed("$SNLRF,G,R,D,111.0,M,A,10.0,M,I,1.0,M*ZZ\r\n" + nmea("SNLRF,G,R,D,523.5,M,A,90.0,M,I,-2.5,M"));
        assertMeasurement(523.5f, 90f, -2.5f);

        connect(BT_PATH, 19200, "fotona_4_0");
        feed("t0=523\r\nt1=0\r\nt2=0\r\nt3=0\r\nt4=0\r\nt5=0\r\nt6=0\r\nt7=0\r\ntar=1\r\nblr=0\r\nAZ=1600\r\nEL=32818\r\nrpt=1\r\n");
        assertMeasurement(523f, 90f, -2.8125f);

        // Protocol 5 passes its lines on as they are.
        connect(BT_PATH, 19200, "fotona_5_0");
        feed("D 523.5 m\r\n");
        assertEquals("D 523.5 m\r", ReflectionHelpers.getField(next(), "data"));

        connect(BT_PATH, 38400, "fotona_6_0");
        feed("*LF523.5C1600P50\u0004\r");
        assertMeasurement(523.5f, 90f, 2.8125f);

        connect(BT_PATH, 921600, "thermo_7_0");
        feed(new byte[] {0x59, (byte) 0xD9, 2, 11, 0, 0, 0, 0, 0, 0x20, 0, 0x5A, (byte) 0xB7});
        assertTrue(next() instanceof Status);
        feed(lrf7Measurement("<TargetingInfo><Distance>523.5</Distance><Heading>1.5707963</Heading>"
                + "<Elevation>-0.0436332</Elevation></TargetingInfo>"));
        assertMeasurement(523.5f, 90f, -2.5f);
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSentenceGarbledInTransitIsDropped() throws Exception {
        connect(BT_PATH, 38400, "newcon_3_0");
        String good = nmea("SNLRF,G,R,D,523.5,M,A,90.0,M,I,-2.5,M");
        feed(good.replace("523.5", "823.5") + good);
        assertMeasurement(523.5f, 90f, -2.5f);
    }

    @Test
    public void lrf7PacketShorterThanItsHeaderDoesNotStallTheOnesAfterIt() throws Exception {
        feed(new byte[] {0x2A, 0x0C, 0x4E, 0x06, 0x40, 0x02, 0x0B, (byte) 0x80, 0x32, 0x0A, 0x0D});
        next();
        connect(BT_PATH, 921600, "thermo_7_0");
        feed(new byte[] {0x59, (byte) 0xD9, 1, 5, 0, 0, 0, 0, 0, 0x11, 0});
        feed(lrf7Measurement("<TargetingInfo><Distance>100</Distance></TargetingInfo>"));
        assertEquals(100f, ((Measurement) next()).getRange(), 0.01f);
    }

    /** A write that fails on a USB accessory (unplugged) is not reported as sent. */
    @Test
    public void aFailedAccessoryWriteIsNotReportedAsSent() throws Exception {
        FtdiSerialAccessoryDriver driver = new FtdiSerialAccessoryDriver(new com.hoho.android.usbserial.a.a(null));
        FileOutputStream unplugged = new FileOutputStream(File.createTempFile("accessory", null));
        unplugged.close();
        driver.outputStream = unplugged;
        assertEquals(-1, driver.b().get(0).b(new byte[] {1}, 500));
    }

    @Test
    public void whatTheCodeSendsGoesOutOnThePort() throws Exception {
        // Protocol 7 over Bluetooth: an acknowledgement per measurement (once the first LRF's link is up).
        feed(new byte[] {0x2A, 0x0C, 0x4E, 0x06, 0x40, 0x02, 0x0B, (byte) 0x80, 0x32, 0x0A, 0x0D});
        next();
        connect(BT_PATH, 921600, "thermo_7_0");
        feed(lrf7Measurement("<TargetingInfo><Distance>100</Distance></TargetingInfo>"));
        next();
        assertTrue(endsWith(shadowOf(socket()).getOutputStreamSink(),
                new byte[] {0x59, (byte) 0xD9, 2, 11, 0, 0, 0, 0, 0, 0x11, 0, 0x6C, 0x13}));

        // Over USB serial: protocol 7 asks for the status; protocol 2 sets DTR, then asks for the status.
        String usbPath = "/dev/bus/usb/001/002_0";
        connect(usbPath, 921600, "thermo_7_0");
        connect(usbPath, 38400, "newcon_2_0");
        boolean dtr = false;
        for (int[] c : UsbWire.control)
            dtr |= c[0] == 0x21 && c[1] == 0x22 && (c[2] & 1) == 1;
        assertTrue("DTR", dtr);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {0x59, (byte) 0xD9, 1, 11, 0, 0, 0, 0, 0, 0x20, 0, 0x77, (byte) 0xF3});
        expected.write("$CCSNQ,RCS*22\r\n".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(expected.toByteArray(), UsbWire.out.toByteArray());
    }
}
