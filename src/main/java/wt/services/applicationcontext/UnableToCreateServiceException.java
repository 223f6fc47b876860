package wt.services.applicationcontext;

public class UnableToCreateServiceException extends ApplicationContextException
{
	static final long serialVersionUID = 1;

	private final String serviceImplementationName;

	public UnableToCreateServiceException(Throwable nestedThrowable, String serviceImplementationName) {
		super(nestedThrowable, "Unable to create service \"" + serviceImplementationName + "\"");
		this.serviceImplementationName = serviceImplementationName;
	}

	public String getServiceImplementationName() {
		return serviceImplementationName;
	}
}
