package wt.query.qml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util
{
    public static Element findFirstElement(Node node, String tagName)
    {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
            return (Element) node;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            Element found = findFirstElement(child, tagName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void remove(Node node)
    {
        if (node != null && node.getParentNode() != null) {
            node.getParentNode().removeChild(node);
        }
    }

    public static NodeList getElements(Node node, String tagName)
    {
        List<Element> found = new ArrayList<Element>();
        collect(node, tagName, null, null, found);
        return new ElementList(found);
    }

    public static NodeList getElementsWithAttribute(Node node, String tagName, String attributeName, String value)
    {
        List<Element> found = new ArrayList<Element>();
        collect(node, tagName, attributeName, value, found);
        return new ElementList(found);
    }

    public static List<Element> getSelectElements(Node node, boolean mainQueryOnly)
    {
        List<Element> selects = new ArrayList<Element>();
        if (mainQueryOnly) {
            Element select = findFirstElement(node, "select");
            if (select != null) {
                selects.add(select);
            }
        } else {
            collect(node, "select", null, null, selects);
        }
        List<Element> items = new ArrayList<Element>();
        for (Element select : selects) {
            for (Node child = select.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    items.add((Element) child);
                }
            }
        }
        return items;
    }

    public static List<String> getAttributes(List<Element> elements, String attributeName)
    {
        List<String> values = new ArrayList<String>();
        for (Element element : elements) {
            if (element.hasAttribute(attributeName)) {
                values.add(element.getAttribute(attributeName));
            }
        }
        return values;
    }

    private static void collect(Node node, String tagName, String attributeName, String value, List<Element> found)
    {
        if (node == null) {
            return;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())
                && (attributeName == null || value.equals(((Element) node).getAttribute(attributeName)))) {
            found.add((Element) node);
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collect(child, tagName, attributeName, value, found);
        }
    }

    private static final class ElementList implements NodeList
    {
        private final List<Element> elements;

        ElementList(List<Element> elements)
        {
            this.elements = elements;
        }

        public Node item(int index)
        {
            return index >= 0 && index < elements.size() ? elements.get(index) : null;
        }

        public int getLength()
        {
            return elements.size();
        }
    }
}
