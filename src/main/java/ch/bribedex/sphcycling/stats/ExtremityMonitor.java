package ch.bribedex.sphcycling.stats;

/**
 * Tracks the smallest and the largest value seen. An empty monitor holds min = +infinity and
 * max = -infinity and has no data.
 */
public class ExtremityMonitor {
    private double min;
    private double max;

    public ExtremityMonitor() {
        reset();
    }

    public void update(double value) {
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    public void set(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public boolean hasData() {
        return min != Double.POSITIVE_INFINITY || max != Double.NEGATIVE_INFINITY;
    }

    public void reset() {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }
}
