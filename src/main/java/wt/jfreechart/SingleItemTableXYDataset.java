package wt.jfreechart;

import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.TableXYDataset;

public final class SingleItemTableXYDataset extends AbstractXYDataset implements TableXYDataset {

    private static final long serialVersionUID = 1L;

    private final String[] keys;
    private final Number x;
    private final Number[] ys;

    public SingleItemTableXYDataset(final String[] keys, final Number x, final Number[] ys) {
        this.keys = keys;
        this.x = x;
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
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemCount(final int series) {
        return 1;
    }

    @Override
    public Number getX(final int series, final int item) {
        return x;
    }

    @Override
    public Number getY(final int series, final int item) {
        return ys[series];
    }
}
