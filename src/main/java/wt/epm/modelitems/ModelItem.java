package wt.epm.modelitems;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.build.BuildSource;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(
        foreignKeyRole = @ForeignKeyRole(name = "master", type = ModelItemMaster.class, cascade = false, constraints = @PropertyConstraints(required = true)),
        myRole = @MyRole(name = "iteration", cascade = false)))
public class ModelItem extends RevisionControlled implements BuildSource, IBAHolder, Federatable, Typed {

    static final long serialVersionUID = 1;

    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }
    static final String CLASSNAME = ModelItem.class.getName();

    public static final String NAME = "name";
    public static final String WORKING_CONTEXT = "workingContext";
    public static final String DESCRIPTION = "description";
    public static final String INTERNAL_NAME = "internalName";
    public static final String OWNER_ID = "ownerId";
    public static final String REVISION_NUMBER = "revisionNumber";
    public static final String STATUS = "status";
    public static final String BOM_DESIGNATION = "bomDesignation";
    public static final String CONTROL_CHARACTERISTIC = "controlCharacteristic";
    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    String name;
    ObjectReference workingContext;
    AttributeContainer theAttributeContainer;
    String description;
    String internalName;
    long ownerId;
    Integer revisionNumber;
    ModelItemStatus status;
    ModelItemBomDesignation bomDesignation;
    Boolean controlCharacteristic;
    TypeDefinitionReference typeDefinitionReference;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static ModelItem newModelItem(String uniqueId, String name, ModelItemType itemType, ModelItemContainer container,
            boolean filebased) throws WTException {
        ModelItem item = new ModelItem();
        item.initialize();
        try {
            ModelItemMaster master = new ModelItemMaster();
            master.setUniqueId(uniqueId);
            master.setItemType(itemType);
            master.setFilebased(filebased);
            item.setMaster(master);
            item.setName(name);
            item.setWorkingContext(ObjectReference.newObjectReference(container));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return item;
    }

    public static ModelItem newModelItem(ModelItemMaster master, String uniqueId, String name, ModelItemType itemType,
            boolean filebased) throws WTException {
        ModelItem item = new ModelItem();
        item.initialize();
        try {
            if (master == null) {
                master = item.getMaster();
                master.setUniqueId(uniqueId);
                master.setItemType(itemType);
                master.setFilebased(filebased);
            }
            item.setMaster(master);
            item.setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return item;
    }

    public ModelItemMaster getMaster() {
        return (ModelItemMaster) super.getMaster();
    }

    public String getUniqueId() {
        return getMaster().getUniqueId();
    }

    public ModelItemType getItemType() {
        return getMaster().getItemType();
    }

    public ModelItemSubType getItemSubType() {
        return getMaster().getItemSubType();
    }

    public void setItemSubType(ModelItemSubType itemSubType) throws WTPropertyVetoException {
        getMaster().setItemSubType(itemSubType);
    }

    public boolean isFilebased() {
        return getMaster().isFilebased();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) throws WTPropertyVetoException {
        this.internalName = internalName;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) throws WTPropertyVetoException {
        this.ownerId = ownerId;
    }

    public Integer getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(Integer revisionNumber) throws WTPropertyVetoException {
        this.revisionNumber = revisionNumber;
    }

    public ModelItemStatus getStatus() {
        return status;
    }

    public void setStatus(ModelItemStatus status) throws WTPropertyVetoException {
        this.status = status;
    }

    public ModelItemBomDesignation getBomDesignation() {
        return bomDesignation;
    }

    public void setBomDesignation(ModelItemBomDesignation bomDesignation) throws WTPropertyVetoException {
        this.bomDesignation = bomDesignation;
    }

    public Boolean getControlCharacteristic() {
        return controlCharacteristic;
    }

    public void setControlCharacteristic(Boolean controlCharacteristic) throws WTPropertyVetoException {
        this.controlCharacteristic = controlCharacteristic;
    }

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
        this.typeDefinitionReference = typeDefinitionReference;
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

    public ObjectReference getWorkingContext() {
        return workingContext;
    }

    public void setWorkingContext(ObjectReference workingContext) throws WTPropertyVetoException {
        this.workingContext = workingContext;
    }

    public boolean isWorkable() {
        return workingContext != null && workingContext.getKey() != null
                && ((ObjectIdentifier) workingContext.getKey()).getId() != 0;
    }

    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(workingContext);
        output.writeObject(theAttributeContainer);
        output.writeObject(description);
        output.writeObject(internalName);
        output.writeLong(ownerId);
        output.writeObject(revisionNumber);
        output.writeObject(status == null ? null : status.toString());
        output.writeObject(bomDesignation == null ? null : bomDesignation.toString());
        output.writeObject(controlCharacteristic);
        output.writeObject(typeDefinitionReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        workingContext = (ObjectReference) input.readObject();
        theAttributeContainer = (AttributeContainer) input.readObject();
        description = (String) input.readObject();
        internalName = (String) input.readObject();
        ownerId = input.readLong();
        revisionNumber = (Integer) input.readObject();
        String statusValue = (String) input.readObject();
        String bomDesignationValue = (String) input.readObject();
        try {
            status = statusValue == null ? null : ModelItemStatus.toModelItemStatus(statusValue);
            bomDesignation = bomDesignationValue == null ? null : ModelItemBomDesignation.toModelItemBomDesignation(bomDesignationValue);
        } catch (WTInvalidParameterException e) {
            throw new IOException(e);
        }
        controlCharacteristic = (Boolean) input.readObject();
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.writeObject(WORKING_CONTEXT, workingContext, ObjectReference.class, true);
        output.setString(DESCRIPTION, description);
        output.setString(INTERNAL_NAME, internalName);
        output.setLong(OWNER_ID, ownerId);
        output.setIntObject(REVISION_NUMBER, revisionNumber);
        output.setString(STATUS, status == null ? null : status.toString());
        output.setString(BOM_DESIGNATION, bomDesignation == null ? null : bomDesignation.toString());
        output.setBooleanObject(CONTROL_CHARACTERISTIC, controlCharacteristic);
        output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        workingContext = (ObjectReference) input.readObject(WORKING_CONTEXT, workingContext, ObjectReference.class, true);
        description = input.getString(DESCRIPTION);
        internalName = input.getString(INTERNAL_NAME);
        ownerId = input.getLong(OWNER_ID);
        revisionNumber = input.getIntObject(REVISION_NUMBER);
        String statusValue = input.getString(STATUS);
        String bomDesignationValue = input.getString(BOM_DESIGNATION);
        try {
            status = statusValue == null ? null : ModelItemStatus.toModelItemStatus(statusValue);
            bomDesignation = bomDesignationValue == null ? null : ModelItemBomDesignation.toModelItemBomDesignation(bomDesignationValue);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        controlCharacteristic = input.getBooleanObject(CONTROL_CHARACTERISTIC);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }
}
