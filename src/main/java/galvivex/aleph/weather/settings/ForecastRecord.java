package galvivex.aleph.weather.settings;

import android.content.ContentValues;

/**
 * One stored forecast value. equals uses type, dateFor, source and place; hashCode uses only
 * type and dateFor, so records from different sources or places only share a hash bucket.
 */
public class ForecastRecord {
    public enum ValueType {
        UVI, OZONE
    }

    public ForecastRecord(WeatherProvider src, ForecastType dateType, double placeLat, double placeLon) {
        source = src;
        this.dateType = dateType;
        this.placeLat = placeLat;
        this.placeLon = placeLon;
    }

    // Key values
    public int type;
    public final WeatherProvider source;
    public final ForecastType dateType;
    public final double placeLat, placeLon;
    public long dateFor; // Date the prediction is for

    // Other fields
    public double dataDouble;
    public int dataInt;
    public String dataString;

    /**
     * Keys must match the table's column names. source and dateType are stored by id and value.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("source", source.getId());
        cv.put("date_type", dateType.getValue());
        cv.put("place_lat", placeLat);
        cv.put("place_lon", placeLon);
        cv.put("date_for", dateFor);
        cv.put("data_int", dataInt);
        cv.put("data_double", dataDouble);
        cv.put("data_string", dataString);

        return cv;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ForecastRecord) {
            ForecastRecord r = (ForecastRecord)o;
            return (type == r.type) && (dateFor == r.dateFor)
                    && java.util.Objects.equals(source, r.source)
                    && (Double.compare(placeLat, r.placeLat) == 0)
                    && (Double.compare(placeLon, r.placeLon) == 0);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Different pairs may share a string, e.g. 1 with 23 and 12 with 3
        // both give "123", which only costs a hash collision.
        return (Integer.toString(type)+Long.toString(dateFor)).hashCode();
    }
}
