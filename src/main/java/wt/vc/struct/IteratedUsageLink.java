package wt.vc.struct;

import wt.fc.ObjectToObjectLink;
import wt.vc.Iterated;
import wt.vc.Mastered;

public abstract class IteratedUsageLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public Iterated getUsedBy() {
        return (Iterated) getRoleAObject();
    }

    public Mastered getUses() {
        return (Mastered) getRoleBObject();
    }
}
