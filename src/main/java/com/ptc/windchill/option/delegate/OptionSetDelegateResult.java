package com.ptc.windchill.option.delegate;

import java.util.HashMap;
import java.util.Map;

import wt.fc.WTReference;

public class OptionSetDelegateResult {

    private final Map<Object, OptionSetDelegateResultEntry> entries = new HashMap<Object, OptionSetDelegateResultEntry>();

    public void addResultEntry(OptionSetDelegateResultEntry entry) {
        entries.put(entry.getContextObject().getKey(), entry);
    }

    public OptionSetDelegateResultEntry getResultEntry(WTReference contextObject) {
        return entries.get(contextObject.getKey());
    }
}
