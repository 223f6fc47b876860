package wt.services.applicationcontext.implementation;

import wt.util.WTException;

public class UnableToLoadServiceProperties extends WTException
{
	static final long serialVersionUID = 1;

	public UnableToLoadServiceProperties(Throwable nestedThrowable, String fileName) {
		super(nestedThrowable, "Unable to load service properties from \"" + fileName + "\"");
	}
}
