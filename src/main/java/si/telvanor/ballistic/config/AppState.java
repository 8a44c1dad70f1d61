/*
 * Holds the app settings (menu mode, last exit time and config version) and moves them between
 * memory and XML. load reads a file and loadFromAssets reads the bundled asset; both parse with
 * DOM and pass the document to loadDocument. That checks the root element, then hands each
 * app_state element to loadAppState, which dispatches time and menu children to loadTime and
 * loadMenu. persist writes the same structure back by hand through persistAppState, so the written
 * format must match what the loaders expect. The loaded flag is shared by all paths: it blocks a
 * second load and is cleared only by cleanup.
 */
package si.telvanor.ballistic.config;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import si.telvanor.a.a.crash.Report;
import si.telvanor.util.FileSystem;
import si.telvanor.bt.log.ALog;

public class AppState {

    private final static String LOG_TAG = AppState.class.getName();

    /**
     * Value of the root's cfg_ver attribute; null until a document is read or when the attribute
     * is missing.
     */
    private String cfgVersion;

    /**
     * Set only by load, and persist writes to it, so persisting needs a prior load call.
     */
    private String configPath = null;

    private Context context;

    /**
     * Zero both initially and when a menu element lacks its mode attribute.
     */
    private int     menuMode = 0;
    private boolean loaded   = false;

    /**
     * Epoch milliseconds; starts at 0, so the first positive time passed to updateLastExitTime is
     * accepted.
     */
    private long lastAppExit;

    public void setContext(final Context context) {
        this.context = context;
    }

    /**
     * A new formatter is built per call and pinned to GMT, so the same millis give the same text
     * whatever the device time zone is.
     */
    public static String formatTime(final long millis) {
        final Date date = new Date(millis);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(date);
    }

    public Object getVersion() {
        return cfgVersion;
    }

    public int getMenuMode() {
        return menuMode;
    }

    public void setMenuMode(final int menuMode) {
        this.menuMode = menuMode;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Without forceUpdate the stored time only moves forward: with 5000 stored, 5000 is rejected
     * and 6000 is accepted. forceUpdate skips this check and allows going back. Synchronized so
     * two callers cannot interleave the compare and the write.
     */
    public synchronized void updateLastExitTime(final long lastAppExit, final boolean forceUpdate) {

        ALog.verbose(LOG_TAG, "AppConfig.updateLastExitTime:");

        if (forceUpdate) {
            ALog.warn(LOG_TAG, "AppConfig.updateLastExitTime: Force updating last exit time to: %s", AppState.formatTime(lastAppExit));
            this.lastAppExit = lastAppExit;
        }

        else {

            if (lastAppExit > this.lastAppExit) {
                ALog.info(LOG_TAG, "AppConfig.updateLastExitTime: Updating last exit time to: %s", AppState.formatTime(lastAppExit));
                this.lastAppExit = lastAppExit;
            }

            else
                ALog.warn(LOG_TAG, "AppConfig.updateLastExitTime: Rejecting update of last exit time to: %s. Keeping: %s.",
                          AppState.formatTime(lastAppExit), AppState.formatTime(this.lastAppExit));
        }

    }

    /**
     * Only context, configPath and loaded are reset; menuMode, lastAppExit and cfgVersion keep
     * their values. Clearing loaded lets load or loadFromAssets run again, and loadFromAssets then
     * needs setContext first.
     */
    public void cleanup() {

        ALog.verbose(LOG_TAG, "AppConfig.AppState.cleanup: Invalidating settings...");
        context    = null;
        configPath = null;
        loaded     = false;
    }

    /**
     * When already loaded, nothing is read and the call returns true. Otherwise the result is the
     * loaded flag, which loadDocument sets only after walking the whole document.
     */
    public boolean load(final String configPath) {

        if (loaded) {
            ALog.warn(LOG_TAG, "AppConfig.AppState.load: Configuration already loaded! Reloading.");
        }

        else {

            // Stored before the existence check, so even a missing file leaves the path for a
            // later persist to create.
            this.configPath = configPath;

            final File configFile = new File(this.configPath);

            if (!configFile.exists()) {
                ALog.warn(LOG_TAG, "AppConfig.AppState.load: App Config could not be found.");
                return false;
            }

            ALog.verbose(LOG_TAG, "AppConfig.AppState.load: Loading App Config from: '%s'...", this.configPath);
            long startTime = System.currentTimeMillis();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                final Document document = builder.parse(configFile);
                // A wrong root or a bad number makes loadDocument return without setting loaded,
                // so load can still return false with no exception here.
                loadDocument(document);

            } catch (final Exception ex) {
                ALog.warn(LOG_TAG, "AppConfig.AppState.load: Failed to parse App Config.", ex);
                return false;
            }

            long loadingDuration = System.currentTimeMillis() - startTime;
            ALog.verbose(LOG_TAG, "AppConfig.AppState.load: App Config loaded in %dms", loadingDuration);
        }

        return loaded;
    }

