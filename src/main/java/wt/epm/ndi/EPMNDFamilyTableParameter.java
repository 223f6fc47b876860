package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFamilyTableParameter extends EPMNDFamilyTableColumn {

    public EPMNDParameterDefinition getDefinition() throws WTException;
}
