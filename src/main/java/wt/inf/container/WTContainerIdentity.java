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

    public static WTContainerIdentity newWTContainerIdentity(WTContainer container) throws WTException {
        WTContainerIdentity identity = new WTContainerIdentity();
        identity.name = container.getName();
        identity.organizationReference = container.getOrganizationReference();
        return identity;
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
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
    }
}
