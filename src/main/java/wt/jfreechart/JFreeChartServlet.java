/*
 * Renders a JFreeChart that an earlier handler stored as a request attribute into the response, as
 * either SVG or PNG. service reads the chart through getChart and applies the Unicode font theme.
 * It resolves width and height through getParameter, then picks the format from the forceSVG and
 * allowSVG parameters and the User-Agent header. It then hands off to writeSVGResponse or
 * writePNGResponse. Callers place the chart with setChart before the request reaches here; without
 * it, service throws a NullPointerException.
 */
package wt.jfreechart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

import wt.method.MethodContext;

/**
 * Servlet for rendering JFreeChart charts into response stream. The chart
 * to render should be stored under name {@link #CHART_ATTRIBUTE_NAME} in
 * the request attributes. Chart size is specified in optional request
 * parameters {@link #WIDTH_PARAM_NAME} and {@link #HEIGHT_PARAM_NAME},
 * the default size being 840x525. Whether SVG or PNG image should be
 * returned is chosen based on default rule.
 */
public final class JFreeChartServlet extends HttpServlet {

    /**
     * Request parameter for chart width
     */
    public static final String WIDTH_PARAM_NAME = "width";
    /**
     * Request parameter for chart height
     */
    public static final String HEIGHT_PARAM_NAME = "height";
    /**
     * Name of attribute containing chart to be displayed
     */
    public static final String CHART_ATTRIBUTE_NAME = JFreeChartServlet.class.getName() + ".chart";

    private static final int DEFAULT_WIDTH = 840;
    private static final int DEFAULT_HEIGHT = 525;
    /**
     * Inclusive upper bound for either dimension; larger or non-positive values fall back to the
     * defaults in getParameter.
     */
    private static final int MAX_SIZE = 4096;
    /**
     * PNG compression level passed to ChartUtilities, on its 0 to 9 scale.
     */
    private static final int COMPRESSION_LEVEL = 6;

    public static void setChart(final ServletRequest request, final JFreeChart chart) {
        request.setAttribute(CHART_ATTRIBUTE_NAME, chart);
    }

    public static JFreeChart getChart(final ServletRequest request) {
        final Object attribute = request.getAttribute(CHART_ATTRIBUTE_NAME);
        // Anything stored under the attribute name that is not a JFreeChart is treated as absent,
        // so null is returned.
        return (attribute instanceof JFreeChart ? (JFreeChart) attribute : null);
    }

    // User agents for which SVG output is chosen.
    private static final Pattern basicSvgUserAgentPattern = Pattern
            .compile(".*((Firefox/((3\\.[5-9])|[4-9]|([1-9][0-9])))|(AppleWebKit/)|(Opera/(9|([1-9][0-9])))|(MSIE (9|([1-9][0-9])))|(Trident/([7-9]|([1-9][0-9])).*rv:((1[1-9])|([1-9][0-9])))).*");
    /**
     * Same as the basic pattern, except that the MSIE branch needs a two-digit version. "MSIE 9.0"
     * therefore matches only the basic pattern, and IE 9 gets SVG only when allowSVG is true.
     */
    private static final Pattern fullSvgUserAgentPattern = Pattern
            .compile(".*((Firefox/((3\\.[5-9])|[4-9]|([1-9][0-9])))|(AppleWebKit/)|(Opera/(9|([1-9][0-9])))|(MSIE ([1-9][0-9]))|(Trident/([7-9]|([1-9][0-9])).*rv:((1[1-9])|([1-9][0-9])))).*");

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        MethodContext.releaseInactiveConnectionStatic();
        final JFreeChart chart = getChart(request);
        if (chart == null) {
            throw new NullPointerException("Must specify JFreeChart to render");
        }
        new UnicodeFontChartTheme().apply(chart);

        final int width = getParameter(request, WIDTH_PARAM_NAME, DEFAULT_WIDTH),
                height = getParameter(request, HEIGHT_PARAM_NAME, DEFAULT_HEIGHT);

