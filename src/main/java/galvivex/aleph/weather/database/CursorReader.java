/*
 * Reads one column of the cursor's current row as a double, long, int or String without letting
 * errors escape to the caller. Every helper follows the same path. A null cursor, a column name
 * the cursor lacks, or any Throwable during the read is logged through WeatherApplication.logError
 * with the caller's prefix and a short code. A fixed fallback value is then returned instead of a
 * result.
 */
package galvivex.aleph.weather.database;

import android.database.Cursor;

import galvivex.aleph.weather.WeatherApplication;

/**
 * Read values from Cursor with catching of errors
 */
public abstract class CursorReader
{

    /**
     * Read double value from cursor and check for errors
     */
    public static double readDouble(String prefix, Cursor cursor, String propName)
    {
        // On failure this returns Double.MIN_VALUE, which is the smallest positive double, not a
        // negative number. A fallback can be recognised by equality with that constant but not by
        // its sign.
        try
        {
            if(cursor == null)
            {
                WeatherApplication.logError(prefix, "odc", null);
                return Double.MIN_VALUE;
            }
            else
            {
                int propIndex = cursor.getColumnIndex(propName);
                // Android's getColumnIndex returns -1 when the cursor has no column with this
                // name. The missing name is appended to the logged code so the column can be
                // identified.
                if(propIndex == -1)
                {
                    WeatherApplication.logError(prefix, "odi="+propName, null);
                    return Double.MIN_VALUE;
                }
                else
                    return cursor.getDouble(propIndex);
            }
        }
        catch(Throwable ex)
        {
            // Catching Throwable also covers reading from a cursor not yet moved onto a row, for
            // example before moveToFirst, which Android reports by throwing.
            WeatherApplication.logError(prefix, "odt", ex);
            return Double.MIN_VALUE;
        }
    }

    /**
     * Read long value from cursor and check for errors
     */
    public static long readLong(String prefix, Cursor cursor, String propName)
    {
        // Same steps as readDouble, with Long.MIN_VALUE, the most negative long, as the fallback.
        try
        {
            if(cursor == null)
            {
                WeatherApplication.logError(prefix, "olc", null);
                return Long.MIN_VALUE;
            }
            else
            {
                int propIndex = cursor.getColumnIndex(propName);
                if(propIndex == -1)
                {
                    WeatherApplication.logError(prefix, "oli="+propName, null);
                    return Long.MIN_VALUE;
                }
                else
                    return cursor.getLong(propIndex);
            }
        }
        catch(Throwable ex)
        {
            WeatherApplication.logError(prefix, "olt", ex);
            return Long.MIN_VALUE;
        }
    }

    /**
     * Read int value from cursor and check for errors
     */
    public static int readInt(String prefix, Cursor cursor, String propName)
    {
        // Same steps as readDouble, with Integer.MIN_VALUE as the fallback.
        try
        {
            if(cursor == null)
            {
                WeatherApplication.logError(prefix, "oic", null);
                return Integer.MIN_VALUE;
            }
            else
            {
                int propIndex = cursor.getColumnIndex(propName);
                if(propIndex == -1)
                {
                    WeatherApplication.logError(prefix, "oii="+propName, null);
                    return Integer.MIN_VALUE;
                }
                else
                    return cursor.getInt(propIndex);
            }
        }
        catch(Throwable ex)
        {
            WeatherApplication.logError(prefix, "oit", ex);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Read String value from cursor and check for errors
     */
    public static String readString(String prefix, Cursor cursor, String propName)
    {
        // Errors yield an empty string. A column holding SQL NULL still reaches cursor.getString
        // and comes back as null, so callers can receive either value.
        try
        {
            if(cursor == null)
            {
                WeatherApplication.logError(prefix, "osc", null);
                return "";
            }
            else
            {
                int propIndex = cursor.getColumnIndex(propName);
                if(propIndex == -1)
                {
                    WeatherApplication.logError(prefix, "osi="+propName, null);
                    return "";
                }
                else
                    return cursor.getString(propIndex);
            }
        }
        catch(Throwable ex)
        {
            WeatherApplication.logError(prefix, "ost", ex);
            return "";
        }
    }
}
