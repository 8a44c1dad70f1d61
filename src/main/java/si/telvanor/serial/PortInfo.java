/*
 * Describes one serial port: its type, name, path, device object and presence flag. Type, path and
 * presence are fixed at construction; name and device can be replaced.
 */
package si.telvanor.serial;

public class PortInfo {

    private PortType type;
    private String name;
    private String path;
    /**
     * Its kind depends on type; for USB types SerialConnection casts it to the driver class e.
     */
    private Object device;
    private boolean present;

    public PortType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns the port's path.
     * 
     * @return port path as {@link String}
     */
    public String getPath() {
        return path;
    }

    public Object getDevice() {
        return device;
    }

    public void setDevice(final Object device) {
        this.device = device;
    }

    public boolean isPresent() {
        return present;
    }

    public PortInfo(final PortType type, final String name, final String path, final Object device,
            final boolean present) {
        super();
        this.type = type;
        this.name = name;
        this.path = path;
        this.device = device;
        this.present = present;
    }

    @Override
    public String toString() {
        // The presence flag is left out of the text.
        return String.format("Port: %s, Type: %s, Path: %s, Device: %s",
                name, type, path, device);
    }
}
