/*
 * Extracts newline-terminated text sentences from a received byte buffer and wraps each one,
 * unparsed, as a Raw packet. parse checks the shared offset in ref and hands sentence extraction
 * to parseSentence, building a packet only on success. This code moves ref forward only when a
 * complete sentence was found, so an incomplete tail stays in place for a later call.
 */
package si.telvanor.lrf.parser;

import si.telvanor.bt.log.ALog;
import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Packet;
import si.telvanor.lrf.model.Raw;
import si.telvanor.util.Strings;

public class FotonaLrf1Parser extends LrfProtocol {
    private final static String TAG = FotonaLrf1Parser.class.getName();

    public FotonaLrf1Parser() {
        super(6);
    }

    @Override
    public Packet parse(byte[] data, int count, Ref<Integer> ref) {
        Raw packet = null;
        int offset = ref.value;

        // The do/while(false) block lets each failed check break out to the single return, leaving
        // packet null.
        do {
            if (offset >= count) {
                ALog.info(TAG, "FotonaLrf1.parse: Reached end of buffer.");
                break;
            }

            ALog.verbose(TAG, "FotonaLrf1.parse: LRF Data: %s", Strings.toSeparatedHex(data, " ", offset, count - offset));

            String lrfString = parseSentence(data, count, ref);
            if (lrfString == null) {
                ALog.info(TAG, "FotonaLrf1.parse: Could not extract LRF sentence.");
                break;
            }

            ALog.info(TAG, "FotonaLrf1.parse: Received measurement.");
            packet = createMeasurement(lrfString);
        } while (false);

        return packet;
    }

    protected static String parseSentence(byte[] data, int end, Ref<Integer> ref) {
        String rv = null;
        int offset = ref.value;

        do {

            String lrfString = decodeAscii(data, end, ref);
            if (lrfString == null) {
                ALog.warn(TAG, "FotonaLrf1.parseSentence: Could not convert to string. Aborting.");
                break;
            }

            ALog.verbose(TAG, "FotonaLrf1.parseSentence: LRF String: %s", lrfString);
            // Only text up to the first newline forms a sentence; with no newline yet, the data
            // counts as incomplete and null is returned.
            int tail = lrfString.indexOf("\n");
            if (tail < 0) {
                ALog.info(TAG, "FotonaLrf1.parseSentence: Incomplete sentence.");
                break;
            }

            rv = lrfString.substring(0, tail);
            // Consumes the sentence plus its newline: for "12.5\nX" tail is 4, the returned text
            // is "12.5" and ref.value grows by 5.
            ref.value += tail + 1;
        } while (false);

        return rv;
    }

    private Raw createMeasurement(String str) {
        Raw raw = new Raw();
        raw.setData(str);
        return raw;
    }

}
