package wt.vc.struct;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.vc.Iterated;
import wt.vc.Mastered;

@GenAsBinaryLink(
    roleA = @GeneratedRole(name = "referencedBy", type = Iterated.class),
    roleB = @GeneratedRole(name = "references", type = Mastered.class)
)
public abstract class IteratedReferenceLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;
}
