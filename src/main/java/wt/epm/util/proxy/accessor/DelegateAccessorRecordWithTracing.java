package wt.epm.util.proxy.accessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import wt.epm.util.log.EPMLogger;
import wt.epm.util.proxy.ProxyContext;
import wt.epm.util.proxy.ProxyRecord;
import wt.epm.util.proxy.wrapper.Wrapper;
import wt.util.WTException;

public class DelegateAccessorRecordWithTracing extends DelegateAccessorRecord {

	private static final EPMLogger logger = EPMLogger.getLogger(DelegateAccessorRecordWithTracing.class);

	public DelegateAccessorRecordWithTracing(ProxyRecord proxyRecord, Method method, Wrapper wrapper) {
		super(proxyRecord, method, wrapper);
	}

	public Object invoke(ProxyRecord.Invoker invoker, ProxyContext context, Object delegate, Object[] args)
			throws WTException, IllegalAccessException, InvocationTargetException {
		logger.trace("%s: invoke on \"%s\", args=%s", this, delegate, args == null ? null : Arrays.asList(args));
		Object result = super.invoke(invoker, context, delegate, args);
		logger.trace("%s: result \"%s\"", this, result);
		return result;
	}
}
