package wt.units.display;

import wt.util.WTException;

public class MeasurementSystem extends _MeasurementSystem {

	static final long serialVersionUID = 1;

	public static MeasurementSystem newMeasurementSystem(String name) throws WTException {
		MeasurementSystem instance = new MeasurementSystem();
		instance.name = name;
		return instance;
	}
}
