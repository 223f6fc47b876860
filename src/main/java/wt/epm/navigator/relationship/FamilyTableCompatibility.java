package wt.epm.navigator.relationship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.familytable.CompatibleFamilyTables;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.EPMNavigatorException;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.query.Query;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.QueryKey;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainer;
import wt.util.WTException;

/**
 * A {@link wt.epm.navigator.Relationship Relationship} that is able to provide
 * the information about Family Table compatibility. It can be used for two
 * purposes: first to calculate compatibility between existing Family Tables and
 * then to predict compatibility of one Family Table with others that can be
 * created.
 * <p>
 * This {@link Relationship} selects its attributes on the seed side.
 */
public class FamilyTableCompatibility extends Relationship {
	public enum Status {
		COMPATIBLE, INCOMPATIBLE, INCOMPATIBLE_WITH_WORKSPACE, INCOMPATIBLE_WITH_SEEDS
	}

	private EPMWorkspace workspace = null;
	private WTContainer container = null;

	public FamilyTableCompatibility() throws EPMNavigatorException {
		super(EPMDocument.class, EPMDocument.class);
	}

	/**
	 * Creates new {@link Relationship} and sets a {@link EPMWorkspace
	 * workspace} that will be used during execution.
	 */
	public FamilyTableCompatibility(EPMWorkspace workspace) throws EPMNavigatorException {
		this();
		this.workspace = workspace;
	}

	/**
	 * Creates new {@link Relationship} and sets a {@link WTContainer container}
	 * that will be used during execution.
	 */
	public FamilyTableCompatibility(WTContainer container) throws EPMNavigatorException {
		this();
		this.container = container;
	}

	protected FamilyTableCompatibility(FamilyTableCompatibility compatibility) {
		super(compatibility);

		workspace = compatibility.workspace;
		container = compatibility.container;
	}

	@Override
	public FamilyTableCompatibility duplicate() {
		return new FamilyTableCompatibility(this);
	}

	@Override
	protected Selector checkSelector(Selector selector) throws EPMNavigatorException {
		// The passed selector is ignored: every result row holds exactly the seed oid and its
		// compatibility status, matching the rows built in process.
		return new Selector().selectAttributes(ClassAlias.SEED, "oid", "%compatibility");
	}

	/**
	 * A workspace takes precedence; its container replaces any container passed directly.
	 */
	private WTContainer getContainer() {
		return workspace == null ? container : workspace.getContainer();
	}

