package wt.util.xml.xpath;

import org.w3c.dom.NodeList;

public class NodeListCallback {

    private NodeList nodeList;

    public void setNodeList(NodeList nodeList) {
        this.nodeList = nodeList;
    }

    public NodeList getNodeList() {
        return nodeList;
    }
}
