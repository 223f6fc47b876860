package wt.epm;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.epm.occurrence.EPMOccurrenceTable;
import wt.fc.IdentificationObject;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.part.QuantityUnit;
import wt.type.TypeDefinitionInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMDocumentMaster extends _EPMDocumentMaster {

    static final long serialVersionUID = 1;

    public IdentificationObject getIdentificationObject() throws WTException {
        return EPMDocumentMasterIdentity.newEPMDocumentMasterIdentity(this);
    }

    public WTOrganization getOrganization() {
        WTPrincipalReference ref = getOrganizationReference();
        return ref == null ? null : (WTOrganization) ref.getObject();
    }

    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
        try {
            setOrganizationReference(organization == null ? null : WTPrincipalReference.newWTPrincipalReference(organization));
        }
        catch (WTException e) {
            throw new WTPropertyVetoException(e, e.getLocalizedMessage(), new PropertyChangeEvent(this, "organization", getOrganization(), organization));
        }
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

    public static EPMDocumentMaster newEPMDocumentMaster() throws WTException {
        EPMDocumentMaster master = new EPMDocumentMaster();
        master.initialize();
        return master;
    }

    protected void initialize() throws WTException {
        super.initialize();
        try {
            setOccurrenceTable(new EPMOccurrenceTable());
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    protected void initialize(String number, String name, EPMAuthoringAppType source, EPMDocumentType docType, EPMDocSubType docSubType, String description, QuantityUnit unit) throws WTException {
        initialize();
        try {
            if (number != null)
                setNumber(number);
            if (name != null)
                setName(name);
            setAuthoringApplication(source);
            setDocType(docType);
            setDocSubType(docSubType);
            setDefaultUnit(unit);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    protected void initialize(String number, String name, EPMAuthoringAppType source, EPMDocumentType docType, EPMDocSubType docSubType, String description, QuantityUnit unit, String cadName) throws WTException {
        initialize(number, name, source, docType, docSubType, description, unit);
        try {
            if (cadName != null)
                setCADName(cadName);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    boolean readVersion_7079988827139988606L(ObjectInput input, long readSerialVersionUID, boolean skipSuperReadExternal) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + readSerialVersionUID + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
    }
}
