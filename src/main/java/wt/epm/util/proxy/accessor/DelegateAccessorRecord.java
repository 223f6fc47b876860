package wt.epm.util.proxy.accessor;

import java.lang.reflect.Method;

import wt.epm.util.proxy.ProxyRecord;
import wt.epm.util.proxy.wrapper.Wrapper;

public class DelegateAccessorRecord extends AccessorRecord {

	public DelegateAccessorRecord(ProxyRecord proxyRecord, Method method, Wrapper wrapper) {
		super(proxyRecord, method, wrapper);
	}

	protected Object getTarget(ProxyRecord.Invoker invoker, Object delegate) {
		return delegate;
	}
}
