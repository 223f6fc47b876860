/*
 * Builds type-information objects for hanging change links through a static factory that
 * constructs the instance and runs initialize on it before returning.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Type-specific information for hanging change links.
 **/
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class HangingChangeLinkTypeInfo extends _HangingChangeLinkTypeInfo {

    static final long serialVersionUID = 1L;

    public static final int STRING_COLUMN_SIZE = 500;

    public static HangingChangeLinkTypeInfo newHangingChangeLinkTypeInfo() throws WTException {
        HangingChangeLinkTypeInfo obj = new HangingChangeLinkTypeInfo();
        obj.initialize();
        return obj;
    }

    // Does nothing here; because the factory calls it, an override is the place for setup, and its
    // WTException reaches the factory's caller.
    protected void initialize() throws WTException {
    }

}
