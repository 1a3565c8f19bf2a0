/*
 * Computes derived weather values from raw readings: relative humidity, dew point, apparent
 * temperature, humidex, wind chill and heat index, plus a blend of two numeric condition codes.
 * Temperatures come in and go out in kelvin, and each formula converts to Celsius or Fahrenheit
 * internally. dewPoint, humidex, windChill and heatIndex return -300 when the value is not defined
 * for the input, and humidex checks for that value from dewPoint and passes it on. All methods are
 * static and keep no state, so call order does not matter.
 */
package galvivex.aleph.weather.settings;

import android.util.Log;

public class AtmosphereFormulas {
    /**
     * Both inputs are kelvin; the result is the ratio of saturation vapour pressure at the dew
     * point to that at the air temperature, times 100, so equal inputs give exactly 100 and values
     * above 100 are passed through as they are.
     */
    public static double relativeHumidity(double temp, double dewpoint) {
        temp = temp - 273.15;
        dewpoint = dewpoint - 273.15;

        double es_temp = 6.11 * Math.pow(10, (7.5 * temp) / (237.3 + temp));
        double es_dewpoint = 6.11 * Math.pow(10, (7.5 * dewpoint) / (237.3 + dewpoint));
        double rh = (es_dewpoint / es_temp) * 100;

        return rh;
    }

    public static double dewPoint(double temp, int humidity) {
        // Humidity is an int, so this catches 0 or below, which would otherwise reach Math.log(0);
        // exactly 0 K also returns -300.
        if((humidity < 0.1) || (temp == 0))
            return -300;

        double b, c;
        temp = temp - 273.15;

        // Magnus coefficients below and above freezing
        if(temp < 0) {
            b = 17.966;
            c = 247.15;
        }
        else {
            b = 17.368;
            c = 238.88;
        }

        // Actual vapor pressure
        double e = 6.1121 * Math.exp(Math.log(humidity / 100d) + ((b * temp) / (c + temp)));

        // Tdp
        double Tdp = ((c * Math.log(e / 6.1121)) / (b - Math.log(e / 6.1121)));

        // Converting back to kelvin matters because humidex divides by this value and compares it
        // with -300.
        Tdp = Tdp + 273.15;
        return Tdp;
    }

    public static double apparentTemperature(double temp, int humidity, double wind) {
        temp = temp - 273.15;
        // We use Ta = Tc + 0.33(e) - 0.7(ws) - 4
        double e = humidity; // water vapour pressure
        e = e / 100;
        // Humidity is scaled to a fraction and multiplied by saturation vapour pressure; e.g.
        // 293.15 K and 50 % give e ≈ 0.5 · 6.105 · exp(345.4 / 257.7) ≈ 11.66, so with zero wind
        // Ta ≈ 20 + 3.85 − 4 = 19.85 °C, about 293.0 K.
        e = e * 6.105 * Math.exp((17.27 * temp) / (237.7 + temp));
        double Ta = temp + 0.33 * e - 0.7 * wind - 4.0;

        return Ta + 273.15;
    }

    /**
     * The hundreds digit of each code is treated as its class. Identical codes return unchanged, a
     * higher code in class 9 wins outright, two class-1 codes are averaged by weight, and codes
     * from different classes are chosen by the weight of the lower code.
     */
    public static int mixWeatherCodes(int wcn1, int wcn2, double wfactor1, double wfactor2) {
        if(wcn1 == wcn2) return wcn1;

        int first = Math.min(wcn1, wcn2);
        int second;

        if(first == wcn1) second = wcn2;
        else second = wcn1;

        int ftype = first / 100;
        int stype = second / 100;

        if(stype == 9) return second;
        if(ftype == stype) {
            if (ftype == 1) {
                // Weighted sum of the two class-1 codes; e.g. 101 and 103 at 0.5 each give 102,
                // which is kept because it lies within 100–104, while any other result is logged
                // and replaced by 101.
                int rv = (int) (wfactor1 * wcn1 + wfactor2 * wcn2);
                if ((rv <= 104) && (rv >= 100))
                    return rv;
                else
                    Log.e("MATH", "Error in calc: for 1=" + wcn1 + " and 2=" + wcn2 + " res=" + rv);
                return 101;
            }
        } else {
            // d is the weight of the lower code; e.g. wcn1 = 200 at 0.8 and wcn2 = 500 gives d =
            // 0.8 > 0.7, so class 2 wins and 202 is returned.
            double d = wfactor1;
            if(first != wcn1) d = wfactor2;

            if(d > 0.7) {
                if (ftype == 1) {
                    if (first < 103)
                        return 103;
                    return 104;
                } else return ftype * 100 + 2;
            } else return stype * 100 + 2;
        }

        // Only two different codes of one class other than 1 or 9 reach here, and they collapse to
        // that class's x02 code.
        return ftype * 100 + 2;
    }

    public static double humidex(double temp, int humidity) {
        // Below 288.16 K, about 15 °C, humidex is not computed.
        if(temp < 288.16) return -300;

        double t_dp = dewPoint(temp, humidity);
        if(t_dp == -300) return -300;

        // Humidex-style formula based on the dew point; 0.0036608581051398447 is 1 / 273.16
        double fp = temp + 0.5555 * (6.11 * Math.exp(5417.753 * (0.0036608581051398447 - (1 / t_dp))) - 10.0);

        return fp;
    }

    public static double windChill(double temp, int humidity, double wind) {
        temp = temp - 273.15;
        // Wind arrives in m/s, so the thresholds below are in km/h.
        wind = wind * 3.6; // m/s to kmh

        if((temp > 10.0) || (wind < 0.1))
            return -300;

        double windC;
        // Above 4.8 km/h the power-law formula is used; below it a linear form that equals the air
        // temperature at zero wind.
        if(wind > 4.8) {
            double vf = Math.pow(wind, 0.16);
            windC = 13.12 + (0.6215 * temp) - (11.37 * vf) + (0.3965 * temp * vf);
        }
        else
            windC = ((-1.59+ 0.1345*temp)/5.0)*wind + temp;

        return windC + 273.15;
    }

    public static double heatIndex(double temp, int humidity) {
        // We need in fahrenheit...
        temp = (temp * 9.0 / 5.0) - 459.67; // To Fahrenheit

        // 300 K, for example, becomes 540 − 459.67 = 80.33 °F and passes this check.
        if(temp < 70) return -300; // Only for 70 or higher

        double temp2 = temp * temp;
        double temp3 = temp2 * temp;
        // Humidity powers use int arithmetic; 100 % cubed is 1,000,000, well within int range.
        int humidity2 = humidity * humidity;
        int humidity3 = humidity2 * humidity;

        double hi =
                16.923 + (0.185212 * temp) + (5.37941 * humidity)
                        - (0.100254 * temp * humidity) + (0.00941695 * temp2)
                        + (0.00728898 * humidity2) + (0.000345372 * temp2 * humidity)
                        - (0.000814971 * temp * humidity2) + (1.02102e-05 * temp2 * humidity2)
                        - (3.8646e-05 * temp3) + (2.91583e-05 * humidity3)
                        + (1.42721e-06 * temp3 * humidity) + (1.97483e-07 * temp * humidity3)
                        - (2.18429e-08 * temp3 * humidity2) + (8.43296e-10 * temp2 * humidity3)
                        - (4.81975e-11 * temp3 * humidity3);

        // Converts the Fahrenheit result back to kelvin to match the other methods.
        return ((hi + 459.67) * 5.0 / 9.0);
    }
}
