package wt.units.service;

import java.io.Serializable;
import java.util.Hashtable;

public class QuantityOfMeasureDefaultView implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String baseUnit;
	private final Hashtable<String, String> displayUnits = new Hashtable<String, String>();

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

	public String getDisplayUnitString(String measurementSystem) {
		return (measurementSystem == null) ? null : displayUnits.get(measurementSystem);
	}

	public void setDisplayUnitString(String measurementSystem, String displayUnit) {
		if (displayUnit == null)
			displayUnits.remove(measurementSystem);
		else
			displayUnits.put(measurementSystem, displayUnit);
	}

	public String getDefaultDisplayUnitString(String measurementSystem) {
		return baseUnit;
	}
}
