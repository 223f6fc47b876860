package wt.epm.navigator.relationship;

import wt.build.BuildSource;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildRule;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.query.AbstractRelationshipHandler;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.FromClass;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.part.WTPart;
import wt.util.WTException;

/**
 * The build rules (EPMBuildRule) between the build sources, EPMDocuments and ModelItems, and the
 * parts they build. When navigating via ModelItems, the build rules of the ModelItems contained
 * in an EPMDocument ({@link ModelItemContainedIn}) count as the document's.
 */
public class BuildRules extends Relationship {

	private boolean navigateViaModelItems = false;

	public BuildRules(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
		super(seedClass, otherSideClass);
		validate(seedClass, otherSideClass);
	}

	protected BuildRules(BuildRules o) {
		super(o);
		this.navigateViaModelItems = o.navigateViaModelItems;
	}

	@Override
	public BuildRules duplicate() {
		return new BuildRules(this);
	}

	public void setNavigateViaModelItems(boolean navigateViaModelItems) {
		this.navigateViaModelItems = navigateViaModelItems;
	}

	public static boolean isEPMDocument(Class<?> c) {
		return EPMDocument.class.isAssignableFrom(c);
	}

	public static boolean isModelItem(Class<?> c) {
		return ModelItem.class.isAssignableFrom(c);
	}

	public static boolean isWTPart(Class<?> c) {
		return WTPart.class.isAssignableFrom(c);
	}

	/**
	 * @return the parts for a build source, the build sources for a part
	 */
	public static Class<? extends Persistable> getOtherSideClass(Class<? extends Persistable> seedClass) {
		return isWTPart(seedClass) ? BuildSource.class : WTPart.class;
	}

	/**
	 * Build links tie a build source (an EPMDocument, a ModelItem, or either) to a part.
	 * @throws IllegalArgumentException for any other pair
	 */
	public static void validate(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
		if (!(isWTPart(seedClass) && isBuildSource(otherSideClass)) && !(isBuildSource(seedClass) && isWTPart(otherSideClass))) {
			throw new IllegalArgumentException("No build links from " + seedClass.getName() + " to " + otherSideClass.getName());
		}
	}

	private static boolean isBuildSource(Class<?> c) {
		return c.equals(BuildSource.class) || isEPMDocument(c) || isModelItem(c);
	}

	@Override
	protected String optionsToString() {
		StringBuilder sb = new StringBuilder();
		String superOptions = super.optionsToString();
		if (!superOptions.isEmpty()) {
			sb.append(superOptions).append(", ");
		}
		sb.append("navigateViaModelItems=").append(navigateViaModelItems);
		return sb.toString();
	}

	@Override
	public RelationshipHandler constructHandler(Selector selector) throws WTException {
		return new Handler(this, selector, getLinkClass(), navigateViaModelItems);
	}

	protected Class<? extends BinaryLink> getLinkClass() {
		return EPMBuildRule.class;
	}

	/**
	 * Runs the links of a build link class in up to three queries into the same collector: from
	 * or to EPMDocuments (A), from or to ModelItems (B), and, when navigating via ModelItems,
	 * through the ModelItems an EPMDocument contains (C).
	 */
	static class Handler extends AbstractRelationshipHandler {
		private RelationshipHandler documentHandler;
		private RelationshipHandler modelItemHandler;
		private RelationshipHandler documentViaModelItemHandler;

		Handler(Relationship relationship, Selector selector, Class<? extends BinaryLink> linkClass, boolean navigateViaModelItems)
				throws WTException {
			super(relationship, selector);
			Class<? extends Persistable> seedClass = relationship.getSeedClass();
			Class<? extends Persistable> otherSideClass = relationship.getOtherSideClass();

			if (!isModelItem(seedClass) && !isModelItem(otherSideClass)) {
				documentHandler = constructHandler(linkClass, seedClass.equals(BuildSource.class) ? EPMDocument.class : seedClass,
						otherSideClass.equals(BuildSource.class) ? EPMDocument.class : otherSideClass);
				if (navigateViaModelItems) {
					documentViaModelItemHandler = constructViaModelItemHandler(linkClass, otherSideClass.equals(BuildSource.class) ? EPMDocument.class
							: otherSideClass);
				}
			}
			if (!isEPMDocument(seedClass) && !isEPMDocument(otherSideClass)) {
				modelItemHandler = constructHandler(linkClass, seedClass.equals(BuildSource.class) ? ModelItem.class : seedClass,
						otherSideClass.equals(BuildSource.class) ? ModelItem.class : otherSideClass);
			}
		}

