package wt.viewmarkup;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTMarkUp extends _WTMarkUp {

	static final long serialVersionUID = 1;

	public static WTMarkUp newWTMarkUp(String name) throws WTException, WTPropertyVetoException {
		WTMarkUp markUp = new WTMarkUp();
		markUp.initialize(name);
		return markUp;
	}

	protected void initialize(String name) throws WTException, WTPropertyVetoException {
		initialize();
		setName(name);
	}
}
