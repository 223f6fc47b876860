package wt.units.service;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTContext;

public class MeasurementSystemCache {

	private static final String MEASUREMENT_SYSTEM_PARAMETER = "measurementSystem";
	private static final Logger logger = LogR.getLogger(MeasurementSystemCache.class.getName());
	private static final Hashtable<String, MeasurementSystemDefaultView> systems = new Hashtable<String, MeasurementSystemDefaultView>();

	private MeasurementSystemCache() {
	}

	public static MeasurementSystemDefaultView getCurrentMeasurementSystem() {
		String name = WTContext.getContext().getParameter(MEASUREMENT_SYSTEM_PARAMETER);
		if (name == null || name.trim().length() == 0)
			return null;
		MeasurementSystemDefaultView system = systems.get(name);
		if (system == null) {
			try {
				system = UnitsHelper.service.getMeasurementSystemDefaultView(name);
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
			}
			if (system != null)
				systems.put(name, system);
		}
		return system;
	}
}
