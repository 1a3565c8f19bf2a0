package galvivex.aleph.weather.content_providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import galvivex.aleph.weather.settings.Place;

public class ProviderQueries {
	/**
	 * Returns the "date" column of the first matching row. Returns 0 when the provider gives no
	 * cursor or no rows. Coordinates and flag are sent as their Java string forms.
	 */
	public static long getDateUpdate(Context context, double latitude, double longitude, boolean callback) {
		Cursor query=null;
		try{
			query=context.getApplicationContext().getContentResolver().query(
					Uri.withAppendedPath(DBContentProvider.contentUri, "get_date_update"),
					null, "a=? AND b=? AND c=?",
					new String[]{"" + latitude, "" + longitude, ""+ callback}, null);
			if(null!=query&&query.moveToFirst()){
				return query.getLong(query.getColumnIndex("date"));
			}
		}finally{
			// The finally block closes the cursor even after the early return inside the try.
			if(query!=null) query.close();
		}
		return 0;
	}

	/**
	 * retrieve location with id=
	 * @param context context to run the query in
	 * @param id location id
	 * @return a new Place object, or null
	 */
	public static Place getLocation(Context context,int id){
		Cursor query=null; Place values=null;
		try{
			Uri defLocationUri=Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all");
			query=context.getApplicationContext().getContentResolver()
					.query(defLocationUri, null, "a=?",new String[]{Integer.toString(id)},null);
			if(query!=null&&query.moveToFirst()){ values=new Place(query);}
		}finally{
			if(query!=null) query.close();
		}
		return values;
	}

	/**
	 * retrieve a string in the key-value storage of the db
	 * @param context context to run the query in
	 * @param key row key, as an int
	 * @return the corresponding value, or null if missed
	 */
	public static String getStoredValue(Context context,int key){
		// Any Throwable from the query is caught, so a failing lookup returns null, just like a
		// missing key.
		Cursor query=null;
		try{
			query=context.getContentResolver().query(
					Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
					null, "key=?", new String[]{Integer.toString(key)}, null);
			if(null!=query&&query.moveToFirst()){
				return query.getString(query.getColumnIndex("value"));
			}
		}catch(Throwable t){ t.printStackTrace();
		}finally{
			if(null!=query) query.close();
		}
		return null;
	}
}
