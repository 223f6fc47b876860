package wt.inf.container;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class OrgContainer extends _OrgContainer {

    static final long serialVersionUID = 1;

    public static OrgContainer newOrgContainer() throws WTException {
        OrgContainer instance = new OrgContainer();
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

    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException, WTException {
        setOrganizationReference(WTPrincipalReference.newWTPrincipalReference(organization));
    }

    boolean readVersion_3451651727950443928L(ObjectInput input, long sUID, boolean localOnly) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + sUID + " predates the current OrgContainer layout " + EXTERNALIZATION_VERSION_UID);
    }

    boolean readVersion_2761535768819837786L(ObjectInput input, long sUID, boolean localOnly) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + sUID + " predates the current OrgContainer layout " + EXTERNALIZATION_VERSION_UID);
    }
}
