package wt.epm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMDocumentMasterIdentity extends IdentificationObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMDocumentMasterIdentity.class.getName();

    private String number;
    private String name;
    private String CADName;
    private WTPrincipalReference organizationReference;

    public static EPMDocumentMasterIdentity newEPMDocumentMasterIdentity(EPMDocumentMaster master) throws WTException {
        EPMDocumentMasterIdentity identity = new EPMDocumentMasterIdentity();
        identity.number = master.getNumber();
        identity.name = master.getName();
        identity.CADName = master.getCADName();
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

    public String getCADName() {
        return CADName;
    }

    public void setCADName(String CADName) throws WTPropertyVetoException {
        this.CADName = CADName;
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
        EPMDocumentMaster master = (EPMDocumentMaster) obj;
        try {
            master.setNumber(number);
            master.setName(name);
            master.setCADName(CADName);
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
        output.writeObject(CADName);
        output.writeObject(organizationReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        number = (String) input.readObject();
        name = (String) input.readObject();
        CADName = (String) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
    }
}
