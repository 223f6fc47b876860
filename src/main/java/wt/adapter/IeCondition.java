package wt.adapter;

import java.util.Vector;

/**
 * A search condition of a WHERE clause: attribute name, operator and value (as written, quotes
 * included).
 */
public class IeCondition extends Vector {

    static final long serialVersionUID = 1;

    public IeCondition(String attribute, String operator, String value) {
        addElement(attribute);
        addElement(operator);
        addElement(value);
    }
}
