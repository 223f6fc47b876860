package wt.clients.prodmgmt;

import wt.part.WTPartConfigSpec;

public class ConfigSpecItem {

	private WTPartConfigSpec configSpec;

	public ConfigSpecItem(WTPartConfigSpec configSpec) {
		this.configSpec = configSpec;
	}

	public WTPartConfigSpec getConfigSpec() {
		return configSpec;
	}
}
