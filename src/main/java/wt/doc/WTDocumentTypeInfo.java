package wt.doc;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class WTDocumentTypeInfo
	extends _WTDocumentTypeInfo
 {
	static final long serialVersionUID = 1;

	/**
	 * Size for most strings like descriptions.
	 */
	public static final int STRING_COLUMN_SIZE = 500;


	 /**
	 * Factory method to create an instance of WTDocumentTypeInfo and
	 * initialize it.  This method should always be used instead of the
	 * constructor.
	 *
	 * @see #initialize()
	 */
    public static WTDocumentTypeInfo newWTDocumentTypeInfo() throws WTException
	{
		WTDocumentTypeInfo instance = new WTDocumentTypeInfo();
		instance.initialize();
		return instance;
	 }


	 /**
	 * Initializes an instance of this class.  This method should always be
	 * called by the newWTDocumentTypeInfo() factory method.
	 */
    protected void initialize() throws WTException
	{
	}
}
