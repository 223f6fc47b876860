package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;

public class ClassFromItemNode extends AliasedFromItemNode {
	private ClassDefinition classDefinition;

	public ClassFromItemNode(AliasNode alias, ClassDefinition classDefinition) {
		super(alias);
		this.classDefinition = classDefinition;
	}

	public Class<?> getJavaClass(QueryProcessorContext context) throws QueryException {
		return this.classDefinition.getJavaClass(context);
	}

	public boolean isInludeDescendants() {
		return this.classDefinition.isInludeDescendants();
	}

	public String toString() {
		return super.toString() + ", class=" + this.classDefinition;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
