/*
 * Holds one sensor reading as 29 nullable Float values, tagged MEASUREMENT through the EnvMessage
 * constructor, where null means the value was not reported. Values are set one at a time, and
 * merge overlays a newer reading's non-null values onto an older one, so a reading that reports
 * only some values keeps the rest from earlier ones. toString lists only the values present, in a
 * fixed order, with unit labels and US number formatting. merge and toString cover every field in
 * the same order, so a new field must be added to both.
 */
package si.telvanor.env.message;

import java.util.Locale;

/**
 * An environmental measurement received from the device.
 *
 */
public class Measurement extends EnvMessage {

    /**
     * Every field starts null and stays null until its setter or merge supplies a value; the boxed
     * Float lets an absent value (null) differ from a reported 0.
     */
    private Float dryBulbTemp;
    private Float relativeHumidity;
    private Float heatStressIndex;
    private Float dewPoint;
    private Float naWetBulbTemp;
    private Float deltaT;
    private Float stationPressure;
    private Float barometricPressure;
    private Float windSpeed;
    private Float pressureTrend;
    private Float densityAltitude;
    private Float humidityRatio;
    private Float moistureContent;
    private Float relativeAirDensity;
    private Float globeTemp;
    private Float magneticDirection;
    private Float airSpeed;
    private Float trueDirection;
    private Float airDensity;
    private Float crosswind;
    private Float headwind;
    private Float altitude;
    private Float heatIndex;
    private Float evaporationRate;
    private Float thermalWorkLimit;
    private Float wetBulbGlobeTemp;
    private Float psychroWetBulbTemp;
    private Float windChill;
    private Float airFlow;





    /**
     * The message type is always MEASUREMENT for this class.
     */
    public Measurement() {
        super(MessageType.MEASUREMENT);
    }

    /**
     * Setters store the argument as given, including null, so a setter can clear a value that
     * merge would keep.
     */
    public void setDryBulbTemp(Float dryBulbTemp) {
        this.dryBulbTemp = dryBulbTemp;
    }
    /**
     * Getters return null for values that were not reported, and unboxing that null to float
     * throws NullPointerException.
     */
    public Float getDryBulbTemp() {
        return dryBulbTemp;
    }

    public void setRelativeHumidity(Float relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }
    public Float getRelativeHumidity() {
        return relativeHumidity;
    }

    public void setHeatStressIndex(Float heatStressIndex) {
        this.heatStressIndex = heatStressIndex;
    }

    public void setDewPoint(Float dewPoint) {
        this.dewPoint = dewPoint;
    }

    public void setNaWetBulbTemp(Float naWetBulbTemp) {
        this.naWetBulbTemp = naWetBulbTemp;
    }

    public void setDeltaT(Float deltaT) {
        this.deltaT = deltaT;
    }

    public void setStationPressure(Float stationPressure) {
        this.stationPressure = stationPressure;
    }
    public Float getStationPressure() {
        return stationPressure;
    }

    public void setBarometricPressure(Float barometricPressure) {
        this.barometricPressure = barometricPressure;
    }
    public Float getBarometricPressure() {
        return barometricPressure;
    }

    public void setWindSpeed(Float windSpeed) {
        this.windSpeed = windSpeed;
    }
    public Float getWindSpeed() {
        return windSpeed;
    }

    public void setPressureTrend(Float pressureTrend) {
        this.pressureTrend = pressureTrend;
    }

    public void setDensityAltitude(Float densityAltitude) {
        this.densityAltitude = densityAltitude;
    }

    public void setHumidityRatio(Float humidityRatio) {
        this.humidityRatio = humidityRatio;
    }

    public void setMoistureContent(Float moistureContent) {
        this.moistureContent = moistureContent;
    }

    public void setRelativeAirDensity(Float relativeAirDensity) {
        this.relativeAirDensity = relativeAirDensity;
    }

    public void setGlobeTemp(Float globeTemp) {
        this.globeTemp = globeTemp;
    }

    public void setMagneticDirection(Float magneticDirection) {
        this.magneticDirection = magneticDirection;
    }

    public void setAirSpeed(Float airSpeed) {
        this.airSpeed = airSpeed;
    }

    public void setTrueDirection(Float trueDirection) {
        this.trueDirection = trueDirection;
    }
    public Float getTrueDirection() { return this.trueDirection; }

    public void setAirDensity(Float airDensity) {
        this.airDensity = airDensity;
    }

    public void setCrosswind(Float crosswind) {
        this.crosswind = crosswind;
    }

    public void setHeadwind(Float headwind) {
        this.headwind = headwind;
    }

    public void setAltitude(Float altitude) {
        this.altitude = altitude;
    }
    public Float getAltitude() {
        return altitude;
    }

    public void setHeatIndex(Float heatIndex) {
        this.heatIndex = heatIndex;
    }

    public void setEvaporationRate(Float evaporationRate) {
        this.evaporationRate = evaporationRate;
    }

    public void setWetBulbGlobeTemp(Float wetBulbGlobeTemp) {
        this.wetBulbGlobeTemp = wetBulbGlobeTemp;
    }

