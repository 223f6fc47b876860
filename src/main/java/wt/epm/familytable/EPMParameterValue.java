package wt.epm.familytable;

import java.sql.Timestamp;
import wt.util.WTException;

public class EPMParameterValue extends _EPMParameterValue {
    static final long serialVersionUID = 1L;

    public static EPMParameterValue newEPMParameterValue(String name, Object value) throws WTException {
        EPMParameterValue parameterValue = new EPMParameterValue();
        parameterValue.initialize(name, value);
        return parameterValue;
    }

    protected void initialize(String name, Object value) throws WTException {
        this.name = name;
        initializeValue(value);
    }

    public Object getValue() {
        if (2 == valueType) {
            Double d = new Double(numberValue);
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
            throw new IllegalArgumentException("Invalid argument : Type = " + value.getClass() + " value =" + value);
        }
    }
}
