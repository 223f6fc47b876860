package wt.ixb.conflictFramework.conflictResolution;

import java.util.ArrayList;
import java.util.Map;

import wt.conflict.ResolutionType;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class IXBConflictResolver
    implements IXConflictResolverIfc
{
    private String id = null;

    public void init(Map map)
    throws Exception
    {
        id = (String)map.get("id");
        if (id == null)
            throw new Exception("Malformed init-config for " + getClass().getName());
    }

    public String getId()
    {
        return id;
    }

    public abstract ArrayList resolve(ResolutionType code, String typeName, IxbElement element, Importer importer,
        Map map)
    throws WTException;
}
