package wt.folder;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(serializable=Serialization.EXTERNALIZABLE_BASIC,properties={})
public class SubFolderTypeInfo extends _SubFolderTypeInfo {
        static final long serialVersionUID = 1;
	   
        /**
	 * Column size for String data members.
	 */
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	* Constructs a new <CODE>SubFolderTypeInfo</CODE>
	* @exception wt.util.WTException the problem occurred while constructing a SubFolderTypeInfo
	*/
	public static SubFolderTypeInfo newSubFolderTypeInfo()
		throws WTException {
		SubFolderTypeInfo instance = new SubFolderTypeInfo();
		instance.initialize();
		return instance;
	}

/**
	 * Initializes a new <CODE>SubFolderTypeInfo</CODE>; does nothing.
	 * @exception WTException the problem occurred while constructing a SubFolderTypeInfo
	 */
	protected void initialize() throws WTException {
	}
}
