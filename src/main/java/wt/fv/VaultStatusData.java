package wt.fv;

import java.io.Serializable;

public class VaultStatusData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String vaultName;
	private float percentageThreshold;
	private float defaultThreshold;
	private boolean bUseDefault;
	private boolean thresholdReached;
	private String usableSpaceOnMount = "";
	private String totalSpaceOnMount = "";
	private String percentageFreeSpaceOnMount = "";

	public VaultStatusData(String vaultName, float percentageThreshold) {
		this.vaultName = vaultName;
		this.percentageThreshold = percentageThreshold;
	}

	public String getVaultName() {
		return vaultName;
	}

	public float getPercentageThreshold() {
		return percentageThreshold;
	}

	public void setPercentageThreshold(float percentageThreshold) {
		this.percentageThreshold = percentageThreshold;
	}

	public float getDefaultThreshold() {
		return defaultThreshold;
	}

	public void setDefaultThreshold(float defaultThreshold) {
		this.defaultThreshold = defaultThreshold;
	}

	public boolean isBUseDefault() {
		return bUseDefault;
	}

	public void setBUseDefault(boolean bUseDefault) {
		this.bUseDefault = bUseDefault;
	}

	public boolean isThresholdReached() {
		return thresholdReached;
	}

	public void setThresholdReached(boolean thresholdReached) {
		this.thresholdReached = thresholdReached;
	}

	public String getUsableSpaceOnMount() {
		return usableSpaceOnMount;
	}

	public void setUsableSpaceOnMount(String usableSpaceOnMount) {
		this.usableSpaceOnMount = usableSpaceOnMount;
	}

	public String getTotalSpaceOnMount() {
		return totalSpaceOnMount;
	}

	public void setTotalSpaceOnMount(String totalSpaceOnMount) {
		this.totalSpaceOnMount = totalSpaceOnMount;
	}

	public String getPercentageFreeSpaceOnMount() {
		return percentageFreeSpaceOnMount;
	}

	public void setPercentageFreeSpaceOnMount(String percentageFreeSpaceOnMount) {
		this.percentageFreeSpaceOnMount = percentageFreeSpaceOnMount;
	}
}
