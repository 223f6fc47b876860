/*
 * Stores one named value of a feature container as a typed tagged union. initializeValue maps the
 * Java type of an incoming object to an integer valueType code and keeps the data in numberValue
 * or stringValue, and getValue rebuilds an object from that code. Both factories and setValue go
 * through initializeValue. The annotation ties each value to a required container, cascading from
 * the featureValue role, and makes the container key plus name unique. Deserialization restores
 * the container reference and the four stored fields.
 */
package wt.epm.familytable;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.util.WTException;

@GenAsPersistable(superClass = WTObject.class, versions = 1708175356346714725L, properties = { @GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(required = true)),
        @GeneratedProperty(name = "valueType", type = int.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), constraints = @PropertyConstraints(required = true)),
        @GeneratedProperty(name = "numberValue", type = double.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE)),
        @GeneratedProperty(name = "stringValue", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE)) }, foreignKeys = @GeneratedForeignKey(name = "EPMFeatureValueContainerLink", myRoleIsRoleA = false, foreignKeyRole = @ForeignKeyRole(name = "container", type = EPMFeatureContainer.class, constraints = @PropertyConstraints(required = true)), myRole = @MyRole(name = "featureValue", cascade = true)), tableProperties = @TableProperties(compositeUnique1 = "containerReference.key.id + name"))
public class EPMFeatureValue extends _EPMFeatureValue {
    static final long serialVersionUID = 1L;

    public static EPMFeatureValue newEPMFeatureValue(Object value) throws WTException {
        EPMFeatureValue featureValue = new EPMFeatureValue();
        featureValue.initialize(value);
        return featureValue;
    }

    // Sets only the value and leaves name as it was, so name must be given separately.
    protected void initialize(Object value) throws WTException {
        initializeValue(value);
    }

    public static EPMFeatureValue newEPMFeatureValue(String name, Object value) throws WTException {
        EPMFeatureValue featureValue = new EPMFeatureValue();
        featureValue.initialize(name, value);
        return featureValue;
    }

    protected void initialize(String name, Object value) throws WTException {
        this.name = name;
        initializeValue(value);
    }

    // Decodes by valueType: 1 gives Boolean.TRUE only when numberValue truncates to 1, 2 gives a
    // Long, 3 a Double, 4 the string or an empty string for null, and 5 a Timestamp from
    // milliseconds; any other code yields null.
    public Object getValue() {
        if (2 == valueType) {
            Double d = new Double(numberValue);
            // An Integer 7 is stored as 7.0 and comes back as Long 7, not as Integer.
            return new Long(d.longValue());
        }
        if (4 == valueType) {
            if (stringValue == null)
                return "";
            else
                return stringValue;
        }
        if (1 == valueType) {
            if (new Double(numberValue).intValue() == 1)
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        if (3 == valueType) {
            return new Double(numberValue);
        }
        if (valueType == 5) {
            return new Timestamp((long) numberValue);
        }
        return null;
    }

    public void setValue(Object value) {
        initializeValue(value);
    }

    @Override
    boolean readVersion1708175356346714725L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException,
            ClassNotFoundException {
        if (!superDone) {
            super_readExternal_EPMFeatureValue(input);
        }

        // Fields are read in a fixed order (container reference, name, number, string, type),
        // which must match the order in which the stream was written.
        containerReference = (ObjectReference) input.readObject();
        name = (String) input.readObject();
        numberValue = input.readDouble();
        stringValue = (String) input.readObject();
        valueType = input.readInt();
        return true;
    }

    // Double and Float are tested before the general Number case, so they keep their fractions as
    // type 3; any other Number, such as a BigDecimal of 2.7, is truncated by longValue to 2 as
    // type 2. Only the field that matches the new type is written, so the other field keeps its
    // previous contents.
    private void initializeValue(Object value) {
        if (((value instanceof Double)) || ((value instanceof Float))) {
            valueType = 3;
            numberValue = ((Number) value).doubleValue();
        } else if ((value instanceof Number)) {
            valueType = 2;
            numberValue = ((Number) value).longValue();
        } else if ((value instanceof String)) {
            valueType = 4;
            stringValue = ((String) value);
        } else if ((value instanceof Boolean)) {
            valueType = 1;
            if (((Boolean) value).booleanValue())
                numberValue = 1.0D;
            else
                numberValue = 0.0D;
        } else if ((value instanceof Timestamp)) {
            valueType = 5;
            numberValue = ((Timestamp) value).getTime();
        } else {
            // A null argument reaches this branch, and value.getClass() then throws
            // NullPointerException rather than IllegalArgumentException.
            throw new IllegalArgumentException("Invalid argument : Type = " + value.getClass() + " value =" + value);
        }
    }
}
