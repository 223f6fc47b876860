package wt.fv.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import wt.log4j.LogR;
import wt.util.WTException;

public abstract class Info2XMLConverter {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String FILE_STAMP_FORMAT = "yyyyMMdd_HHmmss";
	private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

	private static Logger logger = LogR.getLogger("wt.fv.tools");

	private TransformerHandler handler;
	private OutputStream out;
	private File outputFile;

	public void init(String filePrefix, File directory) throws WTException {
		init(filePrefix, directory, null);
	}

	public void init(String filePrefix, File directory, String xslName) throws WTException {
		String stamp = new SimpleDateFormat(FILE_STAMP_FORMAT).format(new Date());
		outputFile = new File(directory, filePrefix + stamp + (xslName == null ? ".xml" : ".html"));
		try {
			SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			handler = xslName == null ? factory.newTransformerHandler()
					: factory.newTransformerHandler(new StreamSource(new File(xslName)));
			if (xslName == null) {
				handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
				handler.getTransformer().setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
			handler.setResult(new StreamResult(out));
		}
		catch (TransformerConfigurationException | IOException e) {
			handler = null;
			throw new WTException(e);
		}
		if (logger.isInfoEnabled())
			logger.info("Writing " + outputFile.getAbsolutePath());
	}

	public boolean isInitialized() {
		return handler != null;
	}

	public File getOutputFile() {
		return outputFile;
	}

	protected void generateXMLStart(String rootElement) throws SAXException {
		handler.startDocument();
		outputParentStart(rootElement);
	}

	protected void generateXMLEnd(String rootElement) throws SAXException {
		outputParentEnd(rootElement);
		handler.endDocument();
		try {
			out.flush();
		}
		catch (IOException e) {
			throw new SAXException(e);
		}
	}

	protected void outputParentStart(String element) throws SAXException {
		handler.startElement("", element, element, NO_ATTRIBUTES);
	}

	protected void outputParentEnd(String element) throws SAXException {
		handler.endElement("", element, element);
	}

	protected void output(String element, String value) throws SAXException {
		handler.startElement("", element, element, NO_ATTRIBUTES);
		if (value != null)
			handler.characters(value.toCharArray(), 0, value.length());
		handler.endElement("", element, element);
	}

	protected void output(String element, long value) throws SAXException {
		output(element, String.valueOf(value));
	}

	protected void output(String element, Long value) throws SAXException {
		output(element, value == null ? null : value.toString());
	}

	protected void output(String element, int value) throws SAXException {
		output(element, String.valueOf(value));
	}

	protected void output(String element, boolean value) throws SAXException {
		output(element, String.valueOf(value));
	}

	protected String getNow() {
		return getTime(System.currentTimeMillis());
	}

	protected String getTime(long millis) {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date(millis));
	}

	public void finalize() {
		handler = null;
		if (out != null) {
			try {
				out.close();
			}
			catch (IOException e) {
				logger.error("Closing " + outputFile + ": " + e);
			}
			out = null;
		}
	}
}
