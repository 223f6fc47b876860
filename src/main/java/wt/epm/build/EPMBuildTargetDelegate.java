/*
 * Handles the target side of EPM builds by screening candidate targets, narrowing a rule set to
 * the rules that a set of sources fully accounts for, and finding the EPMBuildRule objects that
 * produce given targets. Rules either build a whole document or are tied to one model item through
 * a master reference. Item-level rules are kept only when that master belongs to an item contained
 * in the rule's source document, found through ModelItemContainedIn navigation.
 * getRulesToBeBuildForTargets can hand the collected rules to EPMBuildServiceUtility.needsBuild,
 * split by whether their target was always-build or if-required, and serialization carries only a
 * version number.
 */
package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import wt.build.BuildRule;
import wt.build.BuildServiceUtility;
import wt.build.BuildTarget;
import wt.build.BuildTargetDelegate;
import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.part.WTPart;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

/**
 * This class serves as the BuildTargetDelegate of the EPMBuildTarget.
 */

public class EPMBuildTargetDelegate implements BuildTargetDelegate, Externalizable {
  private static final String RESOURCE = "wt.epm.build.buildResource";
  private static final String CLASSNAME = EPMBuildTargetDelegate.class.getName();
  static final long serialVersionUID = 1;
  /**
   * The only value in the serialized form; readExternal rejects a stream holding any other number.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  private static final EPMLogger logger = EPMLogger.getLogger(EPMBuildTargetDelegate.class);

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
    // No fields need restoring, so a matching version ends the read; a different number throws
    // InvalidClassException.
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
   * This method returns valid EPM build targets only, i.e. all targets that are not parts.
   *
   * @param targets - <code>WTCollection</code> of <code>BuildTarget</code> objects.
   * @return <code>WTCollection</code> of the targets that are not <code>WTPart</code> objects.
   */
  @Override
  public WTCollection filterBuildTargets(WTCollection targets) {
    // Null input gives an empty collection; otherwise every target is copied and the WTPart
    // instances among them are removed.
    WTCollection validTargets = new WTHashSet();
    if (targets != null) {
      validTargets.addAll(targets);
      WTCollection parts = targets.subCollection(WTPart.class, true);
      validTargets.removeAll(parts);

    }
    return validTargets;
  }

