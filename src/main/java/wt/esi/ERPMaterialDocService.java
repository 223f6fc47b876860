package wt.esi;

import wt.associativity.NCServerHolder;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface ERPMaterialDocService {

    public WTKeyedMap getAssociatedDescribeDocuments(WTCollection objects, NCServerHolder holder) throws WTException;

    public WTKeyedMap getAssociatedReferenceDocuments(WTCollection objects, NCServerHolder holder) throws WTException;
}
