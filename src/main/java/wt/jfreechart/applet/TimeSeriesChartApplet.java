/*
 * Shows a live time series chart whose data is polled from a server method. init reads the applet
 * parameters and builds the chart on a private Dataset. It then starts a daemon Timer whose
 * DataFetchTask calls the configured method through RemoteMethodServer with the fetchParam values
 * and hands the returned XYDataset to addData. addData moves the merge onto the Swing event
 * thread, where Dataset appends points to per-key series, drops points beyond the count or age
 * limits and notifies the chart. destroy stops polling and releases the chart.
 */
package wt.jfreechart.applet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;

import wt.jfreechart.UnicodeFontChartTheme;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.util.WTContext;

/**
 * Applet for displaying JFreeChart time series charts.
 */
public class TimeSeriesChartApplet extends JApplet {

    private static final long serialVersionUID = 1L;

    /**
     * Param name: chart title
     */
    public static final String TITLE_PARAM_NAME = "title";

    /**
     * Param name: X axis label
     */
    public static final String X_AXIS_PARAM_NAME = "xAxis";

    /**
     * Param name: Y axis label
     */
    public static final String Y_AXIS_PARAM_NAME = "yAxis";

    /**
     * Param name: enable/disable chart legend (default false)
     */
    public static final String ENABLE_LEGEND_PARAM_NAME = "enableLegend";

    /**
     * Param name: display only integral values on y-axis (default false)
     */
    public static final String INTEGER_Y_PARAM_NAME = "intY";

    /**
     * Param name: data polling interval in seconds (default 3)
     */
    public static final String FETCH_INTERVAL_PARAM_NAME = "fetchInterval";

    /**
     * Param name: name of the method to call to retrieve chart data.
     * Method should accept a single parameter (String[] fetchParams)
     * and return an instance of {@link XYDataset}.
     */
    public static final String FETCH_METHOD_PARAM_NAME = "fetchMethod";

    /**
     * Param name: class name for the data fetch method.
     */
    public static final String FETCH_CLASS_PARAM_NAME = "fetchClass";

    /**
     * Param prefix: prefix for the 'parameters' passed to data fetch method.
     */
    public static final String FETCH_PARAMS_PARAM_PREFIX = "fetchParam";

    /**
     * Param name: maximum number of data points per series to keep in memory.
     */
    public static final String MAX_SERIES_SIZE_PARAM_NAME = "maxSeriesSize";

    /**
     * Param name: maximum age of data points (in seconds) to keep in memory.
     */
    public static final String MAX_DATA_AGE_PARAM_NAME = "maxDataAge";

    /**
     * Holds every series the chart shows; addData writes it and the chart reads it through its
     * synchronized getters.
     */
    private Dataset dataset;
    private ChartPanel panel;

    private Timer timer;
    private String fetchMethod;
    private String fetchClass;
    /**
     * Stays null when there is no fetchParam0 parameter, and is then passed as null for the single
     * String[] argument.
     */
    private String[] fetchParams;

