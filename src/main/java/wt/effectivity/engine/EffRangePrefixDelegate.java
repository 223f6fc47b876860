package wt.effectivity.engine;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.eff.CalculatedEffRecordable;
import wt.util.WTException;

public interface EffRangePrefixDelegate {

	public String getEffectivityRangePrefix(TypeIdentifier typeIdentifier) throws WTException;

	public String getEffectivityRangePrefix(CalculatedEffRecordable recordable) throws WTException;
}
