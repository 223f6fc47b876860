/*
 * Navigates build associations from a seed class to an other-side class by running up to three
 * separate sub-queries against EPMBuildHistory links and chaining their results into one
 * collector. The relationship holds the two classes, filters, configuration and the
 * navigate-via-model-items flag. constructHandler passes that flag into a Handler, which decides
 * at construction which sub-handlers to build, based on whether either class is a ModelItem or an
 * EPMDocument. Handler.process then runs each built sub-handler in a fixed order, feeding the
 * collector returned by one into the next.
 */
package wt.epm.navigator.relationship;

import wt.build.BuildSource;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildHistory;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.navigator.ClassAlias;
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
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * This relationship represents the build associations (build histories) between
 * EPMDocuments and ModelItems, as linked by EPMBuildHistories.
 * <p>
 * 
 * The build histories between EPMDocuments or between ModelItems are queried
 * against EPMBuildHistory links. When navigating via ModelItems, the ModelItems
 * contained ({@link ModelItemContainedIn}) in an EPMDocument are joined as well.
 * <p>
 * 
 * Each applicable sub-query is executed separately.
 * 
 * @see Relationship
 */
public class BuildHistories extends Relationship {

	/**
	 * navigate via otherside ModelItems for EPMDocument to EPMDocument
	 * relationships
	 */
	private boolean navigateViaModelItems = false;

	public BuildHistories(Class<? extends Persistable> seedClass) {
		// The other-side class is derived from the seed class by BuildRules before the two-class
		// constructor checks the pair.
		this(seedClass, BuildRules.getOtherSideClass(seedClass));
	}

	public BuildHistories(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
		super(seedClass, otherSideClass);
		// validate reads the classes back through the getters, so it must run after super has
		// stored them.
		validate();
	}

	protected BuildHistories(BuildHistories o) {
		super(o);
		// Used by duplicate; only the model-item flag is copied here, on top of what the
		// superclass copy constructor takes over.
		this.navigateViaModelItems = o.navigateViaModelItems;
	}

	@Override
	public BuildHistories duplicate() {
		return new BuildHistories(this);
	}

	public void setNavigateViaModelItems(boolean navigateViaModelItems) {
		this.navigateViaModelItems = navigateViaModelItems;
	}

	private void validate() {
		BuildRules.validate(getSeedClass(), getOtherSideClass());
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
		// The flag is read only at this point, so setNavigateViaModelItems must be called before
		// constructHandler for it to take effect.
		return new Handler(this, selector, navigateViaModelItems);
	}

	public static class Handler extends AbstractRelationshipHandler {

		private RelationshipHandler documentHandler;
		private RelationshipHandler modelItemHandler;
		private ConfigurationHandler documentViaModelItemHandler;

		protected Handler(BuildHistories relationship, Selector selector) throws WTException {
			// Without the flag, the document-via-model-item sub-query is never built.
			this(relationship, selector, false);
		}

		protected Handler(BuildHistories relationship, Selector selector, boolean navigateViaModelItems)
				throws WTException {
			super(relationship, selector);

			Class<? extends Persistable> seedClass = relationship.getSeedClass();
			Class<? extends Persistable> otherSideClass = relationship.getOtherSideClass();

			// The document path is built only when neither class is a ModelItem, and a BuildSource
			// other side is narrowed to EPMDocument. For example, with seed EPMDocument and other
			// side BuildSource, this branch builds a handler to EPMDocument, and the ModelItem
			// branch below is skipped because the seed is a document.
			if (!BuildRules.isModelItem(seedClass) && !BuildRules.isModelItem(otherSideClass)) {

				// (A) EPMDocument to EPMDocument
				//
				documentHandler = constructHandler(otherSideClass.equals(BuildSource.class) ? EPMDocument.class
						: otherSideClass);

				// (C) Navigate via otherSide ModelItems for EPMDocument to
				// EPMDocument relationships
				//
				if (navigateViaModelItems) {
					documentViaModelItemHandler = constructDocumentViaModelItemHandler(otherSideClass);
				}
			}

			// If BuildRules counts neither class as a ModelItem nor as an EPMDocument, both this
			// handler and the document handler above are built.
			if (!BuildRules.isEPMDocument(seedClass) && !BuildRules.isEPMDocument(otherSideClass)) {
				// (B) ModelItem to ModelItem
				//
				modelItemHandler = constructHandler(otherSideClass.equals(BuildSource.class) ? ModelItem.class
						: otherSideClass);
			}
		}

