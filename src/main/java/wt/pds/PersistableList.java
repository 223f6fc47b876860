package wt.pds;

import wt.fc.Persistable;

public interface PersistableList
{
	int getCount();

	Persistable getObject(int index);
}
