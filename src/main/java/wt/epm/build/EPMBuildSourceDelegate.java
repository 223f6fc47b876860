/*
 * Resolves EPM documents and model items used as build sources into the EPMBuildRule objects that
 * build from them. A rule either applies to a whole document, when its model-item master reference
 * is null or has no key, or is tied to one model item through that item's master. Model items are
 * turned into their masters and, through ModelItemContainedIn navigation, into the documents that
 * contain them. Rules are then collected from those documents and kept only when their master
 * matches. getRulesToBeBuildForSources reuses the single-argument getBuildRuleForSources and
 * EPMBuildServiceUtility.needsBuild to choose which sources take part, and serialization carries
 * only a version number.
 */
package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import wt.build.BuildServiceUtility;
import wt.build.BuildSource;
import wt.build.BuildSourceDelegate;
import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemHelper;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.util.WTException;
import wt.vc.VersionControlHelper;

/**
 * This class serves as the BuildSourceDelegate of the EPMBuildSource.
 */
public class EPMBuildSourceDelegate implements BuildSourceDelegate, Externalizable {
  private static final String RESOURCE = "wt.epm.build.buildResource";
  /**
   * Names this class in the InvalidClassException raised by readExternal when the stored version
   * does not match.
   */
  private static final String CLASSNAME = EPMBuildSourceDelegate.class.getName();
  static final long serialVersionUID = 1;
  /**
   * The only value in the serialized form: writeExternal writes it and readExternal requires the
   * same number back.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  private static final EPMLogger logger = EPMLogger.getLogger(EPMBuildSourceDelegate.class);

  /**
   * Implemented to comply with the Externalizable interface.
   */
  @Override
  public void writeExternal(final ObjectOutput output_) throws IOException {
    output_.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  /**
   * Implemented to comply with the Externalizable interface.
   *
   * @throws IOException                    if an IO problem occurs.
   * @throws java.lang.ClassNotFoundException
   */
  @Override
  public void readExternal(final ObjectInput input_) throws IOException, ClassNotFoundException {
    // The delegate keeps no fields, so reading the version is all there is to restore; any other
    // stored number ends deserialization with InvalidClassException instead of returning a
    // half-read object.
    final long savedVersion = input_.readLong();
    if (savedVersion == EXTERNALIZATION_VERSION_UID) {
      return;
    } else {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
              + "stream classdesc externalizationVersionUID=" + savedVersion
              + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
  }

  /**
   * This method returns the EPM documents among the build sources that are not verified.
   *
   * @param sources - Iterable set of <code>BuildSource</code> objects.
   * @return <code>WTCollection</code> of EPM <code>EPMDocument</code> objects representing valid build sources.
   */
  @Override
  public WTCollection filterBuildSources(WTCollection sources) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering filterBuildSources with sources = " + sources);
    }
    WTHashSet filteredSet = new WTHashSet();
    if (sources != null && sources.size() > 0) {
      // Only EPMDocument members are looked at, so other kinds of build source never reach the
      // result; a null or empty input returns an empty set, not null.
      Iterator iterator = sources.persistableIterator(EPMDocument.class, true);
      while (iterator.hasNext()) {
        EPMDocument epmDocument = (EPMDocument) iterator.next();
        // Documents whose isVerified() is false are the ones returned; verified documents are left
        // out.
        if (!epmDocument.isVerified()) {
          filteredSet.add(epmDocument);
        }
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("leaving filterBuildSources with sources = " + filteredSet);
    }
    return filteredSet;
  }

  /**
   * This method returns the corresponding build rule(s) for a set of build sources.
   *
   * @param sources - Iterable set of EPMDocument objects.
   * @param filter  - build rules to choose from; if empty, the rules are looked up.
   * @return <code>WTCollection</code> of EPMBuildRule objects.
   */
  @Override
  public WTCollection getBuildRuleForSources(WTCollection sources, WTCollection filter) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering getBuildRuleForSources with sources = " + sources + " and buildRules = " + filter);
    }

