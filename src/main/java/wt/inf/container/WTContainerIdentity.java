package wt.inf.container;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTContainerIdentity extends IdentificationObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTContainerIdentity.class.getName();

    private String name;
    private WTPrincipalReference organizationReference;
    private WTContainerRef containerReference;

    public static WTContainerIdentity newWTContainerIdentity(WTContainer container) throws WTException {
        WTContainerIdentity identity = new WTContainerIdentity();
        identity.name = container.getName();
        identity.organizationReference = container.getOrganizationReference();
        identity.containerReference = container.getContainerReference();
        return identity;
    }

    public String getName() {
        return name;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
        this.organizationReference = organizationReference;
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public String getIdentity() {
        return name;
    }

    protected void setToObject(Identified obj) throws WTException {
        WTContainer container = (WTContainer) obj;
        try {
            container.setName(name);
            if (organizationReference != null) {
                container.setOrganizationReference(organizationReference);
            }
            if (containerReference != null) {
                container.setContainerReference(containerReference);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
        }
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(organizationReference);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
    }
}
