/*
 * Declares the part-side operations of a build: creating a WTPartUsageLink from a parent part to a
 * child master under a build reference, updating its child and quantity, and taking non-built
 * links into the built structure. It also declares creating, updating and subsuming the link's
 * PartUsesOccurrences. Each occurrence operation has three overloads, one for each EPM source: an
 * EPMUsesOccurrence, an EPMMemberLink or a ModelItemLink.
 */
package wt.epm.build;

import wt.build.BuildReference;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.occurrences.EPMUsesOccurrence;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.part.PartUsesOccurrence;
import wt.part.Quantity;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

/**
 * Interface for creating and updating the WTPartUsageLinks and their occurrences on the part side
 * of a build.
 */
 
public interface EPMBuildLinksDelegate {

  WTPartUsageLink createNewLink(WTPart parent, WTPartMaster childMaster, BuildReference buildReference,
          Quantity quantity) throws WTException;

  /**
   * Same as the overload above, with an added persist flag.
   */
  WTPartUsageLink createNewLink(WTPart parent, WTPartMaster childMaster, BuildReference buildReference,
          Quantity quantity, boolean persist) throws WTException;

  boolean updateBuiltLink(WTPartUsageLink link, WTPartMaster childMaster, Quantity quantity) throws WTException;

  /**
   * Receives the existing links and the non-built links as separate query results and returns one
   * usage link for the build reference.
   */
  WTPartUsageLink subsumeNonBuiltLink(QueryResult links, QueryResult nonBuiltLinks, BuildReference buildReference,
          Quantity quantity, boolean persist, WTCollection collection, boolean flag) throws WTException;

  /**
   * The persist flag appears here too, alongside createNewLink and subsumeNonBuiltLink.
   */
  boolean updateQuantity(WTPartUsageLink link, boolean persist) throws WTException;

  PartUsesOccurrence createNewOccurrence(WTPartUsageLink link, EPMUsesOccurrence epmOccurrence,
          String referenceDesignator) throws WTException;

  /**
   * Each createNewOccurrence overload takes a reference designator along with its EPM source.
   */
  PartUsesOccurrence createNewOccurrence(WTPartUsageLink link, EPMMemberLink memberLink,
          String referenceDesignator) throws WTException;

  PartUsesOccurrence createNewOccurrence(WTPartUsageLink link, ModelItemLink modelItemLink,
          String referenceDesignator) throws WTException;

  PartUsesOccurrence updateBuiltOccurrence(PartUsesOccurrence occurrence, EPMUsesOccurrence epmOccurrence)
          throws WTException;

  PartUsesOccurrence updateBuiltOccurrence(PartUsesOccurrence occurrence, EPMMemberLink memberLink)
          throws WTException;

  PartUsesOccurrence updateBuiltOccurrence(PartUsesOccurrence occurrence, ModelItemLink modelItemLink)
          throws WTException;

  /**
   * Returns a query result; the member-link and model-item-link variants below return a keyed map
   * instead.
   */
  QueryResult subsumeNonBuiltOccurrences(QueryResult occurrences, QueryResult nonBuiltOccurrences,
          String referenceDesignator) throws WTException;

  WTKeyedMap subsumeNonBuiltOccurrencesForMemberLinks(WTCollection first, WTCollection second, WTCollection third,
          WTValuedMap map, WTPartUsageLink usageLink) throws WTException;

  /**
   * Takes three collections, a valued map and the usage link, the same shape as the member-link
   * variant.
   */
  WTKeyedMap subsumeNonBuiltOccurrencesForModelItemLinks(WTCollection first, WTCollection second, WTCollection third,
          WTValuedMap map, WTPartUsageLink usageLink) throws WTException;

}
