package si.telvanor.bt.log;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import si.telvanor.util.FileSystem;
import si.telvanor.util.Strings;

/**
 * This class provides information and warning logging services. <br/>
 * Lines are kept in memory until output to a log file is enabled with
 * {@link #logToFile(String)}.
 */
public final class ALog {

    private static final String TAG = ALog.class.getName();
    /**
     * Becomes true only after a file stream is open; from then on lines go to the file instead of
     * the memory buffer.
     */
    private static boolean redirectedToFile = false;
    /**
     * Lines are dropped only when this is false and no file is set up; while it is true, every
     * line is kept in the file or the buffer.
     */
    private static Boolean enabled = true;
    private static PrintStream logStream;
    private static String logFilePath;
    /**
     * Holds at most 5,000 lines before a file is set; the 5,001st line overwrites the oldest.
     */
    private static final RingBuffer<String> recentLines = new RingBuffer<>(5_000);

    /**
     * This file's version number.
     * 
     * @return version number
     */
    public static int getVersion() {
        return 5;
    }

    /**
     * Redirects logging output to given file. <br/>
     * Uses {@link System#setErr(PrintStream)}.
     * 
     * @param filePath
     *            path to file as {@link String}
     * @param append
     *            <code>true</code> to append log to file, <code>false</code>
     *            otherwise
     * @return <code>true</code> on success, <code>false</code> otherwise
     */
    private static boolean redirectOutputToFile(final String filePath, final boolean append) {
        // A failure to create the file is only warned about. The FileOutputStream below may still
        // create it, and only its failure makes this return false.
        try {
            final File file = new File(filePath);
            try {
                if (!file.exists())
                    if (!file.createNewFile())
                        warn(TAG, "ALog.redirectOutputToFile: Failed to create file for logging.");
            } catch (final IOException e) {
                error(TAG, "ALog.redirectOutputToFile: Failed to create file for logging.", e);
            }
            // With append true, lines from earlier runs stay in the file.
            final FileOutputStream fos = new FileOutputStream(filePath, append);
            logStream = new PrintStream(fos);
            // Anything the process writes to System.err also goes into the same file.
            System.setErr(logStream);
            return true;

        } catch (final FileNotFoundException e) {
            error(TAG, "ALog.redirectOutputToFile: ", e);
        }
        return false;
    }

    /**
     * Enables logging to the given file.
     * 
     * @param filePath
     *            path to log file
     */
    public static synchronized void logToFile(final String filePath) {
        // Messages logged while redirecting still go to the memory buffer, because
        // redirectedToFile is set only after the redirect returns. They are flushed into the file
        // below.
        logFilePath = filePath;
        if (!FileSystem.createParentDirs(logFilePath))
            error(TAG, "ALog.redirectOutputToFile: Could not create the folder for Logging: '%s'", logFilePath);
        else {
            redirectedToFile = redirectOutputToFile(logFilePath, true);
            if (!redirectedToFile)
                warn(TAG, "ALog.logToFile: Failed to direct log output to a log file.");
            else
                /* If there is anything in log, transfer it to permanent log now. */
                if (recentLines.size() > 0) {
                    // getBufferedLog empties the buffer, so these lines reach the file once,
                    // oldest first.
                    final String log = getBufferedLog();
                    logStream.print(log);
                }
        }
    }

