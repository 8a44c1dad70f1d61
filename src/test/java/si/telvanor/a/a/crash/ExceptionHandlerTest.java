/*
 * Checks the crash reporter end to end: after ExceptionHandler.register, an exception thrown on a
 * new thread must be written as a dump under the temporary data directory and still reach the
 * default handler that was installed before registration. A second registration is expected to
 * post stored dumps over HTTP and delete them, or to leave them untouched when nothing answers.
 * setUp installs a recording default handler before any register call, so ExceptionHandler finds
 * it and hands on to it. The HTTP proxy properties start out pointing at a closed port, so an
 * upload can only succeed where a test re-points them at a listening ReportCollector.
 */
package si.telvanor.a.a.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.FeatureInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import si.telvanor.util.FileSystem;
import stubs.crashreports.ReportCollector;

/** The upload goes to the unchanged REPORT_URL; http.proxyHost/Port point it at this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExceptionHandlerTest {

    /**
     * A fresh root per test, so dumps written by one test never show up in another's dumpFiles().
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The JVM-wide default handler from before the test, put back in tearDown so other tests see
     * the usual one.
     */
    private Thread.UncaughtExceptionHandler saved;
    /**
     * Reaches zero once the recording handler has run; crash() blocks on it, which also makes
     * handedOnThrowable, written on the crashing thread, visible to the test thread.
     */
    private final CountDownLatch handedOn = new CountDownLatch(1);
    private Throwable handedOnThrowable;
    private File dumps;

    @Before
    public void setUp() throws Exception {
        FeatureInfo bluetooth = new FeatureInfo();
        bluetooth.name = "android.hardware.bluetooth";
        // Reported in the dump's HwFeatures line and in the report's hw_features, which both
        // assertions expect to end with this name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(bluetooth);
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was there before ExceptionHandler registers.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { handedOnThrowable = e; handedOn.countDown(); });
        // register() builds its dump path from this directory, so dumps land in
        // tmp/Vendor/crashdump, the directory watched below.
        FileSystem.setCurrDataDir(tmp.getRoot().getPath());
        dumps = new File(tmp.getRoot(), "Vendor/crashdump");
        // The default is a port with no listener, so any upload attempt fails unless a test points
        // the proxy at a collector.
        proxyTo(closedPort());
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        // System properties outlive the test, so the proxy settings are removed to keep them from
        // reaching other tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void uncaughtExceptionWritesDumpAndHandsOn() throws Exception {
        register();
        Throwable thrown = crash();

        // The very same instance must be handed on, not a copy or a wrapper.
        assertSame(thrown, handedOnThrowable);
        File[] files = dumpFiles();
        assertEquals(1, files.length);
        // Dump names begin with the package name and version, "si.telvanor.ballistic.lite" and
        // "1.0".
        assertTrue(files[0].getName().startsWith("si.telvanor.ballistic.lite-1.0-"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        // Expected dump layout: OS release, model, the HwFeatures line, the exception's toString,
        // then stack frames each indented as "  at ".
        assertEquals(Build.VERSION.RELEASE, lines.get(0));
        assertEquals(Build.MODEL, lines.get(1));
        assertTrue(lines.get(2).matches("HwFeatures: locale: .*, android.hardware.bluetooth"));
        assertEquals("java.lang.IllegalStateException: boom", lines.get(3));
        assertTrue(lines.get(4).startsWith("  at "));
    }

    @Test
    public void nextRegistrationPostsDumpsAndDeletesThem() throws Exception {
        register();
        crash();
        File stored = tmp.newFolder("reports");
        ReportCollector collector = new ReportCollector(0, stored);
        collector.start();
        try {
            // The collector's port is only known after start(), so the proxy is re-pointed before
            // the second register() that picks up the dump.
            proxyTo(collector.getPort());
            register();
            awaitSubmit();
        } finally {
            // Stopped in finally so a failing submit does not leave the collector running.
            collector.stop();
        }

        // A successful post removes every dump file.
        assertEquals(0, dumpFiles().length);
        File[] reports = stored.listFiles();
        assertEquals(1, reports.length);
        Properties report = new Properties();
        // Each stored report is read as a UTF-8 properties file of key=value pairs.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(reports[0]), StandardCharsets.UTF_8)) {
            report.load(in);
        }
        assertEquals("si.telvanor.ballistic.lite", report.getProperty("package_name"));
        assertEquals("1.0", report.getProperty("package_version"));
        assertEquals(Build.MODEL, report.getProperty("phone_model"));
        assertEquals(Build.VERSION.RELEASE, report.getProperty("android_version"));
        assertTrue(report.getProperty("hw_features").matches("locale: .*, android.hardware.bluetooth"));
        assertTrue(report.getProperty("stacktrace").startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void dumpStaysWhenNoCollectorListens() throws Exception {
        register();
        crash();
        File dump = dumpFiles()[0];
        String content = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);

        register();
        awaitSubmit();

        // The same bytes after the failed upload show the dump was neither deleted nor rewritten;
        // readAllBytes would throw if the file were gone.
        assertEquals(content, new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));
    }

    /** As MainActivity.initCrashReporter calls it. */
    private void register() {
        // Builds the path from "Vendor" and "/crashdump/", the same arguments MainActivity passes.
        String filePath = FileSystem.buildPath(FileSystem.getCurrDataDir(), "Vendor", "/crashdump/");
        ExceptionHandler.register(RuntimeEnvironment.getApplication(), filePath);
    }

    /** Throws on a thread of its own and waits until the previous handler got the exception. */
    private Throwable crash() throws InterruptedException {
        IllegalStateException boom = new IllegalStateException("boom");
        // The lambda throws the prepared exception, so crash() can return the exact instance that
        // the handlers must pass along.
        new Thread(new ThreadGroup("crashing"), () -> { throw boom; }).start();
        // Fails the test instead of hanging if the exception never reaches the recording handler
        // within 30 seconds.
        assertTrue(handedOn.await(30, TimeUnit.SECONDS));
        return boom;
    }

    private static void awaitSubmit() throws InterruptedException {
        // Only live threads are listed, so a submit thread that has already finished is skipped
        // and the loop returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("CrashDumpSubmitThread")) t.join(30000);
        }
    }

    private File[] dumpFiles() {
        // Only files ending in ".crashdump" count as dumps.
        return dumps.listFiles((dir, name) -> name.endsWith(".crashdump"));
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the OS pick a free port; try-with-resources closes the socket on return, so
        // nothing is listening on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
