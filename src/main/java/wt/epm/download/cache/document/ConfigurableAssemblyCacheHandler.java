/*
 * Picks the configurable assemblies out of the cached documents, gathers the member links below
 * them, asks the option service for the choices on each, and caches the results for lookups during
 * download. Documents come from the DocumentCacheHandler and links from the
 * DependencyCacheHandler, and links are gathered only once that handler has loaded its
 * dependencies. Each public lookup calls init first, and init runs lazily under two flags so
 * documents and links are each processed once. A later call retries the links if they were not yet
 * available. The choice-to-option map and the option list grow across init runs and serve all
 * lookups.
 */
package wt.epm.download.cache.document;

import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.Option;
import com.ptc.windchill.option.service.OptionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentType;
import wt.epm.download.NDChoiceAssignment;
import wt.epm.download.cache.CacheHandler;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.log.EPMLogger;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.option.ChoiceMappable;
import wt.util.WTException;

public class ConfigurableAssemblyCacheHandler extends CacheHandler {
   private static final EPMLogger logger = EPMLogger.getLogger(ConfigurableAssemblyCacheHandler.class);

   /**
    * Null until the first init run; after it, holds each CADASSEMBLY document whose subtype is
    * configuration module or configuration assembly.
    */
   private Set<EPMDocument> configurableAssemblies = null;
   /**
    * Holds entries only for mappables the option service returned choices for, so any other
    * mappable gives null from getChoiceAssignments.
    */
   private Map<ChoiceMappable, Collection<NDChoiceAssignment>> choiceMappable2Choices = new HashMap<ChoiceMappable, Collection<NDChoiceAssignment>>();
   private WTValuedMap _choiceOptionMap = new WTValuedHashMap();
   private WTCollection options = new WTArrayList();
   /**
    * The two flags are set separately: docsProcessed after the first document scan, and
    * linksProcessed only once the dependency cache returns non-null dependencies.
    */
   private boolean docsProcessed = false;
   private boolean linksProcessed = false;

   private static final EPMDocumentType DOCTYPE_ASSM = EPMDocumentType.toEPMDocumentType("CADASSEMBLY");
   private static final EPMDocSubType DOCSUBTYPE_CONFIGURATION_MODULE = EPMDocSubType.toEPMDocSubType("CONFIGURATION_MODULE");
   private static final EPMDocSubType DOCSUBTYPE_CONFIGURATION_ASSEMBLY = EPMDocSubType.toEPMDocSubType("CONFIGURATION_ASSEMBLY");

   public ConfigurableAssemblyCacheHandler() {}

   public Collection<NDChoiceAssignment> getChoiceAssignments(ChoiceMappable choiceMappable) throws WTException {
      init();
      // Null when the option service returned no entry for this mappable.
      return choiceMappable2Choices.get(choiceMappable);
   }

   protected void init() throws WTException {
      // Once both documents and links are done, this skips all work, including the profiler.
      if (!docsProcessed || !linksProcessed) {
         startProfiler();
         Set<ChoiceMappable> mappables = new HashSet<ChoiceMappable>();
         // On a retry the documents were already sent to the option service, so only the newly
         // found member links are looked up then.
         if (!docsProcessed) {
            initConfigurableAssemblies();
            if (!configurableAssemblies.isEmpty()) {
               mappables.addAll(configurableAssemblies);
            }
            docsProcessed = true;
         }
         if (!linksProcessed) {
            Set<ChoiceMappable> memberLinks = getChoiceMappableMemberLinks();
            if (!memberLinks.isEmpty()) {
               mappables.addAll(memberLinks);
            }
         }
         if (mappables.size() > 0) {
            initChoiceMappableInfo(mappables);
         }
         stopProfiler();
      }
   }

   private void initConfigurableAssemblies() throws WTException {
      configurableAssemblies = new HashSet<EPMDocument>();
      // A null or empty document collection leaves the set empty, and the documents still count as
      // processed.
      Collection<EPMDocument> _docs = getCacheHandler(DocumentCacheHandler.class).getDocuments();
      if (_docs != null && !_docs.isEmpty()) {
         for (EPMDocument _doc : _docs) {
            // The subtype is checked for null before equals, so assemblies with no subtype are
            // skipped.
            if (_doc.getDocType().equals(DOCTYPE_ASSM) && _doc.getDocSubType() != null &&
                (_doc.getDocSubType().equals(DOCSUBTYPE_CONFIGURATION_MODULE) ||
                 _doc.getDocSubType().equals(DOCSUBTYPE_CONFIGURATION_ASSEMBLY))) {
               configurableAssemblies.add(_doc);
            }
         }
      }
      if (logger.isTraceEnabled()) {
         logger.trace("Found " + configurableAssemblies.size() + " configurable assemblies/modules to process for choices");
      }
   }

