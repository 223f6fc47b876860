package wt.services.applicationcontext.implementation;

import wt.services.applicationcontext.ApplicationContextException;

public class UnableToLoadServiceProperties extends ApplicationContextException
{
	static final long serialVersionUID = 1;

	public UnableToLoadServiceProperties(Throwable nestedThrowable, String fileName) {
		super(nestedThrowable, "Unable to load service properties from \"" + fileName + "\"");
	}
}
