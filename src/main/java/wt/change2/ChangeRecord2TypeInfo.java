/*
 * Builds type-information objects for change-record links; the static factory constructs one and
 * calls the empty initialize hook before returning it.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Type-specific information for ChangeRecord2 links.
 **/
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class ChangeRecord2TypeInfo extends _ChangeRecord2TypeInfo {

    static final long serialVersionUID = 1L;

    // Exposed as a public constant for code that sizes string columns for this type; nothing in
    // this class reads it.
    public static final int STRING_COLUMN_SIZE = 500;

    public static ChangeRecord2TypeInfo newChangeRecord2TypeInfo() throws WTException {
        ChangeRecord2TypeInfo obj = new ChangeRecord2TypeInfo();
        obj.initialize();
        return obj;
    }

    protected void initialize() throws WTException {

    }
}
