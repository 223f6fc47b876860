package wt.effectivity.engine;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.eff.CalculatedEffRecordable;
import wt.util.WTException;
import wt.util.WTMessage;

public class DefaultEffRangePrefixDelegate implements EffRangePrefixDelegate {

	private static final String RESOURCE = "wt.effectivity.engine.engineResource";

	public String getEffectivityRangePrefix(TypeIdentifier typeIdentifier) throws WTException {
		return WTMessage.getLocalizedMessage(RESOURCE, engineResource.MSN_PREFIX, null);
	}

	public String getEffectivityRangePrefix(CalculatedEffRecordable recordable) throws WTException {
		return WTMessage.getLocalizedMessage(RESOURCE, engineResource.MSN_PREFIX, null);
	}
}
