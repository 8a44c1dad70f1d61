/*
 * Callback that receives a single text message through onMessage.
 */
package si.telvanor.util;

public interface MessageListener {
    void onMessage(String message);
}
