package wt.epm.query.parser.ast;

import java.util.List;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;

public class AtomListNode extends Node {
	private List<ScalarExpNode> atoms;
	private ClassDefinition type;

	public AtomListNode(List<ScalarExpNode> atoms, ClassDefinition type) {
		this.atoms = atoms;
		this.type = type;
	}

	public List<ScalarExpNode> getAtoms() {
		return this.atoms;
	}

	public Class<?> getTypeJavaClass(QueryProcessorContext context) throws QueryException {
		return this.type == null ? null : this.type.getJavaClass(context);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
