/*
 * Gathers this app's logcat output, together with device and app version details, into a file
 * under the external data directory and offers it for sending through an email send intent.
 * onCreate wires a button whose click runs sendLogFile, which calls createLogFile first and builds
 * the intent only when a path comes back. The activity finishes after each click, whether or not
 * anything was sent. The button is enabled only when the application reports storage as writable.
 */
package galvivex.aleph.weather;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * An activity that collects the logcat output into a file and attaches it to an email.
 */
public class SendLog extends Activity{

	/**
	 * Create an email intent, taking the location of the generated log file as an attachment
	 */
	private void sendLogFile() {
		// createLogFile returns null on any failure, so no intent is started when the file could
		// not be written.
		String path = createLogFile();
		if (null == path){
			return;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@developer.example" });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getPackageName() + " log file");
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Log file attached");
		startActivity(sendIntent);
	}
	
	/**
	 * Generate the log file - collecting the logs that we can.
	 * @return The path of the generated file, or null on failure
	 */
	private String createLogFile(){
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		final String deviceName;
		// Avoids repeating the maker when the model already starts with it, e.g. MANUFACTURER
		// "Acme" and MODEL "Acme X1" give "Acme X1", not "Acme Acme X1".
		if (Build.MODEL.startsWith(Build.MANUFACTURER)){
			deviceName = Build.MODEL;
		} else{
			deviceName = Build.MANUFACTURER + " " + Build.MODEL;
		}


		final String dataDir = Environment.getExternalStorageDirectory() + WeatherApplication.dataDirectory;
		final String ret = dataDir+"exception.log";
		FileWriter fstream = null;
		InputStreamReader ir = null;
		try{
			File dir = new File(dataDir);
			// Goes on if the directory already exists or was just created, and fails only when
			// both are false.
			if (!(dir.exists() || dir.mkdirs())) {
				WeatherApplication.logError("Sendlog", "cnmd", null);
				return null;
			}
			File out = new File (ret);

			int intReaderVersion = Build.VERSION.SDK_INT;
			String cmd;
			// On API 15 and below the command keeps this package's tag, dalvikvm and System.err at
			// verbose level and silences every other tag with *:s. Later versions run it without
			// tag filters. -d makes logcat dump and exit, so the read loop below reaches end of
			// stream.
			if (intReaderVersion <= 15) {
				cmd = "logcat -d -v time " + getPackageName() + ":v dalvikvm:v System.err:v *:s";
			} else {
				cmd = "logcat -d -v time";
			}
			java.lang.Process executedCommand = java.lang.Runtime.getRuntime().exec(cmd);
			ir = new InputStreamReader(executedCommand.getInputStream());
			fstream = new FileWriter(out);
			
			fstream.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
			fstream.write("Device: " + deviceName + "\n");
			// The version code is written as "(null)" when the package info lookup above failed.
			fstream.write("App version: " + (pi == null ? "(null)" : pi.versionCode) + "\n");
			char[] buff = new char[10000];
			int len = 0;
			// Copies logcat's output in chunks of up to 10000 chars until read returns -1.
			while ((len = ir.read(buff, 0, buff.length)) != -1) {
				fstream.write(buff, 0, len);
			}
			ir.close();
			fstream.flush();
			fstream.close();
		} catch (Throwable t) {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
					t.printStackTrace();
				}
			}
			if (ir != null) {
				try {
					ir.close();
				} catch (IOException e) {
					t.printStackTrace();
				}
			}
			WeatherApplication.logError("Sendlog", "ex", t);
			return null;
		}
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_log);
		Button sendButton = (Button) findViewById(R.id.sendlog_send);
		if (null != sendButton){
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendLogFile();
					finish();
				}
			});
			// Only checkPermissions sets this flag, so the button stays disabled until that method
			// has run on the application.
			sendButton.setEnabled(((WeatherApplication)getApplication()).isStorageWritable());
		}
	}
}
