package wt.dataops.objectcol;

import java.io.Serializable;

public class CriterionObject implements Serializable {

	static final long serialVersionUID = 1;

	private InputValue[] inputs;

	public CriterionObject(InputValue[] inputs) {
		this.inputs = inputs;
	}

	public InputValue[] getInputs() {
		return inputs;
	}
}
