package wt.epm.attributes;

import java.util.Collection;

import wt.epm.EPMAuthoringAppType;
import wt.epm.ndi.EPMNDAttribute;
import wt.epm.ndi.EPMNDValue;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTException;

public class DefaultEPMAttributeDelegate implements EPMAttributeDelegate {

    private final EPMAuthoringAppType authoringApplication;

    public DefaultEPMAttributeDelegate(EPMAuthoringAppType authoringApplication) {
        this.authoringApplication = authoringApplication;
    }

    public AbstractValueView convertToIBAValue(IBAHolder holder, EPMNDAttribute attribute, AttributeDefDefaultView definition)
            throws WTException {
        EPMNDValue value = attribute.getAttributeValue();
        if (value == null || value.getValue() == null) {
            return null;
        }
        return EPMAttributeHelper.createValue(definition, value.getValue(), value.getValueUnit());
    }

    public boolean checkAccess(IBAHolder holder, EPMNDAttribute attribute, boolean access) throws WTException {
        if (access || attribute == null || attribute.getDefinition() == null) {
            return true;
        }
        Collection accessList = attribute.getDefinition().getAccessList();
        return accessList == null || accessList.isEmpty()
                || (authoringApplication != null && accessList.contains(authoringApplication.toString()));
    }
}
