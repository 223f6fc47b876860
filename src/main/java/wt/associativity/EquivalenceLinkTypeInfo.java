package wt.associativity;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Externalizable object used for equivalence link type data. Its generated state comes from the
 * superclass.
 */
@GenAsObjectMappable(serializable=Serialization.EXTERNALIZABLE_BASIC, properties={})
public class EquivalenceLinkTypeInfo extends _EquivalenceLinkTypeInfo
{
    static final long serialVersionUID = 1;
    public static final int STRING_COLUMN_SIZE = 500;
    

    /**
     * Returns a fully-initialized EquivalenceLinkTypeInfo object.
     **/

    public static EquivalenceLinkTypeInfo newEquivalenceLinkTypeInfo()
        throws WTException
    {
        // Use this factory rather than the constructor so that initialize runs.
        EquivalenceLinkTypeInfo typeInfoObj = new
            EquivalenceLinkTypeInfo();

        typeInfoObj.initialize();
        return typeInfoObj;
    }

    /**
     * Performs all initialization of a newly instantiated EquivalenceLinkTypeInfo object.  This
     * method is called by the static <CODE>new*()</CODE> method for this class.
     **/

    protected void initialize()
    throws WTException
    {
    }
}
