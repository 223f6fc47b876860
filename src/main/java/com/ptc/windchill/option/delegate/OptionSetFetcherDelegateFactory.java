package com.ptc.windchill.option.delegate;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public class OptionSetFetcherDelegateFactory {

    public static AbstractOptionSetFetcherDelegate getDelegate(Object optionSetAssignee) throws WTException {
        AbstractOptionSetFetcherDelegate delegate = (AbstractOptionSetFetcherDelegate) DefaultServices.getService(optionSetAssignee,
                AbstractOptionSetFetcherDelegate.class, null);
        if (delegate == null)
            throw new WTException("No " + AbstractOptionSetFetcherDelegate.class.getName() + " for " + optionSetAssignee.getClass().getName());
        return delegate;
    }
}
