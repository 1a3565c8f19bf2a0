package galvivex.aleph.weather.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;

/**
 * The "What's new" dialog: the changes of this version, titled with the version name, closed with
 * OK. Shown once per version from the main views and on request from the settings.
 */
public class ChangesDialog extends AlertDialog {

	public ChangesDialog(Context context) {
		super(context);

		String version = "";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pinfo.versionName != null)
				version = " " + pinfo.versionName;
		} catch (Throwable e) {
			WeatherApplication.logError("ChangesDialog", "cd", e);
		}

		setTitle(context.getString(R.string.title_whats_new) + version);
		setMessage(context.getString(R.string.text_whats_new));
		setCancelable(true);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
}
