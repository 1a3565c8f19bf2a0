/*
 * Widget service that gives each grid widget binding a new GridRemoteViewsFactory, built from the
 * application context and the binding intent's extras.
 */
package galvivex.aleph.weather.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class WeatherGridWidgetService extends RemoteViewsService {
	/**
	 * Return a new remoteviews factory
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new GridRemoteViewsFactory(this.getApplication(), intent));
	}
}
