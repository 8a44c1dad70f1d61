/*
 * Acts as an uncaught exception handler that wraps an earlier handler. On a crash, the crashing
 * thread builds a CrashDump, writes it to file and starts a worker thread. The worker submits the
 * dump through ExceptionHandler.submitCrashDump, then passes the original thread and throwable on
 * to the wrapped handler, and finally tries to destroy the crashing thread's group.
 */
package si.telvanor.a.a.crash;

import si.telvanor.bt.log.ALog;

class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    // Log identifier.
    private static final String LOG_TAG = DefaultExceptionHandler.class.getName();


    // Default Exception Handler passed during construction.
    private Thread.UncaughtExceptionHandler defaultHandler;

    //==============================================================================================
    // Constructors.
    //==============================================================================================
    DefaultExceptionHandler(Thread.UncaughtExceptionHandler aDefaultHandler) {
        // Must be non-null, since the worker thread calls it unconditionally.
        defaultHandler = aDefaultHandler;
    }

    //==============================================================================================
    // Interface Realization.
    //==============================================================================================
    @Override
    public void uncaughtException(Thread aThread, Throwable aException) {

        // Extract the CrashDump..
        CrashDump crashDump = new CrashDump(aException);
        // Captured before the write so it can be logged whatever the write result is.
        String stackDump = crashDump.getStackTrace();

        // Attempt to write the CrashDump to File.
        if (!crashDump.writeCrashDump()) {
            // A failed write does not stop the submission below, which uses the in-memory dump.
            ALog.warn(LOG_TAG, "DefaultExceptionHandler.uncaughtException: Failed to write CrashDump file.");
        }

        ALog.verbose(LOG_TAG, "DefaultExceptionHandler.uncaughtException: %s", stackDump);


        // CrashHandler.
        new DefaultExceptionHandlerThread(crashDump, aException, aThread).start();
    }


    //==============================================================================================
    private final class DefaultExceptionHandlerThread extends Thread {

        /**
         * These three fields carry the crash context from the crashing thread into the worker.
         */
        private final CrashDump crashDump;
        private final Throwable exception;
        private final Thread originThread;

        private DefaultExceptionHandlerThread(CrashDump aCrashDump, Throwable aThrowable, Thread aOriginThread) {
            super();
            crashDump = aCrashDump;
            exception = aThrowable;
            originThread = aOriginThread;
        }

        @Override
        public void run() {

            // Gives the worker a recognizable name in logs and thread dumps.
            Thread.currentThread().setName("DefaultExceptionHandlerThread");

            ALog.warn(LOG_TAG, "DefaultExceptionHandlerThread.run: A crash occurred. Reporting issue...");

            ALog.verbose(LOG_TAG, "DefaultExceptionHandler.uncaughtException: Attempting to send report to server...");
            try {
                // Any exception from submission is caught so that the wrapped handler below still
                // runs.
                ExceptionHandler.submitCrashDump(crashDump);

            } catch (Exception ex) {
                ALog.error(LOG_TAG, "DefaultExceptionHandler.uncaughtException: Could not submit report to server.", ex);
            }

            ALog.verbose(LOG_TAG, "DefaultExceptionHandler.uncaughtException: Returning control to system.");

            // Runs only after the submission attempt has finished or failed.
            defaultHandler.uncaughtException(originThread, exception);


            // Attempt to destroy the process.
            if (null == originThread) {
                ALog.warn(LOG_TAG, "DefaultExceptionHandler.DefaultExceptionHandlerThread.run: Origin thread is null! Aborting!");
            } else {
                // ThreadGroup.destroy throws if the group still has live threads or is already
                // destroyed; that case is caught and logged.
                ThreadGroup group = originThread.getThreadGroup();
                if (null == group) {
                    ALog.warn(LOG_TAG, "DefaultExceptionHandler.DefaultExceptionHandlerThread.run: ThreadGroup is null! Unable to destroy process.");
                } else {
                    try {
                        // Attempt to destroy the Thread Group.
                        group.destroy();
                    } catch (Exception ex) {
                        ALog.warn(LOG_TAG, "DefaultExceptionHandler.DefaultExceptionHandlerThread.run: Failed to destroy process thread group after crash. Aborting.");
                    }
                }
            }
        }
    }


}
