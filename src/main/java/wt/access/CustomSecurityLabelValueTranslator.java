package wt.access;

import wt.util.WTException;

public interface CustomSecurityLabelValueTranslator {

    String getExternalValue(String labelName, String internalValue) throws WTException;

    String getInternalValue(String labelName, String externalValue) throws WTException;
}