  /**
   * This method returns the build rules whose build source is among the given sources, keeping only those whose
   * build target has no rules from other sources left.
   *
   * @param buildRules - <code>WTCollection</code> of <code>EPMBuildRule</code> objects.
   * @param sources    - the build sources.
   * @return <code>WTCollection</code> of <code>EPMBuildRule</code> objects.
   */
  @Override
  public WTCollection filterBuildRules(WTCollection buildRules, WTCollection sources) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering filterBuildRules with buildRules = " + buildRules + " and sources = " + sources);
    }
    // Maps each target to the unique IDs of all of its rules in buildRules, whatever their source;
    // this later tells whether a target also has rules from outside sources.
    WTKeyedHashMap targetToUniqueIdMap = new WTKeyedHashMap();
    Iterator iterator = buildRules.persistableIterator(EPMBuildRule.class, true);
    while (iterator.hasNext()) {
      EPMBuildRule epmBuildRule = (EPMBuildRule) iterator.next();

      BuildTarget target = epmBuildRule.getBuildTarget();
      HashSet set = (HashSet) targetToUniqueIdMap.get(target);
      if (set == null) {
        set = new HashSet();
        targetToUniqueIdMap.put(target, set);
      }
      set.add(epmBuildRule.getUniqueID());

    }

    WTCollection epmBuildSourceToBuildRuleFiltered = new WTHashSet();

    // Candidates are the rules whose build source is in sources.
    Iterator iter1 = buildRules.persistableIterator(EPMBuildRule.class, true);
    while (iter1.hasNext()) {
      EPMBuildRule br = (EPMBuildRule) iter1.next();
      if (sources.contains(br.getBuildSource())) {
        epmBuildSourceToBuildRuleFiltered.add(br);

      }
    }
    // Removing each candidate's ID leaves, for every target, only the IDs of rules coming from
    // sources outside the given ones.
    Iterator iter2 = epmBuildSourceToBuildRuleFiltered.persistableIterator(EPMBuildRule.class, true);
    while (iter2.hasNext()) {
      EPMBuildRule br = (EPMBuildRule) iter2.next();
      Object obj = targetToUniqueIdMap.get(br.getBuildTarget());
      HashSet tempSet = (HashSet) obj;
      tempSet.remove(br.getUniqueID());
    }
    WTCollection epmBuildSourceToBuildRuleFiltered1 = new WTHashSet();
    Iterator iter3 = epmBuildSourceToBuildRuleFiltered.persistableIterator(EPMBuildRule.class, true);
    while (iter3.hasNext()) {
      EPMBuildRule br = (EPMBuildRule) iter3.next();
      Object obj = targetToUniqueIdMap.get(br.getBuildTarget());
      HashSet final_set = (HashSet) obj;
      // A candidate is returned only when its target has no rule from an outside source left. For
      // example, if target T is built by R1 from A and R2 from B, then with sources {A} T still
      // holds R2's ID and R1 is dropped, while with sources {A, B} both rules are returned.
      if (final_set.isEmpty()) {
        epmBuildSourceToBuildRuleFiltered1.add(br);

      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("leaving filterBuildRules with result = " + epmBuildSourceToBuildRuleFiltered1);
    }
    return epmBuildSourceToBuildRuleFiltered1;

  }

  /**
   * This method is responsible for returning the build rules that may be required to be built to build the specified
   * targets.
   *
   * @param alwaysBuild               - Iterable set of <code>BuildTarget</code> objects to be always be built.
   * @param buildIfRequired           - To be built if required.
   * @param ignoreNotRquiredToBeBuilt - true if the build rules that will result in no change to the produced
   *                                  artifacts are to be ignored.
   * @return <code>WTCollection</code> of <code>EPMBuildRule</code> objects.
   */
  @Override
  public WTCollection getRulesToBeBuildForTargets(WTCollection alwaysBuild, WTCollection buildIfRequired,
          boolean ignoreNotRquiredToBeBuilt, WTCollection buildContext, ArrayList buildOutput) throws WTException {
    if (logger.isTraceEnabled()) {
      logger.trace("Entering getRulesToBeBuildForTargets with alwaysBuild = " + alwaysBuild + " buildIfRequired = "
              + buildIfRequired + " ignoreNotRquiredToBeBuilt= " + ignoreNotRquiredToBeBuilt);
    }

    // Always-build and if-required targets are merged for the lookup; null or empty collections
    // contribute nothing, and an empty union yields an empty result.
    WTCollection modifiedSet = new WTHashSet();
    if (alwaysBuild != null && !alwaysBuild.isEmpty()) {
      modifiedSet.addAll(alwaysBuild);
    }
    if (buildIfRequired != null && !buildIfRequired.isEmpty()) {
      modifiedSet.addAll(buildIfRequired);
    }

    WTCollection buildRules = new WTHashSet();
    if (!modifiedSet.isEmpty()) {
      // Collects every EPMBuildRule linked to the targets, then gathers the source documents of
      // the item-level rules among them.
      WTCollection includeAllBuildRules = BuildServiceUtility
              .expand(modifiedSet, EPMBuildRule.class, "buildSource", null, true, true);
      WTCollection docsContainedModelItems = new WTHashSet();
      Iterator iter1 = includeAllBuildRules.persistableIterator(EPMBuildRule.class, true);
      while (iter1.hasNext()) {
        EPMBuildRule br = (EPMBuildRule) iter1.next();
        if (br.getModelItemMasterReference() != null && br.getModelItemMasterReference().getKey() != null) {
          docsContainedModelItems.add(br.getBuildSource());
        }
      }
      WTKeyedHashMap containedModelItemsMasters = new WTKeyedHashMap();
      if (docsContainedModelItems.size() > 0) {
        // Navigates from those documents over ModelItemContainedIn to the items they contain. A
        // document with no entry in the map gets no master set, so its item-level rules are
        // dropped below.
        WTKeyedMap containersMap = (WTKeyedMap) EPMSrvStructureHelper.service
                .expand(docsContainedModelItems, ModelItemContainedIn.class, "item", null,
                        new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));
        Iterator containersMapIter = docsContainedModelItems.persistableIterator();
        while (containersMapIter.hasNext()) {
          EPMDocument epmDoc = (EPMDocument) containersMapIter.next();
          WTCollection epmDocItems = (WTCollection) containersMap.get(epmDoc);
          if (epmDocItems != null) {
            WTHashSet modelItemMasters = new WTHashSet();
            Iterator docsItemsIterator = epmDocItems.persistableIterator();
            while (docsItemsIterator.hasNext()) {
              ModelItem item = (ModelItem) docsItemsIterator.next();
              modelItemMasters.add(item.getMaster());
            }
            containedModelItemsMasters.put(epmDoc, modelItemMasters);
          }
        }
      }
      Iterator iter = includeAllBuildRules.persistableIterator(EPMBuildRule.class, true);
      while (iter.hasNext()) {
        EPMBuildRule br = (EPMBuildRule) iter.next();
        EPMDocument buildSource = (EPMDocument) br.getBuildSource();
        // Rules whose source document is a private working copy are never returned.
        if (!WorkInProgressHelper.isPrivateWorkingCopy(buildSource)) {
          if (br.getModelItemMasterReference() != null && br.getModelItemMasterReference().getKey() != null) {
            WTCollection modelItemMastersSet = (WTCollection) containedModelItemsMasters.get(buildSource);
            ObjectReference modelItemMasterRef = br.getModelItemMasterReference();
            // An item-level rule counts only if its master belongs to an item contained in its own
            // source document; whole-document rules are kept without this check.
            if (modelItemMastersSet != null && modelItemMastersSet.contains(modelItemMasterRef)) {
              buildRules.add(br);
            }
          } else {
            buildRules.add(br);
          }
        }
      }
    }

    WTHashSet rulesToBeBuild = new WTHashSet();
    if (ignoreNotRquiredToBeBuilt) {
      WTHashSet alwaysBRs = new WTHashSet();
      WTHashSet ifRequiredBrs = new WTHashSet();
      Iterator iterator = buildRules.persistableIterator();
      while (iterator.hasNext()) {
        BuildRule brule = (BuildRule) iterator.next();
        BuildTarget target = brule.getBuildTarget();
        // A target found in both collections counts as always-build, and a rule whose target is in
        // neither is not passed to needsBuild.
        if (alwaysBuild != null && alwaysBuild.contains(target)) {
          alwaysBRs.add(brule);
        } else if (buildIfRequired != null && buildIfRequired.contains(target)) {
          ifRequiredBrs.add(brule);
        }
      }
      rulesToBeBuild.addAll(EPMBuildServiceUtility
              .needsBuild(alwaysBRs, ifRequiredBrs, true, buildContext, buildOutput));
    } else {
      // Without the flag, every collected rule is returned, whether or not building it would
      // change anything.
      rulesToBeBuild.addAll(buildRules);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("leaving getRulesToBeBuildForTargets with result = " + rulesToBeBuild);
    }
    return rulesToBeBuild;
  }

}
