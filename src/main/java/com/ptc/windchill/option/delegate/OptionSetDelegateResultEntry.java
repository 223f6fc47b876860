package com.ptc.windchill.option.delegate;

import wt.fc.WTReference;

public class OptionSetDelegateResultEntry {

    private final WTReference contextObject;
    private final WTReference optionSet;
    private final WTReference optionSetMaster;
    private final WTReference assignedBy;
    private final boolean optionSetOverridden;

    public OptionSetDelegateResultEntry(WTReference contextObject, WTReference optionSet, WTReference optionSetMaster,
            WTReference assignedBy, boolean optionSetOverridden) {
        this.contextObject = contextObject;
        this.optionSet = optionSet;
        this.optionSetMaster = optionSetMaster;
        this.assignedBy = assignedBy;
        this.optionSetOverridden = optionSetOverridden;
    }

    public WTReference getContextObject() {
        return contextObject;
    }

    public WTReference getOptionSet() {
        return optionSet;
    }

    public WTReference getOptionSetMaster() {
        return optionSetMaster;
    }

    public WTReference getAssignedBy() {
        return assignedBy;
    }

    public boolean isOptionSetOverridden() {
        return optionSetOverridden;
    }
}