    // A non-empty filter narrows the given rules instead of looking rules up; a null or empty
    // filter falls through to the lookup done by the single-argument overload.
    if ((filter != null) && !filter.isEmpty()) {
      WTCollection sourceModelItemMasters = new WTHashSet();
      // Masters of the model items among the sources, compared below against each rule's master
      // reference.
      Iterator iterator = sources.persistableIterator(ModelItem.class, true);
      while (iterator.hasNext()) {
        ModelItem source = (ModelItem) iterator.next();
        sourceModelItemMasters.add(source.getMaster());
      }

      WTHashSet resultFilteredBuildRules = new WTHashSet();
      Iterator buildRulesIterator = filter.persistableIterator(EPMBuildRule.class, true);
      while (buildRulesIterator.hasNext()) {
        EPMBuildRule buildRule = (EPMBuildRule) buildRulesIterator.next();
        ObjectReference targetRef = buildRule.getModelItemMasterReference();
        // A rule with a keyed master reference is tied to one model item, so it matches by master:
        // a rule on master M is kept when any source item has master M, even if its document is
        // absent. A rule without one is a whole-document rule and matches only when its own build
        // source is among the sources.
        if (targetRef != null && targetRef.getKey() != null) {
          if (sourceModelItemMasters.contains(targetRef)) {
            resultFilteredBuildRules.add(buildRule);
          }
        } else if (sources.contains(buildRule.getBuildSource())) {
          resultFilteredBuildRules.add(buildRule);
        }
      }
      if (logger.isTraceEnabled()) {
        logger.trace("leaving getBuildRuleForSources with result = " + resultFilteredBuildRules);
      }
      return resultFilteredBuildRules;
    } else {
      return getBuildRuleForSources(sources);
    }
  }

  /**
   * This method returns the corresponding build rule(s) for a set of build sources.
   *
   * @param sources - Iterable set of EPMDocument objects.
   * @return <code>WTCollection</code> of EPMBuildRule objects.
   */

  @Override
  public WTCollection getBuildRuleForSources(WTCollection sources) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering getBuildRuleForSources with sources = " + sources);
    }

    // Stays an empty set, not null, when sources is null.
    WTCollection buildRules = new WTHashSet();

    if (sources != null) {
      // Documents and model items in sources are handled separately: documents bring their own
      // whole-document rules, and items bring the rules of their containing documents that are
      // tied to the item's master.
      WTCollection docs = sources.subCollection(EPMDocument.class, true);
      WTCollection modelItemMasters = new WTHashSet();

      WTCollection workingCopies = new WTHashSet();
      WTCollection workingCopiesMasters = sources.subCollection(ModelItem.class, true);

      // Skipped when sources holds no model items, so no navigation call is made for a
      // documents-only input.
      if (workingCopiesMasters.size() > 0) {
        // Maps each model item to the set of objects on the container side of
        // ModelItemContainedIn; the map's keys are the navigated items, whose masters are recorded
        // for matching.
        WTKeyedMap containersMap = (WTKeyedMap) EPMSrvStructureHelper.service
                .expand(workingCopiesMasters, ModelItemContainedIn.class, "container",
                        null, new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));

        Iterator iterator = containersMap.wtKeySet().persistableIterator();
        while (iterator.hasNext()) {
          ModelItem item = (ModelItem) iterator.next();
          modelItemMasters.add(item.getMaster());
          workingCopies.addAll((WTSet) containersMap.get(item));
        }
      }

      WTHashSet sourceDocuments = new WTHashSet();
      sourceDocuments.addAll(docs);
      sourceDocuments.addAll(workingCopies);

      if (logger.isDebugEnabled()) {
        logger.debug("docs = " + docs);
        logger.debug("containers = " + workingCopies);
      }
      // Collects the EPMBuildRule objects linked to the given documents and to the containers
      // found above. This can include rules for masters that were not asked for, which the loop
      // below drops.
      WTCollection allBuildRules = BuildServiceUtility
              .expand(sourceDocuments, EPMBuildRule.class, "buildTarget", null, true, true);
      if (logger.isDebugEnabled()) {
        logger.debug("brs = " + allBuildRules);
      }
      Iterator iterator = allBuildRules.persistableIterator();
      while (iterator.hasNext()) {
        EPMBuildRule brule = (EPMBuildRule) iterator.next();
        BuildSource source = brule.getBuildSource();
        ObjectReference targetRef = brule.getModelItemMasterReference();
        // A rule is kept if it is a whole-document rule of a document passed in directly, or if it
        // is tied to one of the collected item masters. A container reached only through an item
        // therefore contributes just its rules for that item's master. Its whole-document rules
        // fail the first test because the container is not in docs.
        if (((docs.contains(source) && (targetRef == null || targetRef.getKey() == null)) || (targetRef != null && targetRef.getKey() != null && (modelItemMasters.contains(targetRef))))) {
          buildRules.add(brule);
        }
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("leaving getBuildRuleForSources with buildRules = " + buildRules);
    }
    return buildRules;
  }

  /**
   * This method returns the build rules to be built for the always or if-required build sources.
   *
   * @param alwaysBuild               - Iterable set of EPMDocument objects to be always be built for a build operation.
   * @param buildIfRequired           - To be built if required.
   * @param ignoreNotRquiredToBeBuilt - true if the build rules that will result in no change to the produced artifacts are to
   *                                  be ignored.
   * @return <code>WTCollection</code> of EPMBuildRule objects.
   */
  @Override
  public WTCollection getRulesToBeBuildForSources(WTCollection alwaysBuild, WTCollection buildIfRequired,
          boolean ignoreNotRquiredToBeBuilt, WTCollection buildContext, ArrayList buildOutput) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering getRulesToBeBuildForSources with alwaysBuild = " + alwaysBuild + " buildIfRequired = "
              + buildIfRequired + " ignoreNotRquiredToBeBuilt = " + ignoreNotRquiredToBeBuilt);
    }
    // Maps master to the always-build model item, so that a rule naming a master can be turned
    // back into the item that was passed in.
    WTValuedHashMap targetDocumentModelItemMasters = new WTValuedHashMap();
    Iterator iterator = alwaysBuild.persistableIterator(ModelItem.class, true);
    while (iterator.hasNext()) {
      ModelItem targetDocument = (ModelItem) iterator.next();
      targetDocumentModelItemMasters.put(targetDocument.getMaster(), targetDocument);
    }

    // The same master-to-item map for if-required model items; it is consulted only when the
    // always-build map has no entry for the master.
    WTValuedHashMap ifRequiredSourceModelItemMasters = new WTValuedHashMap();
    Iterator iterator1 = buildIfRequired.persistableIterator(ModelItem.class, true);
    while (iterator1.hasNext()) {
      ModelItem ifRequiredSource = (ModelItem) iterator1.next();
      ifRequiredSourceModelItemMasters.put(ifRequiredSource.getMaster(), ifRequiredSource);
    }

    // Only the if-required sources are tested by needsBuild, with an empty always set; the rules
    // it returns decide which of those sources join the always-build sources in finalSet.
    WTCollection sourceBuildRules = getBuildRuleForSources(buildIfRequired);
    WTCollection finalBuildRules = EPMBuildServiceUtility
            .needsBuild(new WTHashSet(), sourceBuildRules, false, buildContext, buildOutput);

    WTHashSet finalSet = new WTHashSet();
    Iterator buildRulesIter = finalBuildRules.persistableIterator();
    while (buildRulesIter.hasNext()) {
      EPMBuildRule brule = (EPMBuildRule) buildRulesIter.next();
      ObjectReference targetRef = brule.getModelItemMasterReference();
      // Item-level rules contribute the item that was passed in, taking the always-build entry
      // first when both collections hold an item with that master; whole-document rules contribute
      // their source document.
      if (targetRef != null && targetRef.getKey() != null) {
        if (targetDocumentModelItemMasters.containsKey(targetRef)) {
          finalSet.add(targetDocumentModelItemMasters.get(targetRef));
        } else if (ifRequiredSourceModelItemMasters.containsKey(targetRef)) {
          finalSet.add(ifRequiredSourceModelItemMasters.get(targetRef));
        }
      } else {
        finalSet.add(brule.getBuildSource());
      }
    }

    // Every always-build source takes part whether or not needsBuild selected it.
    finalSet.addAll(alwaysBuild);

    WTCollection buildRules = new WTHashSet();
    if (!finalSet.isEmpty()) {

      WTCollection docs = new WTHashSet();
      docs.connectAll(finalSet.subCollection(EPMDocument.class, true));
      WTKeyedHashMap docToModelItemMasters = new WTKeyedHashMap();
      if (docs.size() > 0) {
        // Maps each document to its model items, reduced below to masters so that a document's own
        // item-level rules can be recognised in the final filter.
        WTKeyedMap epmDocItemMap = ModelItemHelper.manager.getModelItems(docs);
        Iterator iterator3 = epmDocItemMap.wtKeySet().persistableIterator();
        while (iterator3.hasNext()) {
          EPMDocument doc = (EPMDocument) iterator3.next();
          WTCollection items = (WTCollection) epmDocItemMap.get(doc);
          WTHashSet masters = new WTHashSet();
          Iterator itemsIterator = items.persistableIterator();
          while (itemsIterator.hasNext()) {
            ModelItem item = (ModelItem) itemsIterator.next();
            masters.add(item.getMaster());
          }
          docToModelItemMasters.put(doc, masters);
        }
      }

      WTCollection modelItemMasters = new WTHashSet();
      WTCollection workingCopies = new WTHashSet();
      WTCollection workingCopyMasters = new WTHashSet();
      workingCopyMasters.connectAll(finalSet.subCollection(ModelItem.class, true));

      if (workingCopyMasters.size() > 0) {
        WTKeyedMap containersMap = (WTKeyedMap) EPMSrvStructureHelper.service
                .expand(workingCopyMasters, ModelItemContainedIn.class, "container", null,
                        new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));

        Iterator iterator2 = containersMap.wtKeySet().persistableIterator();
        while (iterator2.hasNext()) {
          ModelItem tempNode = (ModelItem) iterator2.next();
          modelItemMasters.add(tempNode.getMaster());
          Iterator containerIterator = ((WTSet) containersMap.get(tempNode)).persistableIterator(EPMDocument.class, true);
          while (containerIterator.hasNext()) {
            EPMDocument tempDoc = (EPMDocument) containerIterator.next();
            // Only the latest iteration of a containing document becomes a source, so rules
            // attached to older iterations are not collected.
            if (VersionControlHelper.isLatestIteration(tempDoc)) {
              workingCopies.add(tempDoc);
            }
          }
        }
      }

      WTHashSet sources = new WTHashSet();
      sources.addAll(docs);
      sources.addAll(workingCopies);

      if (logger.isDebugEnabled()) {
        logger.debug("docs = " + docs);
        logger.debug("containers = " + workingCopies);
      }
      WTCollection allRules = BuildServiceUtility
              .expand(sources, EPMBuildRule.class, "buildTarget", null, true, true);
      if (logger.isDebugEnabled()) {
        logger.debug("brs = " + allRules);
      }
      Iterator allRulesIter = allRules.persistableIterator();
      while (allRulesIter.hasNext()) {
        EPMBuildRule brule = (EPMBuildRule) allRulesIter.next();
        BuildSource source = brule.getBuildSource();
        // Null when the source is a container reached through an item rather than a document in
        // docs, which leaves the second test below false.
        WTCollection docRuleMasters = (WTCollection) docToModelItemMasters.get(source);
        ObjectReference targetRef = brule.getModelItemMasterReference();

        // A rule is kept if it is a whole-document rule of a document in docs, an item-level rule
        // of such a document whose master belongs to one of that document's items, or an
        // item-level rule for the master of a model item in finalSet. For example, a document with
        // items of masters M1 and M2 keeps its rules on M1 and M2 but not a rule naming another
        // master.
        if (((docs.contains(source) && (targetRef == null || targetRef.getKey() == null)) || (docs
                .contains(source) && targetRef != null && targetRef.getKey() != null && (docRuleMasters != null
                && docRuleMasters.contains(targetRef))) || (targetRef != null && targetRef.getKey() != null
                && (modelItemMasters.contains(targetRef))))) {
          buildRules.add(brule);
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("buildRules = " + buildRules);
    }

    WTHashSet alwaysBRs = new WTHashSet();
    WTHashSet ifRequiredBrs = new WTHashSet();
    Iterator rulesIter = buildRules.persistableIterator();
    while (rulesIter.hasNext()) {
      EPMBuildRule brule = (EPMBuildRule) rulesIter.next();
      ObjectReference targetRef = brule.getModelItemMasterReference();
      // Item-level rules are always-build only when their master belongs to an always-build item,
      // and whole-document rules only when their source document is itself in alwaysBuild.
      // Everything else counts as if-required, including documents that reached finalSet only
      // because needsBuild chose them.
      if (targetRef != null && targetRef.getKey() != null) {
        if (targetDocumentModelItemMasters.containsKey(targetRef)) {
          alwaysBRs.add(brule);
        } else {
          ifRequiredBrs.add(brule);
        }
      } else {
        if (alwaysBuild.contains((EPMDocument) brule.getBuildSource())) {
          alwaysBRs.add(brule);
        } else {
          ifRequiredBrs.add(brule);
        }
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("alwaysBuildRules = " + alwaysBRs);
      logger.debug("buildIfReqdRules = " + ifRequiredBrs);
    }
    WTHashSet bRs = new WTHashSet();
    // With the flag set, needsBuild picks from the always and if-required rules the ones to run;
    // without it, every collected rule is returned.
    if (ignoreNotRquiredToBeBuilt) {
      bRs.addAll(EPMBuildServiceUtility
              .needsBuild(alwaysBRs, ifRequiredBrs, false, buildContext, buildOutput));
    } else {
      bRs.addAll(buildRules);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("leaving getRulesToBeBuildForSources with result = " + bRs);
    }
    return bRs;
  }

}
