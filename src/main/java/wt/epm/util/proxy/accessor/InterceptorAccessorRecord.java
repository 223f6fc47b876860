package wt.epm.util.proxy.accessor;

import java.lang.reflect.Method;

import wt.epm.util.proxy.ProxyRecord;
import wt.epm.util.proxy.wrapper.Wrapper;
import wt.util.WTException;

public class InterceptorAccessorRecord extends AccessorRecord {

	private final Class<?> interceptorClass;

	public InterceptorAccessorRecord(ProxyRecord proxyRecord, Method method, Wrapper wrapper, Class<?> interceptorClass) {
		super(proxyRecord, method, wrapper);
		this.interceptorClass = interceptorClass;
	}

	public Class<?> getInterceptorClass() {
		return interceptorClass;
	}

	protected Object getTarget(ProxyRecord.Invoker invoker, Object delegate) throws WTException {
		return invoker.getInterceptor(this);
	}
}
