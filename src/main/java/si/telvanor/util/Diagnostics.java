/*
 * Builds multi-line text for logs. dumpClass lists a class's public constructors and its declared
 * fields and methods. describeThrowable writes an exception's stack trace followed by each cause
 * in turn.
 */
package si.telvanor.util;

import com.hoho.android.usbserial.driver.d;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Diagnostics {
    public static String dumpClass(Class<? extends d> driver) {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("Class: %s\r\n", driver));

        sb.append("Constructors:\n");
        // getConstructors returns public constructors only, while the fields and methods below
        // come from getDeclared*, which includes non-public members but leaves out inherited ones.
        for (Constructor c : driver.getConstructors()) {
            sb.append("  ").append(c).append("\n");
        }

        sb.append("Fields:\n");
        for (Field f : driver.getDeclaredFields()) {
            sb.append("  ").append(f).append("\n");
        }

        sb.append("Methods:\n");
        for (Method m : driver.getDeclaredMethods()) {
            sb.append("  ").append(m).append("\n");
        }

        return sb.toString();
    }

    public static String describeThrowable(Throwable t) {
        StringBuilder sb = new StringBuilder(3072);

        StackTraceElement[] trace = t.getStackTrace();
        sb.append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
        for (StackTraceElement el : trace) {
            sb.append("  at ").append(el).append("\n");
        }

        Throwable cause = t.getCause();
        if (cause != null) {
            // Recursing once per cause writes the whole chain, each part under a "Caused by: "
            // line.
            sb.append("Caused by: ").append(describeThrowable(cause));
        }

        return sb.toString();
    }
}
