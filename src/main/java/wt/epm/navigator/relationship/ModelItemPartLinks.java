/*
 * Defines a navigator relationship between model items or CAD documents and parts. The constructor
 * checks that the seed and other-side classes are an allowed pair. constructHandler creates a
 * Handler, whose constructor builds one NavigatorQuery over ModelItemPartLink rows. The query
 * places the SEED and OTHERSIDE aliases on the part end or the CAD end, depending on those
 * classes. The query is wrapped in a ConfigurationHandler, which does the actual processing.
 */
package wt.epm.navigator.relationship;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.build.BuildSource;
import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.query.AbstractRelationshipHandler;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.FromClass;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.fc.Persistable;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;

public class ModelItemPartLinks extends Relationship {
	/**
	 * validate throws IllegalArgumentException for a disallowed pair, so a built instance always
	 * holds a checked pair; for example (EPMDocument, WTPart) passes.
	 */
	public ModelItemPartLinks(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
		super(seedClass, otherSideClass);
		validate();
	}

	/**
	 * The copy skips validation and relies on the source instance having passed it at its own
	 * construction.
	 */
	protected ModelItemPartLinks(ModelItemPartLinks mipLinks) {
		super(mipLinks);
	}

	@Override
	public ModelItemPartLinks duplicate() {
		return new ModelItemPartLinks(this);
	}

	@Override
	public RelationshipHandler constructHandler(Selector selector) throws WTException {
		return new Handler(this, selector);
	}

	@Override
	protected List<? extends Object[]> process(ExecutionContext context) throws WTException {
		return super.process(context);
	}

	/**
	 * The checks use isAssignableFrom, so subclasses of each listed type match. A class matching
	 * both branches gets the first branch's set. The result is never empty, because an empty set
	 * throws instead.
	 */
	protected static Set<Class<? extends Persistable>> getOtherSideClasses(Class<? extends Persistable> seedClass) {
		Set<Class<? extends Persistable>> otherSideClasses = new HashSet<Class<? extends Persistable>>();

		if (isModelItem(seedClass) || isEPMDocument(seedClass)) {
			otherSideClasses.add(WTPart.class);
			otherSideClasses.add(WTPartMaster.class);
		}
		else if (isWTPart(seedClass) || isWTPartMaster(seedClass)) {
			otherSideClasses.add(BuildSource.class);
		}

		if (otherSideClasses.isEmpty()) {
			throw new IllegalArgumentException("ERROR: " + seedClass.getName() + " is not a valid seed class for " + ModelItemPartLinks.class.getName());
		}

		return otherSideClasses;
	}

	private void validate() {
		validate(this.getSeedClass(), this.getOtherSideClass());
	}

	/**
	 * An other-side class is accepted when any allowed class is that class or one of its
	 * supertypes; the loop stops at the first such match.
	 */
	protected static void validate(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
		Set<Class<? extends Persistable>> allowedClasses = getOtherSideClasses(seedClass);

		boolean validClassFound = false;

		for (Class<? extends Persistable> allowedClass : allowedClasses) {
			validClassFound = allowedClass.isAssignableFrom(otherSideClass);

			if (validClassFound) break;
		}

		if (!(validClassFound)) {
			throw new IllegalArgumentException("ERROR: " + otherSideClass.getName() + " is NOT a valid other side class for " + seedClass.getName());
		}
	}

	protected static boolean isEPMDocument(Class<? extends Persistable> pClass) {
		return EPMDocument.class.isAssignableFrom(pClass);
	}

	protected static boolean isWTPart(Class<? extends Persistable> pClass) {
		return WTPart.class.isAssignableFrom(pClass);
	}

	protected static boolean isWTPartMaster(Class<? extends Persistable> pClass) {
		return WTPartMaster.class.isAssignableFrom(pClass);
	}

	protected static boolean isModelItem(Class<? extends Persistable> pClass) {
		return ModelItem.class.isAssignableFrom(pClass);
	}

	/**
	 * The query is assembled once in the constructor and reused by every process call.
	 */
	public static class Handler extends AbstractRelationshipHandler {
		private ConfigurationHandler modelItemPartHandler;

		public Handler(ModelItemPartLinks mipLinks, Selector selector) throws WTException {
			super(mipLinks, selector);
			modelItemPartHandler = constructModelItemPartHandler(mipLinks, selector);
		}

		private ConfigurationHandler constructModelItemPartHandler(ModelItemPartLinks mipLinks, Selector selector) throws WTException {
			Class<? extends Persistable> seedClass = mipLinks.getSeedClass();
			Class<? extends Persistable> otherSideClass = mipLinks.getOtherSideClass();

			NavigatorQuery query = new NavigatorQuery();

			FromClass epmDoc = null;
			FromClass part;
			FromClass mItem;

			// A part or part-master seed takes the SEED alias on the part end; any other seed
			// leaves the part end to the other-side class.
			if (ModelItemPartLinks.isWTPart(seedClass) || ModelItemPartLinks.isWTPartMaster(seedClass)) {
				part = query.newFromClass(ClassAlias.SEED, seedClass, FromClass.Type.OPTIONAL);
			}
			else {
				part = query.newFromClass(ClassAlias.OTHERSIDE, otherSideClass, FromClass.Type.OPTIONAL);
			}

			// Only the link is REQUIRED; the part, model item and document ends are OPTIONAL.
			FromClass link = query.newFromClass(ClassAlias.LINK, ModelItemPartLink.class, FromClass.Type.REQUIRED);

			// When either side is a model item, it joins the link directly and no document or
			// containment class enters the query.
			if (ModelItemPartLinks.isModelItem(seedClass) || ModelItemPartLinks.isModelItem(otherSideClass)) {
				if (ModelItemPartLinks.isModelItem(seedClass)) {
					mItem = query.newFromClass(ClassAlias.SEED, seedClass, FromClass.Type.OPTIONAL);
				}
				else {
					mItem = query.newFromClass(ClassAlias.OTHERSIDE, otherSideClass, FromClass.Type.OPTIONAL);
				}
				query.join(mItem, link, part);
			}
			else {
				// Otherwise the model item gets a private alias, so it is joined but carries
				// neither the seed nor the other-side role.
				mItem = query.newFromClass(createPrivateAlias("MODEL_ITEM", "MI"), ModelItem.class, FromClass.Type.OPTIONAL);

				if (ModelItemPartLinks.isEPMDocument(seedClass)) {
					epmDoc = query.newFromClass(ClassAlias.SEED, seedClass, FromClass.Type.OPTIONAL);
				}
				else {
					epmDoc = query.newFromClass(ClassAlias.OTHERSIDE, otherSideClass, FromClass.Type.OPTIONAL);
				}

				FromClass modelItemContainedIn = query.newFromClass(createPrivateAlias("MI_CI", "CI"), ModelItemContainedIn.class, FromClass.Type.REQUIRED);

				// The document reaches the link only through ModelItemContainedIn, and the model
				// item is tied to the same link separately.
				query.join(epmDoc, modelItemContainedIn, link, part);
				query.join(mItem, link);
			}

			// The relationship's filters and the caller's selector are applied after all joins are
			// set up. The relationship's configuration is handed to the ConfigurationHandler.
			query.addFilters(mipLinks.getFilters());
			query.setSelector(selector);
			return new ConfigurationHandler(query, mipLinks.getConfiguration());
		}

		@Override
		public <T extends ResultCollector> T process(SeedSource source, T collector) throws WTException {
			return modelItemPartHandler.process(source, collector);
		}
	}
}
