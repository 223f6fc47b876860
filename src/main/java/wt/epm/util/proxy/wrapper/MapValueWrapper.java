package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import wt.epm.util.proxy.ProxyContext;
import wt.util.WTException;

/**
 * Wraps the values of a <code>Map</code>.
 * <p>
 * It will convert a value of type A within the map in the delegating object
 * to a corresponding value of type B when it is provided to the proxied class.
 * Conversely, it will convert a value of type B within the passed in map,
 * to a corresponding value of type A when it is provided to the delegate class.
 * </p>
 */
public class MapValueWrapper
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
            Map<?, ?> orig = (Map<?, ?>)value;
            @SuppressWarnings("unchecked")
            Map<Object, Object> copy = new HashMap<>(orig.size());

            // Only values are converted; keys keep their identity, so the copy has exactly as many
            // entries as the original.
            for (Map.Entry<?, ?> entry : orig.entrySet())
                copy.put(entry.getKey(), wrapInProxy(context, method, entry.getValue()));

            return copy;
        }

        return value;
    }

}
