package wt.epm.attributes;

import wt.epm.ndi.EPMNDAttribute;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTException;

public interface EPMAttributeDelegate {

    AbstractValueView convertToIBAValue(IBAHolder holder, EPMNDAttribute attribute, AttributeDefDefaultView definition) throws WTException;

    boolean checkAccess(IBAHolder holder, EPMNDAttribute attribute, boolean access) throws WTException;
}
