package com.ptc.windchill.option.delegate;

import wt.fc.WTReference;

public class OptionSetDelegateResultEntry {

    private final WTReference contextObject;
    private final WTReference optionSet;

    public OptionSetDelegateResultEntry(WTReference contextObject, WTReference optionSet) {
        this.contextObject = contextObject;
        this.optionSet = optionSet;
    }

    public WTReference getContextObject() {
        return contextObject;
    }

    public WTReference getOptionSet() {
        return optionSet;
    }
}
