package wt.introspection;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AliasDescriptor extends ColumnDescriptor {

	static final long serialVersionUID = 1L;

	private String baseColumnName;
	private String tableAlias;

	public AliasDescriptor() {
	}

	public AliasDescriptor(ColumnDescriptor base, String name, String columnName, String tableAlias) {
		super(name, base.getJavaType(), columnName, base.getDefaultValue(), base.getSQLType(), base.length,
				base.isRequired(), base.isIndexed(), base.isUnique(), base.isUpdatable(), base.getTableSpaceName(),
				base.getTableSize());
		this.baseColumnName = base.getColumnName();
		this.tableAlias = tableAlias;
	}

	@Override
	public String getBaseColumnName() {
		return baseColumnName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		baseColumnName = (String) in.readObject();
		tableAlias = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(baseColumnName);
		out.writeObject(tableAlias);
	}
}
