package wt.epm.modelitems;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.structure.Transform;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.Quantity;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

public abstract class _ModelItemLink
    extends wt.vc.struct.IteratedUsageLink
    implements IBAHolder, Federatable, Externalizable
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";

    static final String CLASSNAME = ModelItemLink.class.getName();

    public static final String PARENT_ROLE = "parent";

    public static final String CHILD_MASTER_ROLE = "childMaster";

    public static final String UNIQUE_ID = "uniqueId";

    public static final String ITEM_NAME = "itemName";

    public static final String ITEM_NUMBER = "itemNumber";

    public static final String REFERENCE_DESIGNATOR = "referenceDesignator";

    public static final String QUANTITY = "quantity";

    public static final String ORIENTATION = "orientation";

    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    public static final String RELATIONSHIP_TYPE = "relationshipType";

    String uniqueId;

    String itemName;

    Integer itemNumber;

    String referenceDesignator;

    Quantity quantity;

    Transform orientation;

    TypeDefinitionReference typeDefinitionReference;

    ModelItemRelationshipType relationshipType;

    AttributeContainer theAttributeContainer;

    FederatableInfo federatableInfo;

    public ModelItem getParent()
    {
        return (ModelItem)getRoleAObject();
    }

    public ModelItemMaster getChildMaster()
    {
        return (ModelItemMaster)getRoleBObject();
    }

    public void setChildMaster(Mastered childMaster)
                    throws WTPropertyVetoException
    {
        setRoleBObject(childMaster);
    }

    public ModelItemRelationshipType getRelationshipType()
    {
        return relationshipType;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
                    throws WTPropertyVetoException
    {
        this.itemName = itemName;
    }

    public Integer getItemNumber()
    {
        return itemNumber;
    }

    public void setItemNumber(Integer itemNumber)
                    throws WTPropertyVetoException
    {
        this.itemNumber = itemNumber;
    }

    public String getReferenceDesignator()
    {
        return referenceDesignator;
    }

    public void setReferenceDesignator(String referenceDesignator)
                    throws WTPropertyVetoException
    {
        this.referenceDesignator = referenceDesignator;
    }

    public Quantity getQuantity()
    {
        return quantity;
    }

    public void setQuantity(Quantity quantity)
                    throws WTPropertyVetoException
    {
        this.quantity = quantity;
    }

    public Transform getOrientation()
    {
        return orientation;
    }

    public void setOrientation(Transform orientation)
                    throws WTPropertyVetoException
    {
        this.orientation = orientation;
    }

    public TypeDefinitionReference getTypeDefinitionReference()
    {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference)
                    throws WTPropertyVetoException
    {
        this.typeDefinitionReference = typeDefinitionReference;
    }

    public AttributeContainer getAttributeContainer()
    {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer theAttributeContainer)
    {
        this.theAttributeContainer = theAttributeContainer;
    }

    public FederatableInfo getFederatableInfo()
    {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo)
                    throws WTPropertyVetoException
    {
        this.federatableInfo = federatableInfo;
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
                     throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 4718390271152960483L;

    public void writeExternal(ObjectOutput output)
                       throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(uniqueId);
        output.writeObject(itemName);
        output.writeObject(itemNumber);
        output.writeObject(referenceDesignator);
        output.writeObject(quantity);
        output.writeObject(orientation);
        output.writeObject(typeDefinitionReference);
        output.writeObject(relationshipType == null ? null : relationshipType.toString());
        if (!(output instanceof PDSObjectOutput))
        {
            output.writeObject(federatableInfo);
            output.writeObject(theAttributeContainer);
        }
    }

    public void readExternal(ObjectInput input)
                      throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        uniqueId = (String)input.readObject();
        itemName = (String)input.readObject();
        itemNumber = (Integer)input.readObject();
        referenceDesignator = (String)input.readObject();
        quantity = (Quantity)input.readObject();
        orientation = (Transform)input.readObject();
        typeDefinitionReference = (TypeDefinitionReference)input.readObject();
        String relationshipTypeValue = (String)input.readObject();
        try
        {
            relationshipType = relationshipTypeValue == null ? null : ModelItemRelationshipType.toModelItemRelationshipType(relationshipTypeValue);
        }
        catch (WTInvalidParameterException e)
        {
            throw new IOException(e);
        }
        if (!(input instanceof wt.pds.PDSObjectInput))
        {
            federatableInfo = (FederatableInfo)input.readObject();
            theAttributeContainer = (AttributeContainer)input.readObject();
        }
    }

    public void writeExternal(PersistentStoreIfc output)
                       throws SQLException, DatastoreException
    {
        super.writeExternal(output);
        output.setString(UNIQUE_ID, uniqueId);
        output.setString(ITEM_NAME, itemName);
        output.setIntObject(ITEM_NUMBER, itemNumber);
        output.setString(REFERENCE_DESIGNATOR, referenceDesignator);
        output.writeObject(QUANTITY, quantity, Quantity.class, true);
        output.writeObject(ORIENTATION, orientation, Transform.class, false);
        output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
        output.setString(RELATIONSHIP_TYPE, relationshipType == null ? null : relationshipType.toString());
    }

    public void readExternal(PersistentRetrieveIfc input)
                      throws SQLException, DatastoreException
    {
        super.readExternal(input);
        uniqueId = input.getString(UNIQUE_ID);
        itemName = input.getString(ITEM_NAME);
        itemNumber = input.getIntObject(ITEM_NUMBER);
        referenceDesignator = input.getString(REFERENCE_DESIGNATOR);
        quantity = (Quantity)input.readObject(QUANTITY, quantity, Quantity.class, true);
        orientation = (Transform)input.readObject(ORIENTATION, orientation, Transform.class, false);
        typeDefinitionReference = (TypeDefinitionReference)input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
        String relationshipTypeValue = input.getString(RELATIONSHIP_TYPE);
        try
        {
            relationshipType = relationshipTypeValue == null ? null : ModelItemRelationshipType.toModelItemRelationshipType(relationshipTypeValue);
        }
        catch (WTInvalidParameterException e)
        {
            throw new DatastoreException(e);
        }
    }
}
