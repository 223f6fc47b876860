package wt.ixb.pdx;

import java.util.HashSet;
import java.util.Set;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.objectset.ExportPackage;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.objectset.WTHashSet;
import wt.util.WTException;

/**
 * This class is a wrapper for IXB's export package.  It holds
 * environment specific information about the application generating
 * the export package.
 *
 */

public class ExportPackageForPDX extends ExportPackage {
    
    /**
     * Null is kept as given; getName, getDescription and getExporterName substitute their defaults
     * on read, so callers always get a non-null value.
     */
    private String m_name = null;
    private String m_description = null;
    private String m_exporterName = null;
    /**
     * Seed identifiers as strings, compared by objectIsSeed; the raw type holds only the strings
     * copied from the seeds array.
     */
    private Set    m_seeds = null;

    public ExportPackageForPDX(Set seeds, WTHashSet objectSet, String name,
                               String description, String exporterName) {
	// The computed object set goes to ExportPackage; this class only adds the seed set and the
	// naming metadata.
	super(objectSet);
	m_seeds = seeds;
        m_name = name;
        m_description = description;
        m_exporterName = exporterName;
    }

    /**
     * Static factory method. Creates an export package from the specified generators,
     * seeds, and filters. See
     * {@link wt.ixb.objectset.ObjectSetHelper ObjectSetHelper.computeObjectSetForGivenGeneratorsAndFilters}
     * for more explanation of these arguments.
     *
     * @param name name of package.
     * @param description description associated with package.
     * @param exporterName identifier associated with exporter type.
     * @param generators Array of generators.
     * @param seeds Array of seeds.
     * @param generatorFilters Array of generator filters.
     * @param filters Array of filters.
     * @exception WTException Export failed.
     */
    public static ExportPackage createExportPackageForPDX(String name,
                                                          String description,
                                                          String exporterName,
                                                          String [] generators,
                                                          String [] seeds,
                                                          String [] generatorFilters,
                                                          String [] filters)
        throws WTException {
	// Uses the exchange container
        return createExportPackageForPDX(WTContainerHelper.service.getExchangeRef (),
                                         name, description, exporterName,
                                         generators, seeds,
                                         generatorFilters, filters);
    }

    /**
     * Static factory method. Creates an export package from the specified generators,
     * seeds, and filters. See
     * {@link wt.ixb.objectset.ObjectSetHelper ObjectSetHelper.computeObjectSetForGivenGeneratorsAndFilters}
     * for more explanation of these arguments.
     *
     * @param containerRef Container reference for package.
     * @param name name of package.
     * @param description description associated with package.
     * @param exporterName identifier associated with exporter type.
     * @param generators Array of generators.
     * @param seeds Array of seeds.
     * @param generatorFilters Array of generator filters.
     * @param filters Array of filters.
     * @exception WTException Export failed.
     */
    public static ExportPackage createExportPackageForPDX(WTContainerRef containerRef,
                                                          String name,
                                                          String description,
                                                          String exporterName,
                                                          String [] generators,
                                                          String [] seeds,
                                                          String [] generatorFilters,
                                                          String [] filters)
           throws WTException {
        // Parameters are checked before the object set is computed, so bad arguments fail before
        // any generator runs.
        checkParameters(generators, seeds, generatorFilters, filters);
        // The cast assumes the helper returns a WTHashSet; any other set type raises
        // ClassCastException here.
        WTHashSet objectSet = (WTHashSet) ObjectSetHelper.computeObjectSetForGivenGeneratorsAndFilters(generators,
                                                                                                       seeds,
                                                                                                       generatorFilters,
                                                                                                       filters,
                                                                                                       containerRef);
        // Seeds are copied into a HashSet so duplicate seed strings collapse and later changes to
        // the caller's array do not reach the package.
        Set seedSet = new HashSet();
        // A null seeds array throws NullPointerException here unless checkParameters or the object
        // set computation has already rejected it.
        for (int i =0 ; i < seeds.length ; i++){
           seedSet.add(seeds[i]);
        }
        return new ExportPackageForPDX(seedSet, objectSet, name,
                                           description, exporterName);
    }

    /**
     * Static factory method. Creates an export package from the specified generators
     * and seeds, with empty generator filters and filters.
     *
     * @param name name of package.
     * @param description description associated with package.
     * @param exporterName identifier associated with exporter type.
     * @param generators Array of generators.
     * @param seeds Array of seeds.
     * @exception WTException Export failed.
     */
    public static ExportPackage createExportPackageForPDX(String name,
                                                          String description,
                                                          String exporterName,
                                                          String [] generators,
                                                          String [] seeds)
        throws WTException {
        // Empty arrays rather than null are passed for both filter lists, so the full overload
        // always receives non-null filters.
        return createExportPackageForPDX(name, description, exporterName,
                                             generators, seeds,
                                             new String [0], new String [0]);
    }

    /**
     * Static factory method. Creates an export package from the specified generators
     * and seeds, with empty generator filters and filters.
     *
     * @param containerRef Container reference for package.
     * @param name name of package.
     * @param description description associated with package.
     * @param exporterName identifier associated with exporter type.
     * @param generators Array of generators.
     * @param seeds Array of seeds.
     * @exception WTException Export failed.
     */
    public static ExportPackage createExportPackageForPDX(WTContainerRef containerRef,
                                                          String name,
                                                          String description,
                                                          String exporterName,
                                                          String [] generators,
                                                          String [] seeds)
        throws WTException {
        // Same empty-filter defaults as the exchange-container overload, but with the caller's
        // container.
        return createExportPackageForPDX (containerRef, name, description,
                                          exporterName, generators, seeds,
                                          new String [0], new String [0]);
    }
     
    public String getName() {
        // Falls back to "ExportPackage" when no name was supplied; an empty string is returned as
        // is.
        return m_name != null ? m_name : "ExportPackage";
    }
    
    public String getDescription() {
        return m_description != null ? m_description : "";
    }
    
    public String getExporterName() {
        return m_exporterName != null ? m_exporterName : "Default";
    }
    
    /**
     * Linear scan of the seed set; a null objectId throws NullPointerException once the set has at
     * least one entry, and an empty set always yields false.
     */
    public boolean objectIsSeed(String objectId) {
	for (String seed: (Set<String>)(m_seeds)) {
	    if (objectId.equals(seed))
		return true;
	}
	return false;
    }

}
