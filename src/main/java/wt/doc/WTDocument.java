package wt.doc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.enterprise.RevisionControlled;
import wt.org.WTOrganization;
import wt.type.TypeDefinitionInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = RevisionControlled.class,
        properties = {
                @GeneratedProperty(name = "title", type = String.class, supportedAPI = SupportedAPI.PUBLIC,
                        constraints = @PropertyConstraints(upperLimit = 64)),
                @GeneratedProperty(name = "description", type = String.class, supportedAPI = SupportedAPI.PUBLIC,
                        constraints = @PropertyConstraints(upperLimit = 4000)),
                @GeneratedProperty(name = "department", type = DepartmentList.class, supportedAPI = SupportedAPI.PUBLIC,
                        constraints = @PropertyConstraints(upperLimit = 30)) },
        foreignKeys = @GeneratedForeignKey(
                foreignKeyRole = @ForeignKeyRole(name = "master", type = WTDocumentMaster.class, supportedAPI = SupportedAPI.PUBLIC,
                        cascade = false, constraints = @PropertyConstraints(required = true)),
                myRole = @MyRole(name = "iteration", supportedAPI = SupportedAPI.PUBLIC, cascade = false)),
        derivedProperties = {
                @DerivedProperty(name = "number", derivedFrom = "master>number", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "name", derivedFrom = "master>name", supportedAPI = SupportedAPI.PUBLIC) })
public class WTDocument extends _WTDocument {

    static final long serialVersionUID = 1;

    public static WTDocument newWTDocument() throws WTException {
        WTDocument document = new WTDocument();
        document.initialize();
        return document;
    }

    public static WTDocument newWTDocument(WTDocumentMaster master) throws WTException {
        WTDocument document = newWTDocument();
        try {
            document.setMaster(master);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return document;
    }

    protected void initialize(WTDocumentMaster master) throws WTException {
        initialize();
        try {
            setMaster(master);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    protected void initialize(String name, String number, DocumentType type) throws WTException {
        initialize();
        try {
            setName(name);
            setNumber(number);
            setDocType(type);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    boolean readVersion_8938629559560808781L(ObjectInput input, long version, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + version + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
    }

    boolean readVersion545931576889465110L(ObjectInput input, long version, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + version + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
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

    public WTOrganization getOrganization() {
        return (getMaster() == null) ? null : ((WTDocumentMaster) getMaster()).getOrganization();
    }

    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
        if (getMaster() != null) {
            ((WTDocumentMaster) getMaster()).setOrganization(organization);
        }
    }
}
