package wt.epm.navigator.relationship;

import java.util.List;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.EPMNavigatorException;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.query.AbstractRelationshipHandler;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.FromClass;
import wt.epm.navigator.query.JoinAttribute;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.navigator.query.StandardJoinAttribute;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionToVersionLink;

/**
 * Navigates the links of one link class from the objects of one of its roles to those of the
 * other; the seed class may stand at either role. A role held as a version reference leads to
 * every iteration of the version, unless a configuration picks some.
 */
public class LinkRelationship extends Relationship {
	private Class<? extends BinaryLink> linkClass;

	public LinkRelationship(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass,
			Class<? extends BinaryLink> linkClass) {
		super(seedClass, otherSideClass);
		this.linkClass = linkClass;
	}

	protected LinkRelationship(LinkRelationship another) {
		super(another);
		this.linkClass = another.linkClass;
	}

	public Relationship duplicate() {
		return new LinkRelationship(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected List<Object[]> process(ExecutionContext context) throws WTException {
		return (List<Object[]>) super.process(context);
	}

	public Class<? extends BinaryLink> getLinkClass() {
		return linkClass;
	}

	/**
	 * @return whether the seeds stand at role A of the links, null to tell by the classes of the
	 *         roles
	 */
	protected Boolean isSeedAtRoleA() {
		return null;
	}

	@Override
	public RelationshipHandler constructHandler(Selector selector) throws WTException {
		return new Handler(this, selector);
	}

	@Override
	protected String optionsToString() {
		return "link=" + linkClass.getName();
	}

	public static class Handler extends AbstractRelationshipHandler {
		private ConfigurationHandler configurationHandler;

		public Handler(LinkRelationship relationship, Selector selector) throws WTException {
			super(relationship, selector);

			Class<? extends Persistable> seedClass = relationship.getSeedClass();
			Class<? extends Persistable> otherSideClass = relationship.getOtherSideClass();
			Class<? extends BinaryLink> linkClass = relationship.getLinkClass();

			boolean seedIsRoleA;
			if (relationship.isSeedAtRoleA() != null) {
				seedIsRoleA = relationship.isSeedAtRoleA().booleanValue();
			} else if (fits(linkClass, true, seedClass) && fits(linkClass, false, otherSideClass)) {
				seedIsRoleA = true;
			} else if (fits(linkClass, false, seedClass) && fits(linkClass, true, otherSideClass)) {
				seedIsRoleA = false;
			} else {
				throw new EPMNavigatorException("Cannot navigate " + linkClass.getName() + " from " + seedClass.getName()
						+ " to " + otherSideClass.getName() + ".");
			}

			NavigatorQuery query = new NavigatorQuery();
			FromClass seedFrom = query.newFromClass(ClassAlias.SEED, seedClass, FromClass.Type.OPTIONAL);
			FromClass linkFrom = query.newFromClass(ClassAlias.LINK, linkClass, FromClass.Type.REQUIRED);
			FromClass otherSideFrom = query.newFromClass(ClassAlias.OTHERSIDE, otherSideClass, FromClass.Type.REQUIRED);
			join(query, linkFrom, seedIsRoleA, seedFrom);
			join(query, linkFrom, !seedIsRoleA, otherSideFrom);

			query.addFilters(relationship.getFilters());
			query.setSelector(selector);
			configurationHandler = new ConfigurationHandler(query, relationship.getConfiguration());
		}

		private static boolean fits(Class<? extends BinaryLink> linkClass, boolean roleA, Class<? extends Persistable> c)
				throws WTException {
			Class<? extends Persistable> role = NavigatorUtils.getRoleClass(linkClass, roleA);
			return role.isAssignableFrom(c) || c.isAssignableFrom(role) || NavigatorUtils.isMasterOf(role, c);
		}

		/**
		 * Joins a role of the link to the class: a role held as a version reference to the branch
		 * of the class's iterations.
		 */
		static void join(NavigatorQuery query, FromClass linkFrom, boolean roleA, FromClass from)
				throws WTException {
			Class<? extends Persistable> linkClass = linkFrom.getObjectClass();
			String versionRole = null;
			if (VersionToVersionLink.class.isAssignableFrom(linkClass)) {
				versionRole = roleA ? "roleAObjectRef.key" : "roleBObjectRef.key";
			} else if (!roleA && ObjectToVersionLink.class.isAssignableFrom(linkClass)) {
				versionRole = "roleBVersionRef.key";
			}
			if (versionRole != null && Iterated.class.isAssignableFrom(from.getObjectClass())) {
				query.join(from, new BranchAttribute("iterationInfo"), linkFrom, new BranchAttribute(versionRole));
				return;
			}
			StandardJoinAttribute role = roleA ? StandardJoinAttribute.ROLE_A : StandardJoinAttribute.ROLE_B;
			JoinAttribute attribute = role.getMatchingAttribute(linkFrom, from);
			if (attribute == null) {
				throw new EPMNavigatorException("Cannot join " + linkFrom.getAliasName() + " to " + from.getAliasName() + ".");
			}
			query.join(from, attribute, linkFrom, role);
		}

		private static class BranchAttribute implements JoinAttribute {
			private final String key;

			BranchAttribute(String key) {
				this.key = key;
			}

			public String getPOMAttribute(FromClass fromClass) {
				return key + ".branchId";
			}

			public String getPOMClassNameAttribute(FromClass fromClass) {
				return key + ".classname";
			}
		}

		@Override
		public <T extends ResultCollector> T process(SeedSource seedSource, T resultCollector) throws WTException {
			return configurationHandler.process(seedSource, resultCollector);
		}
	}
}
