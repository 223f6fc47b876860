package com.ptc.windchill.bac;

public class PreviewTableRow {

	private CollectionCategory type;
	private PreviewAction action;
	private boolean accessible;
	private String identity;

	public void setType(CollectionCategory type) {
		this.type = type;
	}

	public void setAction(PreviewAction action) {
		this.action = action;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}
}
