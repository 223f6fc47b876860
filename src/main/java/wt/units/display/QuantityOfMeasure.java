package wt.units.display;

import wt.util.WTException;

public class QuantityOfMeasure extends _QuantityOfMeasure {

	static final long serialVersionUID = 1;

	public static QuantityOfMeasure newQuantityOfMeasure(String name, String baseUnitSymbol) throws WTException {
		QuantityOfMeasure instance = new QuantityOfMeasure();
		instance.name = name;
		instance.baseUnitSymbol = baseUnitSymbol;
		return instance;
	}
}
