package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import wt.epm.util.proxy.ProxyContext;
import wt.util.WTException;

public class ArrayWrapper extends Wrapper {

	@Override
	public Object wrap(ProxyContext context, Method method, Object value) throws WTException {
		if (value == null || !value.getClass().isArray())
			return value;
		int length = Array.getLength(value);
		Object copy = Array.newInstance(proxyType.getComponentType(), length);
		for (int i = 0; i < length; i++)
			Array.set(copy, i, wrapInProxy(context, method, Array.get(value, i)));
		return copy;
	}
}
