package wt.units.service;

import wt.units.display.QuantityOfMeasure;

public class UnitsObjectsFactory {

	private UnitsObjectsFactory() {
	}

	public static QuantityOfMeasureDefaultView newQuantityOfMeasureDefaultView(QuantityOfMeasure quantityOfMeasure) {
		return new QuantityOfMeasureDefaultView(quantityOfMeasure.getName(), quantityOfMeasure.getBaseUnitSymbol());
	}
}
