package wt.units.service;

import java.util.Enumeration;
import java.util.Hashtable;

import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.display.QuantityOfMeasure;

public class UnitsObjectsFactory {

	private UnitsObjectsFactory() {
	}

	public static QuantityOfMeasureDefaultView newQuantityOfMeasureDefaultView(QuantityOfMeasure quantityOfMeasure) {
		QuantityOfMeasureDefaultView view = new QuantityOfMeasureDefaultView(quantityOfMeasure.getName(), quantityOfMeasure.getBaseUnitSymbol());
		Hashtable table = quantityOfMeasure.getDisplayUnitsTable();
		if (table != null) {
			for (Enumeration systems = table.keys(); systems.hasMoreElements();) {
				String system = (String) systems.nextElement();
				view.setDisplayUnitString(system, ((DefaultUnitDisplayInfo) table.get(system)).getDisplayUnitString());
			}
		}
		return view;
	}
}
