package wt.epm.navigator.relationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.doc.WTDocument;
import wt.doc.WTDocumentUsageLink;
import wt.epm.EPMDocument;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.query.AbstractRelationshipHandler;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The objects a document depends on: for a CAD document the documents of its member and reference
 * links, for a document those of its usage links, each iteration picked by the configuration.
 */
public class DocCentricDependents extends Relationship {

	public DocCentricDependents(Configuration configuration) {
		super(Persistable.class, Persistable.class);
		setConfiguration(configuration);
	}

	protected DocCentricDependents(DocCentricDependents another) {
		super(another);
	}

	@Override
	public DocCentricDependents duplicate() {
		return new DocCentricDependents(this);
	}

	/**
	 * @return for each seed class the dependency link classes followed from it
	 */
	protected Map<Class<? extends Persistable>, Class<? extends BinaryLink>[]> getDependencyLinks() {
		Map<Class<? extends Persistable>, Class<? extends BinaryLink>[]> links = new LinkedHashMap<Class<? extends Persistable>, Class<? extends BinaryLink>[]>();
		links.put(EPMDocument.class, new Class[] { EPMMemberLink.class, EPMReferenceLink.class });
		links.put(WTDocument.class, new Class[] { WTDocumentUsageLink.class });
		return links;
	}

	@Override
	public RelationshipHandler constructHandler(Selector selector) throws WTException {
		return new Handler(this, selector);
	}

	public static class Handler extends AbstractRelationshipHandler {
		private final List<Class<? extends Persistable>> seedClasses = new ArrayList<Class<? extends Persistable>>();
		private final List<RelationshipHandler> handlers = new ArrayList<RelationshipHandler>();

		public Handler(DocCentricDependents relationship, Selector selector) throws WTException {
			super(relationship, selector);
			for (Map.Entry<Class<? extends Persistable>, Class<? extends BinaryLink>[]> entry : relationship.getDependencyLinks().entrySet()) {
				for (Class<? extends BinaryLink> linkClass : entry.getValue()) {
					LinkRelationship links = new LinkRelationship(entry.getKey(), entry.getKey(), linkClass);
					links.setConfiguration(relationship.getConfiguration());
					links.filterBy(relationship.getFilters());
					seedClasses.add(entry.getKey());
					handlers.add(links.constructHandler(selector));
				}
			}
		}

		@Override
		public <T extends ResultCollector> T process(SeedSource seedSource, T resultCollector) throws WTException {
			WTCollection seeds = seedSource.getSeeds();
			for (int i = 0; i < handlers.size(); i++) {
				WTCollection classSeeds = seeds.subCollection(seedClasses.get(i));
				if (!classSeeds.isEmpty()) {
					resultCollector = handlers.get(i).process(new CollectionSeedSource(classSeeds), resultCollector);
				}
			}
			return resultCollector;
		}
	}
}
