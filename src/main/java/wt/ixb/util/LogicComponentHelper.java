package wt.ixb.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogicComponentHelper
{
	private static final String APP_DATA_TAG = "logicComponentAppData";
	private static final String ENTRY_TAG = "appDataEntry";
	private static final String KEY_ATTRIBUTE = "key";

	private LogicComponentHelper()
	{
	}

	public static String getAppDataTagName()
	{
		return APP_DATA_TAG;
	}

	public static void exportAppData(Document document, Hashtable appData)
	{
		Element appElement = document.createElement(APP_DATA_TAG);
		for (Object entry : appData.entrySet()) {
			Map.Entry keyValue = (Map.Entry) entry;
			Element entryElement = document.createElement(ENTRY_TAG);
			entryElement.setAttribute(KEY_ATTRIBUTE, String.valueOf(keyValue.getKey()));
			entryElement.setTextContent(String.valueOf(keyValue.getValue()));
			appElement.appendChild(entryElement);
		}
		document.getDocumentElement().appendChild(appElement);
	}

	public static Hashtable importAppData(Element appElement, Locale locale)
	{
		Hashtable appData = new Hashtable();
		NodeList entries = appElement.getChildNodes();
		for (int i = 0; i < entries.getLength(); i++) {
			Node node = entries.item(i);
			if (node instanceof Element && ENTRY_TAG.equals(node.getNodeName()))
				appData.put(((Element) node).getAttribute(KEY_ATTRIBUTE), node.getTextContent());
		}
		return appData;
	}
}
