package galvivex.aleph.weather.settings;

public class Station {
	public String sourceType;
	public String key;
	public String city = "";
	public String region = "";
	public int label;
	public String timeZone = "";
	public boolean active = false;
	public boolean visible = true;
	public boolean enabled = false;

	/**
	 * Only key, sourceType, active and visible are compared. A null key on either side gives
	 * false, even when both keys are null.
	 */
	public boolean matches(Station b) {
		if (b == null) {
			return false;
		}
		return key != null
				&& b.key != null
				&& java.util.Objects.equals(this.sourceType, b.sourceType)
				&& this.active == b.active
				&& this.visible == b.visible
				&& this.key.equals(b.key);
	}

	/**
	 * All nine fields are copied. A null argument throws NullPointerException.
	 */
	public void copyFrom(Station s) {
		key = s.key;
		sourceType = s.sourceType;
		active = s.active;
		visible = s.visible;
		enabled = s.enabled;
		city = s.city;
		label = s.label;
		region = s.region;
		timeZone = s.timeZone;
	}
}
