/*
 * Keeps string values in the storage table under integer keys, taking database handles from the
 * MeteoDatabase helper. load returns the first matching row's value, save swaps in a new row
 * inside a transaction, remove deletes by key, and create builds the table. Errors in load, save
 * and remove are logged and swallowed rather than thrown.
 */
package galvivex.aleph.weather.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import galvivex.aleph.weather.WeatherApplication;

public class GenericStorage
{
    private MeteoDatabase helper;

    GenericStorage(MeteoDatabase helper)
    {
        super();

        this.helper = helper;
    }

    public String load(int index)
    {
        // Returns null both when no row has the key and when the query throws, so a caller cannot
        // tell these cases apart.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor stCursor = null;

        try
        {
            // read data
            stCursor = db.query("storage",
                    new String[] { "key", "value" },
                    "key=?",
                    new String[] { Integer.toString(index) },
                    null, null, null);

            // The key is bound as text, but SQLite applies the integer column's numeric affinity
            // to it, so "5" matches 5. An empty result makes moveToFirst false and falls through
            // to the final null.
            if(stCursor != null && stCursor.moveToFirst())
            {
                // get value
                String dbResult = stCursor.getString(stCursor.getColumnIndex("value"));
                return dbResult;
            }
        }
        catch (Throwable ex)
        {
            WeatherApplication.logError("GenericStorage", "gvbk="+Integer.toString(index), ex);
            return null;
        }
        finally
        {
            // Runs on every exit, including the returns inside try and catch, so the cursor is
            // always closed before load returns.
            if(stCursor != null) stCursor.close();
        }

        return null;
    }

    public void save(int index, String value)
    {
        // The delete and the write share one transaction. If replace reports -1 or anything
        // throws, endTransaction rolls both back and the old row survives.
        SQLiteDatabase db = helper.getWritableDatabase();

        try
        {
            // open transaction
            db.beginTransaction();

            // delete old
            db.delete("storage", "key=?",
                    new String[]{Integer.toString(index)});

            ContentValues cv = new ContentValues();

            // store general
            cv.put("key", index);
            cv.put("value", value);

            long rowId = db.replace("storage", null, cv);

            // commit transaction only when the row was written
            if(rowId != -1) db.setTransactionSuccessful();
        }
        catch(Throwable ex)
        {
            WeatherApplication.logError("GenericStorage", "aouvbk="+Integer.toString(index), ex);
        }
        finally
        {
            // end transaction
            db.endTransaction();
        }
    }

    public void create(SQLiteDatabase db)
    {
        // key carries no unique constraint; save relies on its own delete to keep one row per key.
        db.execSQL("create table storage (_id integer primary key autoincrement, key integer, s_key text, value text)");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void remove(int index)
    {
        // Runs without a transaction, and a failed delete is only logged.
        SQLiteDatabase db = helper.getWritableDatabase();

        try
        {
            // delete old
            db.delete("storage", "key=?",
                    new String[]{Integer.toString(index)});
        }
        catch(Throwable ex)
        {
            WeatherApplication.logError("GenericStorage", "dbk="+Integer.toString(index), ex);
        }
    }
}
