package si.telvanor.crc;

import si.telvanor.bt.log.ALog;

//------------------------------------------------------------------------------------------------
/**
 * CRC16-CCITT (polynomial 0x1021, MSB first), computed with a precomputed table.
 * <p/>
 * Supported initial values: 0x0000 (XMODEM), 0xFFFF and 0x1D0F.
 */

public class CRC16CCITT {

    /**
     * Log identifier.
     */
    private static final String LOG_TAG = CRC16CCITT.class.getName();

    //==============================================================================================
    /**
     * CRC Variant.
     */
    public enum Variant {
        XMODEM,
        INIT_FFFF,
        INIT_1DOF;
    }


    //==============================================================================================
    /**
     * Precomputed CRC Table.
     */
    private static int[] CRC_TABLE = new int[256];


    //==============================================================================================
    static {
        // Pre-initialize the CRC table.
        for (int i = 0; i < CRC_TABLE.length; i++) {
            // Casting to byte maps 128..255 to negative values; computeTableEntry still gives the
            // right entry, because only bits 8..15 of the shifted input are tested.
            CRC_TABLE[i] = computeTableEntry((byte) i);

            ALog.verboseIf(false, LOG_TAG, "CRC16CCITT.static initializer: crct[%d]: 0x%04x", i, CRC_TABLE[i]);
        }
    }


    //==============================================================================================
    /**
     * Computes a CRC-16-CCITT Table Entry.
     *
     * @param aSeed CRC Seed.
     * @return CRC-16-CCITT Table Entry.
     */
    private static int computeTableEntry(byte aSeed) {

        // Worked example: seed 0x01 reaches bit 15 after seven shifts, so the entry is 0x1021;
        // seed 0x00 gives 0x0000.
        int computed = 0x0000;
        int input = (((int) aSeed) << 8);

        // 8 Bits per BYTE.
        for (int j = 0; j < 8; j++) {
            // Bit 15 of the register XOR the next data bit decides whether the polynomial is
            // subtracted, MSB first.
            if (0 < ((computed ^ input) & 0x8000)) {
                computed = (computed << 1) ^ 0x1021;
            } else {
                computed = (computed << 1);
            }

            input = (input << 1);
        }

        // The register grows past 16 bits while shifting; the higher bits never reach bit 15, so
        // masking here is enough.
        return (computed & 0xFFFF);
    }


    //==============================================================================================
    /**
     * Computes a CRC (Cyclic Redundancy Check) of the input data.
     *
     * @param aDataBuf Data buffer containing the data for which the CRC has to be computed.
     * @param aFrom    Index of the first data byte within the buffer.
     * @param aTo      Index of the last data byte within the buffer (Exclusive).
     * @param aType    Variant of CRC.
     * @return Computed CRC.
     */
    public static int checksum(byte[] aDataBuf, int aFrom, int aTo, Variant aType) {

        int crc;

        if (Variant.XMODEM == aType) {
            crc = 0x0000;

        } else if (Variant.INIT_FFFF == aType) {
            crc = 0xFFFF;

        } else if (Variant.INIT_1DOF == aType) {
            crc = 0x1D0F;

        } else {
            ALog.error(LOG_TAG, "CRC16CCITT.getChecksum: Unknown CRC Type. Defaulting to XModem.");
            crc = 0x0000;
        }

        ALog.verboseIf(false, LOG_TAG, "CRC16CCITT.getChecksum: [init]: CRC: 0x%04x", crc);

        // aTo is exclusive, so an empty range (aFrom >= aTo) returns the initial value unchanged.
        // Indices outside the buffer throw ArrayIndexOutOfBoundsException.
        for (int i = aFrom; i < aTo; i++) {
            byte aData = aDataBuf[i];

            crc = updateCrc(crc, aData);

            ALog.verboseIf(false, LOG_TAG, "CRC16CCITT.getChecksum: [%03d]: 0x%02x, CRC: 0x%04x", i, aData, crc);
        }

        return (crc & 0xFFFF);
    }


    //==============================================================================================
    /**
     * The crc will have the new crc value.
     *
     * @param aCurrentCrc Current CRC.
     * @param aData       New Data.
     * @return Updated Checksum.
     */
    private static int updateCrc(int aCurrentCrc, byte aData) {
        // & binds tighter than ^, so the index is (byte & 0xFF) ^ (crc >> 8). Because crc is kept
        // within 0..0xFFFF, the index stays within 0..255.
        return (CRC_TABLE[aData & 0xFF ^ (aCurrentCrc >> 8)] ^ (aCurrentCrc << 8)) & 0xFFFF;
    }


}
