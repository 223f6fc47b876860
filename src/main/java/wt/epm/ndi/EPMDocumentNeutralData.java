package wt.epm.ndi;

import java.util.Collection;

import wt.epm.EPMGhostResolver;
import wt.util.WTException;

public interface EPMDocumentNeutralData extends EPMNeutralData {

    public Collection getDocuments() throws WTException;

    public Collection<EPMNDFamilyTable> getFamilyTables() throws WTException;

    public EPMGhostResolver.EPMGhostResolverDelegate getGhostResolverDelegate() throws WTException;
}
