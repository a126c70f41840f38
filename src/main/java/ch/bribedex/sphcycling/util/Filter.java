package ch.bribedex.sphcycling.util;

/**
 * A running filter over a stream of float samples. Values go in through pushValue, and the current
 * result is read with getValue.
 */
public interface Filter
{
	/**
	 * Push a value to be used by the algorithm.
	 *
	 * @param value the value to push.
	 */
	public void pushValue(float value);

	/**
	 * Returns the counter for the values pushed in the filter.
	 *
	 * @return the counter for the values pushed in the filter.
	 */
	public long getCount();

	/**
	 * Reset the internally cached values to initial condition, including the counter.
	 */
	public void reset();

	/**
	 * Returns the current value of the filter.
	 *
	 * @return value the current value of the filter.
	 */
	public float getValue();
}
