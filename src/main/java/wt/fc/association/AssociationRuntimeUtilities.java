/*
 * Works out, for a persistable class, which link roles take part in runtime referential integrity,
 * and builds the queries that find their role players. Owner and non-owner role lists come from a
 * recursive walk of the BinaryLink class tree, filtered by valid class, reference constraints and
 * property-configured constraints, and are memoized per class name in two synchronized maps.
 * Cascade maps collect the concrete classes under the cascading roles of a link class.
 * buildRoleSpec turns roles and ids into one query, or a UNION ALL of per-target-class queries
 * from buildComponentRoleSpec, skipping links whose tables are empty.
 * isRuntimeReferentialIntegrityProcessingRequired combines the list and cascade checks.
 */
package wt.fc.association;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.dataservice.DatastoreAssociationUtilities;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.ClassJoinCondition;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.pom.EmptyTableManager;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Helper methods supporting runtime referential integrity.
 */
public class AssociationRuntimeUtilities {
	
	/**
	 * Debug output traces entry and exit of list and query building; trace output follows each
	 * role examined during the hierarchy walk.
	 */
	private static final Logger LOGGER = LogR.getLogger("wt.fc.refIntegrity");


	/**
	 * This method builds a list of non-owner, runtime referential integrity supporting role descriptors that are allowed to reference or are currently referencing the class represented by
	 * <code>info</code>.
	 */
	public static List buildNonOwnerList(final ClassInfo info) throws WTException {
		// Same memoized walk as buildOwnerList but keeping roles not marked owner; the result may
		// be null when no role qualifies, and repeated calls for one class name return the same
		// cached list object.
		return buildOwnerList(info, false);
	}


	/**
	 * This method builds a list of owner, runtime referential integrity supporting role descriptors that are allowed to reference or are currently referencing the class represented by
	 * <code>info</code>.
	 */
	public static List buildOwnerList(final ClassInfo info) throws WTException {
		// Keeps only roles marked owner; the result is memoized in OWNER_CACHE, so later calls for
		// the same class name reuse the first computed list.
		return buildOwnerList(info, true);
	}


	private static List<RoleDescriptor> buildOwnerList(final ClassInfo info, final boolean filter) throws WTException {
		final String label = "buildOwnerList(ClassInfo,boolean) ";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enter " + label + Arrays.toString(new Object[] { info, new Boolean(filter) }));
		}

		// The filter flag picks both the cache and which roles survive, so owner and non-owner
		// results never share an entry.
		Map cache = filter ? OWNER_CACHE : NON_OWNER_CACHE;
		List results = null;
		final String key = info.getClassname();
		// containsKey, not a null check on get, is used because a class with no qualifying roles
		// is cached as null and must not be recomputed on every call.
		if (cache.containsKey(key)) {
			results = (List) cache.get(key);
		} else {
			results = _buildOwnerList(info, filter);
			cache.put(key, results);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Exit  " + label + results);
		}

