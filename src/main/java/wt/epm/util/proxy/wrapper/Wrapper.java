package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Method;

import wt.epm.util.proxy.ProxyContext;
import wt.epm.util.proxy.ProxyRecord;
import wt.util.WTException;

public abstract class Wrapper {

	private ProxyRecord baseProxyRecord = null;
	protected Class<?> proxyType = null;
	protected Class<?> delegateType = null;

	public ProxyRecord getBaseProxyRecord() {
		return baseProxyRecord;
	}

	public void setBaseProxyRecord(ProxyRecord baseProxyRecord) {
		this.baseProxyRecord = baseProxyRecord;
	}

	public void setProxyInterfaceClass(Class<?> interfaceClass) {
	}

	public void setProxyPropertyName(String name) {
	}

	public void setProxyScope(Method scope) {
	}

	public void setProxyType(Class<?> returnType) {
		proxyType = returnType;
	}

	public void setDelegateType(Class<?> returnType) {
		delegateType = returnType;
	}

	public void init() throws WTException {
	}

	public abstract Object wrap(ProxyContext context, Method method, Object value) throws WTException;

	protected Object wrapInProxy(ProxyContext context, Object method, Object value) throws WTException {
		if (value == null)
			return null;
		return baseProxyRecord.getRegistry().createOptionalProxy(context, method, value);
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + delegateType + " -> " + proxyType + "]";
	}
}
