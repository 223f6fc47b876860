package wt.util.xml.xpath;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPath {

    private final String source;
    private final XPathExpression expression;

    XPath(String source, XPathExpression expression) {
        this.source = source;
        this.expression = expression;
    }

    public Object evaluate(Node context) throws XPathException {
        try {
            return expression.evaluateExpression(context).value();
        }
        catch (XPathExpressionException e) {
            throw new XPathException(e, source);
        }
    }

    public void evaluate(Node context, NodeListCallback callback) throws XPathException {
        try {
            callback.setNodeList((NodeList) expression.evaluate(context, XPathConstants.NODESET));
        }
        catch (XPathExpressionException e) {
            throw new XPathException(e, source);
        }
    }
}
