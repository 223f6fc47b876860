package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * <BR><BR>
 *<P>The <code>IssueImplementedByTypeInfo</code> class is the Model object for
 *a flexible link between a ChangeIssue Object and ChangeActivity object(s).<P>
 *
 *@e.pkg	wt.change2
 */
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class IssueImplementedByTypeInfo extends _IssueImplementedByTypeInfo {
    // Changing this value makes previously serialized instances unreadable by standard Java
    // deserialization.
    static final long serialVersionUID = 1;

    /**
     * The maximum Size of the String type attribute columns for this Object
     **/
    public static final int STRING_COLUMN_SIZE = 500;

    /**
     * The factory method to set the default values for the attributes
     * of an instance of <code>IssueImplementedByTypeInfo</code>.
     *<p>
     * @exception WTException
     *@return IssueImplementedByTypeInfo
     *@e.pkg wt.change2
     */
    public static IssueImplementedByTypeInfo newIssueImplementedByTypeInfo()
    throws WTException {
        IssueImplementedByTypeInfo issueImplementedByTypeInfo = new IssueImplementedByTypeInfo();
        // initialize runs after construction so a subclass override can set defaults; here it is
        // empty, so the new instance keeps only its field defaults.
        issueImplementedByTypeInfo.initialize();
        return issueImplementedByTypeInfo;
    }

    /**
     * The additional factory initializer for the attributes of an instance
     * of <code>IssueImplementedByTypeInfo</code>.
     * <p>
     *
     * @exception WTException
     * @e.pkg wt.change2
     */
    protected void initialize() throws WTException {
    }

}
