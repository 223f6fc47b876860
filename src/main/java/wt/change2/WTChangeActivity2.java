package wt.change2;

import wt.util.WTException;

public class WTChangeActivity2 extends ChangeActivity2 {

	static final long serialVersionUID = 1;

	public static WTChangeActivity2 newWTChangeActivity2() throws WTException {
		WTChangeActivity2 instance = new WTChangeActivity2();
		instance.initialize();
		return instance;
	}
}
