package wt.conflict;

import wt.fc.EnumeratedType;

public abstract class ConflictType extends EnumeratedType {

    static final long serialVersionUID = 1;
}
