package wt.jfreechart;

import org.jfree.data.xy.AbstractXYDataset;

public final class SingleItemXYDataset extends AbstractXYDataset {

    private static final long serialVersionUID = 1L;

    private final String[] keys;
    private final Number[] xs;
    private final Number[] ys;

    public SingleItemXYDataset(final String[] keys, final Number[] xs, final Number[] ys) {
        this.keys = keys;
        this.xs = xs;
        this.ys = ys;
    }

    @Override
    public int getSeriesCount() {
        return keys.length;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Comparable getSeriesKey(final int series) {
        return keys[series];
    }

    @Override
    public int getItemCount(final int series) {
        return 1;
    }

    @Override
    public Number getX(final int series, final int item) {
        return xs[series];
    }

    @Override
    public Number getY(final int series, final int item) {
        return ys[series];
    }
}
