/*
 * Carries device and firmware strings and a distance correction as an OPTIONS packet. toString
 * prints only the non-empty strings and a present correction, then trims the trailing separator.
 */
package si.telvanor.lrf.model;

import android.text.TextUtils;

import java.util.Locale;

public class Options extends Packet
{
    private String device;
    private String firmware;
    private Float distanceCorrection;

    public void setDistanceCorrection(Float distanceCorrection) {
        this.distanceCorrection = distanceCorrection;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    public void setFirmware(String firmware)
    {
        this.firmware = firmware;
    }

    public Options()
    {
        super(PacketType.OPTIONS);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(50);
        builder.append("LrfOptions: ");
        // TextUtils.isEmpty treats both null and "" as absent.
        if (!TextUtils.isEmpty(device))
            builder.append(String.format("Device: %s, ", device));
        if (!TextUtils.isEmpty(firmware))
            builder.append(String.format("FW: %s, ", firmware));
        if (this.distanceCorrection != null)
            builder.append(String.format(Locale.US, "Dist Corr: %.1fm, ", distanceCorrection));

        // With nothing set, "LrfOptions: " loses its last two characters and becomes "LrfOptions".
        return builder.substring(0, builder.length() - 2);
    }
}
