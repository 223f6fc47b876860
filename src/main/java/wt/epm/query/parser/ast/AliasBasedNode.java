package wt.epm.query.parser.ast;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Name;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;

public abstract class AliasBasedNode extends ScalarExpNode {
	private static final Map<String, String> SHORT_NAMES = new HashMap<String, String>();

	static {
		SHORT_NAMES.put("id", "thePersistInfo.theObjectIdentifier.id");
		SHORT_NAMES.put("mid", "masterReference.key.id");
		SHORT_NAMES.put("mref", "masterReference.key.id");
		SHORT_NAMES.put("aid", "roleAObjectRef.key.id");
		SHORT_NAMES.put("bid", "roleBObjectRef.key.id");
		SHORT_NAMES.put("abid", "roleAObjectRef.key.branchId");
		SHORT_NAMES.put("bbid", "roleBObjectRef.key.branchId");
		SHORT_NAMES.put("class", "thePersistInfo.theObjectIdentifier.classname");
	}

	private String alias;
	private Name attributeName;

	protected AliasBasedNode(String alias, Name attributeName) {
		this.alias = alias;
		this.attributeName = attributeName;
	}

	public String getAlias() {
		return this.alias;
	}

	public AliasedFromItemNode getAliasedFromItemNode(boolean required) throws QueryException {
		AliasedFromItemNode node = getContext() == null ? null : getContext().getAliasedFromItemNode(this.alias);
		if ((node == null) && required)
			throw new QueryException("Invalid alias: alias=\"" + this.alias + "\"");
		return node;
	}

	public String getRealAttributeName(QueryProcessorContext context) throws QueryException {
		if ((this.attributeName == null) || this.attributeName.isEmpty())
			return "";
		String name = context.mapAttribute(this.attributeName).toString();
		String realName = SHORT_NAMES.get(name);
		return realName == null ? name : realName;
	}

	public String getFullName() {
		return ((this.attributeName == null) || this.attributeName.isEmpty()) ? this.alias : this.alias + "." + this.attributeName;
	}

	public String toString() {
		return super.toString() + ", name=" + getFullName();
	}
}
