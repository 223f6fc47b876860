package wt.iba.constraint;

import java.util.Vector;

public interface DiscreteSetConstraint {

    public Vector getDiscreteSet();
}
