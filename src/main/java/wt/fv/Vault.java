package wt.fv;

import wt.util.WTException;

public class Vault extends FvVault {

	static final long serialVersionUID = 1;

	public static Vault newVault() throws WTException {
		Vault vault = new Vault();
		vault.initialize();
		return vault;
	}

	public String getConceptualClassname() {
		return Vault.class.getName();
	}
}
