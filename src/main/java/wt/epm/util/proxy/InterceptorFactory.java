package wt.epm.util.proxy;

import wt.util.WTException;

public interface InterceptorFactory {

	Object createInterceptor(Class<?> interceptorClass, ProxyContext context, Object delegate) throws WTException;
}
