package wt.introspection;

import java.beans.Introspector;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.StringCase;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.BinaryLink;
import wt.fc.DatastoreArray;
import wt.fc.EnumeratedType;
import wt.fc.ForeignKeyLink;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.pds.PersistentStoreIfc;
import wt.pds.SQLPersistenceMap;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Writes the introspection metadata of the model classes found in a class directory: one
 * {@code <pkg>/<Class>.ClassInfo.ser} per class, and the model, descendent and association
 * registries read by {@link WTIntrospector} and {@link ClassInfo}.
 * <p>
 * Usage: {@code java wt.introspection.ModelInfoGenerator <classes directory>}
 */
public class ModelInfoGenerator {

	private static final int DEFAULT_STRING_LENGTH = 200;
	private static final int MAX_NESTING = 8;

	private final File dir;
	private final Map<String, Class> model = new TreeMap<>();
	private final Map<String, Set<String>> descendents = new TreeMap<>();
	private final Map<String, Set<String>> associations = new TreeMap<>();

	public ModelInfoGenerator(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		ModelInfoGenerator generator = new ModelInfoGenerator(new File(args[0]));
		generator.generate();
		System.out.println(generator.model.size() + " ClassInfo files written to " + args[0]);
	}

	public void generate() throws IOException {
		List<String> names = new ArrayList<>();
		scan(dir, "", names);
		ClassLoader loader = ModelInfoGenerator.class.getClassLoader();
		for (String name : names) {
			try {
				Class c = Class.forName(name, false, loader);
				if (isModel(c)) {
					model.put(name, c);
				}
			} catch (ClassNotFoundException | LinkageError e) {
				System.err.println("Skipped " + name + ": " + e);
			}
		}

		Map<String, Set<String>> packages = new TreeMap<>();
		for (Class c : model.values()) {
			ClassInfo info = buildInfo(c);
			write(info);
			add(packages, c.getPackage().getName(), c.getSimpleName());
		}
		writeRegistry("modelRegistry.properties", packages);
		writeRegistry("descendentRegistry.properties", descendents);
		writeRegistry("associationRegistry.properties", associations);
	}

