package wt.transfer.filter;

import wt.graph.ObjectGraphInfo;
import wt.graph.ObjectGraphNode;
import wt.graph.template.ObjectGraphEdgeTemplate;

public class ExportObjectGraphEdgeTemplate implements ObjectGraphEdgeTemplate {

	static final long serialVersionUID = 1;

	private String id;
	private ObjectGraphInfo info;
	private ObjectGraphNode origin;
	private ObjectGraphNode neighbor;
	private String neighborRolename;
	private boolean excluded;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ObjectGraphInfo getInfo() {
		return info;
	}

	public void setInfo(ObjectGraphInfo info) {
		this.info = info;
	}

	public ObjectGraphNode getOrigin() {
		return origin;
	}

	public void setOrigin(ObjectGraphNode origin) {
		this.origin = origin;
	}

	public ObjectGraphNode getNeighbor() {
		return neighbor;
	}

	public void setNeighbor(ObjectGraphNode neighbor) {
		this.neighbor = neighbor;
	}

	public String getNeighborRolename() {
		return neighborRolename;
	}

	public void setNeighborRolename(String neighborRolename) {
		this.neighborRolename = neighborRolename;
	}

	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(Boolean excluded) {
		this.excluded = excluded.booleanValue();
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof ExportObjectGraphEdgeTemplate))
			return false;
		ExportObjectGraphEdgeTemplate other = (ExportObjectGraphEdgeTemplate) object;
		return image(this).equals(image(other));
	}

	@Override
	public int hashCode() {
		return image(this).hashCode();
	}

	private static String image(ExportObjectGraphEdgeTemplate edge) {
		return edge.info.getImage() + " " + edge.origin.getInfo().getImage() + " " + edge.neighbor.getInfo().getImage();
	}
}
