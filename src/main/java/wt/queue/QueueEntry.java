package wt.queue;

import java.util.Vector;

import wt.fc.ObjectReference;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

public class QueueEntry extends _QueueEntry
{
	static final long serialVersionUID = 1;

	public static QueueEntry newQueueEntry(ProcessingQueue queue, WTPrincipal principal, String targetMethod, String targetClass,
		Class[] argTypes, Object[] args) throws WTException
	{
		QueueEntry entry = new QueueEntry();
		entry.setQueueRef(ObjectReference.newObjectReference(queue));
		entry.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(principal));
		entry.setTargetMethod(targetMethod);
		entry.setTargetClass(targetClass);
		Vector methodArgs = new Vector(argTypes.length);
		for (int i = 0; i < argTypes.length; i++)
			methodArgs.addElement(new MethodArgument(argTypes[i], args[i]));
		entry.setArgs(methodArgs);
		entry.setStatusInfo(StatusInfo.newStatusInfo("READY"));
		return entry;
	}
}
