package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFamilyTableAttribute extends EPMNDFamilyTableColumn {

    public EPMNDAttributeDefinition getDefinition() throws WTException;
}
