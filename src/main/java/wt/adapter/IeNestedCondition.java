package wt.adapter;

import java.util.Vector;

/**
 * A parenthesized part of a WHERE clause: its conditions, nested conditions and logical operators in order.
 */
public class IeNestedCondition extends Vector {

    static final long serialVersionUID = 1;
}
