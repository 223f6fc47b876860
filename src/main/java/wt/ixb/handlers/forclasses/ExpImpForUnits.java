package wt.ixb.handlers.forclasses;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplateGeneral;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.units.service.MeasurementSystemDefaultView;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.units.service.UnitsHelper;
import wt.util.WTException;

public class ExpImpForUnits extends ClassExporterImporterTemplateGeneral {

	private static final String CONFLICT_RESOURCE = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
	private static final String NULL_UNIT = " ((null))";

	static final String ROOT_TAG = "units";
	static final String QUANTITY_OF_MEASURE = "QuantityOfMeasure";
	static final String MEASUREMENT_SYSTEM = "MeasurementSystem";

	private final Set<String> quantitiesOfMeasure = new TreeSet<String>();
	private final Set<String> measurementSystems = new TreeSet<String>();

	public synchronized void addQuantityOfMeasureForExport(String name) {
		quantitiesOfMeasure.add(name);
	}

	public synchronized void addMeasurementSystemForExport(String name) {
		measurementSystems.add(name);
	}

	public static boolean checkIdenticalAttributes(Enumeration nameValues, Hashtable unitsInDb, boolean isDefault) {
		Hashtable<String, String> inXml = new Hashtable<String, String>();
		while (nameValues != null && nameValues.hasMoreElements()) {
			String nameValue = (String) nameValues.nextElement();
			int indx = nameValue.indexOf(",");
			String ms = indx > 0 ? nameValue.substring(0, indx) : nameValue;
			String unit = indx > 0 ? nameValue.substring(indx + 1) : null;
			if (unit == null || unit.equals(NULL_UNIT)) {
				if (unitsInDb.get(ms) != null) {
					return false;
				}
				continue;
			}
			if (!unit.equals(unitsInDb.get(ms))) {
				return false;
			}
			inXml.put(ms, unit);
		}
		return !isDefault || inXml.size() == unitsInDb.size();
	}

	@Override
	public synchronized void reset() throws WTException {
		quantitiesOfMeasure.clear();
		measurementSystems.clear();
	}

	public void exportObject(Object object, Exporter exporter) throws WTException {
		if (object instanceof QuantityOfMeasureDefaultView) {
			addQuantityOfMeasureForExport(((QuantityOfMeasureDefaultView) object).getName());
		}
		else if (object instanceof MeasurementSystemDefaultView) {
			addMeasurementSystemForExport(((MeasurementSystemDefaultView) object).getName());
		}
	}

	@Override
	public synchronized void finalizeExport(Exporter exporter) throws WTException {
		if (quantitiesOfMeasure.isEmpty() && measurementSystems.isEmpty()) {
			return;
		}
		try {
			IxbDocument doc = IxbHelper.newIxbDocument();
			doc.createRootElement(ROOT_TAG);
			IxbElement root = doc.getRootElement();
			for (String name : measurementSystems) {
				if (UnitsHelper.service.getMeasurementSystemDefaultView(name) != null) {
					root.addElement(MEASUREMENT_SYSTEM).addValue("name", name);
				}
			}
			for (String name : quantitiesOfMeasure) {
				QuantityOfMeasureDefaultView qom = UnitsHelper.service.getQuantityOfMeasureDefaultView(name);
				if (qom != null) {
					IxbElement element = root.addElement(QUANTITY_OF_MEASURE);
					element.addValue("name", qom.getName());
					if (qom.getBaseUnit() != null) {
						element.addValue("baseUnit", qom.getBaseUnit());
					}
				}
			}
			exporter.storeDocument(doc);
			quantitiesOfMeasure.clear();
			measurementSystems.clear();
		}
		catch (Exception e) {
			LogHelper.devExc(e, "finalizeExport: error");
			throw e instanceof WTException ? (WTException) e : new WTException(e);
		}
	}

	@Override
	public void checkConflicts(IxbElement element, Importer importer) throws WTException {
		try {
			String name = element.getValue("name");
			if (MEASUREMENT_SYSTEM.equals(element.getTag())) {
				if (UnitsHelper.service.getMeasurementSystemDefaultView(name) == null) {
					importer.generalConflictSet.addConflictDesc(new IXBImpConflict(CONFLICT_RESOURCE, IXBImpConflictRB.MEASUREMENT_SYSTEM_NOT_EXIST,
							new Object[] { name }, "MeasurementSystem: " + name, false));
				}
			}
			else if (QUANTITY_OF_MEASURE.equals(element.getTag())) {
				QuantityOfMeasureDefaultView qom = UnitsHelper.service.getQuantityOfMeasureDefaultView(name);
				String baseUnit = element.getValue("baseUnit");
				if (qom != null && baseUnit != null && !baseUnit.equals(qom.getBaseUnit())) {
					importer.generalConflictSet.addConflictDesc(new IXBImpConflict(CONFLICT_RESOURCE,
							IXBImpConflictRB.QOM_NAME_EXISTS_WITH_DIFFERENT_UNITS, new Object[] { name }, "QuantityOfMeasure: " + name, false));
				}
			}
		}
		catch (Exception e) {
			throw e instanceof WTException ? (WTException) e : new WTException(e);
		}
	}

	public Object importElement(IxbElement element, Importer importer) throws WTException {
		try {
			String name = element.getValue("name");
			if (MEASUREMENT_SYSTEM.equals(element.getTag())) {
				return UnitsHelper.service.getMeasurementSystemDefaultView(name);
			}
			if (QUANTITY_OF_MEASURE.equals(element.getTag())) {
				QuantityOfMeasureDefaultView qom = UnitsHelper.service.getQuantityOfMeasureDefaultView(name);
				if (qom == null) {
					qom = UnitsHelper.service.createQuantityOfMeasure(new QuantityOfMeasureDefaultView(name, element.getValue("baseUnit")));
				}
				return qom;
			}
			return null;
		}
		catch (Exception e) {
			throw e instanceof WTException ? (WTException) e : new WTException(e);
		}
	}

	public void outputLog(Object object, Importer importer) throws WTException {
		if (object instanceof QuantityOfMeasureDefaultView) {
			LogHelper.devLog("QuantityOfMeasure: " + ((QuantityOfMeasureDefaultView) object).getName());
		}
		else if (object instanceof MeasurementSystemDefaultView) {
			LogHelper.devLog("MeasurementSystem: " + ((MeasurementSystemDefaultView) object).getName());
		}
	}

	public int getImportPriority() throws WTException {
		return 20;
	}
}
