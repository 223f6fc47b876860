package wt.epm.query.parser.ast;

import javax.naming.Name;

import wt.epm.query.QueryException;

public class AttributeNode extends AliasBasedNode {
	public AttributeNode(String alias, Name attributeName) {
		super(alias, attributeName);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
