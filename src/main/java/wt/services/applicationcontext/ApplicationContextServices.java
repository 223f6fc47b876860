package wt.services.applicationcontext;

import java.util.Map;

public interface ApplicationContextServices extends ApplicationContext
{
	public Object getService(ApplicationContextChild child, Object requestor, String serviceName, String selector);

	public String getServiceImplementationName(ApplicationContextChild child, Object requestor, String serviceName, String selector);

	public Map<Object, Object[]> getServicesMap(ApplicationContextChild child, Object[] requestors, String serviceName, String selector);
}
