package wt.inf.container;

import wt.fc.Persistable;
import wt.inf.template.ContainerTemplateDefinition;

public interface WTContainerTemplate extends Persistable, ContainerTemplateDefinition {

    public String getName();

    public String getDescription();

    public boolean isEnabled();
}
