package wt.workflow.work;

import org.apache.log4j.Logger;

import wt.access.AccessControlServerHelper;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.identity.DisplayIdentificationDelegate;
import wt.identity.DisplayIdentity;
import wt.identity.StandardDisplayIdentity;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfProcess;

public class WorkItemDisplayIdentificationDelegate implements DisplayIdentificationDelegate
{
	private static final String		RESOURCE = "wt.workflow.worklist.worklistResource";
	private static final String		CLASSNAME = WorkItemDisplayIdentificationDelegate.class.getName();

	private static final String   ACCESS_RESOURCE = "wt.access.accessResource";

	private WorkItem 		workItem;
	private String  		activityName;
	private String 		processName;

	private static final Logger		logger = LogR.getLogger( CLASSNAME );



  /**
   * Returns the type of the work item.
   * @return LocalizableMessage The type of the work item as a localizable message.
   **/
	public LocalizableMessage getDisplayType()
	{ return new WTMessage(RESOURCE,"40",null); }

  /**
   * Returns the identifier for the work item.
   * @return LocalizableMessage The identifier for the work item as a localizable message that
   * consists of the name of the activity and the name of the process.
   **/
	public LocalizableMessage getDisplayIdentifier() 
	{ 
			if ((processName == null) && (activityName == null)) { initializeDisplayIdentifiers(); }
			return new WTMessage(RESOURCE,"163.1",new Object[] {processName, activityName}); 
	}

  /**
   * Returns the display identity built from the display type and the display identifier.
   * @return DisplayIdentity The identity of the work item. 
   **/
	public DisplayIdentity getDisplayIdentity() 
	{ 
			if ((processName == null) && (activityName == null)) { initializeDisplayIdentifiers(); }
			return new StandardDisplayIdentity(RESOURCE,"163.1",getDisplayType(),getDisplayIdentifier()); 
	}

	private void initializeDisplayIdentifiers()
	{
		WfActivity activity;
		WfProcess 	             process;
		boolean 				 enforce;

		enforce = SessionServerHelper.manager.isAccessEnforced();
		
		AccessControlServerHelper.disableNotAuthorizedAudit();
		try 
		{
			SessionServerHelper.manager.setAccessEnforced(true);
			activity = (WfActivity)(workItem.getSource()).getObject();
			process = activity.getParentProcess();
			activityName = activity.getName();
			processName = process.getName();
		}
		catch (WTRuntimeException wtre)
		{
			try {
				processName = "";
				activityName = WTMessage.getLocalizedMessage(ACCESS_RESOURCE,accessResource.SECURED_INFORMATION,null,SessionHelper.getLocale());
			}
			catch (WTException wte)
			{
				activityName = "";
				if (logger.isDebugEnabled())
				{
					logger.debug("WorkItemDisplayIdentificationDelegate : initialize() :  WTException ...");
					wte.printStackTrace();
				}
			}
			if (logger.isDebugEnabled())
			{  logger.debug("WorkItemDisplayIdentificationDelegate : initialize() :  WTRuntimeException ...");}
			if (wtre.getNestedThrowable() instanceof NotAuthorizedException)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("WorkItemDisplayIdentificationDelegate : initialize() :  NotAuthorizedException ...");
					wtre.printStackTrace();
				}
			}
		}
		catch (WTException wte)
    	{	
			wte.printStackTrace(); 
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforce);
			AccessControlServerHelper.reenableNotAuthorizedAudit();
		}
	}

  /**
   * Initializes the work item.
   * @param obj The work item to initialize with.
   **/
	public void initialize(Object obj)
	{
		workItem = (WorkItem)obj;
	}

  /**
   * Returns an array of attribute names.
   * @return The array of attribute names.
   **/
	public String[] getAttributes()
	{ 
		String[] attributes = new String[0];
		return attributes;
	}

}
