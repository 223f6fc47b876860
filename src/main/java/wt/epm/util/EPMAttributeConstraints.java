package wt.epm.util;

import java.io.Serializable;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.container.common.ConstraintData;

public class EPMAttributeConstraints implements Serializable {

    static final long serialVersionUID = 1;

    private final AttributeTypeIdentifier attribute;
    private final ConstraintIdentifier[] constraintIdentifiers;
    private final ConstraintData[] constraintData;

    public EPMAttributeConstraints(AttributeTypeIdentifier attribute) {
        this(attribute, new ConstraintIdentifier[0], new ConstraintData[0]);
    }

    public EPMAttributeConstraints(AttributeTypeIdentifier attribute, ConstraintIdentifier[] constraintIdentifiers, ConstraintData[] constraintData) {
        this.attribute = attribute;
        this.constraintIdentifiers = constraintIdentifiers;
        this.constraintData = constraintData;
    }

    public AttributeTypeIdentifier getAttribute() {
        return attribute;
    }

    public ConstraintIdentifier[] getConstraintIdentifiers() {
        return constraintIdentifiers;
    }

    public ConstraintData[] getConstraintData() {
        return constraintData;
    }
}
