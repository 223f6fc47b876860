package wt.events;

import wt.util.WTPropertyVetoException;

public interface KeyedEventListener
{
	public KeyedEventBranch getKeyedEventBranch();

	public void setKeyedEventBranch(KeyedEventBranch eventBranch) throws WTPropertyVetoException;

	public void notifyEvent(Object event);

	public void notifyVetoableEvent(Object event) throws Exception;

	public void notifyMultiObjectEvent(Object event);

	public void notifyVetoableMultiObjectEvent(Object event) throws Exception;
}
