package wt.iba.definition;

import wt.fc.ObjectReference;

public interface AttributeDefinition extends AttributeHierarchyChild {

   String getName();

   String getDisplayName();

   String getDescription();

   String getHierarchyDisplayName();

   String getHierarchyID();

   String getCounterpartID();

   ObjectReference getDefinitionParentReference();
}
