package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTPartMasterIdentity extends IdentificationObject implements OrganizationOwnedIdentificationObjectNamespace {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTPartMasterIdentity.class.getName();

    private String number;
    private String name;
    private WTPrincipalReference organizationReference;

    public static WTPartMasterIdentity newWTPartMasterIdentity(WTPartMaster master) throws WTException {
        WTPartMasterIdentity identity = new WTPartMasterIdentity();
        identity.number = master.getNumber();
        identity.name = master.getName();
        identity.organizationReference = master.getOrganizationReference();
        return identity;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) throws WTPropertyVetoException {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
        this.organizationReference = organizationReference;
    }

    public String getIdentity() {
        return number;
    }

    protected void setToObject(Identified obj) throws WTException {
        WTPartMaster master = (WTPartMaster) obj;
        try {
            master.setNumber(number);
            master.setName(name);
            if (organizationReference != null) {
                master.setOrganizationReference(organizationReference);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(number);
        output.writeObject(name);
        output.writeObject(organizationReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        number = (String) input.readObject();
        name = (String) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
    }
}
