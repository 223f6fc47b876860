package wt.introspection;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.TreeMap;

public class DatabaseViewInfo extends TableInfo {

	public static final long externalizationVersionUID = 1999050400L;

	static final long serialVersionUID = 1L;

	private static final String RESOURCE = "wt.introspection.introspectionResource";

	private String absoluteDir = null;
	private String[] classnames;
	private String[] tableAliases;
	private CriteriaDescriptor[] criterion;
	private ColumnDescriptor[] myColumns;
	private transient volatile ClassInfo[] classes;
	private transient TreeMap<String, ColumnDescriptor> columnTable;

	public DatabaseViewInfo() {
		super();
	}

	@Override
	protected synchronized void accumulateColumns() throws WTIntrospectionException {
		if (columns == null) {
			TreeMap<String, ColumnDescriptor> table = new TreeMap<String, ColumnDescriptor>();
			ColumnDescriptor[] local = (myColumns == null) ? new ColumnDescriptor[0] : myColumns;
			for (int i = 0; i < local.length; i++) {
				local[i].setOwnerClassInfo(owner);
				table.put(local[i].getName(), local[i]);
			}
			columnTable = table;
			columns = local;
		}
	}

	@Override
	public ColumnDescriptor getColumnDescriptor(String columnName) throws WTIntrospectionException {
		getColumnDescriptors();
		ColumnDescriptor colDescr = (columnName == null) ? null : columnTable.get(columnName);
		if (colDescr == null) {
			Object[] args = { (columnName == null) ? "null" : columnName,
					((owner == null) ? "" : owner.getClassname()) + " --> " + getTablename() };
			throw new WTIntrospectionException(RESOURCE, introspectionResource.COLUMN_NOT_FOUND, args);
		}
		return colDescr;
	}

	public ClassInfo[] getClasses() throws WTIntrospectionException {
		if (classes == null) {
			ClassInfo[] infos = new ClassInfo[classnames.length];
			for (int i = 0; i < classnames.length; i++) {
				infos[i] = WTIntrospector.getClassInfo(classnames[i], absoluteDir);
			}
			classes = infos;
		}
		return classes;
	}

	public String[] getTableAliases() {
		return tableAliases;
	}

	public CriteriaDescriptor[] getCriterion() {
		return criterion;
	}

	void setAbsoluteDir(String absoluteDir) {
		this.absoluteDir = absoluteDir;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readLong();
		classnames = (String[]) in.readObject();
		tableAliases = (String[]) in.readObject();
		criterion = (CriteriaDescriptor[]) in.readObject();
		myColumns = (ColumnDescriptor[]) in.readObject();
		super.readExternal(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(externalizationVersionUID);
		out.writeObject(classnames);
		out.writeObject(tableAliases);
		out.writeObject(criterion);
		out.writeObject(myColumns);
		super.writeExternal(out);
	}
}
