package galvivex.aleph.weather.settings;

public class Station {
	public String sourceType;
	public String style;
	public String moduleName = "";
	public String title = "";
	public int label;
	public String author = "";
	public boolean autoColor = false;
	public boolean visible = true;
	public boolean fromPackage = false;

	/**
	 * Only style, sourceType, autoColor and visible are compared. A null style on either side
	 * gives false, even when both are null.
	 */
	public boolean matches(Station b) {
		if (b == null) {
			return false;
		}
		return style != null
				&& b.style != null
				&& java.util.Objects.equals(this.sourceType, b.sourceType)
				&& this.autoColor == b.autoColor
				&& this.visible == b.visible
				&& this.style.equals(b.style);
	}

	/**
	 * All nine fields are copied. A null argument throws NullPointerException.
	 */
	public void copyFrom(Station s) {
		style = s.style;
		sourceType = s.sourceType;
		autoColor = s.autoColor;
		visible = s.visible;
		fromPackage = s.fromPackage;
		moduleName = s.moduleName;
		label = s.label;
		title = s.title;
		author = s.author;
	}
}
