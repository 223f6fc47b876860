package wt.option;

import wt.util.WTException;

public interface Expressionable {

	public String getExpressionString() throws WTException;

	public void setExpressionString(String expression) throws WTException;
}
