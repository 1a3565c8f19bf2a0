/*
 * Holds a current and a default Place, plus two flags set together.
 */
package galvivex.aleph.weather.callbacks;

import galvivex.aleph.weather.settings.Place;

public interface LocationHolder {
	void setFlags(boolean def, boolean follow);

	void setLocation(Place defLocation);

	Place getDefaultLocation();

	Place getLocation();

}
