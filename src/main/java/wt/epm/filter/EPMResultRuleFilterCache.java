package wt.epm.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.filter.FilterCache;
import wt.identity.IdentityFactory;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;

/**
 * Caches result rules: the root rule per master assembly and the rule resolved for each occurrence
 * path.
 */
public class EPMResultRuleFilterCache implements FilterCache {

  private static final EPMLogger logger = EPMLogger.getLogger(EPMResultRuleFilterCache.class);
  private Map<ObjectIdentifier, Rule> assemblyToRootRule;
  private Map<EPMPathToOccurrence, Rule> pathOccurrenceToRule;
  
  public EPMResultRuleFilterCache() {}

  /**
   * Written ahead of the maps; readExternal reads and discards it without checking it.
   */
  private static final long EXTERNALIZATION_VERSION_UID = -6930357038471402455L;

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(assemblyToRootRule);
    output.writeObject(pathOccurrenceToRule);
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    input.readLong();
    assemblyToRootRule = (Map<ObjectIdentifier, Rule>) input.readObject();
    pathOccurrenceToRule = (Map<EPMPathToOccurrence, Rule>) input.readObject();
  }

  /**
   * The path map is created only by initialize or readExternal; every other public method needs it
   * and would throw before then.
   */
  public boolean isInitialized() {
    return pathOccurrenceToRule != null;
  }

  /**
   * Initialize the cache for the first time.
   * 
   * A new cache must be loaded with rules that represent only the master assemblies for an esr.
   * After loading the master assembly rules, they will calculate or look up rules for the entire
   * document structure.
   * 
   * @param esrToMasterAssemblyMap A map of external simplified representations to their reps. Used to load results rules.
   * @throws WTException if rules for master assemblies cannot be found.
   */
  public void initialize(WTValuedMap esrToMasterAssemblyMap) throws WTException {
    if(logger.isDebugEnabled()) {
      logger.debug("initialize(): ESR to Master Assembly Map");
      for (Object obj : esrToMasterAssemblyMap.entrySet()) {
        WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) obj;
        ObjectReference esrRef = (ObjectReference) entry.getKeyAsReference();
        ObjectReference masterRef = (ObjectReference) entry.getValueAsReference();
        logger.debug("   " + EPMLogHelper.toString(esrRef) + " --> " + EPMLogHelper.toString(masterRef));
      }
      logger.debug("");
    }
    // A second call is logged as an error and ignored, so the maps loaded first are kept.
    if(isInitialized()) {
      logger.error("initialize(): Cache already initialized.");
      return;
    }

    assemblyToRootRule = new HashMap<>();
    pathOccurrenceToRule = new HashMap<>();

    if(!esrToMasterAssemblyMap.isEmpty()) {
      // Look up the result rules by the keys of the map
      Map results = Rule.queryRules(esrToMasterAssemblyMap.wtKeySet());
      for(Map.Entry entry : (Set<Map.Entry>) results.entrySet()) {
        // Rules are stored under the object identifier that the map pairs with each query key.
        assemblyToRootRule.put((ObjectIdentifier) esrToMasterAssemblyMap.getQueryKey((QueryKey) entry.getKey()), (Rule) entry.getValue());
      }

      if(logger.isDebugEnabled()) {
        Iterator iter = esrToMasterAssemblyMap.wtValues().referenceIterator();
        while(iter.hasNext()) {
          ObjectReference rep = (ObjectReference) iter.next();
          logger.debug("");
          logger.debug("Result rules for master assembly: " + EPMLogHelper.toString(rep));
          // In debug mode a master assembly with no rule is skipped here, so that validateRules
          // can report it.
          Rule rule = assemblyToRootRule.get((ObjectIdentifier) rep.getKey());
          if(rule != null) {
            rule.log(logger, "   ");
          }
          logger.debug("");
        }// end while - iterate over reps
      }//end debug mode

      validateRules(esrToMasterAssemblyMap.wtKeySet(), results);
    }//end !esrToMasterAssemblyMap.isEmpty()
  }//end method - initialize(WTValuedMap)

  /**
   * Passes only when counts match; otherwise lists every master assembly with no rule and throws,
   * using message 294 for a single one and 295 for several.
   */
  private void validateRules(WTCollection masterAssemblies, Map<ObjectIdentifier, Rule> rules) throws WTException {
    if(rules.size() == masterAssemblies.size()) {
      return;
    }

    /////////////////
    // Validate that all master assemblies have result rules
    ///////////////////
    WTCollection members = new WTArrayList();
    for(Iterator iterator = masterAssemblies.queryKeyIterator(); iterator.hasNext();) {
      ObjectIdentifier id = (ObjectIdentifier) iterator.next();
      if(rules.get(id) == null) {
        members.add(id);
      }
    }

    int nbMembers = members.size();
    if(nbMembers == 1) {
      EPMDocument doc = (EPMDocument) members.persistableIterator().next();
      throw new WTException("wt.epm.util.EPMResource", "294", new Object[]{doc.getDisplayIdentity()});
    } else {
      Collection names = new ArrayList();
      for(Iterator iterator = members.persistableIterator(); iterator.hasNext();) {
        EPMDocument doc = (EPMDocument) iterator.next();
        names.add(IdentityFactory.getDisplayIdentity(doc));
      }
      throw new WTException("wt.epm.util.EPMResource", "295", new Object[]{new LocalizableMessageCollection(names)});
    }
  }

  /**
   * Calculate the result rule for an EPMPathToOccurrence.
   * 
   * If this path was processed before, the rule will be retrieved from the map. Otherwise the rule for this specific
   * path will be calculated from the parent rule. If the parent rule is not known, the rule of the nearest ancestor
   * path with a known rule is used, or the top level rule of the master assembly.
   *  
   * @param path An EPMPathToOccurrence that represents the path from the assembly to this result rule's document.
   * @return The rule that applies to this path.
   */
  public Rule calculateRule(EPMPathToOccurrence path) {
    Rule rule = null;

    if(pathOccurrenceToRule.containsKey(path)) {
      rule = pathOccurrenceToRule.get(path);
    } else {
      EPMPathToOccurrence parentPath = (EPMPathToOccurrence) path.getSubPathToOccurrence();
      // A path with no parent starts from the top-level rule of its master assembly.
      Rule parentRule = null == parentPath ?
        getTopLevelRule(getMasterAssembly(path)) :
        pathOccurrenceToRule.get(parentPath);

      if(parentRule != null) {
        rule = findMatchingRule(path, parentRule.getChildren());
        if(rule != null) {
          // Only a rule matched by node id is cached; when nothing matches, the parent rule is
          // returned but not stored, so the search repeats on the next call.
          pathOccurrenceToRule.put(path, rule);
        }
        if(null == rule) {
          rule = parentRule;
        }
      } else {
        // An unknown parent rule falls back to the nearest cached ancestor, or the top-level rule.
        rule = getInheritedRule(parentPath);
      }

    }

    if(logger.isDebugEnabled()) {
      logger.debug("calculateRule(): path=" + EPMLogHelper.toString(path) + ", rule=" + (null == rule ? "null" : rule.toString()));
    }

    return rule;
  }//end method - calculateRule(EPMPathToOccurrence)

  /**
   * Uses the first child of the root rule when there is one; a missing assembly entry throws here.
   */
  private Rule getTopLevelRule(ObjectIdentifier woid) {
    Rule rule = assemblyToRootRule.get(woid);
    return rule.hasChildren() ? rule.getChildren().iterator().next() : rule;
  }

  /**
   * Starts at the parent of the given path, so that path's own entry is not checked.
   */
  private Rule getInheritedRule(EPMPathToOccurrence pathToParent) {
    EPMPathToOccurrence parentPath = (EPMPathToOccurrence) pathToParent.getSubPathToOccurrence();
    while(parentPath !=  null) {
      if(pathOccurrenceToRule.containsKey(parentPath)) {
        return pathOccurrenceToRule.get(parentPath);
      }
      parentPath = (EPMPathToOccurrence) parentPath.getSubPathToOccurrence();
    }//end while - iterate over path

    return getTopLevelRule(getMasterAssembly(pathToParent));
  }

  private Rule findMatchingRule(EPMPathToOccurrence path, Collection<Rule> rules) {
    String uniqueNDId = path.getUniqueNDId();
    for(Rule rule : rules) {
      if(uniqueNDId.equals(rule.getUniqueNDId())) {
        return rule;
      }
    }

    return null;
  }

  private ObjectIdentifier getMasterAssembly(EPMPathToOccurrence path) {
    try {
      return (ObjectIdentifier) path.getRoot().getKey();
    } catch(WTException e) {
      // A failed lookup gives null, which then finds no root rule.
      return null;
    }
  }

  /**
   * Check to see if this rule was inherited from a parent.
   * 
   * A path with its own rule in the cache has not inherited it. Otherwise the rule inherited from the nearest
   * ancestor path is compared with the passed in rule.
   * 
   * @param path The path to an epm document in an assembly.
   * @param rule The rule associated with the given path.
   * @return true if the rule was inherited from a parent, false if the rule was directly applied.
   */
  public boolean isInherited(EPMPathToOccurrence path, Rule rule) {
    // A path with its own cached rule is never counted as inherited.
    if(pathOccurrenceToRule.containsKey(path)) {
      return false;
    }

    return getInheritedRule(path).equals(rule);
  }

  public boolean isESRPath(EPMPathToOccurrence path) throws WTException {
    return assemblyToRootRule.containsKey(getMasterAssembly(path));
  }

  protected void addRule(EPMPathToOccurrence wtptoOccurrence, Rule rule) throws WTException {
    pathOccurrenceToRule.put(wtptoOccurrence, rule);
  }

}//end class - EPMResultRuleFilterCache