		return results;
	}


	/**
	 * Starts at each direct subclass of BinaryLink and checks its role A, then its role B, each
	 * check recursing into that link's subclasses; the shared HashSet of keys drops a role reached
	 * twice. Returns null, never an empty list, when info is null or nothing qualifies, and list
	 * order follows HashSet iteration rather than the class tree.
	 */
	private static List<RoleDescriptor> _buildOwnerList(final ClassInfo info, final boolean filter) throws WTException {
		final String label = "_buildOwnerList(ClassInfo,boolean) ";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enter " + label + Arrays.toString(new Object[] { info, new Boolean(filter) }));
		}

		HashSet results = null;
		if (info != null) {
			final ClassInfo binaryLinkInfo = WTIntrospector.getClassInfo(BinaryLink.class);
			// The walk starts at the direct descendants of BinaryLink and recurses, so every link
			// class in the hierarchy is visited for both roles.
			final ClassInfo[] directDescendants = binaryLinkInfo.getDirectDescendentInfos();
			// A null descendant array is read as zero links, giving a null result.
			final int count = directDescendants == null ? 0 : directDescendants.length;
			for (int i = 0; i < count; ++i) {
				// The set is passed in and returned so the first qualifying role creates it and
				// later calls add to the same set.
				results = processOwnerList((LinkInfo) directDescendants[i], true, info, filter, results);
				results = processOwnerList((LinkInfo) directDescendants[i], false, info, filter, results);
			}
		}

		ArrayList list = null;
		if (results != null) {
			list = new ArrayList();
			final Iterator iterator = results.iterator();
			while (iterator.hasNext()) {
				list.add(((RoleDescriptorKey) iterator.next()).getRole());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Exit  " + label + list);
		}

		return list;
	}


	/**
	 * Decides for one link class and one side whether that role can reference targetInfo's class,
	 * and adds its key if the owner flag matches the filter. The allowed class starts as the
	 * role's declared valid class, is narrowed by the reference type's ConstrainedType, then by
	 * any configured constrained classes. Subclasses of the link are visited with the same side
	 * only while the role is still valid and its key is new.
	 */
	private static HashSet<RoleDescriptorKey> processOwnerList(final LinkInfo info, final boolean role, final ClassInfo targetInfo, final boolean filter,
			HashSet<RoleDescriptorKey> results) throws WTException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("processOwnerList(): link=" + info + " role=" + (role ? "A" : "B") + " target=" + targetInfo + " owner=" + filter);
		}

		// Links with schema referential integrity enabled are passed over together with all their
		// subclasses, since the recursion sits inside this branch.
		if (!DatastoreAssociationUtilities.isSchemaReferentialIntegrityEnabled(info)) {
			final RoleDescriptor roleDesc = role ? info.getRoleA() : info.getRoleB();
			// Keys compare by link class name plus role name, so the same role met along another
			// path is recognised as a duplicate.
			final RoleDescriptorKey key = new RoleDescriptorKey(roleDesc);

			Class referenceValidClass = null;
			// get the constrained type of the role's reference class, if it has one
			try {
				// A missing reference type, an unloadable ConstrainedType class or any WTException
				// here is only traced and leaves referenceValidClass null, so the declared valid
				// class is used unchanged.
				final Class clz = DatastoreAssociationUtilities.getReferenceType(info, roleDesc.getName());
				if (clz != null) {
					final ClassInfo classInfo = WTIntrospector.getClassInfo(clz);
					// The ConstrainedType value of the reference class's object property is read
					// as text and loaded as a class name.
					final Object constrainedType = classInfo.getPropertyDescriptor("object").getValue("ConstrainedType");
					if (constrainedType != null) {
						referenceValidClass = Class.forName(constrainedType.toString());
					}
				}
			} catch (ClassNotFoundException e) {
				LOGGER.trace("processOwnerList() link=" + info, e);
			} catch (WTException e) {
				LOGGER.trace("processOwnerList() link=" + info, e);
			}

			Class validClass = roleDesc.getValidClass();
			// Narrowing applies only when the constrained type is the declared class or a subclass
			// of it: with a declared Number and a constrained Integer, validClass becomes Integer
			// and a Long target no longer matches; an unrelated constrained type is ignored.
			if ((referenceValidClass != null) && validClass.isAssignableFrom(referenceValidClass)) {
				validClass = referenceValidClass;
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("processOwnerList() checking role: key=" + key + " validClass=" + validClass + " owner=" + roleDesc.isOwner() + " referenceValidClass=" + referenceValidClass);
			}

			// check if role is still valid and owner if required by filter
			boolean valid = validClass.isAssignableFrom(targetInfo.getBusinessClass());

			// check to see if also constrained by LinkRole constraints
			if (valid) {
				// Configured constraints can only narrow further: with none configured the class
				// check stands, otherwise the target must be assignable to at least one listed
				// class.
				final Class[] constrainedClasses = getLinkRoleConstrainedClasses(info, role);
				final int count = constrainedClasses == null ? 0 : constrainedClasses.length;
				if (count > 0) {
					boolean constrainedValid = false;
					for (int index = 0; index < count; ++index) {
						Class clz = constrainedClasses[index];
						if (clz.isAssignableFrom(targetInfo.getBusinessClass())) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("processOwnerList() checking constrained still valid: key=" + key + " constrainedClass=" + clz + " target=" + targetInfo.getBusinessClass());
							}
							constrainedValid = true;
							break;
						}
					}
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("processOwnerList() checking constrained still valid: key=" + key + " valid=" + constrainedValid + " target=" + targetInfo.getBusinessClass() + " constrainedClasses="
								+ Arrays.toString(constrainedClasses));
					}
					valid = constrainedValid;
				}
			}

			// Descent stops at an invalid role or a key already collected, so the subtree below a
			// role that fails the class checks is never examined.
			if (valid && ((results == null) || !results.contains(key))) {
				// Abstract or non-persistable links add nothing themselves but still lead the walk
				// on to their subclasses.
				if (info.isConcrete() && info.isPersistable()) {
					final boolean owner = roleDesc.isOwner();
					// Equivalent to filter == owner: true keeps owner roles, false keeps the rest.
					if ((filter && owner) || (!filter && !owner)) {
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("processOwnerList() adding role: key=" + key);
						}
						if (results == null) {
							results = new HashSet();
						}
						results.add(key);
					}
				}

				final ClassInfo[] directDescendantInfos = info.getDirectDescendentInfos();
				final int count = directDescendantInfos == null ? 0 : directDescendantInfos.length;
				for (int i = 0; i < count; ++i) {
					results = processOwnerList((LinkInfo) directDescendantInfos[i], role, targetInfo, filter, results);
				}
			}
		}

		return results;
	}


	/**
	 * Reads the property wt.pom.refIntegrity.roleConstrainedClasses.roleA.<link class name> (or
	 * roleB) from DBProperties, a comma-separated list of class names. Returns null when the
	 * property is missing or blank, and also, after logging an error, when any listed class fails
	 * to load or the properties cannot be read, so one failing entry removes every constraint for
	 * that role. Example: role B of link x.y.L with value "p.Q,p.R" gives the classes p.Q and p.R.
	 */
	private static Class[] getLinkRoleConstrainedClasses(final LinkInfo info, final boolean role) throws WTException {
		final String classname = info.getClassname();

		// build key to search for classes
		final StringBuilder buffer = new StringBuilder();
		buffer.append("wt.pom.refIntegrity.roleConstrainedClasses.");
		buffer.append("role").append(role ? "A" : "B").append(".").append(classname);

		Class[] results = null;
		try {
			final DBProperties dbProperties = DBProperties.getDBProperties();
			// A missing property defaults to the empty string, and trimming makes a
			// whitespace-only value count as unset.
			final String value = dbProperties.getProperty(buffer.toString(), "").trim();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getLinkRoleConstrainedClasses(): key=" + buffer + " value=" + value);
			}
			if (value.length() > 0) {
				final String[] classes = value.split(",");
				results = new Class[classes.length];
				for (int i = 0; i < classes.length; ++i) {
					results[i] = Class.forName(classes[i]);
				}
			}
		} catch (ClassNotFoundException e) {
			LOGGER.error("Cannot load link role constrained class for key: " + buffer, e);
			results = null;
		} catch (IOException e) {
			LOGGER.error("Cannot load link role constrained class for key: " + buffer, e);
			results = null;
		}

		return results;
	}


	/**
	 * This method builds a map of runtime referential integrity role descriptor keys to class info lists of persistables that depend upon (are in the target role) the <code>info</code> representing the
	 * role player.
	 */
	public static Map buildCascadeMap(final ClassInfo info) throws WTException {
		// Only link classes give a map; each side marked cascade maps its RoleDescriptorKey to the
		// concrete classes under its valid class that lack schema referential integrity. Returns
		// null, not an empty map, when info is not a LinkInfo, no side cascades or no class is
		// found; its keys are of the kind buildRoleSpec accepts in roles and looks up in
		// roleClassInfos.
		Map results = null;
		if (info instanceof LinkInfo) {
			final RoleDescriptor roleA = ((LinkInfo) info).getRoleA();
			if (roleA.isCascade()) {
				List l = buildDescendentRuntimeReferentialIntegrityClassInfos(roleA.getValidClassInfo(), null);
				if ((l != null) && (l.size() > 0)) {
					results = new HashMap();
					results.put(new RoleDescriptorKey(roleA), l);
				}
			}
			final RoleDescriptor roleB = ((LinkInfo) info).getRoleB();
			if (roleB.isCascade()) {
				List l = buildDescendentRuntimeReferentialIntegrityClassInfos(roleB.getValidClassInfo(), null);
				if ((l != null) && (l.size() > 0)) {
					if (results == null) {
						results = new HashMap();
					}
					results.put(new RoleDescriptorKey(roleB), l);
				}
			}
		}

		return results;
	}


	/**
	 * Preorder walk: a class with schema referential integrity enabled cuts off its whole subtree,
	 * while abstract classes add nothing but are still descended into. The list is created lazily,
	 * so the result is null when nothing concrete is found.
	 */
	private static List buildDescendentRuntimeReferentialIntegrityClassInfos(final ClassInfo info, List results) throws WTException {
		if (!DatastoreAssociationUtilities.isSchemaReferentialIntegrityEnabled(info)) {
			if (info.isConcrete()) {
				if (results == null) {
					results = new ArrayList();
				}
				results.add(info);
			}

			final ClassInfo[] directDescendantInfos = info.getDirectDescendentInfos();
			final int count = directDescendantInfos == null ? 0 : directDescendantInfos.length;
			for (int i = 0; i < count; ++i) {
				results = buildDescendentRuntimeReferentialIntegrityClassInfos(directDescendantInfos[i], results);
			}
		}

		return results;
	}


	/**
	 * This method builds a query spec to return all (class name, oid) pairs for role players under the given <code>roles</code> whose ids are in <code>oids</code>, using the target class infos given
	 * by <code>roleClassInfos</code>.
	 */
	public static StatementSpec buildRoleSpec(final long[] oids, final Collection roles, final Map roleClassInfos, final boolean includeLinkClass, final boolean matchLinkOid,
			final ClassInfo valueLinkClassInfo) throws WTException {
		// Each role, given as a RoleDescriptor or a RoleDescriptorKey, contributes one component
		// query per target class, or a single one when the reference is an ObjectReference or a
		// value link is given. A single component is returned as is; several are joined with UNION
		// ALL. The result is null when roles or oids are null or empty, or every role's link table
		// is empty.
		final String label = "buildRoleSpec(long[],Collection,Map,boolean,boolean,ClassInfo) ";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enter  " + label + Arrays.toString(new Object[] { Arrays.toString(oids), roles, roleClassInfos, new Boolean(includeLinkClass), new Boolean(matchLinkOid), valueLinkClassInfo }));
		}

		CompoundQuerySpec compoundSpec = null;
		QuerySpec spec1 = null;

		final int numRoles = roles == null ? 0 : roles.size();
		final int numOids = oids == null ? 0 : oids.length;
		if ((numRoles > 0) && (numOids > 0)) {
			final Iterator iterator = roles.iterator();
			Object roleKey;
			while (iterator.hasNext()) {
				roleKey = iterator.next();
				final RoleDescriptor role = roleKey instanceof RoleDescriptor ? (RoleDescriptor) roleKey : ((RoleDescriptorKey) roleKey).getRole();

				final LinkInfo linkInfo = role.getLinkInfo();
				// The emptiness check names the link class when links have their own table,
				// otherwise the valid class of the role opposite the link's reference role.
				String linkName = linkInfo.isLinkTable() ? linkInfo.getClassname() : linkInfo.getRole(linkInfo.getReferenceName()).getOtherRole().getValidClass().getName();
				final boolean emptyTable = EmptyTableManager.getEmptyTableManager().isTableEmpty(linkName);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("buildRoleSpec checking empty table: link=" + linkName + " empty=" + emptyTable);
				}
				// Empty tables are skipped so no component is built for a role that cannot match
				// any rows.
				if (emptyTable) {
					continue;
				}

				// WTReference stays the containing class when getReferenceType throws
				// WTIntrospectionException.
				Class containingClass = WTReference.class;
				try {
					containingClass = DatastoreAssociationUtilities.getReferenceType(role.getLinkInfo(), role.getName());
				} catch (WTIntrospectionException e) {
					// ignore and use default value
				}
				final ClassInfo roleClassInfo = role.getValidClassInfo();
				// The lookup uses the original element, so roleClassInfos keys must equal the
				// elements of roles; RoleDescriptorKey equality is by link class name and role
				// name.
				final List targetClassInfos = roleClassInfos == null ? null : (List) roleClassInfos.get(roleKey);
				// Example: a non-ObjectReference reference with no value link and three target
				// infos gives three components; an ObjectReference reference gives one, since the
				// link row already holds the player's classname and id.
				final int targetClassInfoNumber = ObjectReference.class.isAssignableFrom(containingClass) || (valueLinkClassInfo != null) ? 1 : targetClassInfos == null ? 1 : targetClassInfos.size();
				String[] targetClassnames = null;
				// With a value link the names stay null, because buildComponentRoleSpec then
				// matches the single value link class name instead of an IN list.
				if (valueLinkClassInfo == null) {
					if (targetClassInfos == null) {
						final ArrayList clzNames = new ArrayList();
						// Without target infos, the role's class and all its concrete descendants
						// form the IN list of accepted classnames.
						if (roleClassInfo.isConcrete()) {
							clzNames.add(roleClassInfo.getClassname());
						}

						final ClassInfo[] descendantClassInfos = roleClassInfo.getDescendentInfos();
						final int descendantNumber = descendantClassInfos == null ? 0 : descendantClassInfos.length;
						for (int index = 0; index < descendantNumber; ++index) {
							if (descendantClassInfos[index].isConcrete()) {
								clzNames.add(descendantClassInfos[index].getClassname());
							}
						}
						targetClassnames = (String[]) (String[]) clzNames.toArray(new String[clzNames.size()]);
					} else {
						targetClassnames = new String[targetClassInfos.size()];
						for (int index = 0; index < targetClassnames.length; ++index) {
							targetClassnames[index] = ((ClassInfo) targetClassInfos.get(index)).getClassname();
						}
					}
				}

				for (int index = 0; index < targetClassInfoNumber; ++index) {
					// Each component targets the i-th target info's business class, or the role's
					// own valid class when no list was given.
					final QuerySpec componentSpec = buildComponentRoleSpec(oids, role, containingClass, (targetClassInfos == null ? roleClassInfo : (ClassInfo) targetClassInfos.get(index)).getBusinessClass(), targetClassnames,
							includeLinkClass, matchLinkOid, valueLinkClassInfo);

					if (spec1 == null) {
						spec1 = componentSpec;
					} else {
						if (compoundSpec == null) {
							// the compound spec is only created once a second component is found
							compoundSpec = new CompoundQuerySpec();
							try {
								// UNION ALL keeps duplicate rows from different components; a
								// vetoed setter is rethrown as WTException.
								compoundSpec.setSetOperator(SetOperator.UNION_ALL);
							} catch (WTPropertyVetoException _ex) {
								throw new WTException(_ex);
							}
							compoundSpec.addComponent(spec1);
						}
						compoundSpec.addComponent(componentSpec);
					}
				}
			}
		}

		// The result is null, the lone QuerySpec, or the compound spec.
		final StatementSpec result = compoundSpec == null ? spec1 : compoundSpec;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Exit  " + label + result);
		}

		return result;
	}


	/**
	 * This method builds a query spec to return all (class name, oid) pairs for role players for a single role instance.
	 */
	public static QuerySpec buildComponentRoleSpec(final long[] oids, final RoleDescriptor role, final Class containingClass, final Class targetClass, final String[] targetClassnames,
			final boolean includeLinkClass, final boolean matchLinkOid, final ClassInfo valueLinkClassInfo) throws WTException {
		final String label = "buildComponentRoleSpec(long[],RoleDescriptor,Class,Class,String[],boolean,boolean,ClassInfo) ";

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enter " + label + Arrays.toString(new Object[] { Arrays.toString(oids), role, containingClass, targetClass, Arrays.toString(targetClassnames), new Boolean(includeLinkClass), new Boolean(matchLinkOid), valueLinkClassInfo }));
		}

		final LinkInfo linkInfo = role.getLinkInfo();
		final Class linkClass = linkInfo.getBusinessClass();
		// The side of the role picks the roleAObjectRef or roleBObjectRef columns of the link.
		final boolean isSideA = linkInfo.isRoleA(role.getName());

		final QuerySpec spec = new QuerySpec();

		final ClassTableExpression linkClassExpression = new ClassTableExpression(linkClass);
		// Omit linkClass' descendants.
		linkClassExpression.setDescendantsIncluded(false);
		// The returned from-index ties the later selects, the join and the where clause to this
		// table.
		final int linkClassIndex = spec.appendFrom(linkClassExpression);
		final int[] linkClassIndexes = new int[] { linkClassIndex };

		final ClassAttribute linkClassOidAttribute = new ClassAttribute(linkClass, "thePersistInfo.theObjectIdentifier.id");
		final ClassAttribute linkClassRoleClassnameAttribute = new ClassAttribute(linkClass, isSideA ? "roleAObjectRef.key.classname" : "roleBObjectRef.key.classname");

		ClassAttribute targetClassClassnameAttribute = null;
		ClassAttribute targetClassOidAttribute;
		int targetClassIndex;
		// No second table or join is needed here: the player's id and classname come from the
		// link's own reference columns, and the target index is the link index.
		if (ObjectReference.class.isAssignableFrom(containingClass)) { // link table
			// Use linkClass for target class.
			targetClassOidAttribute = new ClassAttribute(linkClass, isSideA ? "roleAObjectRef.key.id" : "roleBObjectRef.key.id");
			targetClassClassnameAttribute = linkClassRoleClassnameAttribute;
			targetClassIndex = linkClassIndex;
		} else {
			if (valueLinkClassInfo == null) {
				// Use targetClass for target class.
				targetClassIndex = spec.appendClassList(targetClass, false);
			} else {
				// Use valueLinkClassInfo for target class.
				ClassTableExpression valueLinkClassTableExpression = new ClassTableExpression(valueLinkClassInfo.getBusinessClass());
				// Omit descendants.
				valueLinkClassTableExpression.setDescendantsIncluded(false);
				targetClassIndex = spec.appendFrom(valueLinkClassTableExpression);
			}

			// Joins the link's role, by role name, to whichever table was appended as the target.
			final ClassJoinCondition join = new ClassJoinCondition(linkClassIndex, role.getName(), targetClassIndex);
			((QuerySpecStatementBuilder) spec.getStatementBuilder()).appendCondition(join);

			targetClassClassnameAttribute = new ClassAttribute(targetClass, "thePersistInfo.theObjectIdentifier.classname");
			targetClassOidAttribute = new ClassAttribute(targetClass, "thePersistInfo.theObjectIdentifier.id");
		}

		// Reusing linkClassIndexes when target and link are one table keeps the selects pointing
		// at a single from entry.
		final int[] targetClassIndexes = targetClassIndex == linkClassIndex ? linkClassIndexes : new int[] { targetClassIndex };
		// Each row is (player classname, player id), followed by (link class name constant, link
		// id) when includeLinkClass is set.
		spec.appendSelect(targetClassClassnameAttribute, targetClassIndexes, false);
		spec.appendSelect(targetClassOidAttribute, targetClassIndexes, false);

		if (includeLinkClass) {
			spec.appendSelect(new ConstantExpression(linkClass.getName()), false);
			spec.appendSelect(linkClassOidAttribute, linkClassIndexes, false);
		}

		final CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);

		if (valueLinkClassInfo == null) {
			// Restricts rows to links whose role reference names one of the accepted classes; with
			// a value link only its class name is accepted.
			final SearchCondition classnameCondition = new SearchCondition(linkClassRoleClassnameAttribute, "IN", new ArrayExpression(targetClassnames));
			where.append(classnameCondition);
		} else {
			final SearchCondition classnameCondition = new SearchCondition(linkClassRoleClassnameAttribute, "=", new ConstantExpression(valueLinkClassInfo.getClassname()));
			where.append(classnameCondition);
		}

		// matchLinkOid decides what the ids mean: with oids {101, 102} and matchLinkOid true only
		// links 101 and 102 are returned; with false, only rows whose role player id is 101 or
		// 102.
		final SearchCondition oidCondition = new SearchCondition(matchLinkOid ? linkClassOidAttribute : targetClassOidAttribute, "IN", new ArrayExpression(oids));
		where.append(oidCondition);

		// The where clause's table indexes follow the oid column choice, naming the link table
		// twice when matching link ids.
		spec.appendWhere(where, new int[] { linkClassIndex, matchLinkOid ? linkClassIndex : targetClassIndex });

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Exit  " + label + spec);
		}

		return spec;
	}


	/**
	 * Checks in order and stops at the first hit: owner roles with a non-empty link table,
	 * non-owner roles with a non-empty link table, then any cascade map; the cascade check does
	 * not look at table contents.
	 */
	public static boolean isRuntimeReferentialIntegrityProcessingRequired(final ClassInfo info) throws WTException {
		boolean results = filterEmpty(buildOwnerList(info)) != null;
		if (!results) {
			results = filterEmpty(buildNonOwnerList(info)) != null;
		}
		if (!results) {
			results = buildCascadeMap(info) != null;
		}

		return results;
	}


	/**
	 * True when the class has at least one role on the other side of some link; a null info or a
	 * null role array gives false.
	 */
	public static boolean isRoleParticipant(final ClassInfo info) throws WTException {
		int count = 0;
		if (info != null) {
			final RoleDescriptor[] otherSideRoles = info.getOtherSideRoles();
			if (otherSideRoles != null) {
				count = otherSideRoles.length;
			}
		}

		return count > 0;
	}


	/**
	 * This value denotes the index into the persistable id array for the linked identifier.
	 */
	public static final int OWNED_LINK_QUERY_LINK_OID_INDEX = 1;

	/**
	 * This value denotes the number of of ids needed for an owned link identifier query.
	 */
	public static final int OWNED_LINK_QUERY_OID_COUNT = 2;

	/**
	 * This value denotes the index into the persistable id array for the controlling role.
	 */
	public static final int OWNED_LINK_QUERY_ROLE_OID_INDEX = 0;

	/**
	 * This value denotes the number of of ids needed for a cascade identifier query.
	 */
	public static final int CASCADE_ROLE_QUERY_OID_COUNT = 1;

	/**
	 * This value denotes the index into the persistable id array for the controlling role.
	 */
	public static final int CASCADE_ROLE_QUERY_ROLE_OID_INDEX = 0;

	/**
	 * Per-class-name memo of role lists for buildOwnerList, owner and non-owner kept apart; null
	 * values mark classes with no qualifying roles, and nothing in this class removes entries.
	 */
	private static final Map<String, List<RoleDescriptor>> OWNER_CACHE;
	private static final Map<String, List<RoleDescriptor>> NON_OWNER_CACHE;
	static {
		// The synchronized wrappers make each single get, put or containsKey call atomic.
		OWNER_CACHE = Collections.synchronizedMap(new HashMap<>());
		NON_OWNER_CACHE = Collections.synchronizedMap(new HashMap<>());
	}


	/**
	 * Keeps descriptors whose link table is not empty and returns null rather than an empty list
	 * when none remain, which is what the != null tests in
	 * isRuntimeReferentialIntegrityProcessingRequired depend on.
	 */
	private static List<RoleDescriptor> filterEmpty(final List<RoleDescriptor> roleDescriptors) throws WTException {
		ArrayList results = null;
		final int descNumber = roleDescriptors == null ? 0 : roleDescriptors.size();
		for (int index = 0; index < descNumber; ++index) {
			final RoleDescriptor desc = roleDescriptors.get(index);
			LinkInfo linkInfo = desc.getLinkInfo();
			final boolean emptyTable = EmptyTableManager.getEmptyTableManager().isTableEmpty(linkInfo);
			if (!emptyTable) {
				if (results == null) {
					results = new ArrayList();
				}
				results.add(desc);
			}
		}

		return results;
	}


	/**
	 * A role's identity is the string "<link class name>:<role name>", e.g. "x.y.L:r"; hashCode
	 * and equals both use it, so HashSet and HashMap treat separately built keys for the same role
	 * as one.
	 */
	private static class RoleDescriptorKey {
		private RoleDescriptor role;
		private String key;

		public RoleDescriptorKey(final RoleDescriptor role) throws WTException {
			this.role = role;
			String classname = role.getLinkInfo().getClassname();
			StringBuffer buffer = new StringBuffer(classname.length() + 16);
			buffer.append(classname).append(':').append(role.getName());
			this.key = buffer.toString();
		}


		public RoleDescriptor getRole() {
			return this.role;
		}


		public int hashCode() {
			return this.key.hashCode();
		}


		/**
		 * Null or a non-key object gives false; otherwise the same instance or an equal key string
		 * gives true.
		 */
		public boolean equals(final Object object) {
			boolean results = false;

			if (object != null) {
				results = this == object;
				if (!results && (object instanceof RoleDescriptorKey)) {
					results = this.key.equals(((RoleDescriptorKey) object).key);
				}
			}

			return results;
		}


		public String toString() {
			return this.key;
		}
	}

}
