package wt.epm.structure;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.HashMap;
import java.util.Map;

import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.method.MethodContext;
import wt.option.ChoiceMappable;
import wt.type.TypeDefinitionInfo;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMMemberLink extends _EPMMemberLink implements ChoiceMappable, Typed {

    static final long serialVersionUID = 1;

    private static final String REFRESH_IN_PROGRESS = "wt.epm.structure.EPMIDSpaceHelper.IDSPACECONTAINER_REFRESH_IN_PROGRESS";

    private transient Map<String, Object> idSpaceInfo;
    private transient boolean idSpaceContainerDirty;

    public EPMAuthoringAppType getAuthoringApplication() {
        return getUsedBy().getAuthoringApplication();
    }

    public static EPMMemberLink newEPMMemberLink(EPMDocument usedBy, EPMDocumentMaster uses) throws WTException {
        EPMMemberLink link = new EPMMemberLink();
        link.initialize(usedBy, uses);
        return link;
    }

    public static EPMMemberLink newEPMMemberLink(EPMDocument usedBy, EPMDocumentMaster uses, String asStoredChildName, int identifier) throws WTException {
        EPMMemberLink link = newEPMMemberLink(usedBy, uses);
        try {
            link.setAsStoredChildName(asStoredChildName);
            link.setIdentifier(Integer.valueOf(identifier));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return link;
    }

    protected void initialize(EPMDocument usedBy, EPMDocumentMaster uses) throws WTException {
        initialize();
        setRoleAObject(usedBy);
        setRoleBObject(uses);
    }

    boolean readVersion6929983481934594105L(ObjectInput input, long readObjVers, boolean obsoleteNestedEvolvableVersionedLinks) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + readObjVers + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
    }

    public boolean hasTransform() {
        return getTransform() != null;
    }

    public TypeDefinitionInfo getTypeDefinitionInfo() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public void setValue(String key, String value) {
    }

    public String getFlexTypeIdPath() {
        return null;
    }

    public boolean isRefreshRequired() {
        return idSpaceInfo == null && getIDGroupReference() != null;
    }

    public boolean isIdSpaceContainerDirty() {
        return idSpaceContainerDirty;
    }

    public void addID(String spaceName, Object id) {
        if (idSpaceInfo == null) {
            idSpaceInfo = new HashMap<String, Object>();
        }
        idSpaceInfo.put(spaceName, id);
        MethodContext context = MethodContext.getContext(Thread.currentThread());
        if (context == null || context.get(REFRESH_IN_PROGRESS) == null) {
            idSpaceContainerDirty = true;
        }
    }

    public Object getID(String spaceName) {
        if (spaceName != null && spaceName.equals(getIdentifierSpaceName())) {
            return getIdentifier();
        }
        return (idSpaceInfo == null) ? null : idSpaceInfo.get(spaceName);
    }

    public Map getIDSpaceInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        if (idSpaceInfo != null) {
            info.putAll(idSpaceInfo);
        }
        if (getIdentifierSpaceName() != null && getIdentifier() != null) {
            info.put(getIdentifierSpaceName(), getIdentifier());
        }
        return info;
    }
}
