package wt.inf.container;

import wt.fc.Persistable;

public interface WTContainerTemplate extends Persistable {

    public String getName();

    public String getDescription();

    public boolean isEnabled();
}
