package wt.vc.struct;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.vc.Iterated;
import wt.vc.Mastered;

@GenAsBinaryLink(
    roleA = @GeneratedRole(name = "usedBy", type = Iterated.class),
    roleB = @GeneratedRole(name = "uses", type = Mastered.class)
)
public abstract class IteratedUsageLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public Iterated getUsedBy() {
        return (Iterated) getRoleAObject();
    }

    public Mastered getUses() {
        return (Mastered) getRoleBObject();
    }
}
