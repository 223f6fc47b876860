package wt.util.xml.xpath;

import javax.xml.xpath.XPathExpressionException;

public class XPathFactory {

    private final javax.xml.xpath.XPathFactory factory;

    private XPathFactory(javax.xml.xpath.XPathFactory factory) {
        this.factory = factory;
    }

    public static XPathFactory createNewFactoryInstance() {
        return new XPathFactory(javax.xml.xpath.XPathFactory.newInstance());
    }

    public XPath newXPath(String expression) throws XPathException {
        try {
            return new XPath(expression, factory.newXPath().compile(expression));
        }
        catch (XPathExpressionException e) {
            throw new XPathException(e, expression);
        }
    }
}
