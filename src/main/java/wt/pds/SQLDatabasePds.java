package wt.pds;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.DatastoreFunction;
import wt.fc.DatastoreArray;
import wt.fc.EnumeratedType;
import wt.fc.ForeignKeyLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.batch.AbstractBatchSpec;
import wt.fc.batch.BatchSpec;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTCollection;
import wt.folder.FolderMembership;
import wt.introspection.ClassInfo;
import wt.introspection.DatabaseInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pom.DatastoreException;
import wt.pom.DeadlockDetectedException;
import wt.pom.WTConnection;
import wt.pom.pomResource;
import wt.query.AbstractClassTableExpression;
import wt.query.AbstractSubSelectTableExpression;
import wt.query.ArrayExpression;
import wt.query.ArrayTableExpression;
import wt.query.AttributeRange;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.ExternalTableExpression;
import wt.query.FromClause;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.NavigateSpec;
import wt.query.NegatedExpression;
import wt.query.NullTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;

public class SQLDatabasePds {
	private static final String RESOURCE = "wt.pom.pomResource";
	private static final Logger LOGGER = LogR.getLogger("wt.pds.sql");
	private static final String ID_COLUMN = SQLPersistenceMap.columnName("thePersistInfo.theObjectIdentifier.id");
	private static final String ID_KEY = "key.id";
	private static final String BRANCH_KEY = "key.branchId";
	private static final String BRANCH_COLUMN = SQLPersistenceMap.columnName("iterationInfo.branchId");
	private static final String LATEST_COLUMN = SQLPersistenceMap.columnName("iterationInfo.latest");
	private static final String PARENT_FOLDER_COLUMN = SQLPersistenceMap.columnName("folderingInfo.parentFolder.key.id");
	private static final String CABINET_COLUMN = SQLPersistenceMap.columnName("folderingInfo.cabinet.key.id");
	private static final Map<String, Set<String>> TABLE_COLUMNS = new ConcurrentHashMap<String, Set<String>>();
	private static final long RELOAD_MILLIS = 2000L;
	private static final String UNDEFINED_COLUMN = "42703";
	private static final String DEADLOCK = "40P01";
	private static volatile long columnsLoaded;
	private final AttributeMapInfo attributeMapInfo = new AttributeMapInfo();
	private final DataSource dataSource = new StandardDataSource();

	public AttributeMapInfo getAttributeMapInfo() {
		return attributeMapInfo;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	@SuppressWarnings("unchecked")
	public <T extends WTException> T handleException(WTConnection connection, SQLException sqle) {
		boolean lost;
		try {
			lost = connection.getConnection().isClosed();
		} catch (SQLException e) {
			lost = true;
		}
		return (T) new DatastoreException(sqle, RESOURCE, lost ? "101" : "1", null);
	}

	public static String getIdColumn() {
		return ID_COLUMN;
	}

	public static String quote(String identifier) {
		return '"' + identifier.toLowerCase(Locale.ROOT) + '"';
	}

	public static String getTableName(Class persistableClass) {
		String table = null;
		try {
			DatabaseInfo info = WTIntrospector.getClassInfo(persistableClass).getDatabaseInfo();
			table = (info != null) ? info.getBaseTableInfo().getTablename() : null;
		} catch (WTIntrospectionException e) {
			LOGGER.debug("No table information for " + persistableClass.getName(), e);
		}
		return ((table == null || table.length() == 0) ? persistableClass.getSimpleName() : table).toLowerCase(Locale.ROOT);
	}

	public Set<String> getColumns(WTConnection connection, String table) throws SQLException {
		Set<String> columns = TABLE_COLUMNS.get(table);
		if (columns == null && (System.currentTimeMillis() - columnsLoaded > RELOAD_MILLIS || tableExists(connection, table))) {
			Map<String, Set<String>> tables = new HashMap<String, Set<String>>();
			try (PreparedStatement statement = connection.prepareStatement(
					"SELECT table_name, column_name FROM information_schema.columns WHERE table_schema = current_schema() ORDER BY table_name, ordinal_position");
					ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					tables.computeIfAbsent(rs.getString(1), name -> new LinkedHashSet<String>()).add(rs.getString(2));
				}
			}
			TABLE_COLUMNS.putAll(tables);
			columnsLoaded = System.currentTimeMillis();
			columns = TABLE_COLUMNS.get(table);
		}
		return columns;
	}

