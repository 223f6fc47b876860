package wt.epm.modelitems.link;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.modelitems.ModelItem;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.WTPartMaster;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _ModelItemPartLink
    extends ObjectToObjectLink
    implements Externalizable
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.epm.modelitems.link.linkResource";

    static final String CLASSNAME = ModelItemPartLink.class.getName();

    public static final String ITEM_ROLE = "item";

    public static final String PART_MASTER_ROLE = "partMaster";

    public static final String AS_STORED_NAME = "asStoredName";

    public static final String LINK_TYPE = "linkType";

    String asStoredName;

    ModelItemPartLinkType linkType;

    public ModelItem getItem()
    {
        return (ModelItem)getRoleAObject();
    }

    public WTPartMaster getPartMaster()
    {
        return (WTPartMaster)getRoleBObject();
    }

    public String getAsStoredName()
    {
        return asStoredName;
    }

    public void setAsStoredName(String asStoredName)
                    throws WTPropertyVetoException
    {
        this.asStoredName = asStoredName;
    }

    public ModelItemPartLinkType getLinkType()
    {
        return linkType;
    }

    public void setLinkType(ModelItemPartLinkType linkType)
                    throws WTPropertyVetoException
    {
        this.linkType = linkType;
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

    public static final long EXTERNALIZATION_VERSION_UID = 6203917458312740519L;

    public void writeExternal(ObjectOutput output)
                       throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(asStoredName);
        output.writeObject(linkType == null ? null : linkType.getStringValue());
    }

    public void readExternal(ObjectInput input)
                      throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        asStoredName = (String)input.readObject();
        String type = (String)input.readObject();
        linkType = type == null ? null : ModelItemPartLinkType.toModelItemPartLinkType(type);
    }

    public void writeExternal(PersistentStoreIfc output)
                       throws SQLException, DatastoreException
    {
        super.writeExternal(output);
        output.setString(AS_STORED_NAME, asStoredName);
        output.setString(LINK_TYPE, linkType == null ? null : linkType.toString());
    }

    public void readExternal(PersistentRetrieveIfc input)
                      throws SQLException, DatastoreException
    {
        super.readExternal(input);
        asStoredName = input.getString(AS_STORED_NAME);
        String type = input.getString(LINK_TYPE);
        linkType = type == null ? null : ModelItemPartLinkType.toModelItemPartLinkType(type);
    }
}
