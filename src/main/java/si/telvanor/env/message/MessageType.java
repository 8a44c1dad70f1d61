package si.telvanor.env.message;

/**
 * Environmental sensor message type indicator.
 *
 */
public enum MessageType {
    /**
     * Measurement uses MEASUREMENT and EnvCommand uses COMMAND_RESP. UNDEFINED is set by neither.
     */
    UNDEFINED,
    MEASUREMENT,
    COMMAND_RESP
}
