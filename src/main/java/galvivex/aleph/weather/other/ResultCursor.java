package galvivex.aleph.weather.other;

import android.database.MatrixCursor;

/**
 * An in-memory cursor built row by row by the content provider's cursor makers. The column names
 * are fixed when it is made; each addValues call appends one row, its values in column order.
 */
public class ResultCursor extends MatrixCursor {

	public ResultCursor(String[] columns) {
		super(columns);
	}

	/** Appends one row. The array must hold one value per column, in column order. */
	public void addValues(Object[] row) {
		addRow(row);
	}
}
