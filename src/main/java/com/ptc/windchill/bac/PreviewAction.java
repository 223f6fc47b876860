package com.ptc.windchill.bac;

public enum PreviewAction {

	CREATE("Create"), UPDATE("Update"), DELETE("Delete");

	private final String display;

	PreviewAction(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return display;
	}
}
