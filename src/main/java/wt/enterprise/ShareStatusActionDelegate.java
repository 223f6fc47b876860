package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.Persistable;
import wt.inf.sharing.DataSharingHelper;
import wt.util.WTException;

public class ShareStatusActionDelegate
    implements ActionDelegate, Externalizable {

    private static final String CLASSNAME = ShareStatusActionDelegate.class.getName();

    public static final String CONTEXT_SERVICE_NAME = "SHARESTATUS";

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID =
        957977401221134810L;

    public void writeExternal( ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal( ObjectInput input)
        throws java.io.IOException, ClassNotFoundException
    {
        readVersion(this, input, input.readLong(),
                    false, false);
    }

    protected boolean readVersion( ShareStatusActionDelegate persistable, ObjectInput input,
                                   long theVUID, boolean callSuperPersistRead, boolean compatible )
       throws java.io.IOException, ClassNotFoundException
    {
        if (theVUID != EXTERNALIZATION_VERSION_UID)
        {
            throw new InvalidClassException( CLASSNAME,
                   "Local class not compatible:" +" stream classdesc externalizationVersionUID="
                    +theVUID +" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
        }
        return true;
    }

    public Boolean valid( Object object)
    {
        return Boolean.valueOf(object instanceof Persistable);
    }

    public Boolean enableable( Object object) throws WTException
    {
        if (!valid(object))
            return Boolean.FALSE;
        return Boolean.valueOf(DataSharingHelper.service.getObjectMaps(object, null, 1).size() > 0);
    }

    public String getContextServiceName()
    {
       return CONTEXT_SERVICE_NAME;
    }
}
