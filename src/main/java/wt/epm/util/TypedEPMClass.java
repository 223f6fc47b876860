package wt.epm.util;

import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public enum TypedEPMClass {

    EPMDOCUMENT(EPMDocument.class),
    MODELITEM(ModelItem.class);

    private final Class typedClass;

    private TypedEPMClass(Class typedClass) {
        this.typedClass = typedClass;
    }

    public Class getTypedClass() {
        return typedClass;
    }

    public WTContainerRef getOrgContainer(Persistable object) throws WTException {
        return object instanceof WTContained ? WTContainerHelper.service.getOrgContainerRef((WTContained) object) : null;
    }

    public static TypedEPMClass toTypedClass(Class objectClass) {
        for (TypedEPMClass typed : values()) {
            if (typed.typedClass.isAssignableFrom(objectClass))
                return typed;
        }
        return null;
    }

    public static boolean isTypedClass(Class objectClass) {
        return toTypedClass(objectClass) != null;
    }
}
