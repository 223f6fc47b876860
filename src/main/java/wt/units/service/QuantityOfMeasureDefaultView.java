package wt.units.service;

import java.io.Serializable;

public class QuantityOfMeasureDefaultView implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String baseUnit;

	public QuantityOfMeasureDefaultView() {
	}

	public QuantityOfMeasureDefaultView(String name, String baseUnit) {
		this.name = name;
		this.baseUnit = baseUnit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBaseUnit() {
		return baseUnit;
	}

	public void setBaseUnit(String baseUnit) {
		this.baseUnit = baseUnit;
	}
}
