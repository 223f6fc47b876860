package wt.type;

import wt.fc.Persistable;

public interface TypeManaged extends Persistable
{
}
