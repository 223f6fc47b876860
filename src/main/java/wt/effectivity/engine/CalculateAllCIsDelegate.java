package wt.effectivity.engine;

import java.util.List;

import wt.util.WTException;

public interface CalculateAllCIsDelegate {

	public List getAllCIsToBeCalculated() throws WTException;
}
