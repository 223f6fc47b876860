package wt.associativity;

import wt.fc.ObjectToObjectLink;
import wt.occurrence.PathOccurrence;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ConsumptionLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ConsumptionLink.class.getName();

    public static final String UPSTREAM_ROLE = "upstream";
    public static final String DOWNSTREAM_ROLE = "downstream";

    public static ConsumptionLink newConsumptionLink(PathOccurrence upstream, PathOccurrence downstream) throws WTException {
        ConsumptionLink link = new ConsumptionLink();
        link.initialize();
        link.setRoleAObject(upstream);
        link.setRoleBObject(downstream);
        return link;
    }

    public PathOccurrence getUpstream() {
        return (PathOccurrence) getRoleAObject();
    }

    public void setUpstream(PathOccurrence upstream) throws WTPropertyVetoException {
        setRoleAObject(upstream);
    }

    public PathOccurrence getDownstream() {
        return (PathOccurrence) getRoleBObject();
    }

    public void setDownstream(PathOccurrence downstream) throws WTPropertyVetoException {
        setRoleBObject(downstream);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
