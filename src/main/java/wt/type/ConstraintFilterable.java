package wt.type;

import wt.fc.Persistable;

public interface ConstraintFilterable extends Persistable
{
}
