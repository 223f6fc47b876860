package wt.epm.util.proxy;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class ProxyContext {

	private final Map<Object, Map<ProxyRecord, Object>> instances = new IdentityHashMap<Object, Map<ProxyRecord, Object>>();

	public synchronized Object getProxyInstance(Object delegate, ProxyRecord proxyRecord) {
		Map<ProxyRecord, Object> byRecord = instances.get(delegate);
		return byRecord == null ? null : byRecord.get(proxyRecord);
	}

	public synchronized void setProxyInstance(Object delegate, ProxyRecord proxyRecord, Object instance) {
		Map<ProxyRecord, Object> byRecord = instances.get(delegate);
		if (byRecord == null) {
			byRecord = new HashMap<ProxyRecord, Object>();
			instances.put(delegate, byRecord);
		}
		byRecord.put(proxyRecord, instance);
	}
}
