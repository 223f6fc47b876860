package wt.httpgw;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HTTPUtils {
    /**
     * Adding half a millisecond before dividing rounds to the nearest millisecond. For example,
     * 1,499,999 ns gives 1 ms and 1,500,000 ns gives 2 ms.
     */
    private static final long NANOS_PER_MILLI = 1_000_000L;
    private static final long NANOS_PER_MILLI_DIV_2 = 500_000L;

    /**
     * @deprecated Use {@link #pingMillis(URL)} or {@link #pingNanos(URL)}
     */
    @Deprecated
    public static long ping(URL url) {
        return pingMillis(url);
    }

    /**
     * Ping the server on which the specified URL is located to get the Round-Trip Time (RTT) to send a simple request
     * to the server
     * @return The RTT for a simple request without timeout, otherwise the negative HTTP response code of the error
     *         status or -500 on unknown error
     */
    public static long pingMillis(URL url) {
        return roundPositiveNanosToMillis(pingNanos(url, -1, -1));
    }

    /**
     * Ping the server on which the specified URL is located to get the Round-Trip Delay (RTD) to send a simple request
     * to the server
     * @return The RTD in nanos for a simple request without timeout, otherwise the negative HTTP response code of the error
     *         status or -500 on unknown error
     */
    public static long pingNanos(URL url) {
        return pingNanos(url, -1, -1);
    }

    /**
     * @deprecated Use {@link #pingMillis(URL, int, int)} or {@link #pingNanos(URL, int, int)}
     */
    @Deprecated
    public static long ping(URL url, int connectTimeout, int readTimeout) {
        return pingMillis(url, connectTimeout, readTimeout);
    }

    /**
     * Ping the server on which the specified URL is located to get the Round-Trip Time (RTT) to send a simple request
     * to the server
     * @return The RTT for a simple request without timeout, otherwise the negative HTTP response code of the error
     *         status or -500 on unknown error
     */
    public static long pingMillis(URL url, int connectTimeout, int readTimeout) {
        return roundPositiveNanosToMillis(pingNanos(url, connectTimeout, readTimeout));
    }

    /**
     * Ping the server on which the specified URL is located to get the Round-Trip Delay (RTD) to send a simple request
     * to the server
     * @return The RTD in nanos for a simple request without timeout, otherwise the negative HTTP response code of the error
     *         status or -500 on unknown error
     */
    public static long pingNanos(URL url, int connectTimeout, int readTimeout) {
        // Error results are negative. A non-200 status is returned as its negation, for example
        // -404, and a null URL or any IOException gives -500.
        if (url == null) return -500;

        HttpURLConnection wtUrlcon = null;
        // The timing starts before the connection is opened, so it covers connect, headers and
        // reading the full body.
        long start = System.nanoTime();
        try {
            URLConnection con = url.openConnection();
            con.setAllowUserInteraction(false);
            con.setUseCaches(false);
            // A negative timeout keeps the connection's default. Zero means no timeout.
            if (connectTimeout >= 0) con.setConnectTimeout(connectTimeout);
            if (readTimeout >= 0) con.setReadTimeout(readTimeout);
            con.connect();
            if (con instanceof HttpURLConnection) {
                wtUrlcon = (HttpURLConnection) con;
                // anything but 200 OK is reported as the negated status code
                int code = wtUrlcon.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) return -code;
            }

            // The body is drained fully so that the measured time includes the whole transfer.
            try (InputStream is = con.getInputStream()) {
                if (is != null) {
                    byte[] buffer = new byte[8192];
                    //noinspection StatementWithEmptyBody
                    while (is.read(buffer) != -1);
                }
            }

        } catch (IOException e) { // fold in all other errors into one bucket here
            return -500;
        } finally {
            //close the current connection
            if (wtUrlcon != null) {
                wtUrlcon.disconnect();
            }
        }
        return System.nanoTime() - start;
    }

    private static long roundPositiveNanosToMillis(long pingNanos) {
        // Negative error codes pass through unchanged, and only actual times are converted.
        return pingNanos < 0 ? pingNanos : (pingNanos + NANOS_PER_MILLI_DIV_2) / NANOS_PER_MILLI;
    }
}