    /**
     * Builds and displays chart based on applet parameters.
     */
    @Override
    public void init() {
        final String title = getParameter(TITLE_PARAM_NAME),
                xAxis = getParameter(X_AXIS_PARAM_NAME),
                yAxis = getParameter(Y_AXIS_PARAM_NAME);
        final boolean enableLegend = "true".equals(getParameter(ENABLE_LEGEND_PARAM_NAME)),
                integerY = "true".equals(getParameter(INTEGER_Y_PARAM_NAME));
        fetchMethod = getParameter(FETCH_METHOD_PARAM_NAME);
        fetchClass = getParameter(FETCH_CLASS_PARAM_NAME);
        final List<String> fetchParamList = new ArrayList<>();
        String fetchParam;
        // Parameters are read as fetchParam0, fetchParam1 and so on, up to the first missing
        // index. A gap ends the list: with only fetchParam0 and fetchParam2 present, just the
        // first is used.
        for (int i = 0; (fetchParam = getParameter(FETCH_PARAMS_PARAM_PREFIX + i)) != null; i++) {
            fetchParamList.add(fetchParam);
        }
        if (!fetchParamList.isEmpty()) {
            this.fetchParams = fetchParamList.toArray(new String[fetchParamList.size()]);
        }

        final String fetchIntervalString = getParameter(FETCH_INTERVAL_PARAM_NAME);
        // Seconds between fetches; a non-numeric value keeps the default of 3.
        int fetchInterval = 3;
        if (fetchIntervalString != null) {
            try {
                fetchInterval = Integer.parseInt(fetchIntervalString);
            } catch (final NumberFormatException e) {
            }
        }

        final String maxSeriesSizeString = getParameter(MAX_SERIES_SIZE_PARAM_NAME);
        // -1 means no count limit, so Series stores points in a RangedArrayList instead of a
        // SizeLimitedList.
        int maxSeriesSize = -1;
        if (maxSeriesSizeString != null) {
            try {
                maxSeriesSize = Integer.parseInt(maxSeriesSizeString);
            } catch (final NumberFormatException e) {
            }
        }
        final String maxDataAgeString = getParameter(MAX_DATA_AGE_PARAM_NAME);
        // The value is parsed as an int and widened; -1 or any value of zero or below turns off
        // age trimming.
        long maxDataAge = -1;
        if (maxDataAgeString != null) {
            try {
                maxDataAge = Integer.parseInt(maxDataAgeString);
            } catch (final NumberFormatException e) {
            }
        }

        dataset = new Dataset(maxSeriesSize, maxDataAge);
        // The context must be initialised for this applet before getContext. Its locale and time
        // zone shape the tick labels below.
        WTContext.init(this);
        final WTContext context = WTContext.getContext(this);
        final Locale locale = context.getLocale();
        // The legend follows enableLegend, tooltips are on and URLs are off.
        final JFreeChart chart = ChartFactory.createTimeSeriesChart(
                title, xAxis, yAxis, dataset, enableLegend, true, false);
        new UnicodeFontChartTheme().apply(chart);
        final XYPlot plot = chart.getXYPlot();
        final DateAxis domainAxis = (DateAxis) plot.getDomainAxis();
        // Date ticks are formatted in the context's time zone and locale rather than the JVM
        // defaults.
        domainAxis.setStandardTickUnits(DateAxis.createStandardDateTickUnits(context.getTimeZone(), locale));
        plot.getRangeAxis().setStandardTickUnits(integerY
                ? NumberAxis.createIntegerTickUnits(locale)
                : NumberAxis.createStandardTickUnits(locale));

        // The property editor, printing, zoom and tooltips are enabled; the save option is
        // disabled.
        panel = new ChartPanel(chart, true, false, true, true, true);

        add(panel);

        // A daemon timer does not keep the JVM alive; its thread name combines the class and
        // applet names.
        timer = new Timer(getClass().getName() + '-' + getName() + ".timer", true);
        // The first fetch runs at once. The interval is widened to long before multiplying by
        // 1000, which avoids int overflow.
        timer.schedule(new DataFetchTask(), 0L, (long) fetchInterval * 1000);
    }

    /**
     * Cancels data fetch timer and terminates chart rendering.
     */
    @Override
    public void destroy() {
        // Cancelling stops future fetches, but a fetch already running still completes.
        timer.cancel();
        timer = null;
        remove(panel);
        panel = null;
        dataset = null;
    }

    /**
     * Adds new data to the chart dataset on the event thread, where the chart reads it.
     *
     * @see org.jfree.data.xy.XYDataset
     */
    protected void addData(final XYDataset dataset) {
        // The field is copied into a local now, so the event-thread task updates the dataset that
        // was current when this call was made.
        final Dataset chartData = this.dataset;
        SwingUtilities.invokeLater(() -> chartData.addData(dataset));
    }

