/*
 * Callback contract through which an implementer reports one integer count.
 */
package galvivex.aleph.weather.callbacks;

public interface CountProvider {

	/** get count */
	int getCount();
}
