package wt.epm.util.proxy.accessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.epm.util.proxy.ProxyContext;
import wt.epm.util.proxy.ProxyRecord;
import wt.epm.util.proxy.wrapper.Wrapper;
import wt.util.WTException;

public abstract class AccessorRecord {

	protected final ProxyRecord proxyRecord;
	protected final Method method;
	protected final Wrapper wrapper;

	protected AccessorRecord(ProxyRecord proxyRecord, Method method, Wrapper wrapper) {
		this.proxyRecord = proxyRecord;
		this.method = method;
		this.wrapper = wrapper;
	}

	protected abstract Object getTarget(ProxyRecord.Invoker invoker, Object delegate) throws WTException;

	public Object invoke(ProxyRecord.Invoker invoker, ProxyContext context, Object delegate, Object[] args)
			throws WTException, IllegalAccessException, InvocationTargetException {
		Object value = method.invoke(getTarget(invoker, delegate), args);
		return wrapper == null ? value : wrapper.wrap(context, method, value);
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + method.getDeclaringClass().getName() + "." + method.getName()
				+ (wrapper == null ? "" : ", " + wrapper) + "]";
	}
}
