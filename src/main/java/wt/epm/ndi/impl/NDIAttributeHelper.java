package wt.epm.ndi.impl;

import wt.epm.attributes.EPMAttributeHelper;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.ndi.EPMNDParameterUnitInfo;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.util.WTException;

/**
 * Turns IBA value views into the neutral data of downloaded attribute values. Value types are
 * those of the family table values: 1 boolean, 2 integer, 3 real (float and unit), 4 string (and
 * URL), 5 timestamp, 0 any other.
 */
public final class NDIAttributeHelper {
    private NDIAttributeHelper() {
    }

    public static int getAttributeType(Class valueClass) {
        if (BooleanValueDefaultView.class.isAssignableFrom(valueClass))
            return 1;
        if (IntegerValueDefaultView.class.isAssignableFrom(valueClass))
            return 2;
        if (FloatValueDefaultView.class.isAssignableFrom(valueClass) || UnitValueDefaultView.class.isAssignableFrom(valueClass))
            return 3;
        if (StringValueDefaultView.class.isAssignableFrom(valueClass) || URLValueDefaultView.class.isAssignableFrom(valueClass))
            return 4;
        if (TimestampValueDefaultView.class.isAssignableFrom(valueClass))
            return 5;
        return 0;
    }

    public static Object getValue(AbstractValueView value) throws WTException {
        return EPMAttributeHelper.getValue(value);
    }

    /**
     * Half a unit of the last significant digit of a float or unit value (its precision is the
     * count of significant digits); 0 for other values or no precision.
     */
    public static double getPrecision(AbstractValueView value) {
        double number;
        int precision;
        if (value instanceof FloatValueDefaultView) {
            number = ((FloatValueDefaultView) value).getValue();
            precision = ((FloatValueDefaultView) value).getPrecision();
        } else if (value instanceof UnitValueDefaultView) {
            number = ((UnitValueDefaultView) value).getValue();
            precision = ((UnitValueDefaultView) value).getPrecision();
        } else {
            return 0;
        }
        if (precision <= 0 || number == 0) {
            return 0;
        }
        return Math.pow(10, Math.floor(Math.log10(Math.abs(number))) - precision + 1) / 2;
    }

    /** The base unit of a unit value, else null. */
    public static String getValueUnit(AbstractValueView value) {
        if (value instanceof UnitValueDefaultView) {
            return ((UnitValueDefaultView) value).getUnitDefinition().getQuantityOfMeasureDefaultView().getBaseUnit();
        }
        return null;
    }

    /** The description of a URL value, else null. */
    public static String getDescription(AbstractValueView value) {
        return value instanceof URLValueDefaultView ? ((URLValueDefaultView) value).getDescription() : null;
    }

    public static EPMNDParameterUnitInfo convertToNDParameterUnitInfo(final EPMParameterUnitInfo unitInfo) {
        if (unitInfo == null) {
            return null;
        }
        return new EPMNDParameterUnitInfo() {
            public double getScaleFactor() {
                return unitInfo.getScaleFactor();
            }

            public double getOffset() {
                return unitInfo.getOffset();
            }

            public String getUnitSystem() {
                return unitInfo.getUnitSystem();
            }

            public String getNotation() {
                return unitInfo.getNotation();
            }
        };
    }
}