	/**
	 * Calculates compatibility status for provided source. The source must be
	 * a {@link CollectionSeedSource}, otherwise {@link EPMNavigatorException}
	 * will be thrown.
	 */
	@Override
	protected List<? extends Object[]> process(ExecutionContext context) throws WTException {
		List list = new ArrayList();
		SeedSource seedSource = context.getSeedSource();

		if (!(seedSource instanceof CollectionSeedSource))
			throw new EPMNavigatorException("Family Table compatibility relationship supports only collection sources.");

		WTCollection seeds = ((CollectionSeedSource) seedSource).getSeeds();

		class Intersector {
			private WTSet set;

			public Intersector(WTCollection initial) {
				this.set = null == initial ? null : new WTHashSet(initial);
			}

			/**
			 * Removes each hit from the held set, so an element is reported by at most one call; a
			 * later collection sharing it gets an empty overlap for that element.
			 */
			public WTCollection intersect(WTCollection collection) {
				WTSet result = null;

				if ((null != set) && (set.size() > 0)) {
					result = new WTHashSet(collection.size());

					Iterator it = collection.iterator();

					while (it.hasNext()) {
						Object next = it.next();

						if (set.remove(next)) {
							result.add(next);
						}
					}
				}

				return result;
			}
		}

		// Built from the seeds, so intersect reports which seeds fall in each incompatible
		// closure; INCOMPATIBLE_WITH_SEEDS is only reachable when
		// the intersector starts from a non-empty collection.
		Intersector iSet = new Intersector(seeds);
		boolean processCAD = workspace != null;
		/**
		 * if a workspace is passed, the CAD compatibility must be considered
		 * as well. To simplify processing the FTs compatible within DB are
		 * collected first and then the intersection with content of the
		 * workspace will be checked.
		 */
		WTCollection fts = null;
		WTKeyedMap fts2Master = null;

		if (processCAD) {
			fts = new WTArrayList();
			fts2Master = new WTKeyedHashMap();
		}

		WTKeyedMap compatibilities = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(seeds, getContainer());

		if (null != compatibilities) {
			Iterator it = compatibilities.entrySet().iterator();

			while (it.hasNext()) {
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();
				QueryKey masterKey = entry.getKeyAsQueryKey();
				CompatibleFamilyTables compatible = (CompatibleFamilyTables) entry.getValue();
				WTCollection masters = compatible.getMembers();
				WTCollection compatibleTo = compatible.getCompatibleFamilyTables();

				// A master with any compatible family table is never reported here; without a
				// workspace it produces no row at all, and with one it is only reported if its
				// tables fail to resolve in the workspace.
				if ((compatibleTo != null) && (compatibleTo.size() != 0)) {
					if (processCAD) {
						fts.addAll(compatibleTo);
						// Keyed by the master key, so a second entry with the same key replaces
						// the earlier member collection.
						fts2Master.put(masterKey, masters);
					}

					continue;
				}

				// Seeds in the closure that are also seeds get INCOMPATIBLE; other members of the
				// same closure get INCOMPATIBLE_WITH_SEEDS.
				WTCollection incompatibleSeedsClosure = iSet.intersect(masters);
				boolean notEmpty = (null != incompatibleSeedsClosure) && (incompatibleSeedsClosure.size() > 0);

				Iterator mIt = masters.queryKeyIterator();

				while (mIt.hasNext()) {
					QueryKey key = (QueryKey) mIt.next();

					if (notEmpty) {
						if (incompatibleSeedsClosure.remove(key)) {
							list.add(new Object[] { key, Status.INCOMPATIBLE });
						}
						else {
							list.add(new Object[] { key, Status.INCOMPATIBLE_WITH_SEEDS });
						}
					}
					else {
						list.add(new Object[] { key, Status.INCOMPATIBLE });
					}
				}
			}

			// Runs only after every entry has been scanned, because fts must hold all compatible
			// tables before one query can resolve them together.
			if (processCAD) {
				Query query = new Query(
						"select ft   from wt.epm.familytable.EPMSepFamilyTable ft   where ft in (:fts) config spec ft        workspace(:ws)");
				query.setParam("fts", fts);
				query.setParam("ws", workspace);

				// the "config spec" resolves the family tables against the
				// workspace content

				List results = (List) query.executeList("ft");

				if ((results != null) && (results.size() > 0)) {
					/**
					 * results contain only FT that are fully resolved to
					 * workspace content
					 */
					Iterator ftIt = results.iterator();

					while (ftIt.hasNext()) {
						EPMSepFamilyTable ft = (EPMSepFamilyTable) ftIt.next();
						// Removal uses the table's master reference, so this only clears a map
						// entry when that reference matches the master key stored above.
						fts2Master.remove(ft.getMasterReference());
					}
				}

				// so, now there are only FT that fail to be resolved within
				// workspace

				Set compatibles = fts2Master.entrySet();
				Iterator cIt = compatibles.iterator();

				while (cIt.hasNext()) {
					WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) cIt.next();
					WTCollection masters = (WTCollection) entry.getValue();
					Iterator mIt = masters.queryKeyIterator();

					while (mIt.hasNext()) {
						QueryKey key = (QueryKey) mIt.next();
						list.add(new Object[] { key, Status.INCOMPATIBLE_WITH_WORKSPACE });
					}
				}
			}
		}

		return list;
	}
}
