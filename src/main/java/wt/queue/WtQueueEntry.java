package wt.queue;

import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.PersistentObjectManager;
import wt.util.WTException;

public abstract class WtQueueEntry extends _WtQueueEntry
{
	static final long serialVersionUID = 1;

	void initialize(WtQueue queue, WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, Object[] args)
		throws WTException
	{
		setQueueRef(ObjectReference.newObjectReference(queue));
		setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(principal));
		setTargetMethod(targetMethod);
		setTargetClass(targetClass);
		Vector methodArgs = new Vector(argTypes.length);
		for (int i = 0; i < argTypes.length; i++)
			methodArgs.addElement(new MethodArgument(argTypes[i], args[i]));
		setArgs(methodArgs);
		setStatusInfo(StatusInfo.newStatusInfo("READY"));
		entryNumber = PersistentObjectManager.newId();
	}

	public void update() throws WTException
	{
		PersistenceServerHelper.manager.update(this);
	}

	public String getDisplayString()
	{
		return getEntryNumber() + " " + getTargetClass() + "." + getTargetMethod() + getArgs() + " " + getStatusInfo();
	}
}
