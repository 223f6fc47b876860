package wt.services.applicationcontext;

public class ServiceNotFoundException extends UnableToCreateServiceException
{
	static final long serialVersionUID = 1;

	public ServiceNotFoundException(Throwable nestedThrowable, String serviceImplementationName) {
		super(nestedThrowable, serviceImplementationName);
	}
}
