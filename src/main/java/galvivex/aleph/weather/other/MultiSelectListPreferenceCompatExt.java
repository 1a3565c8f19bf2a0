/*
 * Adds explanations to the multi-choice dialog. After the superclass shows the dialog, a
 * long-press handler on its list opens a second dialog. That dialog's message is the entryDialogs
 * text at the pressed index, and its title is the entry at that index. Nothing is attached when
 * entryDialogs is null or the dialog has no list.
 */
package galvivex.aleph.weather.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A MultiSelectListPreferenceCompat whose entries each have an explanation: a long press on an
 * entry in the dialog shows its text (taken by index from setEntryDialogs).
 */
@SuppressWarnings("deprecation")
public class MultiSelectListPreferenceCompatExt extends MultiSelectListPreferenceCompat {

	private String[] entryDialogs;

	public MultiSelectListPreferenceCompatExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEntryDialogs(String[] entryDialogs) {
		this.entryDialogs = entryDialogs;
	}

	@Override
	protected void showDialog(Bundle state) {
		// The list view exists only after super.showDialog has built the dialog, so the handler is
		// attached afterwards.
		super.showDialog(state);
		Dialog dialog = getDialog();
		if (!(dialog instanceof AlertDialog) || entryDialogs == null)
			return;
		ListView list = ((AlertDialog)dialog).getListView();
		if (list == null)
			return;
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions without an explanation return false, leaving the press unhandled.
				if (position < 0 || position >= entryDialogs.length)
					return false;
				CharSequence[] entries = getEntries();
				new AlertDialog.Builder(getContext())
						.setTitle(entries != null && position < entries.length ? entries[position] : null)
						.setMessage(entryDialogs[position])
						.setPositiveButton(android.R.string.ok, null)
						.show();
				// Marks the long press as handled, so the list does not also treat it as a click.
				return true;
			}
		});
	}
}
