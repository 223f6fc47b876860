package wt.epm.util;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.modelitems.ModelItem;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.WTException;

public enum TypedEPMClass {

    EPMDOCUMENT(EPMDocument.class, "CAD Document"),
    EPMDOCUMENTMASTER(EPMDocumentMaster.class, "CAD Document Master"),
    EPMMEMBERLINK(EPMMemberLink.class, "CAD Document Member Link"),
    EPMREFERENCELINK(EPMReferenceLink.class, "CAD Document Reference Link"),
    MODELITEM(ModelItem.class, "Model Item");

    private final Class typedClass;
    private final String displayName;

    private TypedEPMClass(Class typedClass, String displayName) {
        this.typedClass = typedClass;
        this.displayName = displayName;
    }

    public Class getTypedClass() {
        return typedClass;
    }

    public String getTypedClassName() {
        return typedClass.getName();
    }

    /** The name of the default soft type under this class, such as DefaultEPMDocument. */
    public String getTypeName() {
        return "Default" + typedClass.getSimpleName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public TypeIdentifier getRootTypeDefinition() {
        return TypedUtility.getTypeIdentifier(getTypedClassName());
    }

    public TypeDefinitionReference getRootTypeDefinitionReference() throws WTException {
        return TypedUtility.getTypeDefinitionReference(getTypedClassName());
    }

    public boolean isSameTypeDef(WTTypeDefinition definition) {
        return definition != null && getTypedClassName().equals(definition.getName());
    }

    public static boolean isEPMRootTypeDef(WTTypeDefinition definition) {
        return getTypedClass(definition) != null;
    }

    public static Class getTypedClass(WTTypeDefinition rootDefinition) {
        for (TypedEPMClass typed : values()) {
            if (typed.isSameTypeDef(rootDefinition))
                return typed.typedClass;
        }
        return null;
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
