package wt.inf.library;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.inf.container.WTContainerInfo;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.type.TypeDefinitionInfo;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTLibrary extends _WTLibrary {

    static final long serialVersionUID = 1;

    public static WTLibrary newWTLibrary() throws WTException {
        WTLibrary instance = new WTLibrary();
        instance.initialize();
        return instance;
    }

    protected void initialize() throws WTException {
        super.initialize();
        try {
            setContainerInfo(WTContainerInfo.newWTContainerInfo());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public WTOrganization getOrganization() {
        WTPrincipalReference ref = getOrganizationReference();
        return ref == null ? null : (WTOrganization) ref.getObject();
    }

    private static final String QMS_TYPE = "com.ptc.QMS";
    private static final String UDI_TYPE = "com.ptc.UDI";

    public boolean isQMSTypeContainer() throws WTException {
        String type = TypedUtility.getExternalTypeIdentifier(this);
        return type != null && type.endsWith(QMS_TYPE);
    }

    public boolean isUDILibraryTypeContainer() throws WTException {
        String type = TypedUtility.getExternalTypeIdentifier(this);
        return type != null && type.endsWith(UDI_TYPE);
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

    boolean readVersion_7275467261071235728L(ObjectInput input, long sUID, boolean superCalled) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(WTLibrary.class.getName(), "Stream layout " + sUID + " predates the current WTLibrary layout " + EXTERNALIZATION_VERSION_UID);
    }

    boolean readVersion_8589222570009642722L(ObjectInput input, long sUID, boolean superCalled) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(WTLibrary.class.getName(), "Stream layout " + sUID + " predates the current WTLibrary layout " + EXTERNALIZATION_VERSION_UID);
    }
}
