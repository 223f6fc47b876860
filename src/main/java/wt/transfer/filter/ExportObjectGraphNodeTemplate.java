package wt.transfer.filter;

import wt.graph.ObjectGraphInfo;
import wt.graph.template.ObjectGraphNodeTemplate;

public class ExportObjectGraphNodeTemplate implements ObjectGraphNodeTemplate {

	static final long serialVersionUID = 1;

	private String id;
	private ObjectGraphInfo info;
	private boolean excluded;
	private String[] aliasList = new String[0];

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

	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(Boolean excluded) {
		this.excluded = excluded.booleanValue();
	}

	public String[] getAliasList() {
		return aliasList;
	}

	public void setAliasList(String[] aliasList) {
		this.aliasList = aliasList;
	}

	public boolean isAssignableFromButNotSameAs(ObjectGraphNodeTemplate node) {
		try {
			Class<?> type = Class.forName(info.getImage().trim());
			Class<?> other = Class.forName(node.getInfo().getImage().trim());
			return type != other && type.isAssignableFrom(other);
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}
}