    public void loadFromAssets() {

        // A repeat call is ignored instead of overwriting settings already read from the local
        // file.
        if (loaded) {
            ALog.warn(LOG_TAG, "AppConfig.AppState.loadFromAssets: Configuration already loaded! Aborting.");
            return;
        }

        if (context == null) {
            ALog.warn(LOG_TAG, "AppState.loadFromAssets: AppConfig not initialized. Aborting.");
            return;
        }

        ALog.verbose(LOG_TAG, "AppConfig.AppState.loadFromAssets: Loading App Config from Assets...");
        long startTime = System.currentTimeMillis();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder        builder;

        InputStream is = null;

        // Same file name as the local config, so the default asset and a persisted file share one
        // format.
        try {
            is = context.getAssets().open("config_sc.xml");

            builder = factory.newDocumentBuilder();

            final Document document = builder.parse(is);
            loadDocument(document);

        } catch (final Exception ex) {
            // Errors are only logged; the caller learns of failure through isLoaded, and the
            // timing below is logged in either case.
            ALog.warn(LOG_TAG, "AppConfig.AppState.loadFromAssets: Failed to load App Config from Assets.", ex);

        }

        finally {
            FileSystem.closeStream(is);
        }

        long loadingDuration = System.currentTimeMillis() - startTime;
        ALog.verbose(LOG_TAG, "AppConfig.AppState.loadFromAssets: App Config loaded in %dms", loadingDuration);
    }

    private boolean loadDocument(final Document document) {

        ALog.verbose(LOG_TAG, "AppConfig.AppState.loadAppState:");

        try {
            NodeList nodeList = document.getChildNodes();
            // Document children include comments, processing instructions and any doctype, so
            // anything beside the root element makes the file invalid.
            if (nodeList.getLength() != 1) {
                ALog.warn(LOG_TAG, "AppConfig.AppState.loadAppState: Invalid App Config file.");
                return false;
            }

            Node mainNode = nodeList.item(0);

            if (!mainNode.getNodeName().equals("sniper_calculator")) {
                ALog.warn(LOG_TAG, "AppConfig.AppState.loadAppState: Unexpected root node in config file.");
                return false;
            }

            NamedNodeMap attributes = mainNode.getAttributes();
            this.cfgVersion = XmlAttributes.getAttribute(attributes, "cfg_ver");

            nodeList = mainNode.getChildNodes();

            // Non-element children such as whitespace text are skipped; several app_state elements
            // are each applied in order, later values overwriting earlier ones.
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Node node = nodeList.item(i);

                if ((node.getNodeType() != Node.ELEMENT_NODE) || (!node.getNodeName().equals("app_state")))
                    continue;

                loadAppState(node);
            }
        }

        catch (final Exception ex) {
            ALog.error(LOG_TAG, "AppState.loadAppState:", ex);
            return false;
        }

