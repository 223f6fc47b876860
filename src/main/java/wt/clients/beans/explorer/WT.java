package wt.clients.beans.explorer;

import java.awt.Image;

import wt.util.WTContext;

public final class WT {

	private WT() {
	}

	public static Image getIcon(String resource) {
		return WTContext.getContext().getImage(resource);
	}
}
