package wt.ixb.conflictFramework.conflictResolution;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;
import wt.util.WTProperties;

public class IXResolutionConfigHelper
{
    private static final String RESOLVER_ID_PROPERTY = "wt.ixb.conflictResolution.resolverId.";

    public static String getResolverId(String objectId, IxbElement element, Importer importer, String resolution)
    throws WTException
    {
        try
        {
            return WTProperties.getLocalProperties().getProperty(RESOLVER_ID_PROPERTY + resolution, resolution);
        }
        catch (java.io.IOException e)
        {
            throw new WTException(e);
        }
    }
}
