package wt.util.xml.xslt;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public interface DOMXMLSource extends XMLSource {

   Node getNode() throws SAXException;
}
