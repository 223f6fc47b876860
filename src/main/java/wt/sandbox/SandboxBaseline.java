package wt.sandbox;

import wt.util.WTException;

public class SandboxBaseline extends _SandboxBaseline {

	static final long serialVersionUID = 1;

	public static SandboxBaseline newSandboxBaseline() throws WTException {
		SandboxBaseline instance = new SandboxBaseline();
		instance.initialize();
		return instance;
	}
}
