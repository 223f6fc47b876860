package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Method;

import wt.epm.util.proxy.ProxyContext;
import wt.util.WTException;

public class ObjectWrapper extends Wrapper {

	@Override
	public Object wrap(ProxyContext context, Method method, Object value) throws WTException {
		return wrapInProxy(context, method, value);
	}
}
