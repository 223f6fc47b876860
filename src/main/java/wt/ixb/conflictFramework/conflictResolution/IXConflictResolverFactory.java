package wt.ixb.conflictFramework.conflictResolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import wt.method.MethodContext;

/**
 * It should check the context to see if there is a cached list of "smart defaults".  If so, it
 * should locate the appropriate smart default and return it.  If not, it should instantiate the
 * appropriate smart default and add it to the cache.
 */
public class IXConflictResolverFactory
{
    /**
     * Public static constants
     */
    public static final String RESOLVER_CONFIG = "resolver-config";
    
    public static final String CONTEXT_ID = "IXConflictResolverFactory-IXConflictResolverMap";
    
    /**
     * Keeps one resolver per id in the current method context under CONTEXT_ID, so each id is
     * configured at most once per context. If the delegate lookup returns null, nothing is cached
     * and null is returned.
     */
    public static IXConflictResolverIfc getConflictResolver(String resolverId)
    throws Exception
    {
        IXConflictResolverIfc resolver = null;
        Collection resolvers = (Collection)MethodContext.getContext().get(CONTEXT_ID);
        if (resolvers == null)
        {
            resolver = initialize(resolverId);
            if (resolver != null)
            {
                resolvers = new ArrayList();
                resolvers.add(resolver);
                MethodContext.getContext().put(CONTEXT_ID, resolvers);
            }
        }
        else
        {
            for (Iterator it = resolvers.iterator(); it.hasNext();)
            {
                resolver = (IXConflictResolverIfc) it.next();
                // Resolvers are matched by getId, so two resolvers configured with the same id
                // cannot both be cached.
                if (resolver.getId().equals(resolverId))
                {
                    return resolver;
                }
            }
            resolver = initialize(resolverId);
            if (resolver != null)
            {
                resolvers.add(resolver);
                MethodContext.getContext().put(CONTEXT_ID, resolvers);
            }
        }
        return resolver;
    }
    
    
    
    /**
     * Builds the resolver registered under resolverId in the RESOLVER_CONFIG configuration.
     */
    private static IXConflictResolverIfc initialize(String resolverId)
    throws Exception
    {
        return (IXConflictResolverIfc)
        IXConfiguredDelegateFactory.getDelegate(RESOLVER_CONFIG, resolverId);
    }
    
    
}
