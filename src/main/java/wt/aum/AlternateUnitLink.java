package wt.aum;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class AlternateUnitLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AlternateUnitLink.class.getName();

    public static final String ALTERNATE_UNIT_ASSIGNABLE_ROLE = "alternateUnitAssignable";
    public static final String ALTERNATE_UNIT_ROLE = "alternateUnit";

    public static AlternateUnitLink newAlternateUnitLink(AlternateUnitAssignable alternateUnitAssignable, AlternateUnitOfMeasure alternateUnit) throws WTException {
        AlternateUnitLink link = new AlternateUnitLink();
        link.setRoleAObject(alternateUnitAssignable);
        link.setRoleBObject(alternateUnit);
        return link;
    }

    public AlternateUnitAssignable getAlternateUnitAssignable() {
        return (AlternateUnitAssignable) getRoleAObject();
    }

    public AlternateUnitOfMeasure getAlternateUnit() {
        return (AlternateUnitOfMeasure) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
