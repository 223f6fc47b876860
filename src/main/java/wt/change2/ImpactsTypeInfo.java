/*
 * Builds type-information objects for impacts links; the factory constructs an instance, runs
 * initialize, and returns it.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Type-specific information for impacts links.
 **/
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class ImpactsTypeInfo extends _ImpactsTypeInfo {

    // Fixed at 1, so the version check during Java serialization stays the same across compatible
    // builds of this class.
    static final long serialVersionUID = 1L;

    public static final int STRING_COLUMN_SIZE = 500;

    public static ImpactsTypeInfo newImpactsTypeInfo() throws WTException {
        ImpactsTypeInfo obj = new ImpactsTypeInfo();
        obj.initialize();
        return obj;
    }

    protected void initialize() throws WTException {

    }

}
