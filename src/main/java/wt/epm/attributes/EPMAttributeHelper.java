package wt.epm.attributes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import com.ptc.core.meta.common.FloatingPoint;

import wt.epm.EPMAuthoringAppType;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.units.FloatingPointWithUnits;
import wt.units.Unit;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class EPMAttributeHelper {

    private EPMAttributeHelper() {
    }

    public static Object getValue(AbstractValueView avv) throws WTException {
        if (avv == null) {
            return null;
        }
        if (avv instanceof BooleanValueDefaultView) {
            return Boolean.valueOf(((BooleanValueDefaultView) avv).isValue());
        }
        try {
            Method getter = avv.getClass().getMethod("getValue");
            return getter.invoke(avv);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new WTException(e);
        } catch (InvocationTargetException e) {
            throw new WTException(e.getTargetException());
        }
    }

    public static Class getAttrValueClass(AttributeDefDefaultView definition) throws WTException {
        if (definition instanceof IntegerDefView)
            return IntegerValueDefaultView.class;
        if (definition instanceof FloatDefView)
            return FloatValueDefaultView.class;
        if (definition instanceof StringDefView)
            return StringValueDefaultView.class;
        if (definition instanceof BooleanDefView)
            return BooleanValueDefaultView.class;
        if (definition instanceof TimestampDefView)
            return TimestampValueDefaultView.class;
        if (definition instanceof UnitDefView)
            return UnitValueDefaultView.class;
        if (definition instanceof URLDefView)
            return URLValueDefaultView.class;
        throw new WTException("Unknown attribute definition " + definition);
    }

    public static EPMAttributeDataType getDefDataType(String valueClassName) {
        if (IntegerValueDefaultView.class.getName().equals(valueClassName))
            return EPMAttributeDataType.toEPMAttributeDataType("INTEGER");
        if (FloatValueDefaultView.class.getName().equals(valueClassName))
            return EPMAttributeDataType.toEPMAttributeDataType("REAL");
        if (StringValueDefaultView.class.getName().equals(valueClassName))
            return EPMAttributeDataType.toEPMAttributeDataType("STRING");
        if (BooleanValueDefaultView.class.getName().equals(valueClassName))
            return EPMAttributeDataType.toEPMAttributeDataType("BOOLEAN");
        if (TimestampValueDefaultView.class.getName().equals(valueClassName))
            return EPMAttributeDataType.toEPMAttributeDataType("TIMESTAMP");
        if (UnitValueDefaultView.class.getName().equals(valueClassName))
            return EPMAttributeDataType.toEPMAttributeDataType("UNIT");
        if (URLValueDefaultView.class.getName().equals(valueClassName))
            return EPMAttributeDataType.toEPMAttributeDataType("URL");
        throw new WTInvalidParameterException("Unknown attribute value class " + valueClassName);
    }

    public static AbstractValueView createValue(AttributeDefDefaultView definition, Object value, String units) throws WTException {
        if (definition instanceof IntegerDefView)
            return new IntegerValueDefaultView((IntegerDefView) definition, ((Number) value).longValue());
        if (definition instanceof FloatDefView) {
            FloatingPoint number = floatingPoint(value);
            return new FloatValueDefaultView((FloatDefView) definition, number.getValue(), number.getPrecision());
        }
        if (definition instanceof StringDefView)
            return new StringValueDefaultView((StringDefView) definition, (String) value);
        if (definition instanceof BooleanDefView)
            return new BooleanValueDefaultView((BooleanDefView) definition, ((Boolean) value).booleanValue());
        if (definition instanceof TimestampDefView)
            return new TimestampValueDefaultView((TimestampDefView) definition, timestamp(value));
        if (definition instanceof UnitDefView) {
            FloatingPoint number = floatingPoint(value);
            return new UnitValueDefaultView((UnitDefView) definition, baseValue((UnitDefView) definition, value, units), number.getPrecision());
        }
        if (definition instanceof URLDefView)
            return new URLValueDefaultView((URLDefView) definition, (String) value, null);
        throw new WTException("Unknown attribute definition " + definition);
    }

    public static boolean valueEquals(AbstractValueView view, Object value) throws WTException {
        if (view instanceof IntegerValueDefaultView)
            return ((IntegerValueDefaultView) view).getValue() == ((Number) value).longValue();
        if (view instanceof FloatValueDefaultView)
            return ((FloatValueDefaultView) view).getValue() == floatingPoint(value).getValue();
        if (view instanceof UnitValueDefaultView) {
            UnitValueDefaultView unitView = (UnitValueDefaultView) view;
            return unitView.getValue() == baseValue(unitView.getUnitDefinition(), value, null);
        }
        if (view instanceof TimestampValueDefaultView)
            return timestamp(value).equals(((TimestampValueDefaultView) view).getValue());
        Object current = getValue(view);
        return current == null ? value == null : current.equals(value);
    }

    public static boolean setValue(AbstractValueView view, Object value) throws WTException {
        if (valueEquals(view, value)) {
            return false;
        }
        try {
            if (view instanceof IntegerValueDefaultView) {
                ((IntegerValueDefaultView) view).setValue(((Number) value).longValue());
            } else if (view instanceof FloatValueDefaultView) {
                FloatingPoint number = floatingPoint(value);
                ((FloatValueDefaultView) view).setValue(number.getValue());
                ((FloatValueDefaultView) view).setPrecision(number.getPrecision());
            } else if (view instanceof UnitValueDefaultView) {
                UnitValueDefaultView unitView = (UnitValueDefaultView) view;
                unitView.setValue(baseValue(unitView.getUnitDefinition(), value, null));
                unitView.setPrecision(floatingPoint(value).getPrecision());
            } else if (view instanceof StringValueDefaultView) {
                ((StringValueDefaultView) view).setValue((String) value);
            } else if (view instanceof BooleanValueDefaultView) {
                ((BooleanValueDefaultView) view).setValue(((Boolean) value).booleanValue());
            } else if (view instanceof TimestampValueDefaultView) {
                ((TimestampValueDefaultView) view).setValue(timestamp(value));
            } else if (view instanceof URLValueDefaultView) {
                ((URLValueDefaultView) view).setValue((String) value);
            } else {
                throw new WTException("Unknown attribute value " + view);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return true;
    }

    public static EPMAttributeDelegate getAttributeDelegate(IBAHolder holder, EPMAuthoringAppType authoringApplication) {
        return new DefaultEPMAttributeDelegate(authoringApplication);
    }

    private static FloatingPoint floatingPoint(Object value) {
        if (value instanceof FloatingPoint)
            return (FloatingPoint) value;
        if (value instanceof FloatingPointWithUnits)
            return new FloatingPoint(((FloatingPointWithUnits) value).getValue(), ((FloatingPointWithUnits) value).getPrecision());
        double number = ((Number) value).doubleValue();
        return new FloatingPoint(number, new BigDecimal(Double.toString(number)).stripTrailingZeros().precision());
    }

    private static double baseValue(UnitDefView definition, Object value, String units) throws WTException {
        if (value instanceof FloatingPointWithUnits) {
            units = ((FloatingPointWithUnits) value).getUnits();
        }
        double number = floatingPoint(value).getValue();
        if (units == null || units.length() == 0) {
            return number;
        }
        String baseUnit = definition.getQuantityOfMeasureDefaultView().getBaseUnit();
        return new Unit(number, units).convert(baseUnit).getValue();
    }

    private static Timestamp timestamp(Object value) {
        return (value instanceof Timestamp) ? (Timestamp) value : new Timestamp(((Date) value).getTime());
    }
}
