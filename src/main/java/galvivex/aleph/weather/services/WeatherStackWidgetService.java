/*
 * Widget service that gives each stack widget binding a new StackRemoteViewsFactory, built from
 * the application context and the binding intent's extras.
 */
package galvivex.aleph.weather.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class WeatherStackWidgetService extends RemoteViewsService {
	/**
	 * Return a new remoteview factory
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new StackRemoteViewsFactory(this.getApplication(), intent));
	}
}
