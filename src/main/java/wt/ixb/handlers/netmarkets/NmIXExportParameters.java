/*
 * Collects the inputs of one export: a source container, a temporary file, an ordered list of
 * object set generator names paired with seed object identifiers, plain and auxiliary filters, an
 * optional content filter, mapping rules and a config spec. Instances come only from the static
 * factories, which store the container and file and register the first generators; callers can
 * then add more generators and auxiliary filters. At export time getGenerators turns each name and
 * seed into an ObjectSetGenerator bound to the source container and config spec, and getFilters
 * merges both kinds of filter into one array.
 */
package wt.ixb.handlers.netmarkets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.facade.ixb.IxbDocument;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.ixb.objectset.ObjectSetFilter;
import wt.ixb.objectset.ObjectSetGenerator;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.publicforapps.ContentFilter;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public class NmIXExportParameters {
    private WTContainerRef sourceContainer;
    private boolean doFolders;
    private ConfigSpec cs;
    /**
     * Generator names in the order they were added; index i here pairs with index i of genParams.
     */
    private List generators = new ArrayList();
    /**
     * Seed parameter for each generator: the seed's object identifier as a string, or null when
     * the generator was added without a seed.
     */
    private List genParams = new ArrayList();
    private List filters = new ArrayList();
    /**
     * Filter objects added through addAuxillaryFilter; each id appears at most once because a
     * filter whose id is already present is dropped.
     */
    private List<ObjectSetFilter> listAuxillaryFilters = new ArrayList<ObjectSetFilter>(4);
    private ContentFilter contentFilter = null;
    private File tmpFile;
    private IxbDocument mappingRules = null;
    private boolean doFolderStructure = false;
    /**
     * Becomes true once any seed passed to addGenerator is a Folder, and nothing in the class
     * resets it.
     */
    private boolean isFolder = false;

    private NmIXExportParameters() {
        // use factory method
    }

    private static final String _rb = NMIxResources.class.getName();

    /**
     * Single-seed factory: checks the container and file, registers one generator with its seed,
     * and leaves doFolders false.
     */
    public static NmIXExportParameters newNmIXExportParameters(WTContainerRef src, File tmpFile,
                                                               String generator, Persistable seed)
            throws WTException {
        NmIXExportParameters exportParams = new NmIXExportParameters();
        exportParams.initialize(src, tmpFile, generator, seed);
        return exportParams;
    }

    public static NmIXExportParameters newNmIXExportParameters(WTContainerRef src, File tmpFile,
                                                               String generator, Persistable seed, boolean doFolders)
            throws WTException {
        NmIXExportParameters exportParams = new NmIXExportParameters();
        exportParams.initialize(src, tmpFile, generator, seed);
        // Set after initialize, because initialize forces doFolders to false.
        exportParams.doFolders = doFolders;
        return exportParams;
    }

    /**
     * Multi-seed factory: the same generator name is registered once per seed in list order, so
     * two seeds give two generator entries with different parameters.
     */
    public static NmIXExportParameters newNmIXExportParameters(WTContainerRef src, File tmpFile,
                                                               String generator, List seeds)
            throws WTException {
        NmIXExportParameters exportParams = new NmIXExportParameters();
        exportParams.initialize(src, tmpFile, generator, seeds);
        return exportParams;
    }

    private void initialize(WTContainerRef src, File tmpFile,
                            String generator, List seeds)
            throws WTException {
        // An empty seed list is rejected before anything is stored.
        if (seeds.size() == 0) {
            throw new WTException(_rb, NMIxResources.EXPORT_LIST_NEEDS_A_PERSISTABLE,null);
        }
        initialize(src, tmpFile);
        java.util.Iterator iter = seeds.iterator();
        while (iter.hasNext()) {
            Persistable pers = (Persistable) iter.next();
            addGenerator(generator, pers);
        }
    }

    private void initialize(WTContainerRef src, File tmpFile)
            throws WTException {
        this.tmpFile = tmpFile;
        this.sourceContainer = src;
    }

    /**
     * Validation runs first, so a null or non-persistent container or a null file throws before
     * any generator is registered.
     */
    private void initialize(WTContainerRef src, File tmpFile, String generator, Persistable seed)
            throws WTException{
        validate(src, tmpFile, generator);
        initialize(src, tmpFile);
        addGenerator(generator, seed);
        this.doFolders = false;
    }

    /**
     * Same as the four-argument form, then stores the given spec so getConfigSpec returns it
     * instead of looking up the sandbox spec, as long as it is not null.
     */
    private void initialize(WTContainerRef src, File tmpFile, String  generator,
                            Persistable seed, ConfigSpec spec)
            throws WTException{
        validate(src, tmpFile, generator);
        initialize(src, tmpFile, generator, seed);
        this.doFolders = doFolders;
        this.cs = spec;
    }

    private void validate(WTContainerRef src, File tmpFile, String generator)
            throws WTException{
        validate(src, tmpFile);
        validateGenerator(generator);
    }

    /**
     * Each failed check throws a WTException with its own resource key; the container reference
     * must also resolve to an actual container.
     */
    private void validate(WTContainerRef src, File tmpFile)
            throws WTException {
        if (src == null) {
            throw new WTException(_rb, NMIxResources.SRC_CONT_REF_CANT_BE_NULL, null);
        }
        if (src.getReferencedContainer() == null) {
            throw new WTException(_rb, NMIxResources.SRC_CONT_MUST_BE_PERSISTENT, null);
        }
        if (tmpFile == null) {
            throw new WTException(_rb, NMIxResources.TMPFILE_CANT_BE_NULL,null);
        }
    }

    private void validateGenerator(String generator) throws WTException {
    }

    public void setMappingRules(IxbDocument ruleDocument) {
        this.mappingRules = ruleDocument;
    }

    public IxbDocument getMappingRules() {
        return this.mappingRules;
    }

    /**
     * Adds an object set generator to this order set.
     * The order in which the generators are added is WELL RECOGNIZED!
     * @param generator logical (configured) name of object set generator
     */
    public void addGenerator(String generator, Persistable seed)
            throws WTException {
        if (seed instanceof Folder) {
            this.isFolder = true;
        }
        // The seed is kept as its object identifier string, the form later handed to
        // setParametersAsString; both lists grow together so their indexes stay aligned.
        String oidAsString = PersistenceHelper.getObjectIdentifier(seed).toString();
        this.genParams.add(oidAsString);
        this.generators.add(generator) ;
    }

    /**
     * Adds an object set generator to this order set.
     * The order in which the generators are added is WELL RECOGNIZED!
     * @param generator logical (configured) name of object set generator
     */
    public void addGenerator(String generator) {
        // The null placeholder keeps genParams aligned with generators and tells getGenerators not
        // to set parameters for this entry.
        this.generators.add(generator);
        this.genParams.add(null);
    }

    /**
     * Pairs generators[i] with seeds[i]; arrays of different length are rejected before any pair
     * is added.
     */
    public void addGenerators(String[] generators, Persistable[] seeds) throws WTException {
        if (generators.length != seeds.length) {
            throw new WTException(_rb, NMIxResources.EXP_GEN_NEEDS_PERSISTABLE,null);
        }
        if (generators == null) {
            throw new WTException(_rb, NMIxResources.CANT_ADD_NULL_GENERATOR,null);
        }
        for (int i=0; i<generators.length; i++) {
            addGenerator(generators[i], seeds[i]);
        }
    }

    public void setConfigSpec(ConfigSpec cs) {
        this.cs = cs;
    }

    /**
     * Looks up the sandbox config spec for the source container on the first call and caches it,
     * so every generator built by getGenerators shares one spec.
     */
    public ConfigSpec getConfigSpec() throws WTException {
        if (cs==null) {
            cs = ProjectIXUtils.getConfigSpecForSandbox(this.sourceContainer);
        }
        return cs;
    }

    public boolean isFolder() { return this.isFolder; }

    public boolean isDoFolders() { return this.doFolders; }
    public WTContainerRef getSourceContainerRef() { return this.sourceContainer; }

    /**
     * Returns the names as an array in registration order, parallel to getGenParamStrings.
     */
    public String[] getGeneratorStrings() {
        String gens[] = new String[this.generators.size()];
        gens = (String[]) this.generators.toArray(gens);
        return gens;
    }

    public String[] getGenParamStrings() {
        String params[] = new String[this.genParams.size()];
        params = (String[]) this.genParams.toArray(params);
        return params;
    }

    public ObjectSetGenerator[] getGenerators()
            throws WTException {
        ObjectSetGenerator gen[] = new ObjectSetGenerator[this.generators.size()];
        for (int i=0; i<gen.length; i++) {
            // Each generator gets its configured name, the source container and the config spec;
            // the spec lookup in getConfigSpec can happen only on the first pass.
            gen[i] =
                    ObjectSetHelper.newObjectSetGenerator((String) this.generators.get(i),
                            this.sourceContainer, this.getConfigSpec());
            // Null entries come from addGenerator(String) and leave the generator without seed
            // parameters.
            if (this.genParams.get(i) != null) {
                gen[i].setParametersAsString((String) this.genParams.get(i));
            }
        }
        return gen;
    }

    public ObjectSetFilter[] getFilters()
            throws WTException {
        // The name set only sizes the result array: non-null plain filter names plus the ids of
        // the auxiliary filters.
        Set<String> filterNames = new HashSet<String>();

        // Get filters from list

        Iterator<String> iterPlainFilters = filters.iterator();
        while (iterPlainFilters.hasNext()) {
            String filter = (String) iterPlainFilters.next();
            if (filter != null)
                filterNames.add(filter);
        }

        // Get auxillary filters from list

        Iterator<ObjectSetFilter> iterAuxillaryFilters = listAuxillaryFilters.iterator();
        while (iterAuxillaryFilters.hasNext()) {
            ObjectSetFilter filter = iterAuxillaryFilters.next();
            filterNames.add(filter.getId());
        }

        // Example: plain filters A and B with one auxiliary filter of id C give a length-3 array
        // holding new filters for A and B followed by the C filter object itself.
        ObjectSetFilter[] filterSet = new ObjectSetFilter[filterNames.size()];

        int i = 0;

        // Load ObjectSetFilters for plain filters

        Iterator<String> iterFilters = this.filters.iterator();
        while (iterFilters.hasNext()) {
            String filteID = iterFilters.next();
            filterSet[i] = ObjectSetHelper.newObjectSetFilter(filteID);
            i++;
        }

        // Add auxillary filters

        iterAuxillaryFilters = listAuxillaryFilters.iterator();
        while (iterAuxillaryFilters.hasNext()) {
            filterSet[i] = iterAuxillaryFilters.next();
            i++;
        }

        return filterSet;
    }
    public File getTmpFile() { return this.tmpFile; }

    public ContentFilter getContentFilter() {
        return contentFilter;
    }

    public void setContentFilter(ContentFilter filter) {
        this.contentFilter = filter;
    }

    /**
     * Null filters and filters without an id are rejected with unchecked exceptions; a filter
     * whose id is already listed is silently ignored, so the first one added for an id is kept.
     */
    public void addAuxillaryFilter(ObjectSetFilter filter ) throws WTException {
        if (filter == null)
            throw new NullPointerException();

        if (filter.getId()==null)
            throw new IllegalArgumentException("Filter passed in contains null id.");

        Iterator<ObjectSetFilter> iterAuxillaryFilters = listAuxillaryFilters.iterator();
        while (iterAuxillaryFilters.hasNext()) {
            ObjectSetFilter currentFilter = iterAuxillaryFilters.next();

            // Check if there already is a filter with the same id in the list, if yes, do not add it.

            if (filter.getId().equals(currentFilter.getId())) {
                return;
            }
        }

        // Add the filter to the list

        listAuxillaryFilters.add(filter);
    }
}
