package ch.bribedex.sphcycling.stats;

/**
 * Implementation of a ring buffer for averaging values.
 * It acts as a normal ring buffer, overwriting the oldest value when filled,
 * but it additionally has a boolean "flag" which indicates whether the entry
 * is valid. <br>
 * <br>
 * The reason for this is so that the average doesn't get drastically pulled
 * down by 0 entries that came because the sensor had lost its connection:
 * valid entries get a higher weight than invalid ones in the weighted average.
 */
public class FlaggedDoubleBuffer extends DoubleBuffer {
    private final float WEIGHT_HIGH = 1.5f;
    private final float WEIGHT_LOW = 1f;

    private boolean[] flagBuffer;

    public FlaggedDoubleBuffer(int size)
    {
        if (size < 1)
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        buffer = new double[size];
        flagBuffer = new boolean[size];
        reset();
    }

    public FlaggedDoubleBuffer(FlaggedDoubleBuffer bufferToClone) {
        int size = bufferToClone.buffer.length;
        if (size < 1)
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        buffer = new double[size];
        flagBuffer = new boolean[size];

        index = bufferToClone.index;
        isFull = bufferToClone.isFull;
        // Copies into fresh arrays, so later writes to either buffer do not affect the other.
        for (int i = 0; i < size; i++)
        {
            buffer[i] = bufferToClone.buffer[i];
            flagBuffer[i] = bufferToClone.flagBuffer[i];
        }
    }

    public double getWeightedAverage()
    {
        int numberOfEntries;
        if (isFull)
            numberOfEntries = buffer.length;
        else
            numberOfEntries = index;

        // An empty buffer returns 0 rather than dividing by a zero total weight.
        if (numberOfEntries == 0)
            return 0;

        float totalWeight = 0;
        float currentWeight = 0;

        double sum = 0;

        // Before the buffer first fills, writes start at slot 0, so slots 0 to index-1 hold every
        // entry; once full, every slot counts wherever index points. Example: one valid 10 and one
        // invalid 0 give (10*1.5 + 0*1)/2.5 = 6 instead of the plain mean 5.
        for (int i = 0; i < numberOfEntries; i++)
        {
            currentWeight = flagBuffer[i] ? WEIGHT_HIGH : WEIGHT_LOW;
            sum += buffer[i] * currentWeight;
            totalWeight += currentWeight;
        }

        return sum / totalWeight;
    }

    public void setNext(double value, boolean validity)
    {
        buffer[index] = value;
        flagBuffer[index] = validity;
        index++;
        // Wrapping sends the next write over the oldest entry; isFull then stays true until reset.
        if (index == buffer.length)
        {
            isFull = true;
            index = 0;
        }
    }

    @Override
    public void reset()
    {
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
            flagBuffer[i] = false;
        }
        index = 0;
        isFull = false;
    }

    @Override
    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Full status: ");
        stringBuffer.append(isFull);
        stringBuffer.append("\n");
        for (int i = 0; i < buffer.length; i++)
        {
            // Angle brackets mark the slot the next setNext call will overwrite.
            stringBuffer.append(i == index ? "<<" : "[");
            stringBuffer.append(buffer[i]);
            stringBuffer.append(flagBuffer[i]);
            stringBuffer.append(i == index ? ">> " : "] ");
        }
        return stringBuffer.toString();
    }
}
