package wt.ixb.util;

import wt.util.WTProperties;

public class ActorHelper
{
    public static final boolean DEBUG;

    static
    {
        try
        {
            DEBUG = WTProperties.getLocalProperties().getProperty("wt.ixb.util.debug", false);
        }
        catch (Throwable e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }
}