		RelationshipHandler constructHandler(Class<? extends Persistable> otherSideClass) throws WTException {

			BuildHistories relationship = (BuildHistories) getRelationship();

			// query against EPMBuildHistory for build histories
			LinkRelationship buildRelationship = new LinkRelationship(relationship.getSeedClass(), otherSideClass,
					EPMBuildHistory.class);
			// The sub-query copies this relationship's filters and configuration, so every path is
			// filtered the same way.
			buildRelationship.filterBy(relationship.getFilters());
			buildRelationship.setConfiguration(relationship.getConfiguration());

			return buildRelationship.constructHandler(getSelector());
		}

		/**
		 * Navigate via otherSide ModelItems for EPMDocument to EPMDocument
		 * relationships
		 */
		ConfigurationHandler constructDocumentViaModelItemHandler(Class<? extends Persistable> otherSideClass)
				throws WTException {

			BuildHistories relationship = (BuildHistories) getRelationship();
			Class<? extends Persistable> seedClass = relationship.getSeedClass();

			NavigatorQuery query = new NavigatorQuery();
			// The seed, model item and other side are optional from-classes, while the build
			// history and containment links are required, so each row needs both links to match.
			FromClass seedClassFrom = query.newFromClass(ClassAlias.SEED, seedClass, FromClass.Type.OPTIONAL);
			FromClass modelItemClassFrom = query.newFromClass(BuildLinks.MODEL_ITEM, ModelItem.class,
					FromClass.Type.OPTIONAL);
			FromClass buildHistoryClassFrom = query.newFromClass(ClassAlias.LINK, EPMBuildHistory.class,
					FromClass.Type.REQUIRED);
			FromClass otherSideClassFrom = query.newFromClass(ClassAlias.OTHERSIDE, otherSideClass,
					FromClass.Type.OPTIONAL);
			FromClass modelItemContainedInClassFrom = query.newFromClass(
					BuildHistories.createPrivateAlias("MI_CI", "CI"), ModelItemContainedIn.class,
					FromClass.Type.REQUIRED);

			// With a document seed, the build history ties the model item to the other side;
			// otherwise it ties the model item to the seed.
			if (BuildRules.isEPMDocument(seedClass)) {
				query.join(modelItemClassFrom, buildHistoryClassFrom, otherSideClassFrom);
			} else {
				query.join(modelItemClassFrom, buildHistoryClassFrom, seedClassFrom);
			}

			// The build history's role A must be the containment link's role B, the model item, so
			// the containment link's role A points to the document end chosen below.
			query.join(buildHistoryClassFrom, JoinAttribute.ROLE_A, modelItemContainedInClassFrom, JoinAttribute.ROLE_B);

			if (BuildRules.isEPMDocument(seedClass)) {
				query.join(modelItemContainedInClassFrom, JoinAttribute.ROLE_A, seedClassFrom, JoinAttribute.OBJECT);
			} else {
				query.join(modelItemContainedInClassFrom, JoinAttribute.ROLE_A, otherSideClassFrom,
						JoinAttribute.OBJECT);
			}

			// This query does not go through LinkRelationship, so the filters and selector are
			// attached directly.
			query.addFilters(relationship.getFilters());
			query.setSelector(getSelector());

			return new ConfigurationHandler(query, relationship.getConfiguration());
		}

		@Override
		public <T extends ResultCollector> T process(SeedSource seedSource, T resultCollector) throws WTException {

			// The handlers run in order: documents, then model items, then documents via model
			// items. Each receives the collector returned by the previous one, so results
			// accumulate, and any handler not built is skipped.
			if (documentHandler != null) {
				resultCollector = documentHandler.process(seedSource, resultCollector);
			}

			if (modelItemHandler != null) {
				resultCollector = modelItemHandler.process(seedSource, resultCollector);
			}

			if (documentViaModelItemHandler != null) {
				resultCollector = documentViaModelItemHandler.process(seedSource, resultCollector);
			}

			return resultCollector;

		}
	}
}
