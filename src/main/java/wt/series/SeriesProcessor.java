package wt.series;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import wt.util.WTException;

public class SeriesProcessor {

	private static final String RESOURCE = "wt.series.seriesResource";

	private Document document;

	public void parse(InputSource source) throws WTException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(source);
		}
		catch (Exception e) {
			throw new WTException(e, RESOURCE, "1", new Object[] { e.getLocalizedMessage() });
		}
	}

	public Document getDocument() {
		return document;
	}
}
