package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * <BR><BR>
 *<P>The <code>RelevantRequestData2TypeInfo</code> class is the Model object for
 *a flexible link between a ChangeRequest2 Object and Changeable2 object(s).<P>
 *
 *@e.pkg	wt.change2
 */

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class RelevantRequestData2TypeInfo extends _RelevantRequestData2TypeInfo {
	static final long serialVersionUID = 1;

	/**
	 * The maximum Size of the String type attribute columns for this Object
	 **/
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	 * The factory method to set the default values for the attributes of an
	 * instance of <code>RelevantRequestData2TypeInfo</code>.
	 * <p>
	 * 
	 * @exception WTException
	 * @return RelevantRequestData2TypeInfo
	 * @e.pkg wt.change2
	 */
	public static RelevantRequestData2TypeInfo newRelevantRequestData2TypeInfo() throws WTException {
		// The local variable shares the class's name, so the calls below go to this new instance.
		RelevantRequestData2TypeInfo RelevantRequestData2TypeInfo = new RelevantRequestData2TypeInfo();
		// initialize is empty here; subclasses can override it to set defaults after construction.
		RelevantRequestData2TypeInfo.initialize();
		return RelevantRequestData2TypeInfo;
	}

	/**
	 * The additional factory initializer for the attributes of an instance of
	 * <code>RelevantRequestData2TypeInfo</code>.
	 * <p>
	 * 
	 * @exception WTException
	 * @e.pkg wt.change2
	 */
	protected void initialize() throws WTException {
	}
}
