package wt.dataops.objectcol;

import java.io.Serializable;

/**
 * The kind of a criterion of a collection rule, named after what it selects on ("object-type",
 * "lifecycle-state", "context-id", "iteration-select"); it follows from the name of the
 * criterion's input ("include-types", "lifecycle-state", "context-reference", "iteration").
 * Other inputs name their own definition.
 */
public class CriterionDefinition implements Serializable {

	static final long serialVersionUID = 1;

	private static final String[][] INPUT_DEFINITIONS = { { "include-types", "object-type" },
			{ "lifecycle-state", "lifecycle-state" }, { "context-reference", "context-id" }, { "iteration", "iteration-select" } };

	private final String name;

	private CriterionDefinition(String name) {
		this.name = name;
	}

	static CriterionDefinition forInput(String inputName) {
		for (String[] entry : INPUT_DEFINITIONS) {
			if (entry[0].equals(inputName))
				return new CriterionDefinition(entry[1]);
		}
		return new CriterionDefinition(inputName);
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
