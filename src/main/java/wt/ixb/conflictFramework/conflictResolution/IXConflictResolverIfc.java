package wt.ixb.conflictFramework.conflictResolution;

import java.util.ArrayList;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public interface IXConflictResolverIfc
{
    public void init(Map map) throws Exception;

    public String getId();

    public ArrayList resolve(Object manager, IxbElement elem, Importer importer, Map map) throws WTException;
}
