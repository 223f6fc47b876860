/*
 * Concrete library type-info object with no state of its own; serialization and introspection
 * behavior come from its base class.
 */
package wt.inf.library;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
@SuppressWarnings( { "serial" })
public class WTLibraryTypeInfo extends wt.inf.library._WTLibraryTypeInfo
{

	static final long serialVersionUID = 1L;

	public static final int STRING_COLUMN_SIZE = 500;

	// Factory that builds the instance and runs initialize before returning it, so subclass setup
	// happens first.
	public static WTLibraryTypeInfo newWTLibraryTypeInfo() throws WTException

	{
		WTLibraryTypeInfo info = new WTLibraryTypeInfo();
		info.initialize();
		return info;

	}

	protected void initialize() throws WTException

	{
	}

}