	private static void scan(File d, String pkg, List<String> names) {
		File[] files = d.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String n = f.getName();
			if (f.isDirectory()) {
				scan(f, pkg + n + ".", names);
			} else if (n.endsWith(".class") && n.indexOf('$') < 0) {
				names.add(pkg + n.substring(0, n.length() - ".class".length()));
			}
		}
	}

	private static boolean isModel(Class c) {
		String name = c.getName();
		if (!(name.startsWith("wt.") || name.startsWith("com.ptc.") || name.startsWith("com.infoengine."))
				|| c.getSimpleName().startsWith("_") || c.isAnnotation() || c.isEnum()) {
			return false;
		}
		return ObjectMappable.class.isAssignableFrom(c) || c == WTReference.class
				|| (DatastoreArray.class.isAssignableFrom(c) && !c.isInterface())
				|| c.isAnnotationPresent(GenAsPersistable.class)
				|| c.isAnnotationPresent(GenAsBinaryLink.class) || c.isAnnotationPresent(GenAsObjectMappable.class);
	}

	private ClassInfo buildInfo(Class c) {
		String name = c.getName();
		if (DatastoreArray.class.isAssignableFrom(c)) {
			return arrayInfo(c);
		}
		String parent = null;
		Set<String> interfaces = new LinkedHashSet<>();
		if (c.isInterface()) {
			addInterfaces(interfaces, c.getInterfaces());
		} else {
			Class s = c;
			do {
				addInterfaces(interfaces, s.getInterfaces());
				s = s.getSuperclass();
			} while (s != null && !model.containsKey(s.getName()));
			if (s != null) {
				parent = s.getName();
				add(descendents, parent, name);
			}
		}
		for (String i : interfaces) {
			add(descendents, i, name);
		}

		boolean concrete = !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
		boolean persistable = Persistable.class.isAssignableFrom(c);
		GeneratedProperty[] properties = properties(c);
		List<AttributeDescriptor> constrained = constrainedAttributes(c, properties);
		constrained.addAll(derivedAttributes(c));
		AttributeDescriptor[] attributes = new AttributeDescriptor[properties.length + constrained.size()];
		List<ColumnDescriptor> columns = new ArrayList<>();
		Set<String> written = new LinkedHashSet<>();
		if (concrete && persistable) {
			writtenColumns(c, columns, written);
		} else if (persistable) {
			commonColumns(c, columns, written);
		}
		for (int i = 0; i < properties.length; i++) {
			attributes[i] = attribute(properties[i]);
			ColumnDescriptor column = column(properties[i]);
			if (column != null && !written.contains(column.getName())) {
				columns.add(column);
			}
		}
		for (int i = 0; i < constrained.size(); i++) {
			attributes[properties.length + i] = constrained.get(i);
		}

		BaseTableInfo table = new BaseTableInfo(tableName(c), null, null, null, new String[0], new String[0],
				columns.toArray(new ColumnDescriptor[columns.size()]), new HashMap<String, List<ColumnDescriptor>>());
		DatabaseInfo dbInfo = new DatabaseInfo(c.getPackage().getName(), table, null, false);
		String[] interfaceNames = interfaces.toArray(new String[interfaces.size()]);
		String concreteName = concrete ? name : null;
		DatastoreElementType elementType = persistable ? DatastoreElementType.TABLE : null;

		String[] icons = icons(c);
		ClassInfo info;
		GeneratedRole[] roles = BinaryLink.class.isAssignableFrom(c) ? roles(c) : null;
		String[][] accessorRoles = c.isInterface() && roles == null && BinaryLink.class.isAssignableFrom(c) ? interfaceRoles(c) : null;
		if (BinaryLink.class.isAssignableFrom(c) && (!c.isInterface() || roles != null || accessorRoles != null)) {
			String[] reference = null;
			RoleDescriptor roleA;
			RoleDescriptor roleB;
			if (roles != null) {
				roleA = role(roles[0], name);
				roleB = role(roles[1], name);
				if (!c.isInterface() && model.containsKey(roles[0].type().getName()) && model.containsKey(roles[1].type().getName())) {
					add(associations, roles[0].type().getName(), name);
					add(associations, roles[1].type().getName(), name);
				}
			} else {
				String[][] named = c.isInterface() ? accessorRoles : namedRoles(c);
				reference = c.isInterface() ? null : foreignKeyReference(c, named);
				roleA = new RoleDescriptor(named[0][0], name, named[0][1], (reference != null && reference[0].equals(named[0][0])) ? 1
						: RoleDescriptor.UNBOUNDED, true, true, false, true, false);
				roleB = new RoleDescriptor(named[1][0], name, named[1][1], (reference != null && reference[0].equals(named[1][0])) ? 1
						: RoleDescriptor.UNBOUNDED, true, true, false, true, false);
				if (!c.isInterface() && !named[0][1].equals(Persistable.class.getName()) && !named[1][1].equals(Persistable.class.getName())) {
					add(associations, named[0][1], name);
					add(associations, named[1][1], name);
				}
			}
			info = new LinkInfo(interfaceNames, parent, name, concreteName, dbInfo, persistable, attributes, icons[0], icons[1],
					true, elementType, null, false, null, roleA, roleB, true, false, properties.length > 0);
			if (reference != null) {
				((LinkInfo) info).setReference(reference[0], reference[1]);
			}
		} else {
			info = new ClassInfo(interfaceNames, parent, name, concreteName, dbInfo, persistable, attributes, icons[0],
					icons[1], true, elementType, null, false, null);
		}
		table.setOwner(info);
		return info;
	}

	private static ClassInfo arrayInfo(Class c) {
		String objectName = c.getSimpleName().replaceAll("(?<=[a-z0-9])(?=[A-Z])", "_").toUpperCase();
		HashMap<String, Object> values = new HashMap<>();
		values.put("ObjectName", objectName);
		for (Type t : c.getGenericInterfaces()) {
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == DatastoreArray.class) {
				values.put("ArrayType", ((Class) ((ParameterizedType) t).getActualTypeArguments()[0]).getName());
			}
		}
		BaseTableInfo table = new BaseTableInfo(objectName, null, null, null, new String[0], new String[0],
				new ColumnDescriptor[0], new HashMap<String, List<ColumnDescriptor>>());
		ClassInfo info = new ClassInfo(new String[0], null, c.getName(), c.getName(),
				new DatabaseInfo(c.getPackage().getName(), table, null, false), false, new AttributeDescriptor[0], null,
				null, false, DatastoreElementType.ARRAY, null, false, values);
		table.setOwner(info);
		return info;
	}

	private void addInterfaces(Set<String> result, Class[] interfaces) {
		for (Class i : interfaces) {
			if (model.containsKey(i.getName())) {
				result.add(i.getName());
			} else {
				addInterfaces(result, i.getInterfaces());
			}
		}
	}

	private static GeneratedProperty[] properties(Class c) {
		GenAsPersistable p = (GenAsPersistable) c.getAnnotation(GenAsPersistable.class);
		if (p != null) {
			return p.properties();
		}
		GenAsBinaryLink l = (GenAsBinaryLink) c.getAnnotation(GenAsBinaryLink.class);
		if (l != null) {
			return l.properties();
		}
		GenAsObjectMappable m = (GenAsObjectMappable) c.getAnnotation(GenAsObjectMappable.class);
		if (m != null) {
			return m.properties();
		}
		return new GeneratedProperty[0];
	}

	/**
	 * @return an attribute for each field of the class or its generated half whose type is narrower
	 *         than the property its getter answers in the class or its interfaces (e.g. the range of
	 *         an effectivity, the start of a range), constrained to the field's type, and for each
	 *         unmodeled String or enumerated type field (stored as a string), with the default
	 *         length as its upper limit.
	 */
	private static List<AttributeDescriptor> constrainedAttributes(Class c, GeneratedProperty[] properties) {
		List<AttributeDescriptor> result = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		for (GeneratedProperty property : properties) {
			names.add(property.name());
		}
		Set<Class> types = new LinkedHashSet<>();
		for (Class s = c; s != null; s = s.getSuperclass()) {
			types.add(s);
			allInterfaces(s, types);
		}
		for (Class s = c; s != null && (s == c || s.getSimpleName().startsWith("_")); s = s.getSuperclass()) {
			for (Field f : s.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || !names.add(f.getName())) {
					continue;
				}
				String getter = WTStringUtilities.getterName(f.getName());
				Class declared = null;
				for (Class t : types) {
					try {
						Class returned = t.getDeclaredMethod(getter).getReturnType();
						if (declared == null || returned.isAssignableFrom(declared)) {
							declared = returned;
						}
					} catch (NoSuchMethodException | LinkageError e) {
					}
				}
				if (declared != null && declared != f.getType() && declared.isInterface()
						&& declared.isAssignableFrom(f.getType())) {
					result.add(new AttributeDescriptor(f.getName(), declared.getName(), false, null, true, null, null,
							false, true, null, null, null, f.getType().getName(), null, null, true, false, null));
				} else if (f.getType() == String.class || EnumeratedType.class.isAssignableFrom(f.getType())) {
					result.add(new AttributeDescriptor(f.getName(), f.getType().getName(), false, null, true, null, null,
							false, true, null, null, DEFAULT_STRING_LENGTH, null, null, null, true, false, null));
				}
			}
		}
		return result;
	}

	private static List<AttributeDescriptor> derivedAttributes(Class c) {
		GenAsPersistable p = (GenAsPersistable) c.getAnnotation(GenAsPersistable.class);
		GenAsBinaryLink l = (GenAsBinaryLink) c.getAnnotation(GenAsBinaryLink.class);
		List<AttributeDescriptor> result = new ArrayList<>();
		for (GeneratedForeignKey key : (p != null) ? p.foreignKeys() : (l != null) ? l.foreignKeys() : new GeneratedForeignKey[0]) {
			for (ForeignKeyRole role : key.foreignKeyRole()) {
				try {
					Class declared = c.getMethod(WTStringUtilities.getterName(role.name())).getReturnType();
					if (declared != role.type() && declared.isAssignableFrom(role.type())) {
						result.add(new AttributeDescriptor(role.name(), declared.getName(), false, null, true, null, null, false, true,
								null, null, null, role.type().getName(), null, null, true, false, null));
					}
				} catch (NoSuchMethodException e) {
				}
			}
		}
		for (DerivedProperty d : (p != null) ? p.derivedProperties() : (l != null) ? l.derivedProperties() : new DerivedProperty[0]) {
			if (d.derivedFrom().indexOf('>') > 0) {
				result.add(new AttributeDescriptor(d.name(), d.type().getName(), true, d.derivedFrom(), true, null, null, false, true, null,
						null, null, null, null, null, true, false, null));
			}
		}
		return result;
	}

	private static void allInterfaces(Class c, Set<Class> result) {
		for (Class i : c.getInterfaces()) {
			if (result.add(i)) {
				allInterfaces(i, result);
			}
		}
	}

	/**
	 * @return the standard and open icon of the class's own model, null where it names none (the class then
	 *         takes its parent's)
	 */
	private static String[] icons(Class c) {
		IconProperties[] icons = new IconProperties[0];
		GenAsPersistable p = (GenAsPersistable) c.getAnnotation(GenAsPersistable.class);
		GenAsBinaryLink l = (GenAsBinaryLink) c.getAnnotation(GenAsBinaryLink.class);
		GenAsObjectMappable m = (GenAsObjectMappable) c.getAnnotation(GenAsObjectMappable.class);
		if (p != null) {
			icons = p.iconProperties();
		} else if (l != null) {
			icons = l.iconProperties();
		} else if (m != null) {
			icons = m.iconProperties();
		}
		if (icons.length == 0) {
			return new String[2];
		}
		return new String[] { icons[0].standardIcon().isEmpty() ? null : icons[0].standardIcon(),
				icons[0].openIcon().isEmpty() ? null : icons[0].openIcon() };
	}

	private static String tableName(Class c) {
		TableProperties[] tables = new TableProperties[0];
		GenAsPersistable p = (GenAsPersistable) c.getAnnotation(GenAsPersistable.class);
		GenAsBinaryLink l = (GenAsBinaryLink) c.getAnnotation(GenAsBinaryLink.class);
		if (p != null) {
			tables = p.tableProperties();
		} else if (l != null) {
			tables = l.tableProperties();
		}
		if (tables.length > 0 && tables[0].tableName().length() > 0) {
			return tables[0].tableName();
		}
		return c.getSimpleName();
	}

	/**
	 * @return the roles A and B of the link, from its own model or the nearest link class above it
	 *         that declares them, or null when none does.
	 */
	private static GeneratedRole[] roles(Class c) {
		for (Class s = c; s != null; s = s.getSuperclass()) {
			GenAsBinaryLink l = (GenAsBinaryLink) s.getAnnotation(GenAsBinaryLink.class);
			if (l != null && l.roleA().length > 0 && l.roleB().length > 0) {
				return new GeneratedRole[] { l.roleA()[0], l.roleB()[0] };
			}
		}
		return null;
	}

	/**
	 * @return name and type of the roles A and B of a link interface from its two getters of
	 *         persistable types, in the order the links implementing it give their roles; null when
	 *         it declares not two or no link implementing it names them.
	 */
	private String[][] interfaceRoles(Class c) {
		List<String[]> roles = new ArrayList<>();
		for (Method m : c.getDeclaredMethods()) {
			String n = m.getName();
			if (m.getParameterCount() == 0 && n.startsWith("get") && n.length() > 3 && Modifier.isAbstract(m.getModifiers())
					&& Persistable.class.isAssignableFrom(m.getReturnType())) {
				roles.add(new String[] { Introspector.decapitalize(n.substring(3)), m.getReturnType().getName() });
			}
		}
		if (roles.size() != 2) {
			return null;
		}
		for (Class d : model.values()) {
			if (c.isAssignableFrom(d) && !d.isInterface()) {
				GeneratedRole[] generated = roles(d);
				String first = generated != null ? generated[0].name() : namedRoles(d)[0][0];
				if (first.equals(roles.get(1)[0])) {
					roles.add(roles.remove(0));
				}
				if (first.equals(roles.get(0)[0])) {
					return roles.toArray(new String[2][]);
				}
			}
		}
		return null;
	}

	/**
	 * @return name and type of the roles A and B of a link whose model is generated: the two
	 *         {@code *_ROLE} constants of the class and its generated half, each typed by the
	 *         getter of the role; where they declare none, those of their interfaces (as
	 *         FolderMembership's folder and member) of Persistable, so the link adds no association;
	 *         roleAObject and roleBObject of Persistable when there are not two.
	 */
	private String[][] namedRoles(Class c) {
		List<String> names = new ArrayList<>();
		boolean inherited = false;
		for (int pass = 0; pass < 2 && names.isEmpty(); pass++) {
			inherited = pass == 1;
			for (Class s = c; s != null && (s == c || s.getSimpleName().startsWith("_")); s = s.getSuperclass()) {
				for (Class declaring : (pass == 0) ? new Class[] { s } : s.getInterfaces()) {
					for (Field f : declaring.getDeclaredFields()) {
						if (f.getName().endsWith("_ROLE") && f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
							try {
								f.setAccessible(true);
								names.add((String) f.get(null));
							} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
								System.err.println("Skipped " + c.getName() + "." + f.getName() + ": " + e);
							}
						}
					}
				}
			}
		}
		if (names.size() != 2) {
			return new String[][] { { "roleAObject", Persistable.class.getName() },
					{ "roleBObject", Persistable.class.getName() } };
		}
		String[][] roles = new String[2][];
		for (int i = 0; i < 2; i++) {
			String roleName = names.get(i);
			String type = Persistable.class.getName();
			String property = roleName;
			if (property.startsWith("the") && property.length() > 3 && Character.isUpperCase(property.charAt(3))) {
				property = property.substring(3);
			}
			try {
				Class returned = c.getMethod(WTStringUtilities.getterName(property)).getReturnType();
				if (model.containsKey(returned.getName()) && !inherited) {
					type = returned.getName();
				}
			} catch (NoSuchMethodException | LinkageError e) {
			}
			roles[i] = new String[] { roleName, type };
		}
		return roles;
	}

	/**
	 * @return for a foreign-key link, the name of the role whose reference the other role's class
	 *         holds (the class has a getter of {@code <role>Reference}) and the reference's type.
	 */
	private static String[] foreignKeyReference(Class c, String[][] roles) {
		for (int i = 0; ForeignKeyLink.class.isAssignableFrom(c) && i < 2; i++) {
			try {
				Class reference = Class.forName(roles[1 - i][1], false, ModelInfoGenerator.class.getClassLoader())
						.getMethod(WTStringUtilities.getterName(roles[i][0] + "Reference")).getReturnType();
				return new String[] { roles[i][0], reference.getName() };
			} catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
			}
		}
		return null;
	}

	private static RoleDescriptor role(GeneratedRole role, String linkClassname) {
		Cardinality cardinality = role.cardinality();
		return new RoleDescriptor(role.name(), linkClassname, role.type().getName(),
				cardinality == Cardinality.ONE ? 1 : RoleDescriptor.UNBOUNDED, cardinality == Cardinality.MANY, true,
				false, role.owner(), false);
	}

	private static AttributeDescriptor attribute(GeneratedProperty property) {
		PropertyConstraints constraints = property.constraints().length > 0 ? property.constraints()[0] : null;
		boolean required = constraints != null && constraints.required();
		String stringCase = null;
		String changeable = null;
		Integer lowerLimit = null;
		Integer upperLimit = null;
		if (constraints != null) {
			if (constraints.stringCase() == StringCase.UPPER_CASE) {
				stringCase = StringCase.UPPER_CASE.name();
			}
			if (constraints.changeable() != com.ptc.windchill.annotations.metadata.Changeable.CHANGEABLE) {
				changeable = constraints.changeable().name();
			}
			if (constraints.lowerLimit() >= 0) {
				lowerLimit = constraints.lowerLimit();
			}
			if (constraints.upperLimit() >= 0) {
				upperLimit = constraints.upperLimit();
			}
		}
		if (upperLimit == null && (property.type() == String.class || EnumeratedType.class.isAssignableFrom(property.type()))) {
			upperLimit = DEFAULT_STRING_LENGTH;
		}
		Object initialValue = property.initialValue().length() > 0 ? property.initialValue() : null;
		Integer sqlType = sqlType(property.type());
		return new AttributeDescriptor(property.name(), property.type().getName(), false, null, true, stringCase,
				initialValue, required, true, changeable, lowerLimit, upperLimit, null, null, null, true,
				sqlType != null, sqlType);
	}

	private static ColumnDescriptor column(GeneratedProperty property) {
		Integer sqlType = sqlType(property.type());
		if (sqlType == null) {
			return null;
		}
		PropertyConstraints constraints = property.constraints().length > 0 ? property.constraints()[0] : null;
		int length = 0;
		if (sqlType == Types.VARCHAR) {
			length = (constraints != null && constraints.upperLimit() > 0) ? constraints.upperLimit()
					: DEFAULT_STRING_LENGTH;
		}
		boolean required = constraints != null && constraints.required();
		return new ColumnDescriptor(property.name(), property.type().getName(),
				SQLPersistenceMap.columnName(property.name()), sqlType, length, required, false, false, true,
				null, null);
	}

	/**
	 * Adds every column a new instance of the class writes to the persistence engine (its own
	 * attributes, thePersistInfo, the role references of a link, ...), each column named as the
	 * engine names it.
	 */
	private static boolean writtenColumns(Class c, List<ColumnDescriptor> columns, Set<String> written) {
		try {
			SQLPersistenceMap.newInstance(c).writeExternal(recorder(null, columns, written));
			return true;
		} catch (SQLException | DatastoreException | RuntimeException | LinkageError e) {
			System.err.println("Skipped columns of " + c.getName() + ": " + e);
			return false;
		}
	}

	/**
	 * Adds the columns that every concrete class of the model below the abstract class or interface
	 * writes.
	 */
	private void commonColumns(Class c, List<ColumnDescriptor> columns, Set<String> written) {
		boolean first = true;
		for (Class d : model.values()) {
			if (c.isAssignableFrom(d) && !d.isInterface() && !Modifier.isAbstract(d.getModifiers())) {
				List<ColumnDescriptor> own = new ArrayList<>();
				Set<String> ownWritten = new LinkedHashSet<>();
				if (!writtenColumns(d, own, ownWritten)) {
					continue;
				}
				if (first) {
					columns.addAll(own);
					written.addAll(ownWritten);
					first = false;
				} else {
					columns.removeIf(column -> !ownWritten.contains(column.getName()));
					written.retainAll(ownWritten);
				}
			}
		}
	}

	private static PersistentStoreIfc recorder(String prefix, List<ColumnDescriptor> columns, Set<String> written) {
		return (PersistentStoreIfc) Proxy.newProxyInstance(ModelInfoGenerator.class.getClassLoader(),
				new Class[] { PersistentStoreIfc.class }, (proxy, method, args) -> {
					String path = (prefix == null) ? (String) args[0] : prefix + '.' + args[0];
					if (method.getName().equals("writeObject")) {
						Class type = (Class) args[2];
						if (args[1] != null || (type != null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())
								&& path.split("\\.").length < MAX_NESTING)) {
							ObjectMappable value = (args[1] != null) ? (ObjectMappable) args[1] : SQLPersistenceMap.newInstance(type);
							value.writeExternal(recorder(path, columns, written));
						}
					} else if (method.getName().startsWith("set") && written.add(path)) {
						Integer sqlType = sqlType(method.getParameterTypes()[1]);
						if (sqlType != null) {
							columns.add(new ColumnDescriptor(path, method.getParameterTypes()[1].getName(),
									SQLPersistenceMap.columnName(path), sqlType,
									(sqlType == Types.VARCHAR) ? DEFAULT_STRING_LENGTH : 0, false, false, false, true,
									null, null));
						}
					}
					return null;
				});
	}

	private static Integer sqlType(Class type) {
		if (type == String.class) {
			return Types.VARCHAR;
		} else if (type == int.class || type == Integer.class || type == short.class || type == Short.class) {
			return Types.INTEGER;
		} else if (type == long.class || type == Long.class) {
			return Types.BIGINT;
		} else if (type == boolean.class || type == Boolean.class) {
			return Types.BIT;
		} else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return Types.DOUBLE;
		} else if (type == java.sql.Timestamp.class) {
			return Types.TIMESTAMP;
		}
		return null;
	}

	private static void add(Map<String, Set<String>> registry, String key, String value) {
		Set<String> values = registry.get(key);
		if (values == null) {
			values = new TreeSet<>();
			registry.put(key, values);
		}
		values.add(value);
	}

	private void write(ClassInfo info) throws IOException {
		File file = new File(dir, info.getClassname().replace('.', File.separatorChar) + '.'
				+ WTIntrospector.INFO_EXTENSION);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(info);
		}
	}

	private void writeRegistry(String name, Map<String, Set<String>> registry) throws IOException {
		try (PrintWriter out = new PrintWriter(new File(dir, name), "UTF-8")) {
			for (Map.Entry<String, Set<String>> entry : registry.entrySet()) {
				out.println(entry.getKey() + "=" + String.join(",", entry.getValue()));
			}
		}
	}
}
