package wt.units.dbService;

import java.util.concurrent.ConcurrentHashMap;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.display.MeasurementSystem;
import wt.util.WTException;

public class UnitCache {

	private static final UnitCache UNIT_CACHE = new UnitCache();

	private final ConcurrentHashMap<String, MeasurementSystem> measurementSystems = new ConcurrentHashMap<String, MeasurementSystem>();

	private UnitCache() {
	}

	public static UnitCache getUnitCache() {
		return UNIT_CACHE;
	}

	public MeasurementSystem getMeasurementSystem(String name) throws WTException {
		if (name == null) {
			return null;
		}
		MeasurementSystem system = measurementSystems.get(name);
		if (system == null) {
			QuerySpec spec = new QuerySpec(MeasurementSystem.class);
			spec.appendWhere(new SearchCondition(MeasurementSystem.class, MeasurementSystem.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
			QueryResult result = PersistenceHelper.manager.find(spec);
			if (result.hasMoreElements()) {
				system = (MeasurementSystem) result.nextElement();
				measurementSystems.put(name, system);
			}
		}
		return system;
	}
}