        // forceSVG=true overrides everything, including allowSVG=false. allowSVG has three states:
        // "true" also accepts the basic pattern, "false" forces PNG, and absent or any other value
        // uses only the full pattern.
        final boolean forceSvg = "true".equals(request.getParameter("forceSVG"));
        final String allowSvgValue = request.getParameter("allowSVG");
        final boolean allowSvg = "true".equals(allowSvgValue);
        final boolean svgDisallowed = "false".equals(allowSvgValue);

        // Vary is extended only when the format depends on the User-Agent, so caches keep
        // per-browser copies. An existing Vary value is appended to rather than replaced.
        if (!forceSvg && !svgDisallowed) {
            // Output depends on the user agent here
            String varyHeader = response.getHeader("Vary");
            if (varyHeader != null) {
                if (!varyHeader.contains("User-Agent")) {
                    response.setHeader("Vary", varyHeader + ", User-Agent");
                }
            } else {
                response.setHeader("Vary", "User-Agent");
            }
        }

        String userAgent;
        // The User-Agent is read only when SVG is not forced, and a missing header yields PNG. The
        // basic pattern accepts everything the full one does, so allowSVG=true in effect tests
        // just the basic pattern.
        if (forceSvg || ((userAgent = request.getHeader("User-Agent")) != null
                && ((allowSvg && basicSvgUserAgentPattern.matcher(userAgent).matches())
                        || (!svgDisallowed && fullSvgUserAgentPattern.matcher(userAgent).matches())))) {
            writeSVGResponse(response, chart, width, height);
        } else {
            writePNGResponse(response, chart, width, height);
        }
    }

    private void writePNGResponse(
            final HttpServletResponse response, final JFreeChart chart,
            final int width, final int height) throws ServletException, IOException {
        response.setContentType("image/png");
        // The false argument leaves out the alpha channel.
        ChartUtilities.writeChartAsPNG(response.getOutputStream(),
                chart, width, height, false, COMPRESSION_LEVEL);
    }

    private void writeSVGResponse(
            final HttpServletResponse response, final JFreeChart chart,
            final int width, final int height) throws ServletException, IOException {
        response.setContentType("image/svg+xml");
        // The encoding must be set before getWriter, because the writer's charset is fixed once it
        // is obtained.
        response.setCharacterEncoding("UTF-8");

        final PrintWriter out = response.getWriter();

        // Get a DOMImplementation
        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();

        // Create an instance of org.w3c.dom.Document.
        String svgNS = "svg";
        Document document = domImpl.createDocument(svgNS, "svg", null);

        // Create an instance of the SVG Generator.
        SVGGeneratorContext context = SVGGeneratorContext.createDefault(document);
        // false keeps text as SVG text elements rather than converting glyphs into shapes.
        SVGGraphics2D svgGenerator = new SVGGraphics2D(context, false);
        // Gives the root element the same size as the drawing rectangle used below.
        svgGenerator.setSVGCanvasSize(new Dimension(width, height));

        // Ask the chart to render into the SVG Graphics2D implementation.
        chart.draw(svgGenerator, new Rectangle2D.Double(0, 0, width, height), null);

        // Finally, stream out SVG to the response.
        svgGenerator.stream(out, false);
    }

    private static int getParameter(final ServletRequest request,
            final String paramName, final int defaultValue) {
        // Only the first value of a repeated parameter is used.
        final String value = getFirstParameterValue(request, paramName);
        if (value == null) {
            return defaultValue;
        }
        try {
            final int size = Integer.parseInt(value.trim());
            // Example: width=" 1200 " trims to 1200 and is kept, while width=5000, width=0 or
            // width=abc all yield 840.
            return (size > 0 && size <= MAX_SIZE ? size : defaultValue);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String getFirstParameterValue(final ServletRequest request, final String paramName) {
        final String[] values = request.getParameterValues(paramName);
        return (values != null && values.length > 0 ? values[0] : null);
    }
}
