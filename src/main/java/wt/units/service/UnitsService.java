package wt.units.service;

import java.rmi.RemoteException;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface()
public interface UnitsService {

	String[] getMeasurementSystemNames() throws WTException, RemoteException;

	MeasurementSystemDefaultView getMeasurementSystemDefaultView(String name) throws WTException, RemoteException;

	QuantityOfMeasureDefaultView getQuantityOfMeasureDefaultView(String name) throws WTException, RemoteException;

	QuantityOfMeasureDefaultView[] getQuantityOfMeasureDefaultViews() throws WTException, RemoteException;

	QuantityOfMeasureDefaultView createQuantityOfMeasure(QuantityOfMeasureDefaultView view) throws WTException, RemoteException;
}
