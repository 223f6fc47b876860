package wt.effectivity.engine;

import wt.part.WTPart;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

public class DefaultCalculateEffConfigSpecDelegate implements CalculateEffConfigSpecDelegate {

	public ConfigSpec getConfigSpecForPart(WTPart part) throws WTException {
		return new LatestConfigSpec();
	}
}
