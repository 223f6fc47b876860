package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import wt.epm.util.proxy.ProxyContext;
import wt.util.WTException;

/**
 * Wraps the keys of a <code>Map</code>.
 * <p>
 * It will convert a key of type A within the map in the delegating object
 * to a corresponding key of type B when it is provided to the proxied class.
 * Conversely, it will convert a key of type B within the passed in map,
 * to a corresponding key of type A when it is provided to the delegate class.
 * </p>
 */
public class MapKeyWrapper
    extends Wrapper
{

    /* (non-Javadoc)
     * @see wt.epm.util.proxy.wrapper.Wrapper#wrap(wt.epm.util.proxy.ProxyContext, java.lang.reflect.Method, java.lang.Object)
     */
    @Override
    public Object wrap(
        ProxyContext context,
        Method method,
        Object value)
        throws WTException
    {
        // Anything that is not a Map, including null, is passed through unchanged rather than
        // rejected.
        if (value instanceof Map) {
            Map<?, ?> orig = (Map<?,?>)value;
            @SuppressWarnings("unchecked")
            Map<Object, Object> copy = new HashMap<>(orig.size());

            // Only keys are converted; values are copied as is. If two keys wrap to equal objects,
            // the later entry silently replaces the earlier one in the copy.
            for (Map.Entry<?, ?> entry : orig.entrySet())
                copy.put(wrapInProxy(context, method, entry.getKey()), entry.getValue());

            return copy;
        }

        return value;
    }

}
