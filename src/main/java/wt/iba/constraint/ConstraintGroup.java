package wt.iba.constraint;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import wt.util.WTPropertyVetoException;

public class ConstraintGroup implements Serializable {

	static final long serialVersionUID = 1;

	private String constraintGroupLabel;
	private final Vector constraints = new Vector();

	public String getConstraintGroupLabel() {
		return constraintGroupLabel;
	}

	public void setConstraintGroupLabel(String constraintGroupLabel) throws WTPropertyVetoException {
		this.constraintGroupLabel = constraintGroupLabel;
	}

	public Enumeration getConstraints() {
		return constraints.elements();
	}

	public void addConstraint(AttributeConstraint constraint) {
		if (!constraints.contains(constraint)) {
			constraints.addElement(constraint);
		}
	}

	public void removeConstraint(AttributeConstraint constraint) {
		constraints.removeElement(constraint);
	}
}
