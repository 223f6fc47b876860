package wt.fv;

import wt.util.WTException;

public class FvVault extends Vault {

	static final long serialVersionUID = 1;

	public static FvVault newFvVault() throws WTException {
		FvVault vault = new FvVault();
		vault.initialize();
		return vault;
	}

	public String getConceptualClassname() {
		return FvVault.class.getName();
	}
}
