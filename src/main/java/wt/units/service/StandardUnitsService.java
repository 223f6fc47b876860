package wt.units.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.OrderBy;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.units.display.MeasurementSystem;
import wt.units.display.QuantityOfMeasure;
import wt.util.WTException;

public class StandardUnitsService extends StandardManager implements UnitsService, Serializable {

	private static final String CLASSNAME = StandardUnitsService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardUnitsService newStandardUnitsService() throws WTException {
		StandardUnitsService instance = new StandardUnitsService();
		instance.initialize();
		return instance;
	}

	public String[] getMeasurementSystemNames() throws WTException {
		QueryResult result = PersistenceHelper.manager.find(ordered(new QuerySpec(MeasurementSystem.class), MeasurementSystem.class, MeasurementSystem.NAME));
		List<String> names = new ArrayList<String>();
		while (result.hasMoreElements())
			names.add(((MeasurementSystem) result.nextElement()).getName());
		return names.toArray(new String[names.size()]);
	}

	public MeasurementSystemDefaultView getMeasurementSystemDefaultView(String name) throws WTException {
		MeasurementSystem system = (MeasurementSystem) findByName(MeasurementSystem.class, MeasurementSystem.NAME, name);
		return (system == null) ? null : new MeasurementSystemDefaultView(system.getName());
	}

	public QuantityOfMeasureDefaultView getQuantityOfMeasureDefaultView(String name) throws WTException {
		QuantityOfMeasure qom = (QuantityOfMeasure) findByName(QuantityOfMeasure.class, QuantityOfMeasure.NAME, name);
		return (qom == null) ? null : toView(qom);
	}

	public QuantityOfMeasureDefaultView[] getQuantityOfMeasureDefaultViews() throws WTException {
		QueryResult result = PersistenceHelper.manager.find(ordered(new QuerySpec(QuantityOfMeasure.class), QuantityOfMeasure.class, QuantityOfMeasure.NAME));
		List<QuantityOfMeasureDefaultView> views = new ArrayList<QuantityOfMeasureDefaultView>();
		while (result.hasMoreElements())
			views.add(toView((QuantityOfMeasure) result.nextElement()));
		return views.toArray(new QuantityOfMeasureDefaultView[views.size()]);
	}

	public QuantityOfMeasureDefaultView createQuantityOfMeasure(QuantityOfMeasureDefaultView view) throws WTException {
		QuantityOfMeasure qom = QuantityOfMeasure.newQuantityOfMeasure(view.getName(), view.getBaseUnit());
		return toView((QuantityOfMeasure) PersistenceHelper.manager.store(qom));
	}

	private static QuantityOfMeasureDefaultView toView(QuantityOfMeasure qom) {
		return UnitsObjectsFactory.newQuantityOfMeasureDefaultView(qom);
	}

	private static QuerySpec ordered(QuerySpec spec, Class type, String attribute) throws WTException {
		spec.appendOrderBy(new OrderBy(new ClassAttribute(type, attribute), false), new int[] { 0 });
		return spec;
	}

	private static Object findByName(Class type, String attribute, String name) throws WTException {
		if (name == null)
			return null;
		QuerySpec spec = new QuerySpec(type);
		spec.appendWhere(new SearchCondition(type, attribute, SearchCondition.EQUAL, name), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		return result.hasMoreElements() ? result.nextElement() : null;
	}
}
