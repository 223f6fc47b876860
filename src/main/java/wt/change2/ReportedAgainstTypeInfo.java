package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * <BR><BR>
 *<P>The <code>ReportedAgainstTypeInfo</code> class is the Model object for
 *a flexible link between a ChangeIssue Object and Changeable2 object(s).<P>
 *
 *@e.pkg	wt.change2
 */

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class ReportedAgainstTypeInfo extends _ReportedAgainstTypeInfo {
	// Changing this value makes previously serialized instances unreadable by standard Java
	// deserialization.
	static final long serialVersionUID = 1;

	/**
	 * The maximum Size of the String type attribute columns for this Object
	 **/
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	 * The factory method to set the default values for the attributes of an
	 * instance of <code>ReportedAgainstTypeInfo</code>.
	 * <p>
	 * 
	 * @exception WTException
	 * @return ReportedAgainstTypeInfo
	 * @e.pkg wt.change2
	 */
	public static ReportedAgainstTypeInfo newReportedAgainstTypeInfo() throws WTException {
		// The local variable shadows the class name; initialize is called on this new instance and
		// is empty, so only field defaults apply.
		ReportedAgainstTypeInfo ReportedAgainstTypeInfo = new ReportedAgainstTypeInfo();
		ReportedAgainstTypeInfo.initialize();
		return ReportedAgainstTypeInfo;
	}

	/**
	 * The additional factory initializer for the attributes of an instance of
	 * <code>ReportedAgainstTypeInfo</code>.
	 * <p>
	 * 
	 * @exception WTException
	 * @e.pkg wt.change2
	 */
	protected void initialize() throws WTException {
	}
}
