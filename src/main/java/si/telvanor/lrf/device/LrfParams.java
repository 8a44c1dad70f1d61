/*
 * Holds the protocol id, model id and baud rate of one LRF as filled in by
 * LrfManager.parseDeviceKey; all three stay 0 until set.
 */
package si.telvanor.lrf.device;

public class LrfParams {

    // -------------------------- INSTANCE VARIABLES --------------------------

    private int protocolId;
    private int modelId;
    /**
     * The setters store values as given; changing protocolId does not recompute this rate.
     */
    private int baudRate;

    // --------------------- GETTER / SETTER METHODS ---------------------

    public int getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(int protocolId) {
        this.protocolId = protocolId;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }
}
