package wt.queue;

import wt.fc.Persistable;

public interface WtQueue extends Persistable
{
	String getName();

	boolean isEnabled();
}
