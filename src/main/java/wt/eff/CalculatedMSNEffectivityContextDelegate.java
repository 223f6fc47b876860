package wt.eff;

import wt.util.WTException;

public interface CalculatedMSNEffectivityContextDelegate {

    public EffContext getContext(CalculatedEffRecordable recordable) throws WTException;
}
