package wt.epm.query.parser.ast;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.InvalidNameException;

import wt.epm.query.QueryException;

public abstract class AliasedFromItemNode extends Node {
	private AliasNode alias;
	private int usage;
	private Map<String, AliasBasedNode> usageMap = new LinkedHashMap<String, AliasBasedNode>();

	protected AliasedFromItemNode(AliasNode alias) {
		this.alias = alias;
	}

	public AliasNode getAlias() {
		return this.alias;
	}

	public int getUsage() {
		return this.usage;
	}

	public Map<String, AliasBasedNode> getUsageMap() {
		return this.usageMap;
	}

	public void increaseUsage() {
		this.usage++;
	}

	public void increaseUsage(String attributeName) throws QueryException {
		try {
			AttributeNode node = new AttributeNode(this.alias.getAlias(), new CompositeName(attributeName));
			node.setContext(getContext());
			increaseUsage(node);
		} catch (InvalidNameException e) {
			throw new QueryException(e);
		}
	}

	public void increaseUsage(AliasBasedNode node) {
		this.usage++;
		String key = node.getFullName();
		if (!this.usageMap.containsKey(key))
			this.usageMap.put(key, node);
	}

	public String toString() {
		return super.toString() + ", alias=" + this.alias.getAlias() + ", usage=" + this.usage;
	}
}
