package wt.epm.ndi;

import java.util.Collection;

import wt.util.WTException;

public interface EPMDerivedRepNeutralData extends EPMNeutralData {

    public Collection<EPMNDDerivedRepSet> getDerivedRepresentationSets() throws WTException;
}
