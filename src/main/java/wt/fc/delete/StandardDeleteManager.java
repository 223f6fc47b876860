package wt.fc.delete;

import java.io.Serializable;

import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.pom.Transaction;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardDeleteManager extends StandardManager implements DeleteManager, Serializable
{
	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardDeleteManager.class.getName();
	private static final String[] EVENTS = { "PRE_MARK_FOR_DELETE", "POST_MARK_FOR_DELETE", "PRE_RESTORE_MARK_FOR_DELETE",
			"POST_RESTORE_MARK_FOR_DELETE", "PRE_MAKE_UNRESTORABLE", "POST_MAKE_UNRESTORABLE" };

	public static StandardDeleteManager newStandardDeleteManager() throws WTException
	{
		StandardDeleteManager manager = new StandardDeleteManager();
		manager.initialize();
		return manager;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	@Override
	public void registerEvents(ManagerService managerService)
	{
		for (String event : EVENTS)
			managerService.addEventBranch(DeleteManagerEvent.generateEventKey(event), DeleteManagerEvent.class.getName(), event);
	}

	public Persistable markForDelete(Persistable obj) throws WTException
	{
		return mark(obj, "MARK_FOR_DELETE", System.currentTimeMillis());
	}

	public Persistable restoreMarkForDelete(Persistable obj) throws WTException
	{
		return mark(obj, "RESTORE_MARK_FOR_DELETE", 0L);
	}

	public Persistable makeUnrestorable(Persistable obj) throws WTException
	{
		return mark(obj, "MAKE_UNRESTORABLE", DeleteHelper.UNRESTORABLE);
	}

	private Persistable mark(Persistable obj, String operation, long mark) throws WTException
	{
		Transaction transaction = new Transaction();
		try
		{
			transaction.start();
			dispatch("PRE_" + operation, obj);
			obj.getPersistInfo().setMarkForDelete(mark);
			PersistenceServerHelper.manager.update(obj, false);
			dispatch("POST_" + operation, obj);
			transaction.commit();
			transaction = null;
		}
		finally
		{
			if (transaction != null)
				transaction.rollback();
		}
		return obj;
	}

	private void dispatch(String eventType, Persistable obj) throws WTException
	{
		getManagerService().dispatchVetoableEvent(new DeleteManagerEvent(eventType, obj), DeleteManagerEvent.generateEventKey(eventType));
	}
}