        // Reached even when no app_state element exists; menuMode and lastAppExit then keep their
        // previous values.
        loaded = true;
        return true;
    }

    /**
     * Overwrites the whole file rather than appending. cfg_ver is set to the running app version,
     * so the next AppConfig.load sees this file as current. An empty version leaves the attribute
     * out, which then counts as outdated on load.
     */
    public void persist() {

        BufferedWriter bufferedWriter = null;
        FileWriter     fileWriter     = null;

        ALog.verbose(LOG_TAG, "AppState.persist: %s", configPath);

        try {
            FileSystem.createParentDirs(configPath);

            fileWriter     = new FileWriter(configPath, false);
            bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.append("<sniper_calculator");

            final String appVersion = Report.getVersionName();

            if (appVersion.equals("na"))
                ALog.warn(LOG_TAG, "AppState.persist: App Version is not available yet.");

            if (!TextUtils.isEmpty(appVersion)) {
                bufferedWriter.append(" cfg_ver=\"");
                bufferedWriter.append(appVersion);
                bufferedWriter.append("\"");
            }

            bufferedWriter.append(">\r\n");
            persistAppState(bufferedWriter);
            bufferedWriter.append("</sniper_calculator>");

        } catch (final Exception ex) {
            ALog.error(LOG_TAG, "AppState.persist: ", ex);

        }

        finally {
            // The buffered writer is closed first so its buffered text is flushed into the file
            // writer before that one closes.
            FileSystem.closeStream(bufferedWriter);
            FileSystem.closeStream(fileWriter);
        }
    }

    private void persistAppState(final BufferedWriter bufferedWriter) throws IOException {

        bufferedWriter.append("  <app_state>\r\n");

        ALog.verbose(LOG_TAG, "AppState.persistAppState: Persisting LastAppExit: '%s'", formatTime(lastAppExit));
        // Locale.US keeps the digits plain ASCII so Long.valueOf in loadTime can read them back,
        // e.g. menuMode 2 is written as mode="2".
        bufferedWriter.append(String.format(Locale.US, "    <time last_app_exit=\"%d\" />\r\n", lastAppExit));

        ALog.verbose(LOG_TAG, "AppState.persistAppState: Persisting menu mode: %d", menuMode);
        bufferedWriter.append(String.format(Locale.US, "    <menu mode=\"%d\" />\r\n", menuMode));

        bufferedWriter.append("  </app_state>\r\n");

    }

    /**
     * Only time and menu elements are handled; other elements are ignored, and a missing one
     * leaves its field unchanged.
     */
    private void loadAppState(final Node containerNode) {

        final NodeList nodeList = containerNode.getChildNodes();

        Node node;

        String nodeName;

        for (int i = 0; i < nodeList.getLength(); i++) {

            node = nodeList.item(i);

            if (node.getNodeType() != Node.ELEMENT_NODE) continue;

            nodeName = node.getNodeName();

            if (nodeName.equals("time")) loadTime(node);

            else if (nodeName.equals("menu")) loadMenu(node);
        }

        ALog.verbose(LOG_TAG, "AppState.loadAppState: Loaded AppState: %s", this);
    }

    private void loadMenu(final Node node) {
        final NamedNodeMap attrs = node.getAttributes();
        String value = XmlAttributes.getAttribute(attrs, "mode");

        if (value == null) {
            ALog.warn(LOG_TAG, "TimeState.load: Menu was not defined. Defaulting to detection.");
            menuMode = 0;
        }

        else menuMode = Integer.valueOf(value);

        // Also marks the state loaded, even before loadDocument finishes.
        loaded = true;
    }

    private void loadTime(final Node node) {

        final NamedNodeMap attrs = node.getAttributes();
        String value = XmlAttributes.getAttribute(attrs, "last_app_exit");

        if (value == null) {
            ALog.warn(LOG_TAG, "TimeState.load: Last App Exit time was not defined. Defaulting to now.");
            // Defaulting to now means that a later non-forced updateLastExitTime with an earlier
            // time is rejected.
            lastAppExit = System.currentTimeMillis();
        }

        else lastAppExit = Long.valueOf(value);
    }

}