	private static boolean tableExists(WTConnection connection, String table) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = ?")) {
			statement.setString(1, table);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** The given tables that exist: known ones from the column cache, the others asked for in one statement. */
	public Set<String> existingTables(WTConnection connection, Set<String> tables) throws WTException {
		Set<String> existing = new HashSet<String>();
		List<String> unknown = new ArrayList<String>();
		for (String table : tables) {
			if (TABLE_COLUMNS.containsKey(table)) {
				existing.add(table);
			} else {
				unknown.add(table);
			}
		}
		if (!unknown.isEmpty()) {
			try (PreparedStatement statement = connection.prepareStatement(
					"SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = ANY (?)")) {
				statement.setArray(1, connection.getConnection().createArrayOf("varchar", unknown.toArray()));
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						existing.add(rs.getString(1));
					}
				}
			} catch (SQLException e) {
				throw handleException(connection, e);
			}
		}
		return existing;
	}

	public void ensureTable(WTConnection connection, String table, SQLPersistenceMap row) throws WTException {
		try {
			Set<String> existing = getColumns(connection, table);
			if (existing != null && existing.containsAll(row.getTypes().keySet())) {
				return;
			}
			Datastore datastore = DataServiceFactory.getDefault().getDatastore();
			List<String> columns = new ArrayList<String>();
			for (Map.Entry<String, Integer> column : row.getTypes().entrySet()) {
				if (existing == null || !existing.contains(column.getKey())) {
					String type = datastore.getSQLTypeString(column.getValue().intValue(), 4000);
					columns.add(quote(column.getKey()) + ' ' + ((type == null) ? datastore.getSQLTypeString(Types.VARCHAR, 4000) : type));
				}
			}
			if (existing == null) {
				if (row.getTypes().containsKey(ID_COLUMN)) {
					columns.add("PRIMARY KEY (" + quote(ID_COLUMN) + ')');
				}
				executeDDL(Collections.singletonList("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + String.join(", ", columns) + ')'));
			} else {
				List<String> statements = new ArrayList<String>();
				for (String column : columns) {
					statements.add("ALTER TABLE " + quote(table) + " ADD COLUMN IF NOT EXISTS " + column);
				}
				if (!lockedBy(connection, table)) {
					executeDDL(statements);
				} else {
					for (String statement : statements) {
						executeUpdate(connection, statement, new ArrayList<Object>());
					}
				}
			}
			TABLE_COLUMNS.remove(table);
			columnsLoaded = 0L;
		} catch (SQLException e) {
			throw handleException(connection, e);
		}
	}

	public void ensureTable(Connection connection, Class persistableClass) throws WTException, SQLException {
		ensureTable(new WTConnection(connection, false), getTableName(persistableClass), new SQLPersistenceMap(SQLPersistenceMap.newInstance(persistableClass)));
	}

	private static boolean lockedBy(WTConnection connection, String table) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM pg_locks WHERE pid = pg_backend_pid() AND relation = to_regclass(?)")) {
			statement.setString(1, quote(table));
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next();
			}
		}
	}

	public void executeDDL(List<String> statements) throws SQLException {
		synchronized (TABLE_COLUMNS) {
			try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
				connection.setAutoCommit(true);
				for (String sql : statements) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(sql);
					}
					statement.execute(sql);
				}
			}
		}
	}

	public static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			if (value instanceof QueryKey) {
				value = Long.valueOf(((QueryKey) value).getId());
			} else if (value instanceof WTReference) {
				value = Long.valueOf(((WTReference) value).getKey().getId());
			} else if (value instanceof Persistable) {
				value = Long.valueOf(((Persistable) value).getPersistInfo().getObjectIdentifier().getId());
			} else if (value instanceof Boolean) {
				value = Short.valueOf((short) (((Boolean) value).booleanValue() ? 1 : 0));
			} else if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
				value = new Timestamp(((java.util.Date) value).getTime());
			} else if (value != null && !(value instanceof String || value instanceof Number || value instanceof byte[]
					|| value instanceof Timestamp || value instanceof java.sql.Array)) {
				value = value.toString();
			}
			statement.setObject(i + 1, value);
		}
	}

	public int executeUpdate(WTConnection connection, String sql, List<Object> params) throws WTException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(sql + " " + params);
		}
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, params);
			return statement.executeUpdate();
		} catch (SQLException e) {
			forgetColumns(e);
			throw sqlError(e, sql);
		}
	}

	private static DatastoreException sqlError(SQLException e, Object sql) {
		return DEADLOCK.equals(e.getSQLState()) ? new DeadlockDetectedException(e, RESOURCE, pomResource.SQL_ERROR_WITH_STATEMENT, new Object[] { sql })
				: new DatastoreException(e, RESOURCE, pomResource.SQL_ERROR_WITH_STATEMENT, new Object[] { sql });
	}

	public List<Object> query(WTConnection connection, QuerySpec spec) throws WTException {
		List<Object> rows = new ArrayList<Object>();
		try {
			List<List<Class>> choices = tableChoices(connection, spec);
			if (choices == null) {
				return rows;
			}
			int[] pick = new int[choices.size()];
			do {
				Select select = new Select(connection, spec, pick(choices, pick), new ArrayList<Object>(), new IdentityHashMap<TableExpression, Class>());
				select.run(rows);
			} while (advance(pick, choices) && (spec.getQueryLimit() <= 0 || rows.size() < spec.getQueryLimit()));
		} catch (SQLException e) {
			throw handleException(connection, e);
		}
		return rows;
	}

	public String[] buildSQL(WTConnection connection, QuerySpec spec) throws WTException {
		List<String> statements = new ArrayList<String>();
		try {
			List<List<Class>> choices = tableChoices(connection, spec);
			int[] pick = (choices == null) ? null : new int[choices.size()];
			while (pick != null) {
				StringBuilder sql = new StringBuilder();
				new Select(connection, spec, pick(choices, pick), new ArrayList<Object>(), new IdentityHashMap<TableExpression, Class>()).build(sql, false, 0);
				statements.add(sql.toString());
				pick = advance(pick, choices) ? pick : null;
			}
		} catch (SQLException e) {
			throw handleException(connection, e);
		}
		return statements.toArray(new String[statements.size()]);
	}

	public String buildSubSelectSQL(WTConnection connection, StatementSpec statement, List<Object> params) throws WTException {
		StringBuilder sql = new StringBuilder();
		try {
			if (!new Select(connection, null, new Class[0], params, new IdentityHashMap<TableExpression, Class>()).subSelect(sql, statement)) {
				return null;
			}
		} catch (SQLException e) {
			throw handleException(connection, e);
		}
		return sql.toString();
	}

	private List<List<Class>> tableChoices(WTConnection connection, QuerySpec spec) throws WTException, SQLException {
		FromClause from = spec.getFromClause();
		List<List<Class>> choices = new ArrayList<List<Class>>();
		for (int i = 0; i < from.getCount(); i++) {
			List<Class> tables = new ArrayList<Class>();
			if (from.getTableExpressionAt(i) instanceof NullTableExpression || from.getTableExpressionAt(i) instanceof ExternalTableExpression
					|| from.getTableExpressionAt(i) instanceof SubSelectExpression) {
				tables.add(null);
			} else if (isForeignKeyLink(from.getTableExpressionAt(i))) {
				LinkInfo info = WTIntrospector.getLinkInfo(((AbstractClassTableExpression) from.getTableExpressionAt(i)).getTableClass());
				for (RoleDescriptor role : new RoleDescriptor[] { info.getRoleA(), info.getRoleB() }) {
					for (Class each : concreteClasses(new ClassTableExpression(info.getOtherRole(role).getValidClass()), true)) {
						if (role.getName().equals(referencedRole(connection, info, each))) {
							tables.add(each);
						}
					}
				}
			} else {
				for (Class each : concreteClasses(from.getTableExpressionAt(i), spec.isDescendantQuery())) {
					if (getColumns(connection, getTableName(each)) != null) {
						tables.add(each);
					}
				}
			}
			if (tables.isEmpty()) {
				return null;
			}
			choices.add(tables);
		}
		return choices;
	}

	private static Class[] pick(List<List<Class>> choices, int[] pick) {
		Class[] classes = new Class[pick.length];
		for (int i = 0; i < pick.length; i++) {
			classes[i] = choices.get(i).get(pick[i]);
		}
		return classes;
	}

	public int execute(WTConnection connection, BatchSpec batchSpec) throws WTException {
		AbstractBatchSpec spec = (AbstractBatchSpec) batchSpec;
		int total = 0;
		try {
			for (Class each : concreteClasses(spec.getTarget(), true)) {
				String table = getTableName(each);
				if (getColumns(connection, table) == null) {
					continue;
				}
				Select where = new Select(connection, null, new Class[] { each }, new ArrayList<Object>(), new IdentityHashMap<TableExpression, Class>());
				Target target = new Target(new String[] { "A0" }, new Class[] { each });
				StringBuilder sql = new StringBuilder();
				if (spec instanceof UpdateBatchSpec) {
					sql.append("UPDATE ").append(quote(table)).append(" A0 SET ");
					UpdateColumnExpression[] columns = ((UpdateBatchSpec) spec).getUpdateColumns();
					for (int i = 0; i < columns.length; i++) {
						StringBuilder column = new StringBuilder();
						where.column(column, columns[i].getColumn(), target.reset());
						sql.append(i == 0 ? "" : ", ").append(column.substring(column.indexOf(".") + 1)).append(" = ");
						where.value(sql, columns[i].getValue(), target.reset());
					}
				} else {
					sql.append("DELETE FROM ").append(quote(table)).append(" A0");
				}
				if (spec.getWhere() != null) {
					sql.append(" WHERE ");
					where.condition(sql, spec.getWhere(), target.reset());
				}
				total += executeUpdate(connection, sql.toString(), where.params);
			}
		} catch (SQLException e) {
			throw handleException(connection, e);
		}
		return total;
	}

	private static void forgetColumns(SQLException e) {
		if (UNDEFINED_COLUMN.equals(e.getSQLState())) {
			TABLE_COLUMNS.clear();
			columnsLoaded = 0L;
		}
	}

	private static boolean advance(int[] pick, List<List<Class>> choices) {
		for (int i = pick.length - 1; i >= 0; i--) {
			if (++pick[i] < choices.get(i).size()) {
				return true;
			}
			pick[i] = 0;
		}
		return false;
	}

	public static List<Class> concreteClasses(TableExpression table, boolean descendants) throws WTException {
		if (!(table instanceof AbstractClassTableExpression)) {
			throw new QueryException("Table expression " + table.getClass().getName() + " cannot be queried");
		}
		AbstractClassTableExpression classTable = (AbstractClassTableExpression) table;
		Class target = classTable.getTableClass();
		Set<Class> result = new LinkedHashSet<Class>();
		if (isConcrete(target)) {
			result.add(target);
		}
		if (descendants && classTable.isDescendantsIncluded()) {
			try {
				for (ClassInfo info : WTIntrospector.getClassInfo(target).getDescendentInfos()) {
					if (info.isConcrete() && info.isPersistable()) {
						Class each = info.getConcreteClass();
						if (isConcrete(each) && !classTable.getExcludedDescendants().contains(each)) {
							result.add(each);
						}
					}
				}
			} catch (WTIntrospectionException e) {
				LOGGER.debug("No descendants known for " + target.getName(), e);
			}
		}
		for (Object included : classTable.getIncludedInterfaces()) {
			result.removeIf(each -> !((Class) included).isAssignableFrom(each));
		}
		return new ArrayList<Class>(result);
	}

	private static boolean isForeignKeyLink(TableExpression table) {
		return table instanceof AbstractClassTableExpression && ForeignKeyLink.class.isAssignableFrom(((AbstractClassTableExpression) table).getTableClass());
	}

	private String referencedRole(WTConnection connection, LinkInfo info, Class holder) throws WTException, SQLException {
		Set<String> columns = getColumns(connection, getTableName(holder));
		for (RoleDescriptor role : new RoleDescriptor[] { info.getRoleA(), info.getRoleB() }) {
			if (columns != null && columns.contains(SQLPersistenceMap.columnName(role.getName() + "Reference.key.id"))
					&& info.getOtherRole(role).getValidClass().isAssignableFrom(holder)) {
				return role.getName();
			}
		}
		return null;
	}

	private static boolean isConcrete(Class c) {
		return Persistable.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
	}

	private static List<Class> supertypes(Class c) {
		List<Class> result = new ArrayList<Class>();
		result.add(c);
		for (int i = 0; i < result.size(); i++) {
			Class each = result.get(i);
			if (each.getSuperclass() != null && !result.contains(each.getSuperclass())) {
				result.add(each.getSuperclass());
			}
			for (Class implemented : each.getInterfaces()) {
				if (!result.contains(implemented)) {
					result.add(implemented);
				}
			}
		}
		return result;
	}

	private static String derivedFrom(Class c, String attribute) {
		for (Class each : supertypes(c)) {
			GenAsPersistable persistable = (GenAsPersistable) each.getAnnotation(GenAsPersistable.class);
			GenAsBinaryLink link = (GenAsBinaryLink) each.getAnnotation(GenAsBinaryLink.class);
			DerivedProperty[] derived = (persistable != null) ? persistable.derivedProperties()
					: (link != null) ? link.derivedProperties() : new DerivedProperty[0];
			for (DerivedProperty property : derived) {
				if (property.name().equals(attribute)) {
					return property.derivedFrom();
				}
			}
		}
		return null;
	}

	private static Class foreignKeyType(Class c, String role) {
		for (Class each : supertypes(c)) {
			GenAsPersistable persistable = (GenAsPersistable) each.getAnnotation(GenAsPersistable.class);
			GenAsBinaryLink link = (GenAsBinaryLink) each.getAnnotation(GenAsBinaryLink.class);
			GeneratedForeignKey[] keys = (persistable != null) ? persistable.foreignKeys()
					: (link != null) ? link.foreignKeys() : new GeneratedForeignKey[0];
			for (GeneratedForeignKey key : keys) {
				for (ForeignKeyRole keyRole : key.foreignKeyRole()) {
					if (keyRole.name().equals(role)) {
						return keyRole.type();
					}
				}
			}
		}
		return null;
	}

	private static String roleKeyColumn(Class linkClass, String role, String key) throws WTException {
		LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
		return SQLPersistenceMap.columnName((info.isRoleA(role) || role.startsWith("roleAObject") ? "roleAObjectRef." : "roleBObjectRef.") + key);
	}

	private static long[] keyIds(Object source) throws WTException {
		if (source instanceof long[]) {
			return (long[]) source;
		} else if (source instanceof WTCollection) {
			return ((WTCollection) source).toIdArray();
		} else if (source instanceof Persistable) {
			return new long[] { ((Persistable) source).getPersistInfo().getObjectIdentifier().getId() };
		} else if (source instanceof WTReference) {
			return new long[] { ((WTReference) source).getKey().getId() };
		} else if (source instanceof QueryKey) {
			return new long[] { ((QueryKey) source).getId() };
		}
		throw new QueryException("Source " + source + " has no object identifier");
	}

	private static class Target {
		private final String[] aliases;
		private final Class[] classes;
		private int position;

		Target(String[] aliases, Class[] classes) {
			this.aliases = aliases;
			this.classes = classes;
		}

		Target reset() {
			position = 0;
			return this;
		}

		int next() {
			return Math.min(position++, aliases.length - 1);
		}
	}

	private class Select {
		private final WTConnection connection;
		private final QuerySpec spec;
		private final Class[] classes;
		private final List<Object> params;
		private final Map<TableExpression, Class> scope;
		private final List<Object> items = new ArrayList<Object>();
		private final Set<Integer> optional = new HashSet<Integer>();
		private final Map<String, Class> foreignKeyLinks = new HashMap<String, Class>();
		private int derivedCount;
		private boolean empty;

		Select(WTConnection connection, QuerySpec spec, Class[] classes, List<Object> params, Map<TableExpression, Class> outer) {
			this.connection = connection;
			this.spec = spec;
			this.classes = classes;
			this.params = params;
			this.scope = new IdentityHashMap<TableExpression, Class>(outer);
			for (int i = 0; spec != null && i < classes.length; i++) {
				scope.put(spec.getFromClause().getTableExpressionAt(i), classes[i]);
				if (isForeignKeyLink(spec.getFromClause().getTableExpressionAt(i))) {
					foreignKeyLinks.put(alias(i), ((AbstractClassTableExpression) spec.getFromClause().getTableExpressionAt(i)).getTableClass());
				}
			}
		}

		private String alias(int index) {
			return spec.getFromClause().getAliasAt(index);
		}

		private Target target(int[] fromIndices) {
			if (fromIndices == null || fromIndices.length == 0) {
				fromIndices = new int[] { 0 };
			}
			String[] aliases = new String[fromIndices.length];
			Class[] targets = new Class[fromIndices.length];
			for (int i = 0; i < fromIndices.length; i++) {
				aliases[i] = (fromIndices[i] < 0) ? null : alias(fromIndices[i]);
				targets[i] = (fromIndices[i] < 0) ? null : classes[fromIndices[i]];
			}
			return new Target(aliases, targets);
		}

		void run(List<Object> rows) throws WTException, SQLException {
			StringBuilder sql = new StringBuilder();
			build(sql, false, rows.size());
			if (empty) {
				return;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(sql + " " + params);
			}
			try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
				bind(statement, params);
				if (spec.getFetchSize() > 0) {
					statement.setFetchSize(spec.getFetchSize());
				}
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						rows.add(read(rs));
					}
				}
			} catch (SQLException e) {
				forgetColumns(e);
				throw sqlError(e, sql);
			}
		}

		void build(StringBuilder sql, boolean nested, int found) throws WTException, SQLException {
			sql.append("SELECT ");
			if (spec.getHint() != null) {
				sql.append("/*+ ").append(spec.getHint().replace("*/", "")).append(" */ ");
			}
			if (spec.isDistinct()) {
				sql.append("DISTINCT ");
			}
			int selected = 0;
			List<Object> entries = new ArrayList<Object>(spec.getSelectedClasses());
			entries.addAll(spec.getSelectList());
			entries.addAll(spec.getResultBuilder().getItemBuilders());
			entries.sort(Comparator.comparingInt(spec.getResultBuilder().getSelectOrder()::indexOf));
			for (Object each : entries) {
				int i = (each instanceof Integer) ? ((Integer) each).intValue() : -1;
				if (i >= 0 && classes[i] != null && !nested) {
					List<String> columns = new ArrayList<String>(getColumns(connection, getTableName(classes[i])));
					for (String column : columns) {
						sql.append(selected++ == 0 ? "" : ", ").append(alias(i)).append('.').append(quote(column));
					}
					items.add(new Object[] { Integer.valueOf(i), columns });
				} else if (each instanceof QuerySpec.SelectItem) {
					QuerySpec.SelectItem item = (QuerySpec.SelectItem) each;
					sql.append(selected++ == 0 ? "" : ", ");
					column(sql, item.column, target(item.fromIndices));
					if (item.referenceId != null) {
						sql.append(", ");
						column(sql, item.referenceId.column, target(item.referenceId.fromIndices));
					} else if (item.column.getColumnAlias() != null && item.column.getColumnAlias().length() > 0) {
						sql.append(" AS ").append(quote(item.column.getColumnAlias()));
					}
					items.add((item.referenceId == null && item.column instanceof SQLFunction
							&& DatastoreFunction.isSupportedFunction(((SQLFunction) item.column).getName())
							&& DatastoreFunction.getJavaType(((SQLFunction) item.column).getName()) == BigDecimal.class) ? BigDecimal.class : item.referenceId);
				} else if (each instanceof AttributeItemBuilder) {
					sql.append(selected++ == 0 ? "" : ", ");
					column(sql, ((AttributeItemBuilder) each).getColumn(), target(((AttributeItemBuilder) each).getFromIndices()));
					String columnAlias = ((AttributeItemBuilder) each).getColumn().getColumnAlias();
					if (columnAlias != null && columnAlias.length() > 0) {
						sql.append(" AS ").append(quote(columnAlias));
					}
					items.add(each);
				}
			}
			if (selected == 0) {
				sql.append('1');
			}
			Map<Integer, List<ReferenceJoinCondition>> outerJoins = new HashMap<Integer, List<ReferenceJoinCondition>>();
			optional.clear();
			for (Object each : spec.getWhereClause()) {
				WhereExpression expression = (each instanceof QuerySpec.WhereItem) ? ((QuerySpec.WhereItem) each).expression : null;
				if (expression instanceof ReferenceJoinCondition && outerJoin((ReferenceJoinCondition) expression)) {
					ReferenceJoinCondition join = (ReferenceJoinCondition) expression;
					int required = join.isSourceOuterJoin() ? join.getTargetFromIndex() : join.getSourceFromIndex();
					outerJoins.computeIfAbsent(Integer.valueOf(required), k -> new ArrayList<ReferenceJoinCondition>()).add(join);
					optional.add(Integer.valueOf(join.isSourceOuterJoin() ? join.getSourceFromIndex() : join.getTargetFromIndex()));
				}
			}
			String separator = " FROM ";
			for (int i = 0; i < classes.length; i++) {
				TableExpression table = spec.getFromClause().getTableExpressionAt(i);
				if (optional.contains(Integer.valueOf(i))) {
					continue;
				}
				if (classes[i] != null || table instanceof ExternalTableExpression) {
					String name = (classes[i] != null) ? getTableName(classes[i]) : ((ExternalTableExpression) table).getTableName();
					WhereExpression view = (table instanceof ClassViewExpression) ? ((ClassViewExpression) table).getWhere() : null;
					if (view != null) {
						String inner = alias(i) + "v";
						sql.append(separator).append("(SELECT * FROM ").append(quote(name)).append(' ').append(inner).append(" WHERE ");
						condition(sql, view, new Target(new String[] { inner }, new Class[] { classes[i] }));
						sql.append(") ").append(alias(i));
					} else {
						sql.append(separator).append(quote(name)).append(' ').append(alias(i));
					}
					outerJoins(sql, i, outerJoins);
					separator = ", ";
				} else if (table instanceof SubSelectExpression) {
					sql.append(separator);
					StatementSpec statement = (table instanceof AbstractSubSelectTableExpression)
							? (StatementSpec) ((AbstractSubSelectTableExpression) table).getBindParameter() : ((SubSelectExpression) table).getSubSelect();
					if (!subSelect(sql, statement)) {
						sql.append("(SELECT NULL WHERE 1 = 0)");
						empty = true;
					}
					sql.append(' ').append(alias(i));
					outerJoins(sql, i, outerJoins);
					separator = ", ";
				}
			}
			StringBuilder where = new StringBuilder();
			for (Object each : spec.getWhereClause()) {
				if (each instanceof QuerySpec.WhereItem) {
					QuerySpec.WhereItem item = (QuerySpec.WhereItem) each;
					Target target;
					if (item.fromIndices != null) {
						target = target(item.fromIndices);
					} else {
						Class[] targets = new Class[item.tables.length];
						for (int i = 0; i < targets.length; i++) {
							targets[i] = scope.get(item.tables[i]);
						}
						target = new Target(item.aliases, targets);
					}
					condition(where, item.expression, target);
				} else {
					where.append(' ').append(each).append(' ');
				}
			}
			List<ClassJoinCondition> joins = spec.getJoinList();
			if (!joins.isEmpty() && where.length() > 0) {
				where.insert(0, '(').append(") AND ");
			}
			for (int i = 0; i < joins.size(); i++) {
				where.append(i == 0 ? "" : " AND ");
				roleJoin(where, joins.get(i).getLinkIndex(), joins.get(i).getRoleName(), joins.get(i).getTargetIndex());
			}
			if (spec instanceof NavigateSpec) {
				NavigateSpec navigate = (NavigateSpec) spec;
				LinkInfo info = WTIntrospector.getLinkInfo(navigate.getLinkClass());
				String sourceRole = info.getOtherRole(info.getRole(navigate.getRole())).getName();
				if (where.length() > 0) {
					where.insert(0, '(').append(") AND ");
				}
				roleJoin(where, 1, navigate.getRole(), 0);
				where.append(" AND ");
				sourceIds(where, 1, sourceRole, navigate.getSource());
			}
			WhereExpression access = access();
			if (access != null) {
				if (where.length() > 0) {
					where.insert(0, '(').append(") AND ");
				}
				accessCondition(where, access, true);
			}
			if (where.length() > 0) {
				sql.append(" WHERE ").append(where);
			}
			List groupBy = spec.getGroupByList();
			for (int i = 0; i < groupBy.size(); i++) {
				QuerySpec.SelectItem item = (QuerySpec.SelectItem) groupBy.get(i);
				sql.append(i == 0 ? " GROUP BY " : ", ");
				column(sql, item.column, target(item.fromIndices));
			}
			List having = spec.getHavingList();
			for (int i = 0; i < having.size(); i++) {
				QuerySpec.WhereItem item = (QuerySpec.WhereItem) having.get(i);
				sql.append(i == 0 ? " HAVING " : " AND ");
				condition(sql, item.expression, target(item.fromIndices));
			}
			if (nested) {
				return;
			}
			List orderBy = spec.getOrderByList();
			for (int i = 0; i < orderBy.size(); i++) {
				QuerySpec.OrderItem item = (QuerySpec.OrderItem) orderBy.get(i);
				sql.append(i == 0 ? " ORDER BY " : ", ");
				column(sql, item.orderBy.getColumn(), target(item.fromIndices));
				sql.append(item.orderBy.isDescending() ? " DESC" : " ASC");
			}
			if (spec.getQueryLimit() > 0) {
				sql.append(" LIMIT ").append(spec.getQueryLimit() - found);
			}
			if (spec.isLock()) {
				sql.append(" FOR UPDATE");
			}
		}

		private boolean subSelect(StringBuilder sql, StatementSpec statement) throws WTException, SQLException {
			if (statement instanceof CompoundQuerySpec) {
				SetOperator operator = ((CompoundQuerySpec) statement).getSetOperator();
				int bound = params.size();
				StringBuilder compound = new StringBuilder();
				for (Object component : ((CompoundQuerySpec) statement).getComponents()) {
					StringBuilder part = new StringBuilder();
					if (subSelect(part, (StatementSpec) component)) {
						compound.append(compound.length() == 0 ? "(" : " " + (SetOperator.MINUS.equals(operator) ? "EXCEPT" : operator.getSQL()) + " ").append(part);
					} else if (SetOperator.INTERSECT.equals(operator) || (SetOperator.MINUS.equals(operator) && compound.length() == 0)) {
						params.subList(bound, params.size()).clear();
						return false;
					}
				}
				if (compound.length() == 0) {
					return false;
				}
				sql.append(compound).append(')');
				return true;
			}
			if (!(statement instanceof QuerySpec)) {
				throw new QueryException("Sub-select " + statement.getClass().getName() + " cannot be queried");
			}
			QuerySpec sub = (QuerySpec) statement;
			List<List<Class>> choices = tableChoices(connection, sub);
			if (choices == null) {
				return false;
			}
			int[] pick = new int[choices.size()];
			String separator = "(";
			do {
				int length = sql.length();
				int bound = params.size();
				sql.append(separator);
				Select select = new Select(connection, sub, pick(choices, pick), params, scope);
				select.build(sql, true, 0);
				if (select.empty) {
					sql.setLength(length);
					params.subList(bound, params.size()).clear();
				} else {
					separator = " UNION ALL ";
				}
			} while (advance(pick, choices));
			if (separator.equals("(")) {
				return false;
			}
			sql.append(')');
			return true;
		}

		private Object read(ResultSet rs) throws SQLException, WTException {
			Object[] row = items.stream().allMatch(item -> item instanceof Object[]) ? new Persistable[items.size()] : new Object[items.size()];
			int position = 1;
			for (int i = 0; i < row.length; i++) {
				if (items.get(i) instanceof QuerySpec.SelectItem) {
					String classname = rs.getString(position++);
					Number id = (Number) rs.getObject(position++);
					row[i] = (id == null) ? null : ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(classname, id.longValue()));
					continue;
				}
				if (items.get(i) == BigDecimal.class) {
					row[i] = rs.getBigDecimal(position++);
					continue;
				}
				Object[] item = (items.get(i) instanceof Object[]) ? (Object[]) items.get(i) : null;
				if (item == null) {
					Object value = rs.getObject(position++);
					row[i] = (value instanceof Long || value instanceof Integer || value instanceof Short) ? BigDecimal.valueOf(((Number) value).longValue())
							: (value != null && items.get(i) instanceof EnumeratedTypeItemBuilder)
									? EnumeratedType.toEnumeratedType(((EnumeratedTypeItemBuilder) items.get(i)).getEnumeratedTypeClassName(), value.toString()) : value;
					continue;
				}
				Map<String, Object> values = new HashMap<String, Object>();
				for (Object column : (List) item[1]) {
					values.put((String) column, rs.getObject(position++));
				}
				int index = ((Integer) item[0]).intValue();
				ObjectMappable object = SQLPersistenceMap.newInstance(classes[index]);
				object.readExternal(new SQLPersistenceMap(values));
				row[i] = isForeignKeyLink(spec.getFromClause().getTableExpressionAt(index)) ? foreignKeyLink(index, (Persistable) object, values) : object;
			}
			return (row.length == 1 && items.get(0) instanceof Object[] && !spec.isQuerySet()) ? row[0] : row;
		}

		private ObjectToObjectLink foreignKeyLink(int index, Persistable holder, Map<String, Object> values) throws WTException, SQLException {
			Class linkClass = ((AbstractClassTableExpression) spec.getFromClause().getTableExpressionAt(index)).getTableClass();
			LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
			String referenced = referencedRole(connection, info, classes[index]);
			Number id = (Number) values.get(SQLPersistenceMap.columnName(referenced + "Reference.key.id"));
			ObjectReference reference = (id == null || id.longValue() == 0) ? null : ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(
					(String) values.get(SQLPersistenceMap.columnName(referenced + "Reference.key.classname")), id.longValue()));
			ObjectToObjectLink link = (ObjectToObjectLink) SQLPersistenceMap.newInstance(linkClass);
			if (info.isRoleA(referenced)) {
				link.setRoleAObjectRef(reference);
				link.setRoleBObject(holder);
			} else {
				link.setRoleAObject(holder);
				link.setRoleBObjectRef(reference);
			}
			return link;
		}

		private void accessCondition(StringBuilder sql, WhereExpression expression, boolean conjunctive) throws WTException, SQLException {
			if (expression instanceof CompositeWhereExpression) {
				List<WhereExpression> expressions = ((CompositeWhereExpression) expression).getExpressions();
				boolean and = conjunctive && ((CompositeWhereExpression) expression).getOperator() == LogicalOperator.AND;
				sql.append('(');
				for (int i = 0; i < expressions.size(); i++) {
					sql.append(i == 0 ? "" : " " + ((CompositeWhereExpression) expression).getOperator() + " ");
					accessCondition(sql, expressions.get(i), and);
				}
				sql.append(')');
			} else {
				boolean plain = expression instanceof SearchCondition && !(expression instanceof NegatedExpression);
				int index = plain ? ((SearchCondition) expression).getLeftFromIndex() : 0;
				if (conjunctive && plain && optional.contains(Integer.valueOf(index))) {
					sql.append("1 = 1");
				} else {
					condition(sql, expression, target(new int[] { index }));
				}
			}
		}

		/** A case-insensitive condition on numbers compares them as they are: UPPER takes only text. */
		private boolean numeric(RelationalExpression right) {
			Object[] values = right instanceof ArrayExpression ? ((ArrayExpression) right).getValues()
					: new Object[] { right instanceof ConstantExpression ? ((ConstantExpression) right).getValue() : null };
			for (Object value : values) {
				if (value instanceof Number) {
					return true;
				}
			}
			return false;
		}

		void condition(StringBuilder sql, WhereExpression expression, Target target) throws WTException, SQLException {
			if (expression.getFromIndicies() != null) {
				target = target(expression.getFromIndicies());
			}
			if (expression instanceof NegatedExpression) {
				sql.append("NOT (");
				condition(sql, ((NegatedExpression) expression).getExpression(), target);
				sql.append(')');
			} else if (expression instanceof SearchCondition) {
				SearchCondition condition = (SearchCondition) expression;
				String operator = condition.getOperator();
				RelationalExpression right = condition.getRightHandSide();
				boolean upper = !condition.isCaseSensitive() && !numeric(right);
				boolean negated = operator.startsWith("NOT");
				int start = sql.length();
				sql.append(upper ? "UPPER(" : "");
				value(sql, condition.getLeftHandSide(), target);
				sql.append(upper ? ")" : "");
				if (SearchCondition.IS_TRUE.equals(operator) || SearchCondition.IS_FALSE.equals(operator)) {
					sql.append(" = ?");
					params.add(Boolean.valueOf(SearchCondition.IS_TRUE.equals(operator)));
				} else if (right == null) {
					sql.append(' ').append(operator);
				} else if ((right instanceof ArrayExpression && ((ArrayExpression) right).size() == 0) || (right instanceof ArrayTableExpression
						&& (((ArrayTableExpression) right).getValues() == null || ((ArrayTableExpression) right).getValues().length == 0))) {
					emptyIn(sql, start, negated);
				} else if (right instanceof ArrayExpression && !upper && arrayBind((ArrayExpression) right)) {
					sql.append(negated ? " <> ALL (?)" : " = ANY (?)");
				} else if (right instanceof ArrayExpression) {
					Object[] values = ((ArrayExpression) right).getValues();
					sql.append(' ').append(operator).append(" (");
					for (int i = 0; i < ArrayExpression.getFixedLength(values.length); i++) {
						Object value = values[Math.min(i, values.length - 1)];
						sql.append(i == 0 ? "?" : ", ?");
						params.add(upper && value != null ? value.toString().toUpperCase(Locale.ROOT) : value);
					}
					sql.append(')');
				} else if (right instanceof ArrayTableExpression) {
					sql.append(negated ? " <> ALL (?)" : " = ANY (?)");
					params.add(connection.getConnection().createArrayOf(arrayElementType((ArrayTableExpression) right),
							((ArrayTableExpression) right).getValues()));
				} else if (right instanceof AttributeRange) {
					sql.append(' ').append(operator).append(" ? AND ?");
					params.add(((AttributeRange) right).getStart());
					params.add(((AttributeRange) right).getEnd());
				} else if (right instanceof SubSelectExpression) {
					int mark = sql.length();
					sql.append(' ').append(operator).append(' ');
					if (!subSelect(sql, ((SubSelectExpression) right).getSubSelect())) {
						sql.setLength(mark);
						emptyIn(sql, start, negated);
					}
				} else {
					sql.append(' ').append(operator).append(upper ? " UPPER(" : " ");
					value(sql, right, target);
					sql.append(upper ? ")" : "");
					sql.append(condition.getOption() == null ? "" : " " + condition.getOption());
				}
			} else if (expression instanceof CompositeWhereExpression) {
				CompositeWhereExpression composite = (CompositeWhereExpression) expression;
				List<WhereExpression> expressions = composite.getExpressions();
				sql.append(expressions.isEmpty() ? "1 = 1" : "(");
				for (int i = 0; i < expressions.size(); i++) {
					sql.append(i == 0 ? "" : " " + composite.getOperator() + " ");
					int[] indices = composite.getFromIndices(i);
					condition(sql, expressions.get(i), (indices == null) ? target : target(indices));
				}
				sql.append(expressions.isEmpty() ? "" : ")");
			} else if (expression instanceof ExistsExpression) {
				sql.append("EXISTS ");
				if (!subSelect(sql, ((ExistsExpression) expression).getSubSelect())) {
					sql.append("(SELECT 1 WHERE 1 = 0)");
				}
			} else if (expression instanceof ClassJoinCondition) {
				ClassJoinCondition join = (ClassJoinCondition) expression;
				roleJoin(sql, join.getLinkIndex(), join.getRoleName(), join.getTargetIndex());
			} else if (expression instanceof ReferenceJoinCondition && outerJoin((ReferenceJoinCondition) expression)) {
				sql.append("1 = 1");
			} else if (expression instanceof ReferenceJoinCondition && !((ReferenceJoinCondition) expression).isSourceOuterJoin()) {
				referenceJoin(sql, (ReferenceJoinCondition) expression);
			} else if (expression instanceof SourceIdJoinCondition) {
				SourceIdJoinCondition join = (SourceIdJoinCondition) expression;
				sourceIds(sql, join.getFromIndex(), join.getRoleName(), join.getSourceKey());
			} else {
				throw new QueryException("Where expression " + expression.getClass().getName() + " cannot be queried");
			}
		}

		private void emptyIn(StringBuilder sql, int start, boolean negated) {
			if (negated) {
				sql.insert(start, '(').append(" IS NOT NULL OR 1 = 1)");
			} else {
				sql.append(" IS NULL AND 1 = 0");
			}
		}

		private boolean arrayBind(ArrayExpression array) throws SQLException {
			Object[] values = array.getValues();
			Class type = (values[0] == null) ? null : values[0].getClass();
			int threshold = array.getBindOptimizationThreshold();
			if (!array.isBindOptimizationEnabled() || threshold < 0 || values.length < threshold || !(type == String.class || type == Long.class)) {
				return false;
			}
			for (Object value : values) {
				if (value == null || value.getClass() != type) {
					return false;
				}
			}
			params.add(connection.getConnection().createArrayOf((type == String.class) ? "varchar" : "bigint", values));
			return true;
		}

		private String arrayElementType(ArrayTableExpression array) throws WTException {
			Class type = array.getType();
			try {
				if (type != null && DatastoreArray.class.isAssignableFrom(type)) {
					type = Class.forName((String) WTIntrospector.getClassInfo(type).getValue("ArrayType"));
				}
			} catch (ClassNotFoundException e) {
				throw new QueryException(e);
			}
			Object first = array.getValues()[0];
			if (type == null && first != null) {
				type = first.getClass();
			}
			Datastore datastore = DataServiceFactory.getDefault().getDatastore();
			String sqlType = datastore.getSQLTypeString(datastore.getType(type), 0);
			return (sqlType == null) ? "varchar" : sqlType.replaceFirst("\\(.*", "");
		}

		private String foreignKeyColumn(int linkIndex, String role) throws WTException, SQLException {
			if (!isForeignKeyLink(spec.getFromClause().getTableExpressionAt(linkIndex))) {
				return null;
			}
			LinkInfo info = WTIntrospector.getLinkInfo(((AbstractClassTableExpression) spec.getFromClause().getTableExpressionAt(linkIndex)).getTableClass());
			return role.equals(referencedRole(connection, info, classes[linkIndex])) ? SQLPersistenceMap.columnName(role + "Reference.key.id") : ID_COLUMN;
		}

		private boolean outerJoin(ReferenceJoinCondition join) {
			return join.isSourceOuterJoin() != join.isTargetOuterJoin();
		}

		private void referenceJoin(StringBuilder sql, ReferenceJoinCondition join) {
			sql.append(alias(join.getSourceFromIndex())).append('.').append(quote(SQLPersistenceMap.columnName(join.getReferencePropertyName() + "." + ID_KEY)))
					.append(" = ").append(alias(join.getTargetFromIndex())).append('.').append(quote(ID_COLUMN));
		}

		private WhereExpression access() throws WTException {
			AccessControllerProcessor processor = spec.getResultBuilder().getAccessControllerProcessor();
			AccessController controller = (processor == null) ? null : processor.getAccessController();
			return (controller == null) ? null : controller.buildAccessCondition(new Vector(spec.getFromClause().getTableExpressions()));
		}

		private void optionalAccess(StringBuilder sql, WhereExpression access, int index) throws WTException, SQLException {
			if (access instanceof CompositeWhereExpression && ((CompositeWhereExpression) access).getOperator() == LogicalOperator.AND) {
				for (WhereExpression each : ((CompositeWhereExpression) access).getExpressions()) {
					optionalAccess(sql, each, index);
				}
			} else if (access instanceof SearchCondition && ((SearchCondition) access).getLeftFromIndex() == index) {
				sql.append(" AND ");
				condition(sql, access, target(new int[] { index }));
			}
		}

		private void optionalAccess(StringBuilder sql, int index) throws WTException, SQLException {
			optionalAccess(sql, access(), index);
		}

		private void outerJoins(StringBuilder sql, int required, Map<Integer, List<ReferenceJoinCondition>> outerJoins) throws WTException, SQLException {
			List<ReferenceJoinCondition> joins = outerJoins.remove(Integer.valueOf(required));
			for (ReferenceJoinCondition join : (joins == null) ? new ArrayList<ReferenceJoinCondition>() : joins) {
				int index = join.isSourceOuterJoin() ? join.getSourceFromIndex() : join.getTargetFromIndex();
				TableExpression table = spec.getFromClause().getTableExpressionAt(index);
				if (classes[index] == null || (table instanceof ClassViewExpression && ((ClassViewExpression) table).getWhere() != null)) {
					throw new QueryException("Where expression " + join + " cannot be queried");
				}
				sql.append(" LEFT OUTER JOIN ").append(quote(getTableName(classes[index]))).append(' ').append(alias(index)).append(" ON ");
				referenceJoin(sql, join);
				optionalAccess(sql, index);
				outerJoins(sql, index, outerJoins);
			}
		}

		private boolean versionRole(int linkIndex, String role) throws WTException, SQLException {
			if (foreignKeyColumn(linkIndex, role) != null) {
				return false;
			}
			Set<String> columns = getColumns(connection, getTableName(classes[linkIndex]));
			return columns != null && columns.contains(roleKeyColumn(classes[linkIndex], role, BRANCH_KEY));
		}

		private void roleJoin(StringBuilder sql, int linkIndex, String role, int targetIndex) throws WTException, SQLException {
			boolean version = versionRole(linkIndex, role);
			String key = foreignKeyColumn(linkIndex, role);
			if (version && classes[targetIndex] != null && !getColumns(connection, getTableName(classes[targetIndex])).contains(BRANCH_COLUMN)) {
				sql.append("1 = 0");
				return;
			}
			sql.append(alias(linkIndex)).append('.').append(quote((key != null) ? key : roleKeyColumn(classes[linkIndex], role, version ? BRANCH_KEY : ID_KEY)))
					.append(" = ").append(alias(targetIndex)).append('.').append(quote(version ? BRANCH_COLUMN : ID_COLUMN));
			if (version) {
				sql.append(" AND ").append(alias(targetIndex)).append('.').append(quote(LATEST_COLUMN)).append(" = ?");
				params.add(Boolean.TRUE);
				if (classes[targetIndex] != null && FolderMembership.class.isAssignableFrom(classes[linkIndex]) && getColumns(connection, getTableName(classes[targetIndex])).contains(CABINET_COLUMN)) {
					LinkInfo info = WTIntrospector.getLinkInfo(classes[linkIndex]);
					sql.append(" AND COALESCE(NULLIF(").append(alias(targetIndex)).append('.').append(quote(PARENT_FOLDER_COLUMN)).append(", 0), ").append(alias(targetIndex)).append('.')
							.append(quote(CABINET_COLUMN)).append(") = ").append(alias(linkIndex)).append('.').append(quote(roleKeyColumn(classes[linkIndex], info.getOtherRole(info.getRole(role)).getName(), ID_KEY)));
				}
			}
		}

		private void sourceIds(StringBuilder sql, int linkIndex, String role, Object source) throws WTException, SQLException {
			boolean version = versionRole(linkIndex, role);
			String key = foreignKeyColumn(linkIndex, role);
			String column = alias(linkIndex) + '.' + quote((key != null) ? key : roleKeyColumn(classes[linkIndex], role, version ? BRANCH_KEY : ID_KEY));
			if (!version || !(source instanceof Persistable)) {
				ids(sql, column, keyIds(source));
				return;
			}
			sql.append(column).append(" IN (SELECT ").append(quote(BRANCH_COLUMN)).append(" FROM ")
					.append(quote(getTableName(source.getClass()))).append(" WHERE ");
			ids(sql, quote(ID_COLUMN), keyIds(source));
			sql.append(')');
		}

		private void ids(StringBuilder sql, String column, long[] ids) {
			sql.append(column);
			if (ids.length == 0) {
				sql.append(" IS NULL AND 1 = 0");
				return;
			}
			sql.append(ids.length == 1 ? " = " : " IN (");
			for (int i = 0; i < ids.length; i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(Long.valueOf(ids[i]));
			}
			sql.append(ids.length == 1 ? "" : ")");
		}

		void value(StringBuilder sql, RelationalExpression expression, Target target) throws WTException, SQLException {
			if (expression instanceof ColumnExpression) {
				column(sql, (ColumnExpression) expression, target);
			} else {
				throw new QueryException("Expression " + expression + " cannot be queried");
			}
		}

		private String foreignKeyAttribute(Class holder, String alias, String attribute) throws WTException, SQLException {
			Class linkClass = foreignKeyLinks.get(alias);
			int dot = attribute.indexOf('.');
			String roleRef = (dot < 0) ? attribute : attribute.substring(0, dot);
			if (linkClass == null || !(roleRef.equals("roleAObjectRef") || roleRef.equals("roleBObjectRef"))) {
				return attribute;
			}
			LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
			RoleDescriptor role = roleRef.equals("roleAObjectRef") ? info.getRoleA() : info.getRoleB();
			String rest = (dot < 0) ? "" : attribute.substring(dot);
			if (role.getName().equals(referencedRole(connection, info, holder))) {
				return role.getName() + "Reference" + rest;
			}
			return "thePersistInfo.theObjectIdentifier" + (rest.startsWith(".key") ? rest.substring(".key".length()) : rest);
		}

		private void attribute(StringBuilder sql, Class targetClass, String alias, String attribute) throws WTException, SQLException {
			attribute = foreignKeyAttribute(targetClass, alias, attribute);
			String column = SQLPersistenceMap.columnName(attribute);
			Set<String> columns = (targetClass == null) ? null : getColumns(connection, getTableName(targetClass));
			String derived = (targetClass == null) ? null : derivedFrom(targetClass, attribute);
			if (columns == null || columns.contains(column)) {
				sql.append(alias).append('.').append(quote(column));
			} else if (columns.contains(SQLPersistenceMap.columnName(attribute + ".id"))) {
				sql.append(alias).append('.').append(quote(SQLPersistenceMap.columnName(attribute + ".id")));
			} else if (derived != null || attribute.indexOf('>') > 0) {
				String path = (derived != null) ? derived : attribute;
				String role = path.substring(0, path.indexOf('>'));
				Class referenced = foreignKeyType(targetClass, role);
				List<Class> tables = new ArrayList<Class>();
				for (Class each : (referenced == null) ? new ArrayList<Class>() : concreteClasses(new ClassTableExpression(referenced), true)) {
					if (getColumns(connection, getTableName(each)) != null) {
						tables.add(each);
					}
				}
				if (tables.isEmpty()) {
					sql.append("NULL");
					return;
				}
				String separator = "(";
				for (Class each : tables) {
					String derivedAlias = "D" + (++derivedCount);
					sql.append(separator).append("SELECT ");
					attribute(sql, each, derivedAlias, path.substring(path.indexOf('>') + 1));
					sql.append(" FROM ").append(quote(getTableName(each))).append(' ').append(derivedAlias).append(" WHERE ").append(derivedAlias)
							.append('.').append(quote(ID_COLUMN)).append(" = ").append(alias).append('.')
							.append(quote(SQLPersistenceMap.columnName(role + "Reference.key.id")));
					separator = " UNION ALL ";
				}
				sql.append(')');
			} else {
				throw new QueryException("Table " + getTableName(targetClass) + " has no column " + column + " for " + attribute);
			}
		}

		void column(StringBuilder sql, ColumnExpression expression, Target target) throws WTException, SQLException {
			if (expression instanceof ClassAttribute && ((ClassAttribute) expression).isCorrelated()) {
				ClassAttribute attribute = (ClassAttribute) expression;
				attribute(sql, scope.get(attribute.getCorrelatedTable()), attribute.getTableAlias(), attribute.getAttributeName());
			} else if (expression instanceof ClassAttribute) {
				int index = target.next();
				attribute(sql, target.classes[index], target.aliases[index], ((ClassAttribute) expression).getAttributeName());
			} else if (expression instanceof ConstantExpression) {
				sql.append(((ConstantExpression) expression).isUseEscape() ? "? ESCAPE '\\'" : "?");
				params.add(((ConstantExpression) expression).getValue());
			} else if (expression instanceof TableColumn) {
				TableColumn column = (TableColumn) expression;
				String tableAlias = column.getTableAlias();
				if (tableAlias == null && column.getFromCount() > 0 && target.aliases.length > 0) {
					tableAlias = target.aliases[target.next()];
				}
				sql.append(tableAlias == null ? "" : tableAlias + '.').append(quote(column.getColumnName()));
			} else if (expression instanceof KeywordExpression) {
				sql.append(((KeywordExpression) expression).getKeyword());
			} else if (expression instanceof SubSelectExpression) {
				if (!subSelect(sql, ((SubSelectExpression) expression).getSubSelect())) {
					sql.append("NULL");
				}
			} else if (expression instanceof SQLFunction) {
				SQLFunction function = (SQLFunction) expression;
				Datastore datastore = DataServiceFactory.getDefault().getDatastore();
				String name = datastore.getSQLFunctionName(function.getName());
				boolean infix = datastore.isInfix(function.getName());
				sql.append(infix ? "(" : ((name == null) ? function.getName() : name) + "(");
				for (int i = 0; i < function.getArguments().length; i++) {
					sql.append((i == 0) ? "" : infix ? " " + name + " " : ", ");
					column(sql, function.getArgumentAt(i), target);
				}
				sql.append(')');
			} else {
				throw new QueryException("Column expression " + expression.getClass().getName() + " cannot be queried");
			}
		}
	}
}