    public void setPsychroWetBulbTemp(Float psychroWetBulbTemp) {
        this.psychroWetBulbTemp = psychroWetBulbTemp;
    }

    public void setWindChill(Float windChill) {
        this.windChill = windChill;
    }

    public void setAirFlow(Float airFlow) { this.airFlow = airFlow; }

    public void setThermalWorkLimit(Float thermalWorkLimit) {
        this.thermalWorkLimit = thermalWorkLimit;
    }

    /**
     * Copies each non-null field of newMeas over this one and leaves the rest untouched, so
     * merging never clears a value. Example: this holds windSpeed 2.0 and dryBulbTemp 20.0, and
     * newMeas holds only windSpeed 3.0; afterwards windSpeed is 3.0 and dryBulbTemp is still 20.0.
     * newMeas must be non-null, only this object changes, and since Float is immutable, sharing
     * the references does not link the two objects.
     */
    public void merge(final Measurement newMeas) {
        if (newMeas.windSpeed != null) {
            windSpeed = newMeas.windSpeed;
        }
        if (newMeas.dryBulbTemp != null) {
            dryBulbTemp = newMeas.dryBulbTemp;
        }
        if (newMeas.globeTemp != null) {
            globeTemp = newMeas.globeTemp;
        }
        if (newMeas.relativeHumidity != null) {
            relativeHumidity = newMeas.relativeHumidity;
        }
        if (newMeas.stationPressure != null) {
            stationPressure = newMeas.stationPressure;
        }
        if (newMeas.magneticDirection != null) {
            magneticDirection = newMeas.magneticDirection;
        }
        if (newMeas.airSpeed != null) {
            airSpeed = newMeas.airSpeed;
        }
        if (newMeas.trueDirection != null) {
            trueDirection = newMeas.trueDirection;
        }
        if (newMeas.airDensity != null) {
            airDensity = newMeas.airDensity;
        }
        if (newMeas.altitude != null) {
            altitude = newMeas.altitude;
        }
        if (newMeas.barometricPressure != null) {
            barometricPressure = newMeas.barometricPressure;
        }
        if (newMeas.crosswind != null) {
            crosswind = newMeas.crosswind;
        }
        if (newMeas.headwind != null) {
            headwind = newMeas.headwind;
        }
        if (newMeas.densityAltitude != null) {
            densityAltitude = newMeas.densityAltitude;
        }
        if (newMeas.relativeAirDensity != null) {
            relativeAirDensity = newMeas.relativeAirDensity;
        }
        if (newMeas.dewPoint != null) {
            dewPoint = newMeas.dewPoint;
        }
        if (newMeas.heatIndex != null) {
            heatIndex = newMeas.heatIndex;
        }
        if (newMeas.evaporationRate != null) {
            evaporationRate = newMeas.evaporationRate;
        }
        if (newMeas.moistureContent != null) {
            moistureContent = newMeas.moistureContent;
        }
        if (newMeas.thermalWorkLimit != null) {
            thermalWorkLimit = newMeas.thermalWorkLimit;
        }
        if (newMeas.wetBulbGlobeTemp != null) {
            wetBulbGlobeTemp = newMeas.wetBulbGlobeTemp;
        }
        if (newMeas.naWetBulbTemp != null) {
            naWetBulbTemp = newMeas.naWetBulbTemp;
        }
        if (newMeas.psychroWetBulbTemp != null) {
            psychroWetBulbTemp = newMeas.psychroWetBulbTemp;
        }
        if (newMeas.windChill != null) {
            windChill = newMeas.windChill;
        }
        if (newMeas.airFlow != null) {
            airFlow = newMeas.airFlow;
        }
        if (newMeas.deltaT != null) {
            deltaT = newMeas.deltaT;
        }
        if (newMeas.humidityRatio != null) {
            humidityRatio = newMeas.humidityRatio;
        }
        if (newMeas.heatStressIndex != null) {
            heatStressIndex = newMeas.heatStressIndex;
        }
        // pressureTrend is the last of the 29 fields; a field left out of this list would never be
        // carried forward.
        if (newMeas.pressureTrend != null) {
            pressureTrend = newMeas.pressureTrend;
        }
    }