    private final class DataFetchTask extends TimerTask {

        DataFetchTask() {
        }

        @Override
        public void run() {
            // Binds this applet's context to the timer thread before the remote call.
            WTContext.setContext(TimeSeriesChartApplet.this);
            try {
                // Calls fetchMethod on fetchClass with one String[] argument. A result that is not
                // an XYDataset fails the cast and is logged below.
                final XYDataset dataset = (XYDataset) RemoteMethodServer.getDefault().invoke(
                        fetchMethod, fetchClass, null, new Class<?>[] { String[].class }, new Object[] { fetchParams });
                // Data arriving while the applet is not active is discarded.
                if (TimeSeriesChartApplet.this.isActive()) {
                    addData(dataset);
                }
            } catch (final Exception e) {
                // Every exception is caught and logged here, so one failed fetch does not stop
                // later timer runs.
                logException("Failed to fetch results", e);
            }
        }
    }

    static void logException(final String msg, final Throwable t) {
        LogR.getLogger(TimeSeriesChartApplet.class.getName()).error(msg, t);
    }

    /**
     * Series are kept in arrival order in seriesList, and seriesKeyMap gives each key's index. The
     * getters and the update blocks all lock the Dataset itself.
     */
    private static final class Dataset extends AbstractXYDataset {

        private static final long serialVersionUID = 1L;

        Dataset(final int seriesSizeLimit, final long maxAgeInSeconds) {
            this.seriesSizeLimit = seriesSizeLimit;
            this.maxAgeInSeconds = maxAgeInSeconds;
        }

        /**
         * Merges one fetch. Each non-empty series is appended to the series with the same key,
         * which is created the first time the key is seen. Old points are then trimmed, and
         * listeners are told only if something changed. It also runs for null input, so age
         * trimming continues when a fetch returns nothing.
         */
        void addData(final XYDataset dataset) {
            boolean processed = false;
            if (dataset != null) {
                for (int s = 0, seriesCount = dataset.getSeriesCount(); s < seriesCount; s++) {
                    final Comparable seriesKey = dataset.getSeriesKey(s);
                    final int itemCount = dataset.getItemCount(s);
                    if (itemCount <= 0) { // only add non-empty sets
                        continue;
                    }
                    // The lock is taken per series, so the chart can read in between the series of
                    // one fetch.
                    synchronized (this) {
                        final Series series;
                        final Integer seriesIndex = seriesKeyMap.get(seriesKey);
                        if (seriesIndex != null) {
                            series = seriesList.get(seriesIndex);
                        } else {
                            series = new Series(seriesKey, seriesSizeLimit);
                            seriesList.add(series);
                            // The new series is last in the list, so its index is size - 1.
                            seriesKeyMap.put(seriesKey, seriesList.size() - 1);
                        }

                        for (int i = 0; i < itemCount; i++) {
                            // X values are stored as long milliseconds and appended in fetch
                            // order, without sorting or duplicate checks.
                            series.dataPoints.add(new DataPoint(
                                    dataset.getX(s, i).longValue(), dataset.getY(s, i)));
                        }
                        processed = true;
                    }
                }
            }
            final boolean oldDataRemoved = removeOldData();
            if (processed || oldDataRemoved) {
                fireDatasetChanged();
            }
        }

