package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import wt.epm.util.proxy.ProxyContext;
import wt.util.WTException;

public class CollectionWrapper extends Wrapper {

	@Override
	public Object wrap(ProxyContext context, Method method, Object value) throws WTException {
		if (value instanceof Collection) {
			Collection<?> orig = (Collection<?>) value;
			Collection<Object> copy = (orig instanceof Set) ? new LinkedHashSet<Object>(orig.size()) : new ArrayList<Object>(orig.size());
			for (Object element : orig)
				copy.add(wrapInProxy(context, method, element));
			return copy;
		}
		return value;
	}
}
