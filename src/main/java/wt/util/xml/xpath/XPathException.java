package wt.util.xml.xpath;

import wt.util.WTException;

public class XPathException extends WTException {

    public XPathException(Throwable cause, String message) {
        super(cause, message);
    }
}
