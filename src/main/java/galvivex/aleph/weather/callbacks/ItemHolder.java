/*
 * Lets an item take an index and report its content type, view type and a settable timestamp.
 */
package galvivex.aleph.weather.callbacks;

import galvivex.aleph.weather.content_providers.DBContentProvider;

public interface ItemHolder {
	void setIndex(int index);

	DBContentProvider.InfoType getContentType();

	galvivex.aleph.weather.meteo.views.ThemeHelper.ViewType getViewState();

	long getTimestamp();

	void setTimestamp(long ts);
}
