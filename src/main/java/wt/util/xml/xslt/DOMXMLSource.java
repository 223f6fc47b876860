package wt.util.xml.xslt;

import org.w3c.dom.Node;

public interface DOMXMLSource extends XMLSource {

   Node getNode();
}
