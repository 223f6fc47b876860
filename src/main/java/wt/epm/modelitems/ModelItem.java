package wt.epm.modelitems;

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
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;

public class ModelItem extends RevisionControlled implements BuildSource, IBAHolder, Federatable {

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

    String name;
    ObjectReference workingContext;
    AttributeContainer theAttributeContainer;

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

    public ModelItemMaster getMaster() {
        return (ModelItemMaster) super.getMaster();
    }

    public String getUniqueId() {
        return getMaster().getUniqueId();
    }

    public ModelItemSubType getItemSubType() {
        return getMaster().getItemSubType();
    }

    public void setItemSubType(ModelItemSubType itemSubType) throws WTPropertyVetoException {
        getMaster().setItemSubType(itemSubType);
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
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        workingContext = (ObjectReference) input.readObject();
        theAttributeContainer = (AttributeContainer) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.writeObject(WORKING_CONTEXT, workingContext, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        workingContext = (ObjectReference) input.readObject(WORKING_CONTEXT, workingContext, ObjectReference.class, true);
    }
}
