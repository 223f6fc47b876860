package com.ptc.windchill.option.delegate;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public abstract class AbstractOptionSetFetcherDelegate {

    public abstract OptionSetDelegateResult getAssignedOptionSets(WTCollection optionSetAssignees) throws WTException;
}
