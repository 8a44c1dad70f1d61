/*
 * Callback interface through which LrfManager passes on each parsed measurement, status, options
 * or raw packet, together with the protocol parser that produced it.
 */
package si.telvanor.lrf.device;

import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Raw;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.parser.LrfProtocol;

/**
 * Allow observers to get notified of new data
 */
public interface LrfDataListener {

    void onMeasurement(LrfProtocol source, Measurement m);
    void onStatus(LrfProtocol source, Status s);
    void onOptions(LrfProtocol source, Options o);
    void onRaw(LrfProtocol source, Raw r);
}
