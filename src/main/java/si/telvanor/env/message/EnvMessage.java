/*
 * Base of sensor messages, holding a MessageType that the subclass constructor fixes and
 * getMessageType reads.
 */
package si.telvanor.env.message;

/**
 * Base class of environmental sensor messages.
 *
 */
public abstract class EnvMessage {
    private final MessageType messageType;

    public MessageType getMessageType() {
        return messageType;
    }

    public EnvMessage(MessageType messageType) {
        this.messageType = messageType;
    }
}
