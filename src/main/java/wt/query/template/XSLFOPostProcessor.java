/*
 * Renders an XSL transform's output as PDF by handing its SAX events to an FOP processor that is
 * reached only through reflection. The process method first tries the factory-based API. That path
 * builds a factory and a user agent, sets the producer, the creation date and any base URI, then
 * creates a PDF processor bound to the caller's stream. If any step throws, it falls back to the
 * Driver-based API with a log4j-backed logger. Either path leaves a ContentHandler writing into
 * the stream, and the transform's events are then pushed into it.
 */
package wt.query.template;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wt.log4j.LogR;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.xml.xslt.XSLTransform;

/**
 * Uses the <a href="http://xmlgraphics.apache.org/fop/index.html">FOP (Formatting Object Processor)</a> XSL-FO processor
 * to produce a PDF document.
 */
public class XSLFOPostProcessor implements ReportPostProcessor {

	/* ************************************ CONSTANTS ************************************ */

	private static final String RESOURCE = "wt.query.template.templateResource";
	private static final String CLASSNAME = XSLFOPostProcessor.class.getName();
	private static final String PDF_EXTENSION = ".pdf";
	private static final Logger logger = LogR.getLogger(XSLFOPostProcessor.class.getName());


	/* ************************************ METHODS ************************************ */

	public String getOutputMediaType() {
		return "application/pdf";
	}

	public String getOutputEncoding() {
		// Returns null because the output is binary PDF with no character encoding.
		return null;
	}

	public String getFileExtension() {
		return PDF_EXTENSION;
	}

	public void process(XSLTransform xsltransform, OutputStream outputStream) throws WTException {
		ContentHandler contentHandler = null;
		// Stays null on the legacy path, so produceEvents then receives null as its third
		// argument.
		DefaultHandler defaultHandler = null;

		// NOTE: use reflection so that both the newer and the legacy FOP API can be tried
		try {
			Class factoryClass = Class.forName("org.apache.fop.apps.FopFactory");
			Object factory = factoryClass.getMethod("newInstance").invoke(null);

			// Re-reads the class from the instance so that later method lookups run against the
			// concrete factory type.
			factoryClass = factory.getClass();
			Object foUserAgent = factoryClass.getMethod("newFOUserAgent").invoke(factory);

			Class foUserAgentClass = foUserAgent.getClass();
			foUserAgentClass.getMethod("setProducer", new Class[] { String.class }).invoke(foUserAgent, new Object[] { "Windchill" });
			foUserAgentClass.getMethod("setCreationDate", new Class[] { Date.class }).invoke(foUserAgent, new Object[] { new Date() });

			String baseURI = xsltransform.getBaseURI();
			if (baseURI != null) {
				// Lets FOP resolve relative URIs in the formatting objects against the transform's
				// base URI; this is skipped when none is set.
				foUserAgentClass.getMethod("setBaseURL", new Class[] { String.class }).invoke(foUserAgent, new Object[] { baseURI });
			}

			Object fop = factoryClass.getMethod("newFop", new Class[] {
				String.class,
				Class.forName("org.apache.fop.apps.FOUserAgent"),
				OutputStream.class
			}).invoke(factory, new Object[] { "application/pdf", foUserAgent, outputStream });
			// The same handler object serves as both the content handler and the default handler
			// passed to produceEvents.
			contentHandler = defaultHandler = (DefaultHandler) fop.getClass().getMethod("getDefaultHandler").invoke(fop);

			logger.debug("Using FOP 0.92 (and higher) API");

		} catch (Throwable t) {
			t = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
			logger.warn("Attempt to use FOP 0.92 (and higher) API failed", t);

			// Try an outdated FOP API
			try {
				Object logger_ = null;

				Class log4jLoggerClass = Class.forName("org.apache.avalon.framework.logger.Log4JLogger");
				Class log4jLoggerCategoryClass = Class.forName("org.apache.log4j.Category");
				// Wraps this class's log4j logger so that the legacy API logs through it.
				logger_ = log4jLoggerClass.getConstructor(new Class[] { log4jLoggerCategoryClass }).newInstance(new Object[] { logger });

				Class messageHandlerClass = Class.forName("org.apache.fop.messaging.MessageHandler");
				messageHandlerClass.getMethod("setScreenLogger", new Class[] { Class.forName("org.apache.avalon.framework.logger.Logger") }).invoke(null, new Object[] { logger_ });

				Class driverClass = Class.forName("org.apache.fop.apps.Driver");
				Object driver = driverClass.newInstance();
				driverClass.getMethod("setLogger", new Class[] { Class.forName("org.apache.avalon.framework.logger.Logger") }).invoke(driver, new Object[] { logger_ });
				driverClass.getMethod("setOutputStream", new Class[] { OutputStream.class }).invoke(driver, new Object[] { outputStream });

				// RENDER_PDF is read as a static field by reflection, so the legacy Driver class
				// is never needed at compile time.
				Field f = driverClass.getField("RENDER_PDF");
				driverClass.getMethod("setRenderer", new Class[] { Integer.TYPE }).invoke(driver, new Object[] { f.get(null) });

				contentHandler = (ContentHandler) driverClass.getMethod("getContentHandler").invoke(driver);

				logger.debug("Using FOP 0.20.5 API");

			} catch (Throwable t2) {
				t2 = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t2);
				// A VirtualMachineError returned by the helper is rethrown as is rather than
				// wrapped.
				if (t2 instanceof VirtualMachineError) {
					throw (VirtualMachineError) t2;
				}
				logger.warn("Attempt to use FOP 0.20.5 API failed", t2);

				// Wraps the first failure, from the newer API, so the caller sees that cause; the
				// legacy failure is only logged.
				throw new WTException(t);
			}
		}

		// Let's run the XSL transform
		try {
			// Both paths meet here with a non-null contentHandler, because every failure above
			// ends in a throw.
			xsltransform.produceEvents(contentHandler, null, defaultHandler);
			// Flushes so that buffered PDF bytes reach the caller's stream; the stream is left
			// open for the caller.
			outputStream.flush();

		} catch (IOException e) {
			throw new WTException(e);
		} catch (SAXException e) {
			throw new WTException(e);
		}
	}
}
