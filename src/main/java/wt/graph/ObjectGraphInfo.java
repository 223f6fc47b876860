package wt.graph;

import java.io.Serializable;

public class ObjectGraphInfo implements Serializable {

	static final long serialVersionUID = 1;

	private final String image;

	public ObjectGraphInfo(String image) {
		this.image = image;
	}

	public String getImage() {
		return image;
	}
}
