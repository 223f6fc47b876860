package wt.ixb.actor.actions;

import java.util.MissingResourceException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import wt.facade.ixb.IxbDocument;
import wt.util.WTException;
import wt.util.WTMessage;

public class IxbActionsHelper {

	private static final String ACTOR_RESOURCE = "wt.ixb.actor.actorResource";
	private static final String ACTION_INFO = "actionInfo";

	public static String getActorDisplayName(String actionName) {
		if (actionName == null) {
			return null;
		}
		try {
			return WTMessage.getLocalizedMessage(ACTOR_RESOURCE, actionName);
		} catch (MissingResourceException e) {
			return actionName;
		}
	}

	public static IxbDocument writeActionAndParametersToFileXML(IxbDocument doc, StreamSource xslPolicyFile) throws WTException {
		Document dom = doc.getDom();
		DOMResult result = new DOMResult();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(
					new StreamSource(xslPolicyFile.getSystemId()));
			transformer.transform(new DOMSource(dom), result);
		} catch (TransformerException e) {
			throw new WTException(e);
		}
		Element actionInfo = findActionInfo(result.getNode());
		if (actionInfo == null) {
			return doc;
		}
		Element root = dom.getDocumentElement();
		for (Node child = root.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.ELEMENT_NODE && ACTION_INFO.equals(child.getNodeName())) {
				root.removeChild(child);
			}
			child = next;
		}
		root.appendChild(dom.importNode(actionInfo, true));
		return doc;
	}

	private static Element findActionInfo(Node node) {
		if (node == null) {
			return null;
		}
		if (node.getNodeType() == Node.ELEMENT_NODE && ACTION_INFO.equals(node.getNodeName())) {
			return (Element) node;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			Element found = findActionInfo(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
