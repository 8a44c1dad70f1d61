package si.telvanor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Packet;
import si.telvanor.lrf.parser.FotonaLrf1Parser;
import si.telvanor.lrf.parser.FotonaLrf2;
import si.telvanor.lrf.parser.FotonaParser;
import si.telvanor.lrf.parser.LrfProtocol;
import si.telvanor.lrf.parser.NewconLrf3Parser;

/** Rules of the LRF parsers that the connect job rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LrfParserRulesTest {

    static List<Packet> parseAll(LrfProtocol parser, String text) {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        Ref<Integer> ref = new Ref<>(0);
        List<Packet> packets = new ArrayList<>();
        Packet p;
        while ((p = parser.parse(data, data.length, ref)) != null)
            packets.add(p);
        return packets;
    }

    static String fotona(int range) {
        return "t0=" + range + "\r\nt1=0\r\nt2=0\r\nt3=0\r\nt4=0\r\nt5=0\r\nt6=0\r\nt7=0\r\n"
                + "tar=1\r\nblr=0\r\nAZ=1600\r\nEL=32818\r\nrpt=1\r\n";
    }

    static String nmea(String body) {
        int cs = 0;
        for (char c : body.toCharArray())
            cs ^= c;
        return String.format("$%s*%02X\r\n", body, cs);
    }

    /** A chunk that holds several packets gives every one of them, whole. */
    @Test
    public void everyPacketOfAChunkIsParsed() {
        List<Packet> p4 = parseAll(new FotonaParser(), "xx" + fotona(100) + fotona(200) + fotona(300));
        assertEquals(3, p4.size());
        assertEquals(200f, ((Measurement) p4.get(1)).getRange(), 0.01f);
        assertEquals(300f, ((Measurement) p4.get(2)).getRange(), 0.01f);
        assertEquals(-2.81f, ((Measurement) p4.get(2)).getElevation(), 0.01f);

        List<Packet> p6 = parseAll(new FotonaLrf2(), "*LF100C1600P50\u0004\r*LF200\u0004\r*LF300.5\u0004\r");
        assertEquals(3, p6.size());
        assertEquals(200f, ((Measurement) p6.get(1)).getRange(), 0.01f);
        assertEquals(300.5f, ((Measurement) p6.get(2)).getRange(), 0.01f);

        List<Packet> p5 = parseAll(new FotonaLrf1Parser(), "D 523.5 m\r\nD 777.0 m\r\nD 888.0 m\r\n");
        assertEquals(3, p5.size());
        assertEquals("D 777.0 m", ReflectionHelpers.<String>getField(p5.get(1), "data").trim());
        assertEquals("D 888.0 m", ReflectionHelpers.<String>getField(p5.get(2), "data").trim());
    }

    /** LRF3 positions: S and W are negative, N and E positive. */
    @Test
    public void lrf3HemispheresGiveTheSign() {
        List<Packet> p = parseAll(new NewconLrf3Parser(), nmea("SNLRF,G,R,MN,46.05,S,ME,14.5,W,AL,300,M")
                + nmea("SNLRF,G,R,TN,45.5,N,TE,13.25,E,AL,280,M"));
        assertEquals(2, p.size());
        assertEquals(-46.05f, ReflectionHelpers.<Float>getField(p.get(0), "lrfPositionX"), 1e-4f);
        assertEquals(-14.5f, ReflectionHelpers.<Float>getField(p.get(0), "lrfPositionY"), 1e-4f);
        assertEquals(45.5f, ReflectionHelpers.<Float>getField(p.get(1), "targetPositionX"), 1e-4f);
        assertEquals(13.25f, ReflectionHelpers.<Float>getField(p.get(1), "targetPositionY"), 1e-4f);
        assertNull(ReflectionHelpers.getField(p.get(1), "lrfPositionX"));
    }

    /** A target below the horizon keeps its negative elevation. */
    @Test
    public void fotona2NegativeElevation() {
        List<Packet> p = parseAll(new FotonaLrf2(), "*LF300C1600P-50\u0004\r");
        assertEquals(-2.8125f, ((Measurement) p.get(0)).getElevation(), 0.01f);
    }
}