    /**
     * Returns the log kept in memory and clears it.<br/>
     * 
     * @return log as {@link String}
     */
    public static String getBufferedLog() {
        // Lines come out oldest first, each followed by a newline. With no lines the result is an
        // empty string.
        final Object[] lines = recentLines.snapshotAndClear(true);
        // 48,000 is only the starting capacity; the builder grows for larger logs.
        final StringBuilder sb = new StringBuilder(48_000);
        for (final Object line : lines) {
            sb.append(line);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Verbose logging is disabled; does nothing.
     * 
     * @param message
     *            log message
     */
    public static void verbose(final String caller, final String message) {
    }

    /**
     * Verbose logging is disabled; does nothing.
     * 
     * @param format
     *            log message format
     * @param args
     *            format arguments
     */
    public static void verbose(final String caller, final String format, final Object... args) {
    }

    /**
     * @param message
     *            log message
     * @param e
     *            exception to log
     */
    public static void verbose(final String caller, final String message, final Throwable e) {
        // Delegates to the four-argument overload, which is empty, so this logs nothing either.
        verbose(caller, message, e, false);
    }

    /**
     * Verbose logging is disabled; does nothing.
     * 
     * @param message
     *            log message
     * @param withStack
     *            <code>true</code> to include stack trace in message
     */
    public static void verbose(final String caller, final String message, final Throwable e,
            final boolean withStack) {
    }

    /**
     * Verbose logging is disabled; does nothing.
     * 
     * @param format
     *            log message format
     * @param args
     *            format arguments
     */
    public static void verboseIf(final boolean condition, final String caller, final String format,
            final Object... args) {
    }

    /**
     * Debug logging is disabled; does nothing.
     * 
     * @param message
     *            log message
     */
    public static void debug(final String caller, final String message) {
    }

    /**
     * Writes warning message to log.
     * 
     * @param message
     *            log message
     */
    public static void warn(final String caller, final String message) {
        writeLog('W', caller, message);
    }

    /**
     * Writes warning message to log.
     * 
     * @param format
     *            log message format
     * @param args
     *            format arguments
     */
    public static void warn(final String caller, final String format, final Object... args) {
        writeFormattedLog('W', caller, format, args);
    }

    /**
     * Writes warning message and 1st line (top) of the exception stack trace
     * to log.
     * 
     * @param msg
     *            log message
     * @param e
     *            exception to log
     */
    public static void warn(final String caller, final String msg, final Throwable e) {
        warn(caller, msg, e, false);
    }

    /**
     * Writes warning message, 1st line (top) of the exception stack trace and
     * optionally the whole stack trace to log.
     * 
     * @param message
     *            log message
     * @param withStack
     *            <code>true</code> to include stack trace in message
     */
    public static void warn(final String caller, final String message, final Throwable e,
            final boolean withStack) {
        writeLogWithException('W', caller, message, e, withStack);
    }

    /**
     * Writes warning message to log if condition is met.
     * 
     * @param message
     *            log message
     */
    public static void warnIf(final boolean condition, final String caller, final String message) {
        if (condition)
            writeLog('W', caller, message);
    }

    /**
     * Informative logging is disabled; does nothing.
     * 
     * @param message
     *            log message
     */
    public static void info(final String caller, final String message) {
    }

    /**
     * Informative logging is disabled; does nothing.
     * 
     * @param format
     *            log message
     * @param args
     *            format arguments
     */
    public static void info(final String caller, final String format, final Object... args) {
    }

    /**
     * @param msg
     *            log message
     * @param e
     *            exception to log
     */
    public static void info(final String caller, final String msg, final Throwable e) {
        // Delegates to the empty four-argument overload, so nothing is logged.
        info(caller, msg, e, false);
    }

    /**
     * Informative logging is disabled; does nothing.
     * 
     * @param message
     *            log message
     * @param withStack
     *            <code>true</code> to include stack trace in message
     */
    public static void info(final String caller, final String message, final Throwable e,
            final boolean withStack) {
    }

    /**
     * Informative logging is disabled; does nothing.
     * 
     * @param message
     *            log message
     */
    public static void infoIf(final boolean condition, final String caller, final String message) {
    }

    /**
     * Writes error message to log if condition is met.
     * 
     * @param message
     *            log message
     */
    public static void errorIf(final boolean condition, final String caller, final String message) {
        if (condition)
            writeLog('E', caller, message);
    }

    /**
     * Writes error message to log.
     * 
     * @param message
     *            log message
     */
    public static void error(final String caller, final String message) {
        writeLog('E', caller, message);
    }

    /**
     * Writes error message to log.
     * 
     * @param format
     *            log message format
     * @param args
     *            format arguments
     */
    public static void error(final String caller, final String format, final Object... args) {
        writeFormattedLog('E', caller, format, args);
    }

    /**
     * Writes error message and exception error message to log.
     * 
     * @param message
     *            log message
     * @param e
     *            exception to log
     */
    public static void error(final String caller, final String message, final Throwable e) {
        error(caller, message, e, false);
    }

    /**
     * Writes error message, 1st line (top) of the exception stack trace and
     * optionally the whole stack trace to log.
     * 
     * @param message
     *            log message
     * @param deep
     *            <code>true</code> to include stack trace in message
     */
    public static void error(final String caller, final String message, final Throwable e,
            final boolean deep) {
        writeLogWithException('E', caller, message, e, deep);
    }

    /**
     * Writes log line to output.<br/>
     * Also logs the this line to file, if logging to file is enabled.
     */
    private static void writeLog(final char level, final String caller, final String message) {
        // Returns early only when there is neither a file nor enabled buffering.
        if (!redirectedToFile && !enabled)
            return;
        final String logLine;
        try {
            logLine = formatLogLine(level, message);

        } catch (final Exception e2) {
            // A formatting failure still leaves a trace. The raw message is emitted and sent to
            // the Android log at error level, whatever level was requested.
            final String failed = String.format(Locale.US, "Bad log line: %s", message);
            emitLine(failed);
            Log.e(caller, failed);
            return;
        }
        emitLine(logLine);
        // The Android log gets the full formatted line, timestamp included, as well as the file or
        // buffer.
        logToAndroid(level, caller, logLine);
    }

    /**
     * Writes log line to output.<br/>
     * Also logs the this line to file, if logging to file is enabled.
     */
    private static void writeFormattedLog(final char level, final String caller, final String format,
            final Object... args) {
        if (!redirectedToFile && !enabled)
            return;
        final String logLine;
        try {
            // Locale.US keeps number formatting independent of the device locale. A format that
            // does not match its arguments throws here and is handled below.
            final String message = String.format(Locale.US, format, args);
            logLine = formatLogLine(level, message);

        } catch (final Exception e2) {
            // Only the format string is logged on failure, since the arguments could not be
            // formatted.
            final String failed = String.format(Locale.US, "Bad log line: %s", format);
            emitLine(failed);
            Log.e(caller, failed);
            return;
        }
        emitLine(logLine);
        logToAndroid(level, caller, logLine);
    }

    /**
     * Writes log line to output <br/>
     * and appends exception message and optionally stack trace.
     */
    private static void writeLogWithException(final char level, final String caller,
            final String message, final Throwable error, final boolean deep) {
        if (!redirectedToFile && !enabled)
            return;
        final String logLine;
        try {
            // Exceptions thrown while building the line, including from the logged exception's own
            // methods, are caught here rather than passed to the caller.
            logLine = buildLogLine(level, message, error, deep);

        } catch (final Exception e2) {
            final String failed = String.format(Locale.US, "Bad log line: %s", message);
            emitLine(failed);
            Log.e(caller, failed);
            return;
        }
        emitLine(logLine);
        logToAndroid(level, caller, logLine);
    }

    /**
     * Write a line to log file or memory log, depending on the current
     * settings.
     *
     * @param line
     *            the line to write
     */
    private static synchronized void emitLine(String line) {
        // logStream is set before redirectedToFile becomes true, so it is non-null on this branch.
        if (redirectedToFile)
            logStream.println(line);
        else
            recentLines.add(line);
    }

    /**
     * Log a line to Android.
     */
    private static void logToAndroid(final char level, final String caller, final String logLine) {
        // Levels other than these five go to the file or buffer only, not to the Android log.
        switch (level) {
        case 'D':
            Log.d(caller, logLine);
            break;
        case 'W':
            Log.w(caller, logLine);
            break;
        case 'E':
            Log.e(caller, logLine);
            break;
        case 'I':
            Log.i(caller, logLine);
            break;
        case 'V':
            Log.v(caller, logLine);
            break;
        default:
            break;
        }
    }

    private static String formatLogLine(final char level, final String message) {
        return buildLogLine(level, message, null, false);
    }

    private static String buildLogLine(final char flavor, final String message, final Throwable e,
            final boolean withStack) {

        // A line reads: timestamp, " PID:" with the pid right-aligned in six places, " TID:"
        // likewise, then the level in brackets and the message. Example: " PID:  1234 TID:    42
        // [W] text".
        final StringBuilder sb = new StringBuilder(512);
        sb.append(Strings.getTimestamp());
        sb.append(" PID:");
        final long pid = android.os.Process.myPid();
        sb.append(String.format(Locale.US, "%6d", pid));
        sb.append(" TID:");
        final long tid = Thread.currentThread().getId();
        sb.append(String.format(Locale.US, "%6d", tid));
        sb.append(" [");
        sb.append(flavor);
        sb.append("] ");
        sb.append(message);

        if (e != null) {

            sb.append(" Exception: ");
            // Class.toString puts a "class " or "interface " prefix before the name. A null
            // message appears as "null".
            sb.append(e.getClass());
            sb.append(" - ");
            sb.append(e.getMessage());
            final StackTraceElement[] st = e.getStackTrace();
            // An exception with an empty stack trace gets no " at " part.
            if (st.length > 0) {
                final StackTraceElement traceElement = st[0];
                sb.append(" at ");
                sb.append(traceElement.toString());
            }

            // With the full stack the entry spans several lines, unlike the one-line form.
            if (withStack) {
                sb.append("\n");
                sb.append(Log.getStackTraceString(e));
            }
        }
        return sb.toString();
    }
}
