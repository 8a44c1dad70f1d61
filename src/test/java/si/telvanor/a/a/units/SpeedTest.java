package si.telvanor.a.a.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeedTest {

    /** A meter's wind in knots or feet per minute reaches the app's km/h and mph. */
    @Test
    public void knotsAndFeetPerMinuteConvert() {
        assertEquals(18.52, new Speed(10, SpeedUnit.KT).getValue(SpeedUnit.KMH), 0.01);
        assertEquals(11.36, new Speed(1000, SpeedUnit.FPM).getValue(SpeedUnit.MPH), 0.01);
    }
}
