package ch.bribedex.sphcycling.stats;

/**
 * Ring buffer of doubles for moving averages. Once filled, each new value overwrites the oldest
 * one. An empty buffer averages to 0.
 */
public class DoubleBuffer {
    protected double[] buffer;
    /** Slot the next setNext call writes. */
    protected int index;
    /** True once every slot has been written since the last reset. */
    protected boolean isFull;

    public DoubleBuffer(int size)
    {
        if (size < 1)
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        buffer = new double[size];
        reset();
    }

    /**
     * For subclasses that allocate the buffer themselves.
     */
    protected DoubleBuffer() {
    }

    public void setNext(double value)
    {
        buffer[index] = value;
        index++;
        if (index == buffer.length)
        {
            isFull = true;
            index = 0;
        }
    }

    private int getCount()
    {
        return isFull ? buffer.length : index;
    }

    /**
     * @return the value set last, or 0 when the buffer is empty
     */
    public double getLast()
    {
        if (getCount() == 0)
            return 0;
        return buffer[(index + buffer.length - 1) % buffer.length];
    }

    public double getAverage()
    {
        int count = getCount();
        if (count == 0)
            return 0;
        double sum = 0;
        for (int i = 0; i < count; i++)
            sum += buffer[i];
        return sum / count;
    }

    /**
     * Average that ignores a single spike: from three entries on, the highest and the lowest
     * entry are left out. Example: 10, 11, 50 gives 11.
     */
    public double getAdvancedAverage()
    {
        int count = getCount();
        if (count < 3)
            return getAverage();
        double sum = 0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++)
        {
            sum += buffer[i];
            min = Math.min(min, buffer[i]);
            max = Math.max(max, buffer[i]);
        }
        return (sum - min - max) / (count - 2);
    }

    /**
     * @return {mean, variance} of the entries (variance over n), {0, 0} when empty
     */
    public double[] getAverageAndVariance()
    {
        int count = getCount();
        if (count == 0)
            return new double[] { 0, 0 };
        double mean = getAverage();
        double sum = 0;
        for (int i = 0; i < count; i++)
            sum += (buffer[i] - mean) * (buffer[i] - mean);
        return new double[] { mean, sum / count };
    }

    public void reset()
    {
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
        index = 0;
        isFull = false;
    }
}
