package galvivex.aleph.weather.settings;

/**
 * contains a label and an index
 */
public class ValueHolder {
	/**
	 * Plain public fields, left null and 0 until assigned.
	 */
	public String label;
	public int index;
}