   private Set<ChoiceMappable> getChoiceMappableMemberLinks() throws WTException {
      Set<ChoiceMappable> memberlinks = new HashSet<ChoiceMappable>();
      DependencyCacheHandler dCacheHandler = (DependencyCacheHandler)getCacheHandler(DependencyCacheHandler.class);
      // Passing false reads the dependency cache without starting its load, so null means nothing
      // is loaded yet; linksProcessed then stays false and the next init tries again.
      if (dCacheHandler.getDependencies(false) != null) {
         for (EPMDocument doc : configurableAssemblies) {
            memberlinks.addAll(getMemberLinks(dCacheHandler.getDependencies(PersistenceHelper.getObjectIdentifier(doc))));
         }
         linksProcessed = true;
      }
      if (logger.isTraceEnabled()) {
         logger.trace("Found " + memberlinks.size() + " memberlinks to process for choices");
      }
      return memberlinks;
   }

   private Collection<ChoiceMappable> getMemberLinks(Collection<EPMDependencyLink> links) throws WTException {
      // Only EPMMemberLink instances are kept, so reference links are left out of choice
      // processing.
      Collection<ChoiceMappable> memberLinks = new ArrayList<ChoiceMappable>(links.size());
      for (EPMDependencyLink link : links) {
         if (link instanceof EPMMemberLink) {
            memberLinks.add((EPMMemberLink)link);
         }
      }
      return memberLinks;
   }

   private void initChoiceMappableInfo(Collection<ChoiceMappable> choiceMappables) throws WTException {
      if (choiceMappables.size() == 0) { return; }
      // Maps each mappable to an array of choice lists, which populateChoiceAssignments reads by
      // position.
      Map choiceMites = OptionHelper.service.getChoices(choiceMappables);
      for (Object o : choiceMites.keySet()) {
         ChoiceMappable mappable = (ChoiceMappable)o;
         List[] choicesTuple = (List[])choiceMites.get(mappable);
         if (logger.isTraceEnabled()) {
            logger.trace("Found " + choicesTuple.length + " choices to populate for choice mappable " + mappable.toString());
         }
         choiceMappable2Choices.put(mappable, populateChoiceAssignments(choicesTuple));
      }

      //populate the group reference for the options
      if (!options.isEmpty()) {
         WTCollection groupRefCol = new WTArrayList(options.size());
         for (Iterator iter = options.persistableIterator(); iter.hasNext();) {
            Option o = (Option)iter.next();
            if (o.getGroupReference() != null && o.getGroupReference().getObjectId() != null) {
               groupRefCol.add(o.getGroupReference());
            }
         }
         if (!groupRefCol.isEmpty()) {
            // Inflates every collected group reference in a single call rather than one option at
            // a time.
            groupRefCol.inflate();
         }
      }

   }

   private Collection<NDChoiceAssignment> populateChoiceAssignments(List<Choice>[] choicesTuple) throws WTException {
      Collection<NDChoiceAssignment> choiceAssignments = new HashSet<NDChoiceAssignment>();
      WTSet allChoices = new WTHashSet();
      // Index 0 holds restrictions and index 1 constraints, and they become assignments flagged
      // false and true respectively. For example, two restrictions and one constraint give three
      // assignments: two flagged false and one flagged true.
      List<Choice> restrictions = choicesTuple[0];
      allChoices.addAll(restrictions);
      List<Choice> constraints = choicesTuple[1];
      allChoices.addAll(constraints);
      // Options for both lists come from one call, and the results feed the shared
      // choice-to-option map and option list that getOptionForChoice and group inflation use.
      WTValuedMap choiceMites = OptionHelper.service.getOptionForChoices(new WTArrayList(allChoices));
      _choiceOptionMap.putAll(choiceMites);
      options.addAll(choiceMites.values());

      for (Choice c : restrictions) {
         choiceAssignments.add(new NDChoiceAssignment(c, false));
      }
      for (Choice c : constraints) {
         choiceAssignments.add(new NDChoiceAssignment(c, true));
      }
      return choiceAssignments;
   }

   public Option getOptionForChoice(Choice _choice) throws WTException {
      init();
      // Returns null for a choice that no init run has seen.
      return (Option)_choiceOptionMap.getPersistable(_choice);
   }

}
