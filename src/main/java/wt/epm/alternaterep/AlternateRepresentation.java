package wt.epm.alternaterep;

import wt.fc.WTObject;

public class AlternateRepresentation extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AlternateRepresentation.class.getName();

    public static AlternateRepresentation newAlternateRepresentation() {
        return new AlternateRepresentation();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
