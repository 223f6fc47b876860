package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFamilyTableFeature extends EPMNDFamilyTableColumn {

    public EPMNDFeatureDefinition getDefinition() throws WTException;
}