    /**
     * Builds 'Label: value unit, ' entries for each non-null field, then cuts the trailing
     * separator. Example: windSpeed 2.5 and dryBulbTemp 20.25 give 'Wind Speed: 2.500m/s, Dry Bulb
     * Temp: 20.25°C', and a measurement with no values gives an empty string.
     */
    @Override
    public String toString() {
        // 100 is only the starting capacity; the builder grows when many fields are present.
        StringBuilder strBuf = new StringBuilder(100);
        if (windSpeed != null) {
            // Locale.US keeps '.' as the decimal separator whatever the device locale, so the
            // output does not change with language settings; each format fixes its own number of
            // decimals, three here.
            strBuf.append(String.format(Locale.US, "Wind Speed: %.3fm/s, ", windSpeed));
        }
        if (dryBulbTemp != null) {
            strBuf.append(String.format(Locale.US, "Dry Bulb Temp: %.2f°C, ", dryBulbTemp));
        }
        if (globeTemp != null) {
            strBuf.append(String.format(Locale.US, "Globe Temp: %.2f°C, ", globeTemp));
        }
        if (relativeHumidity != null) {
            // %% prints a literal percent sign, so 45.5 gives 'Relative Humidity: 45.50%'.
            strBuf.append(String.format(Locale.US, "Relative Humidity: %.2f%%, ", relativeHumidity));
        }
        if (stationPressure != null) {
            strBuf.append(String.format(Locale.US, "Station Pressure: %.1fmBar, ", stationPressure));
        }
        if (magneticDirection != null) {
            // %.0f prints directions with no decimals, so 90.0 becomes '90°'.
            strBuf.append(String.format(Locale.US, "Mag. Direction: %.0f°, ", magneticDirection));
        }
        if (airSpeed != null) {
            strBuf.append(String.format(Locale.US, "Air Speed: %.3fm/s, ", airSpeed));
        }
        if (trueDirection != null) {
            strBuf.append(String.format(Locale.US, "True Direction: %.0f°, ", trueDirection));
        }
        if (airDensity != null) {
            strBuf.append(String.format(Locale.US, "Air Density: %.3fkg/m^3, ", airDensity));
        }
        if (altitude != null) {
            strBuf.append(String.format(Locale.US, "Altitude: %.1fm, ", altitude));
        }
        if (barometricPressure != null) {
            strBuf.append(String.format(Locale.US, "Barometric Pressure: %.1fmb, ", barometricPressure));
        }
        if (crosswind != null) {
            strBuf.append(String.format(Locale.US, "Crosswind: %.3fm/s, ", crosswind));
        }
        if (headwind != null) {
            strBuf.append(String.format(Locale.US, "Headwind: %.3fm/s, ", headwind));
        }
        if (densityAltitude != null) {
            strBuf.append(String.format(Locale.US, "Density Altitude: %.1fm, ", densityAltitude));
        }
        if (relativeAirDensity != null) {
            // Relative air density also prints with a percent sign, but with one decimal rather
            // than the two used for relative humidity.
            strBuf.append(String.format(Locale.US, "Relative Air Density: %.1f%%, ", relativeAirDensity));
        }
        if (dewPoint != null) {
            strBuf.append(String.format(Locale.US, "Dew Point: %.2f°C, ", dewPoint));
        }
        if (heatIndex != null) {
            strBuf.append(String.format(Locale.US, "Heat Index: %.2f°C, ", heatIndex));
        }
        if (evaporationRate != null) {
            strBuf.append(String.format(Locale.US, "Evaporation Rate: %.2fkg/m^2/hr, ", evaporationRate));
        }
        if (moistureContent != null) {
            strBuf.append(String.format(Locale.US, "Moisture Content: %.2fg/kg, ", moistureContent));
        }
        if (thermalWorkLimit != null) {
            strBuf.append(String.format(Locale.US, "Thermal Work Limit: %.1fw/m2, ", thermalWorkLimit));
        }
        if (wetBulbGlobeTemp != null) {
            strBuf.append(String.format(Locale.US, "Wet Bulb Globe Temperature: %.2f°C, ", wetBulbGlobeTemp));
        }
        if (naWetBulbTemp != null) {
            strBuf.append(String.format(Locale.US, "NA Wet Bulb Temperature: %.2f°C, ", naWetBulbTemp));
        }
        if (psychroWetBulbTemp != null) {
            strBuf.append(String.format(Locale.US, "Psychro Wet Bulb Temperature: %.2f°C, ", psychroWetBulbTemp));
        }
        if (windChill != null) {
            strBuf.append(String.format(Locale.US, "Wind Chill: %.2f°C, ", windChill));
        }
        if (airFlow != null) {
            strBuf.append(String.format(Locale.US, "Air Flow: %.3fm3/s, ", airFlow));
        }
        if (deltaT != null) {
            strBuf.append(String.format(Locale.US, "Delta-T: %.2f°C, ", deltaT));
        }
        if (humidityRatio != null) {
            strBuf.append(String.format(Locale.US, "Humidity Ratio: %.2fg/kg, ", humidityRatio));
        }
        if (heatStressIndex != null) {
            strBuf.append(String.format(Locale.US, "Heat Stress Index: %.2f°C, ", heatStressIndex));
        }
        if (pressureTrend != null) {
            // Four decimals, the most of any field, so 0.25 prints as '0.2500mBar'.
            strBuf.append(String.format(Locale.US, "Pressure Trend: %.4fmBar, ", pressureTrend));
        }
        String str;
        int len = strBuf.length();
        // Every entry ends in ', ', so any buffer with an entry is longer than 2 and loses exactly
        // those two characters; the else branch is reached only when no field was set.
        if (len > 2) {
            str = strBuf.substring(0, len - 2);
        } else {
            str = strBuf.toString();
        }
        return str;
    }
}
