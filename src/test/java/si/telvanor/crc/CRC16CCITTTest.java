package si.telvanor.crc;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CRC16CCITTTest {

    /** The check values of "123456789" for each variant; protocol 7 frames carry the XMODEM one. */
    @Test
    public void checkValuesOfEachVariant() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x31C3, CRC16CCITT.checksum(data, 0, data.length, CRC16CCITT.Variant.XMODEM));
        assertEquals(0x29B1, CRC16CCITT.checksum(data, 0, data.length, CRC16CCITT.Variant.INIT_FFFF));
        assertEquals(0xE5CC, CRC16CCITT.checksum(data, 0, data.length, CRC16CCITT.Variant.INIT_1DOF));
    }
}
