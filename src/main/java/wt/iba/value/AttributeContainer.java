package wt.iba.value;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;

public interface AttributeContainer {

    public AttributeDefDefaultView[] getAttributeDefinitions();

    public boolean isContainerDirty();
}
