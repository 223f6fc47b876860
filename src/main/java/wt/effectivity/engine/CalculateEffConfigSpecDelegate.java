package wt.effectivity.engine;

import wt.part.WTPart;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

public interface CalculateEffConfigSpecDelegate {

	public ConfigSpec getConfigSpecForPart(WTPart part) throws WTException, WTPropertyVetoException;
}
