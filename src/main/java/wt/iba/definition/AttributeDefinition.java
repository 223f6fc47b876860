package wt.iba.definition;

public interface AttributeDefinition extends AttributeHierarchyChild {

   String getName();

   String getDisplayName();

   String getDescription();

   String getHierarchyDisplayName();
}