        private boolean removeOldData() {
            boolean oldDataRemoved = false;
            if (maxAgeInSeconds > 0) {
                boolean seriesRemoved = false;
                // Example: with maxAgeInSeconds 60 and the clock at 1,000,000 ms, the cutoff is
                // 940,000 and points with x below it are removed.
                final long maxAge = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(maxAgeInSeconds);
                synchronized (this) {
                    for (int s = 0; s < seriesList.size(); s++) {
                        final Series series = seriesList.get(s);
                        final List<DataPoint> dataPoints = series.dataPoints;
                        // Unlimited series are scanned from the front on the assumption that x
                        // ascends. The scan stops at the first point not older than the cutoff,
                        // and the old prefix is removed in one removeRange call.
                        if (dataPoints instanceof RangedArrayList) {
                            int indexToRemove = -1;
                            for (int i = 0, size = dataPoints.size(); i < size; i++) {
                                if (dataPoints.get(i).x < maxAge) {
                                    indexToRemove = i;
                                } else {
                                    break;
                                }
                            }
                            if (indexToRemove >= 0) {
                                ((RangedArrayList<DataPoint>) dataPoints).removeRange(0, indexToRemove + 1);
                                oldDataRemoved = true;
                            }
                        } else {
                            // Size-limited series are scanned in full, and old points are removed
                            // one at a time through the iterator.
                            for (final Iterator<DataPoint> iter = dataPoints.iterator(); iter.hasNext(); ) {
                                final DataPoint dp = iter.next();
                                if (dp.x < maxAge) {
                                    iter.remove();
                                    oldDataRemoved = true;
                                }
                            }
                        }
                        // oldDataRemoved is not reset per series. Once anything has been trimmed,
                        // this block also runs for every later series, which lets the index fix-up
                        // below reach them.
                        if (oldDataRemoved) {
                            if (dataPoints.isEmpty()) {
                                seriesList.remove(s);
                                seriesKeyMap.remove(series.name);
                                seriesRemoved = true;
                                // Removing the series shifts later ones down by one, so the same
                                // index is examined again.
                                s--;
                            } else if (seriesRemoved) {
                                // This series has moved down in seriesList, so its map entry is
                                // rewritten to match.
                                seriesKeyMap.put(series.name, s);
                            }
                        }
                    }
                }
            }
            return oldDataRemoved;
        }

        /**
         * Locks the same monitor as the update code, so the chart never reads a half-updated
         * series list.
         */
        public synchronized int getSeriesCount() {
            return seriesList.size();
        }

        @SuppressWarnings("rawtypes")
        public synchronized Comparable getSeriesKey(final int series) {
            return seriesList.get(series).name;
        }

        public synchronized int getItemCount(final int series) {
            return seriesList.get(series).dataPoints.size();
        }

        public synchronized Long getX(final int series, final int item) {
            return seriesList.get(series).dataPoints.get(item).x;
        }

        public synchronized Number getY(final int series, final int item) {
            return seriesList.get(series).dataPoints.get(item).y;
        }

        @SuppressWarnings("rawtypes")
        public int indexOf(final Comparable seriesKey) {
            final Integer seriesIndex = seriesKeyMap.get(seriesKey);
            return seriesIndex != null ? seriesIndex : -1;
        }

        private static final class Series {

            final Comparable name;
            final List<DataPoint> dataPoints;

            Series(final Comparable name, final int seriesSizeLimit) {
                this.name = name;
                // A positive limit keeps only the newest points; otherwise points stay until age
                // trimming removes them.
                this.dataPoints = (seriesSizeLimit > 0
                        ? new SizeLimitedList<DataPoint>(seriesSizeLimit)
                        : new RangedArrayList<DataPoint>());
            }
        }

        private static final class RangedArrayList<T> extends ArrayList<T> {

            private static final long serialVersionUID = 1L;

            RangedArrayList() {
                super(50);
            }

            /**
             * Makes the protected ArrayList.removeRange callable, so removeOldData can drop a
             * prefix in one step.
             */
            @Override
            public void removeRange(final int fromIndex, final int toIndex) {
                super.removeRange(fromIndex, toIndex);
            }
        }

        /**
         * Size limited list implementation that constantly reuses an underlying array
         * list.
         *
         * @param <T> element type
         */
        private static final class SizeLimitedList<T> extends AbstractList<T> {

            private final int maxSize;
            private final ArrayList<T> internalList;
            /**
             * Physical position of logical element 0 in internalList; logical index i is stored at
             * (i + indexOffset) % size.
             */
            private int indexOffset;

