package wt.epm.ndi;

import java.util.Collection;

public interface EPMNDDerivedRepSet {

    public Collection<EPMNDDerivedRepresentation> getDerivedRep();
}
