/*
 * Carries a command string in an EnvMessage tagged COMMAND_RESP; the no-argument constructor
 * leaves it null, which toString prints as 'null'.
 */
package si.telvanor.env.message;

/**
 * An environmental sensor device command.
 *
 */
public class EnvCommand extends EnvMessage {
    private String command;

    public EnvCommand() {
        super(MessageType.COMMAND_RESP);
    }

    public EnvCommand(final String cmdText) {
        this();
        this.command = cmdText;
    }

    @Override
    public String toString() {
        return String.format("EnvCmd Cmd: '%s'", command);
    }
}