		private RelationshipHandler constructHandler(Class<? extends BinaryLink> linkClass, Class<? extends Persistable> seedClass,
				Class<? extends Persistable> otherSideClass) throws WTException {
			LinkRelationship links = new LinkRelationship(seedClass, otherSideClass, linkClass);
			links.filterBy(((BuildRules) getRelationship()).getFilters());
			links.setConfiguration(getRelationship().getConfiguration());
			return links.constructHandler(getSelector());
		}

		private RelationshipHandler constructViaModelItemHandler(Class<? extends BinaryLink> linkClass,
				Class<? extends Persistable> otherSideClass) throws WTException {
			Class<? extends Persistable> seedClass = getRelationship().getSeedClass();
			boolean documentSeed = isEPMDocument(seedClass);
			NavigatorQuery query = new NavigatorQuery();
			FromClass seedFrom = query.newFromClass(ClassAlias.SEED, seedClass, FromClass.Type.OPTIONAL);
			FromClass modelItemFrom = query.newFromClass(BuildLinks.MODEL_ITEM, ModelItem.class, FromClass.Type.OPTIONAL);
			FromClass linkFrom = query.newFromClass(ClassAlias.LINK, linkClass, FromClass.Type.REQUIRED);
			FromClass otherSideFrom = query.newFromClass(ClassAlias.OTHERSIDE, otherSideClass, FromClass.Type.REQUIRED);
			FromClass containedInFrom = query.newFromClass(createPrivateAlias("MI_CI", "CI"), ModelItemContainedIn.class,
					FromClass.Type.REQUIRED);

			LinkRelationship.Handler.join(query, linkFrom, true, modelItemFrom);
			LinkRelationship.Handler.join(query, linkFrom, false, documentSeed ? otherSideFrom : seedFrom);
			LinkRelationship.Handler.join(query, containedInFrom, false, modelItemFrom);
			LinkRelationship.Handler.join(query, containedInFrom, true, documentSeed ? seedFrom : otherSideFrom);

			query.addFilters(((BuildRules) getRelationship()).getFilters());
			query.setSelector(getSelector());
			final ConfigurationHandler handler = new ConfigurationHandler(query, getRelationship().getConfiguration());
			return new AbstractRelationshipHandler(getRelationship(), getSelector()) {
				public <T extends ResultCollector> T process(SeedSource seedSource, T resultCollector) throws WTException {
					return handler.process(seedSource, resultCollector);
				}
			};
		}

		@Override
		public <T extends ResultCollector> T process(SeedSource seedSource, T resultCollector) throws WTException {
			SeedSource documentSeeds = seedsOf(seedSource, EPMDocument.class);
			if (documentHandler != null && documentSeeds != null) {
				resultCollector = documentHandler.process(documentSeeds, resultCollector);
			}
			SeedSource modelItemSeeds = seedsOf(seedSource, ModelItem.class);
			if (modelItemHandler != null && modelItemSeeds != null) {
				resultCollector = modelItemHandler.process(modelItemSeeds, resultCollector);
			}
			if (documentViaModelItemHandler != null) {
				resultCollector = documentViaModelItemHandler.process(seedSource, resultCollector);
			}
			return resultCollector;
		}

		/**
		 * A generic build source seed class leaves each handler only the seeds of its own class, or null when it has none.
		 */
		private SeedSource seedsOf(SeedSource seedSource, Class<? extends Persistable> seedClass) throws WTException {
			if (!getRelationship().getSeedClass().equals(BuildSource.class)) {
				return seedSource;
			}
			WTCollection seeds = seedSource.getSeeds().subCollection(seedClass, true);
			return seeds.isEmpty() ? null : new CollectionSeedSource(seeds);
		}
	}
}
