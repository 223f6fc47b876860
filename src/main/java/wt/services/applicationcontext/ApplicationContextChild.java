package wt.services.applicationcontext;

import wt.util.WTPropertyVetoException;

public interface ApplicationContextChild
{
	public ApplicationContext getApplicationContext();

	public void setApplicationContext(ApplicationContext applicationContext) throws WTPropertyVetoException;
}
