package wt.csm.navigation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.iba.definition.ReferenceDefinition;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClassificationStruct extends WTObject implements DomainAdministered {

    static final long serialVersionUID = 1;

    public static final String CLASS_NAME = "className";
    public static final String REF_DEF_REFERENCE = "refDefReference";

    String className;
    ObjectReference refDefReference;
    AdminDomainRef domainRef;
    boolean inheritedDomain;

    public static ClassificationStruct newClassificationStruct() throws WTException {
        ClassificationStruct struct = new ClassificationStruct();
        struct.initialize();
        return struct;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) throws WTPropertyVetoException {
        this.className = className;
    }

    public ObjectReference getRefDefReference() {
        return refDefReference;
    }

    public ReferenceDefinition getRefDef() {
        return refDefReference == null ? null : (ReferenceDefinition) refDefReference.getObject();
    }

    public void setRefDef(ReferenceDefinition refDef) throws WTPropertyVetoException, WTException {
        refDefReference = refDef == null ? null : ObjectReference.newObjectReference(refDef);
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }

    public String getIdentity() {
        return className == null ? super.getIdentity() : className;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(className);
        output.writeObject(refDefReference);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        className = (String) input.readObject();
        refDefReference = (ObjectReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CLASS_NAME, className);
        output.writeObject(REF_DEF_REFERENCE, refDefReference, ObjectReference.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        className = input.getString(CLASS_NAME);
        refDefReference = (ObjectReference) input.readObject(REF_DEF_REFERENCE, refDefReference, ObjectReference.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
