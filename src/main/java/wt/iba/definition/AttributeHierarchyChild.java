package wt.iba.definition;

import wt.fc.Persistable;

public interface AttributeHierarchyChild extends Persistable {

   String getName();

   AttributeHierarchyParent getParent();
}
