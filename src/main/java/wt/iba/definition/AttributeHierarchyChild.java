package wt.iba.definition;

import wt.fc.Persistable;

public interface AttributeHierarchyChild extends Persistable {

   AttributeHierarchyParent getParent();
}
