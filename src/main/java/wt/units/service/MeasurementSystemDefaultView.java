package wt.units.service;

import java.io.Serializable;

public class MeasurementSystemDefaultView implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public MeasurementSystemDefaultView() {
	}

	public MeasurementSystemDefaultView(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
