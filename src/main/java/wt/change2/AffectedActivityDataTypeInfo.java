/*
 * Builds type-information objects for affected-activity links; the static factory constructs an
 * instance and calls initialize before handing it out, and initialize sets nothing here.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Type-specific information for AffectedActivityData links.
 *
 * @see AffectedActivityData
 **/
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class AffectedActivityDataTypeInfo extends _AffectedActivityDataTypeInfo {

    static final long serialVersionUID = 1L;

    public static final int STRING_COLUMN_SIZE = 500;

    // Use this factory rather than the constructor so that initialize always runs on a new
    // instance.
    public static AffectedActivityDataTypeInfo newAffectedActivityDataTypeInfo() throws WTException {
        AffectedActivityDataTypeInfo obj = new AffectedActivityDataTypeInfo();
        obj.initialize();
        return obj;
    }

    protected void initialize() throws WTException {

    }
}