            SizeLimitedList(final int maxSize) {
                this.maxSize = maxSize;
                // Initial capacity is capped at 2000, so a large limit does not reserve all its
                // memory up front.
                this.internalList = new ArrayList<T>(Math.min(maxSize, 2000));
            }

            public int size() {
                return internalList.size();
            }

            public T get(final int index) {
                checkIndex(index);
                return internalList.get(getPhysicalIndex(index));
            }

            public T set(final int index, final T element) {
                checkIndex(index);
                return internalList.set(getPhysicalIndex(index), element);
            }

            public void add(final int index, final T element) {
                final int size = size();
                if (index < 0 || index > size) {
                    throw new IndexOutOfBoundsException(Integer.toString(index));
                }
                final boolean listFull = size == maxSize;
                if (index == 0) {
                    // Inserting at the front of a full list drops the new element, since it would
                    // be the oldest one.
                    if (listFull) {
                        // ignores value passed
                        return;
                    }
                    internalList.add(indexOffset, element);
                } else if (index == size) {
                    // Overwrites the oldest element in place and advances the offset. With maxSize
                    // 3, internal [a,b,c] and offset 0, adding d gives [d,b,c] with offset 1,
                    // which reads as b, c, d.
                    if (listFull) {
                        internalList.set(indexOffset, element);
                        indexOffset = (indexOffset + 1) % size;
                    } else {
                        // Places the element physically after the current last one. From [d,c]
                        // with offset 1 (read as c, d), the last element is at 0, so e goes to 1,
                        // giving [d,e,c]. Since 1 <= 1, the offset becomes 2 and the list reads c,
                        // d, e.
                        final int physicalIndex = getPhysicalIndex(size - 1) + 1;
                        internalList.add(physicalIndex, element);
                        if (physicalIndex <= indexOffset) {
                            indexOffset++;
                        }
                    }
                } else {
                    final int physicalIndex;
                    // A full list first drops its oldest element, wrapping the offset to 0 if that
                    // was the last slot. The element that was at index is then at index - 1, and
                    // the new one goes before it.
                    if (listFull) {
                        internalList.remove(indexOffset);
                        if (indexOffset == size - 1) {
                            indexOffset = 0;
                        }
                        physicalIndex = getPhysicalIndex(index - 1);
                    } else {
                        physicalIndex = getPhysicalIndex(index);
                    }
                    internalList.add(physicalIndex, element);
                    if (physicalIndex <= indexOffset) {
                        indexOffset++;
                    }
                }
            }

            public T remove(final int index) {
                checkIndex(index);
                final int physicalIndex = getPhysicalIndex(index);
                final T result = internalList.remove(physicalIndex);
                // Removing a slot before the offset moves the start of the ring left by one.
                if (physicalIndex < indexOffset) {
                    indexOffset--;
                }
                return result;
            }

            /**
             * Every caller ensures size() is not zero here, so the modulo never divides by zero.
             */
            private int getPhysicalIndex(final int index) {
                return (index + indexOffset) % size();
            }

            private void checkIndex(final int index) {
                if (index < 0 || index >= size()) {
                    throw new IndexOutOfBoundsException(Integer.toString(index));
                }
            }
        }

        private static final class DataPoint {

            final long x;
            final Number y;

            DataPoint(final long x, final Number y) {
                this.x = x;
                this.y = y;
            }
        }

        /**
         * Maps each key to its index in seriesList; removeOldData rewrites entries when series are
         * removed, so the two stay in step.
         */
        final Map<Comparable, Integer> seriesKeyMap = new HashMap<>();
        final List<Series> seriesList = new ArrayList<>();
        /**
         * A positive value caps the number of points per series; zero or below means no cap.
         */
        final int seriesSizeLimit;
        /**
         * In seconds; zero or below disables age trimming.
         */
        final long maxAgeInSeconds;
    }
}
