package wt.clients.beans.query;

import java.awt.Dimension;

public class WTScheme {

	private final WTSchema schema;
	private final Dimension size;
	private String containerFilters;

	public WTScheme(String scheme, int width, int height) {
		schema = new WTSchema(scheme);
		size = new Dimension(width, height);
	}

	public WTSchema getSchema() {
		return schema;
	}

	public int getWidth() {
		return size.width;
	}

	public int getHeight() {
		return size.height;
	}

	public String getName() {
		return schema.getBusinessInfo().getBusinessClassDisplayName();
	}

	public void setContainerFilters(String containerFilters) {
		this.containerFilters = containerFilters;
	}
}
