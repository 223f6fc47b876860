package wt.team;

import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;

public class TeamTemplate extends WTObject {

    static final long serialVersionUID = 1;

    String name;
    boolean enabled;
    WTContainerRef containerReference;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public String getIdentity() {
        return name;
    }
}
