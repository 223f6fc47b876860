package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import wt.epm.util.proxy.ProxyContext;
import wt.util.WTException;

/**
 * Wraps the keys and values of a <code>Map</code>.
 * <p>
 * It will convert a key/value pair of type A within the map in the delegating object
 * to a corresponding key/value pair of type B when it is provided to the proxied class.
 * Conversely, it will convert a key/value pair of type B within the passed in map,
 * to a corresponding key/value pair of type A when it is provided to the delegate class.
 * </p>
 */
public class MapWrapper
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

            // The result is always a new HashMap, so changes to it never reach the original map.
            // Keys that wrap to equal objects collapse into one entry, the last one iterated
            // winning.
            for (Map.Entry<?, ?> entry : orig.entrySet()) {
                Object wrappedKey = wrapInProxy(context, method, entry.getKey());
                Object wrappedValue = wrapInProxy(context, method, entry.getValue());
                copy.put(wrappedKey, wrappedValue);
            }

            return copy;
        }

        return value;
    }

}
