package wt.jfreechart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYDataset;
import org.junit.Test;

public class JFreeChartServletTest {

    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> responseHeaders = new HashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final StringWriter text = new StringWriter();
    private String contentType;

    private HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                    case "getParameter": return parameters.get(args[0]);
                    case "getParameterValues":
                        return parameters.containsKey(args[0]) ? new String[] { parameters.get(args[0]) } : null;
                    case "getHeader": return headers.get(args[0]);
                    default: return null;
                    }
                });
    }

    private HttpServletResponse response() {
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "setContentType": contentType = (String) args[0]; return null;
                    case "getOutputStream": return out;
                    case "getWriter": return new PrintWriter(text, true);
                    case "getHeader": return responseHeaders.get(args[0]);
                    case "setHeader": responseHeaders.put((String) args[0], (String) args[1]); return null;
                    default: return null;
                    }
                });
    }

    private JFreeChart chart() {
        XYDataset dataset = new SingleItemXYDataset(new String[] { "ms1", "ms2" },
                new Long[] { 1000L, 2000L }, new Number[] { 3, 4 });
        return ChartFactory.createTimeSeriesChart("Load", "time", "value", dataset, true, true, false);
    }

    @Test
    public void rendersRequestChartAsPng() throws Exception {
        HttpServletRequest request = request();
        JFreeChartServlet.setChart(request, chart());
        parameters.put(JFreeChartServlet.WIDTH_PARAM_NAME, "200");
        parameters.put(JFreeChartServlet.HEIGHT_PARAM_NAME, "100");
        parameters.put("allowSVG", "false");
        new JFreeChartServlet().service(request, response());
        assertEquals("image/png", contentType);
        byte[] png = body.toByteArray();
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
    }

    @Test
    public void rendersPngOfDefaultSizeForSizesOutOfRange() throws Exception {
        HttpServletRequest request = request();
        JFreeChartServlet.setChart(request, chart());
        parameters.put(JFreeChartServlet.WIDTH_PARAM_NAME, "-200");
        parameters.put(JFreeChartServlet.HEIGHT_PARAM_NAME, "1000000");
        parameters.put("allowSVG", "false");
        new JFreeChartServlet().service(request, response());
        byte[] png = body.toByteArray();
        assertEquals(840, ByteBuffer.wrap(png, 16, 4).getInt());
        assertEquals(525, ByteBuffer.wrap(png, 20, 4).getInt());
    }

    @Test
    public void rendersSvgForCapableBrowsers() throws Exception {
        HttpServletRequest request = request();
        JFreeChartServlet.setChart(request, chart());
        headers.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36");
        new JFreeChartServlet().service(request, response());
        assertEquals("image/svg+xml", contentType);
        assertTrue(text.toString().contains("<svg"));
        assertEquals("User-Agent", responseHeaders.get("Vary"));
    }
}
