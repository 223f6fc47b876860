package wt.transfer.filter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import wt.graph.ObjectGraphEdge;
import wt.graph.ObjectGraphException;
import wt.graph.ObjectGraphNode;
import wt.graph.ObjectGraphUtilities;
import wt.graph.template.ObjectGraphTemplate;

public class ExportObjectGraphTemplate implements ObjectGraphTemplate {

	static final long serialVersionUID = 1;

	private String id;
	private ObjectGraphNode root;
	private ObjectGraphNode[] nodeList = new ObjectGraphNode[0];
	private ObjectGraphEdge[] edgeList = new ObjectGraphEdge[0];
	private String nodeImpl;
	private String edgeImpl;
	private ObjectGraphTemplate[] fragmentList = new ObjectGraphTemplate[0];

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ObjectGraphNode getRoot() {
		return root;
	}

	public void setRoot(ObjectGraphNode root) {
		this.root = root;
	}

	public ObjectGraphNode[] getNodeList() {
		return nodeList;
	}

	public void setNodeList(ObjectGraphNode[] nodeList) {
		this.nodeList = nodeList;
	}

	public ObjectGraphEdge[] getEdgeList() {
		return edgeList;
	}

	public void setEdgeList(ObjectGraphEdge[] edgeList) {
		this.edgeList = edgeList;
	}

	public String getNodeImpl() {
		return nodeImpl;
	}

	public void setNodeImpl(String nodeImpl) {
		this.nodeImpl = nodeImpl;
	}

	public String getEdgeImpl() {
		return edgeImpl;
	}

	public void setEdgeImpl(String edgeImpl) {
		this.edgeImpl = edgeImpl;
	}

	public ObjectGraphTemplate[] getFragmentList() {
		return fragmentList;
	}

	public void setFragmentList(ObjectGraphTemplate[] fragmentList) {
		this.fragmentList = fragmentList;
	}

	public void fragment() throws ObjectGraphException {
		Vector fragments = new Vector();
		for (ObjectGraphNode node : nodeList) {
			Vector nodes = new Vector();
			Vector edges = new Vector();
			nodes.addElement(node);
			for (ObjectGraphEdge edge : edgeList)
				if (edge.getOrigin() == node) {
					edges.addElement(edge);
					if (!nodes.contains(edge.getNeighbor()))
						nodes.addElement(edge.getNeighbor());
				}
			if (edges.isEmpty())
				continue;
			ExportObjectGraphTemplate fragment = (ExportObjectGraphTemplate) ObjectGraphUtilities.newInstance(getClass());
			fragment.setId(ObjectGraphUtilities.newId());
			fragment.setRoot(node);
			fragment.setNodeList(ObjectGraphUtilities.getNodeArrayFrom(nodes));
			fragment.setEdgeList(ObjectGraphUtilities.getEdgeArrayFrom(edges));
			fragment.setNodeImpl(nodeImpl);
			fragment.setEdgeImpl(edgeImpl);
			fragments.addElement(fragment);
		}
		fragmentList = ObjectGraphUtilities.getFragArrayFrom(fragments);
	}

	public void defragment() {
		Map<String, ObjectGraphNode> nodes = new LinkedHashMap<String, ObjectGraphNode>();
		Map<String, ObjectGraphEdge> edges = new LinkedHashMap<String, ObjectGraphEdge>();
		if (root != null)
			nodes.put(root.getId(), root);
		for (ObjectGraphNode node : nodeList)
			nodes.putIfAbsent(node.getId(), node);
		for (ObjectGraphEdge edge : edgeList)
			edges.putIfAbsent(edge.getId(), edge);
		for (ObjectGraphTemplate fragment : fragmentList) {
			for (ObjectGraphNode node : fragment.getNodeList())
				nodes.putIfAbsent(node.getId(), node);
			for (ObjectGraphEdge edge : fragment.getEdgeList())
				edges.putIfAbsent(edge.getId(), edge);
		}
		nodeList = nodes.values().toArray(new ObjectGraphNode[nodes.size()]);
		edgeList = edges.values().toArray(new ObjectGraphEdge[edges.size()]);
		fragmentList = new ObjectGraphTemplate[0];
	}
}
