package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class ClassListFromItemNode extends AliasedFromItemNode {
	private List<ClassDefinition> classDefinitions;

	public ClassListFromItemNode(AliasNode alias, List<ClassDefinition> classDefinitions) {
		super(alias);
		this.classDefinitions = classDefinitions;
	}

	public List<ClassDefinition> getClassDefinitions() {
		return this.classDefinitions;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
