package wt.iba.definition;

import wt.fc.Persistable;

public interface AttributeHierarchyParent extends Persistable {
}
