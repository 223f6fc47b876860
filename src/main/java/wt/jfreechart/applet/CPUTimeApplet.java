package wt.jfreechart.applet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.xy.XYDataset;

import wt.jfreechart.SingleItemXYDataset;

/**
 * Time series chart applet that plots a rate computed from consecutive fetches.
 */
public class CPUTimeApplet extends TimeSeriesChartApplet {

    private static final long serialVersionUID = 1L;

    /**
     * The first values for each key are only remembered; later values are turned
     * into a rate relative to the previously fetched ones.
     *
     * @see org.jfree.data.xy.XYDataset
     */
    @Override
    protected void addData(final XYDataset dataset) {
        if (dataset == null) {
            super.addData(dataset);
            return;
        }

        final int seriesCount = dataset.getSeriesCount();
        final Map<String, Number[]> currDataMap = new TreeMap<>();
        for (int i = 0; i < seriesCount; i += 2) { // series come in pairs
            final String key = (String) dataset.getSeriesKey(i);
            final String name = key.substring(0, key.lastIndexOf(':'));

            final Number[] value = { dataset.getX(i, 0), dataset.getY(i, 0), dataset.getY(i + 1, 0) };
            currDataMap.put(name, value);
        }

        final int keysSize = currDataMap.size();
        final List<String> keys = new ArrayList<>(keysSize);
        final List<Number> xs = new ArrayList<>(keysSize);
        final List<Number> ys = new ArrayList<>(keysSize);

        // compute the rate for each key relative to its previous values (skipped for the first value)
        for (final Map.Entry<String, Number[]> entry : currDataMap.entrySet()) {
            final String key = entry.getKey();
            final Number[] value = entry.getValue();
            final Number[] prevValue = prevDataMap.get(key);
            if (prevValue != null) {
                keys.add(key);
                xs.add(value[0]);
                ys.add((double) (value[2].longValue() - prevValue[2].longValue()) * 0.0001 / value[1].doubleValue()
                        / (value[0].longValue() - prevValue[0].longValue()));
            }
            prevDataMap.put(key, value);
        }

        final XYDataset millisDataset = new SingleItemXYDataset(
                keys.toArray(new String[keys.size()]),
                xs.toArray(new Number[xs.size()]), ys.toArray(new Number[ys.size()]));
        super.addData(millisDataset);
    }

    private final Map<String, Number[]> prevDataMap = new HashMap<>();
}
