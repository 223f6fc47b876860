/*
 * Translates the values of an incoming object into the values to use on the target side by
 * matching them against mapping rules: its container, folder, view, owning organization, lifecycle
 * and security labels. addMapping stores rules per category in mappingSet and marks the processor
 * unresolved. The next pickMapping calls resolve, which expands the rules into resolved_mappingSet
 * together with one catch-all default per category. How rules expand depends on the mode chosen by
 * the constructor. With a context string, every rule targets that single container; without one,
 * each rule is copied for the source containers that are mapped onto its target container.
 * pickMapping scores every resolved rule of the category, keeps the highest score, and fills the
 * chosen target's unresolved or wildcard parts from the incoming value. The static
 * clearObsoleteMappings is separate: it prunes stored preference entries whose target is reported
 * deleted or moved.
 */
package wt.fedInfra.mapping;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fedInfra.FederationInfrastructureHelper;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerRef;
import wt.preference.MultiValuedPreferenceInstance;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This class processes the mappings present in mappingSet and prepares the
 * resolved_mappingSet. It also apply the resolved mappings in the set.
 */

public class MappingProcessor implements FederationMappingProcessor {

	/**
	 * True only when built by the no-argument constructor; resolve then keeps each rule's own
	 * containers through resolveRetainContainers instead of sending everything to
	 * appCurrentContext.
	 */
	private Boolean retainContainer =  false; 
	
	/**
	 * Target container in single-container mode; null in retain-container mode, where
	 * getCurrentContext therefore returns null.
	 */
	private ApplicationContext appCurrentContext; 

	// mapping configuration supplied by user
	private HashMap<MappingCategory, HashSet<Mapping>> mappingSet = new HashMap<MappingCategory, HashSet<Mapping>>();
	
	// processed mapping configuration
	private ConcurrentHashMap<MappingCategory, HashSet<Mapping>> resolved_mappingSet = null; // null means uninitialized
	
	/**
	 * Resource bundle name handed to WTMessage for the localized invalid organization id message
	 * raised by OwningOrg.
	 */
	private static String mappingResource = federationmappingResource.class.getName();
	
	/**
	 * Cleared by every addMapping and set at the end of resolve, so the expansion is rebuilt
	 * lazily by the first pickMapping after any change.
	 */
	private boolean resolved = false;
	
	public static final String WITHCABINET = "withCabinet";
	
	
	/**
	 * Maps the attribute, element and preference names a caller may pass as a category string onto
	 * a category; several names lead to one category, and unknown names give null.
	 */
	static Map<String,MappingCategory> categoryCache = new HashMap<String,MappingCategory>();
	/**
	 * Holds each category once; both resolve modes iterate it to add one catch-all default rule
	 * per category, so a pick normally finds at least that rule.
	 */
	static HashSet<MappingCategory> categoryList = new HashSet<MappingCategory> ();
	
	static {
		
		// The lifecycle keys include the path-style and short names that
		// LifeCycle.getInternalValue(String) recognises when it returns the template or the state.
		categoryCache.put("lifecycleInfo/lifecycleState",	MappingCategory.LIFECYCLE);
		categoryCache.put("state",							MappingCategory.LIFECYCLE);
		categoryCache.put("lifecycleInfo/lifecycleTemplateName", MappingCategory.LIFECYCLE);
		categoryCache.put("lifeCycleName",				 	MappingCategory.LIFECYCLE);	
		categoryCache.put("FederationLifecycleMapping",		MappingCategory.LIFECYCLE);	
		
 		categoryCache.put("FederationContextMapping",		MappingCategory.APPLICATIONCONTEXT);
		categoryCache.put("objectContainerPath",			MappingCategory.APPLICATIONCONTEXT);

		categoryCache.put("FederationFolderMapping",		MappingCategory.FOLDER);
		categoryCache.put("folderPath",						MappingCategory.FOLDER);
		
		categoryCache.put("FederationOwningOrgMapping",		MappingCategory.OWNINGORG);
		categoryCache.put("organizationId",					MappingCategory.OWNINGORG);	
		categoryCache.put("organizationName",				MappingCategory.OWNINGORG);	
		
		categoryCache.put("FederationViewMapping",			MappingCategory.VIEW);
		categoryCache.put("view",							MappingCategory.VIEW);
		
		categoryCache.put("FederationSecurityLabelMapping",	MappingCategory.SECURITYLABELS);
		categoryCache.put("SecurityLabels",					MappingCategory.SECURITYLABELS);
		
		// static categoryCache built - ordering is irrelevant
		categoryList.add(MappingCategory.VIEW);
		categoryList.add(MappingCategory.OWNINGORG);
		categoryList.add(MappingCategory.APPLICATIONCONTEXT);
		categoryList.add(MappingCategory.FOLDER);
		categoryList.add(MappingCategory.LIFECYCLE);
		categoryList.add(MappingCategory.SECURITYLABELS);
	}

	private static Logger logger = LogHelper.getLogger();
	
	/**
	 * Single-container mode: the parsed context becomes the target of the catch-all container
	 * rules and the context of every other category's default target.
	 */
	public MappingProcessor(String context) throws WTException {
		appCurrentContext = new ApplicationContext(context, false); 
		retainContainer = false;
	}
	
	/**
	 * Returns the raw string given to the constructor, or null in retain-container mode.
	 */
	public String getCurrentContext() throws WTException {
		if(appCurrentContext != null)
			return appCurrentContext.getInternalValue();
		return null;
	}
	
	/**
	 * Retain-container mode: there is no current context, so container mappings come only from
	 * APPLICATIONCONTEXT rules added with addMapping.
	 */
	public MappingProcessor() {
		appCurrentContext = null;
		retainContainer = true;
	}
	
	public boolean isSingleContainer() {
		return !retainContainer;
	} 

	/**
	 * The source side is built with a null context and the target side with targetContext;
	 * createMappingEntity puts these in the right constructor slot for each category.
	 */
	public void addMapping(String sourceValue, String targetValue,
			String targetContext, MappingCategory category) throws WTException {
		addMapping(new Mapping(MappingEntity.createMappingEntity(
				category, sourceValue, null, true), MappingEntity
				.createMappingEntity(category, targetValue, targetContext,
						false)));
	}
	
	/**
	 * Same as the enum overload, but the category is looked up in categoryCache; an unknown name
	 * gives a null category, and the switch in createMappingEntity then throws
	 * NullPointerException.
	 */
	public void addMapping(String sourceValue, String targetValue,
			String targetContext, String categoryStr) throws WTException {
		
		MappingCategory category = getCategory(categoryStr);
		addMapping(new Mapping(MappingEntity.createMappingEntity(
				category, sourceValue, null, true), MappingEntity
				.createMappingEntity(category, targetValue, targetContext,
						false)));
	}

	/**
	 * Appends the rule to its category's set, creating the set on first use; Mapping keeps
	 * Object's equality, so adding the same values twice stores two rules.
	 */
	private void addMapping(Mapping mapping) throws WTException {

		if (mapping == null) {
			throw new WTException("Mapping is not defined");
		}

		if (mappingSet == null) {
			throw new WTException("MappingSet is not initialised");
		}

		HashSet<Mapping> set = mappingSet.get(mapping.getCategory());

		if (set == null) {
			set = new HashSet<Mapping>();
		}

		set.add(mapping);

		mappingSet.put(mapping.getCategory(), set);
		// Invalidates the expansion, so the next pickMapping rebuilds resolved_mappingSet with
		// this rule included.
		this.resolved = false;

	}

	/**
	 * Returns the live set of user rules for the category, not the expanded one, or null if no
	 * rule of that category was added.
	 */
	public HashSet<Mapping> getMapping(MappingCategory category)
			throws WTException {
		return mappingSet.get(category);
	}

	public ApplicationContext getSourceContext(ApplicationContext targetContext)
			throws WTException {
		throw new WTException("Not Implemented");
		

	}

	/**
	 * An unknown category name yields null rather than an exception; otherwise the call goes to
	 * the private enum overload.
	 */
	@Override
	public MappingEntity pickMapping(String category, String sourceValue, String sourceContext)
			throws WTException {
		MappingCategory cat = getCategory(category);
		return (cat != null)
				? pickMapping(cat, sourceValue, sourceContext)
				: null;
	}
	
	/**
	 * Only SECURITYLABELS can build a source entity from an XML element; createMappingEntity
	 * returns null for every other category.
	 */
	public FederationMappingEntity pickMapping(String category, IxbElement sourceValue, String sourceContext)
			throws WTException {
		MappingCategory cat = getCategory(category);
		return (cat != null)
				? pickMapping(cat, sourceValue, sourceContext)
				: null;
	}
	
	public MappingCategory getCategory(String categoryStr) {
		return categoryCache.get(categoryStr);
	}
	
	/**
	 * Returns an empty set for a category with no resolved rules, so the caller's loop finds
	 * nothing and reports that no rule matched.
	 */
	private HashSet<Mapping> getResolvedMappingsForCategory(MappingCategory category) {
		HashSet<Mapping> result = new HashSet<Mapping>();
		if(resolved_mappingSet.containsKey(category)) {
			result = resolved_mappingSet.get(category);
		}
		return result;
	}

	/**
	 * Brings the expansion up to date, wraps the incoming value and its context in a source entity
	 * of the category, then lets createMappingEntity pick the best rule.
	 */
	private MappingEntity pickMapping(MappingCategory category, String sourceValue, String sourceContext) throws WTException {

		this.resolve();
		if (resolved_mappingSet == null) {
			throw new WTException("resolved_mappingSet is null in pickMapping()");
		}

		MappingEntity src = MappingEntity.createMappingEntity(category, sourceValue, sourceContext, true);

		return createMappingEntity(category, src);
	}
	
	private MappingEntity pickMapping(MappingCategory category, IxbElement sourceValue, String sourceContext) throws WTException {

		this.resolve();
		if (resolved_mappingSet == null) {
			throw new WTException("resolved_mappingSet is null in pickMapping()");
		}

		MappingEntity src = MappingEntity.createMappingEntity(category, sourceValue, sourceContext, true);

		return createMappingEntity(category, src);
	}

	/**
	 * Scores every resolved rule of the category against src. The highest priority wins, and
	 * because the comparison is strict, a tie keeps whichever rule the HashSet yielded first. A
	 * score of exactly PERFECT_MATCH (4) ends the scan at once. For example, a Folder rule scoring
	 * 28 (context 3, value 4) loses to one scoring 33 (context 4, value 1).
	 */
	private MappingEntity createMappingEntity(MappingCategory category, MappingEntity src) throws WTException {
		try {

			HashSet<Mapping> set = getResolvedMappingsForCategory(category);

			MappedEntityWrapper matchedMapping = null;
			for (Mapping mp : set) {

				// Match returns null on MATCH_FAIL; otherwise it has already built the target
				// value, filled in from src.
				MappedEntityWrapper newMapping = mp.Match(src);

				if (newMapping == null) {
					continue;
				}

				// getPriority throws if a score lies outside -1 to 63; a later rule must score
				// strictly higher to replace the current pick.
				if (null == matchedMapping
						|| newMapping.getPriority() > matchedMapping
								.getPriority()) {
					matchedMapping = newMapping;

				}

				if (newMapping.getPriority() == MappingProcessor.PERFECT_MATCH) {
					matchedMapping = newMapping;
					break;
				}

			}

			if (matchedMapping != null) {
				// This entity came from the target's cloneFrom, so its wildcard or unresolved
				// parts already carry the incoming value or context.
				MappingEntity tgt = matchedMapping.getValue();
				return tgt;

			} else {
				// should not happen, as the default entry matches all values
				throw new WTException(
						"Could not find mapped value from any matching rule!");
			}
		} finally {

		}
	}

	private void logResolvedMapping(
			HashMap<MappingCategory, HashSet<Mapping>> resolved_mappingSet2) throws WTException {
		
		if(resolved_mappingSet2 == null)
			return;
		
		for(MappingCategory category:resolved_mappingSet2.keySet()){
			HashSet<Mapping> mappings = resolved_mappingSet2.get(category);
			for(Mapping mp:mappings){
				if(mp.getCategory()==MappingCategory.APPLICATIONCONTEXT){

				}
			}
			
		}
		
	}

	/**
	 * This method processes the mappings present in the mappingSet before
	 * pickMapping uses them, unless they are already resolved.
	 * 
	 * @throws WTException
	 */
	private synchronized void resolve() throws WTException {

		// The method is synchronized, so concurrent pickMapping calls build the expansion once and
		// the flag is read under the same lock.
		if (resolved) {
			return;
		}

		SOP("+++++++++++++++ Given Mapping ++++++++++++");
		printGivenMappings();

		// A fresh map replaces any earlier expansion, so rules from a previous resolve do not
		// linger; if expansion throws, resolved stays false and the next call starts over.
		resolved_mappingSet = new ConcurrentHashMap<MappingCategory, HashSet<Mapping>>();
		
		// The mode was fixed by the constructor: retainContainer is true only for the no-argument
		// one.
		if(retainContainer) 
			resolveRetainContainers();
		else 
			resolveSingleContainer();

		SOP("+++++++++++++++ Resolved Mapping ++++++++++++");
		printResolvedMappings();

		resolved = true;
	}

	private void SOP(String string) {
	}

	/**
	 * Formats an entity as "context : value", printing null for a missing part; any exception
	 * while reading turns into a placeholder string instead of propagating.
	 */
	private String to_str(MappingEntity value) {
		try {

			StringBuffer sb = new StringBuffer();

			if (value == null) {
				return "null : null";
			}

			MappingEntity appctx = value.getContext();

			if (appctx == null) {
				sb.append("null");
			} else {
				sb.append(appctx.getInternalValue());
			}

			sb.append(" : ");

			String val = value.getInternalValue();

			if (val == null) {
				sb.append("null");
			} else {
				sb.append(val);
			}
			return sb.toString();

		} catch (Exception e) {
			return "(** exception **) null : null";
		}
	}

	private void printResolvedMappings() throws WTException {

		for (MappingCategory category : resolved_mappingSet.keySet()) {

			HashSet<Mapping> set = resolved_mappingSet.get(category);

			if (set == null) {
				continue;
			}

			SOP("==========================\n");
			SOP(category.toString());
			SOP("==========================\n");

			for (Mapping mapping : set) {
				SOP(to_str(mapping.getSource()) + " => "
						+ to_str(mapping.getTarget()));
			}

			SOP("==========================\n");
		}

		SOP("==========================\n");
		SOP("==========================\n");
	}

	private void printGivenMappings() throws WTException {

		for (MappingCategory category : mappingSet.keySet()) {

			HashSet<Mapping> set = mappingSet.get(category);

			if (set == null) {
				continue;
			}

			SOP("==========================\n");
			SOP(category.toString());
			SOP("==========================\n");

			for (Mapping mapping : set) {
				SOP(to_str(mapping.getSource()) + " => "
						+ to_str(mapping.getTarget()));
			}

			SOP("==========================\n");
		}
		SOP("==========================\n");
		SOP("==========================\n");
	}

	/**
	 * Single-container expansion: default rules first, then a catch-all APPLICATIONCONTEXT rule
	 * targeting the current context, then a copy of each user rule that passes checkAddMapping.
	 * User APPLICATIONCONTEXT rules are skipped, so every source container is mapped onto the
	 * current context by the catch-all rules.
	 */
	private void resolveSingleContainer() throws WTException {
		
		createSingleContainerDefaultMappings();
		
		// target application context is mostly given by user
		Mapping mappingAppCtx = new Mapping(MappingEntity.createDefaultMappingEntity(MappingCategory.APPLICATIONCONTEXT, true), new ApplicationContext(getCurrentContext(), false));
		// The default APPLICATIONCONTEXT rule added just before also has an unresolved source and
		// also targets the current context, so whichever of the two is picked gives the same
		// result.
		addToResolvedMappingSet(mappingAppCtx);
		
		if(mappingSet == null)
			return;

		for (MappingCategory category : mappingSet.keySet()) {
				
			if(category == MappingCategory.APPLICATIONCONTEXT) 
				continue;  

			HashSet<Mapping> set = mappingSet.get(category);
			for (Mapping src_mp : set) {	
				// Each kept rule gets an unresolved source context, so it accepts objects from any
				// source container.
				if(checkAddMapping(src_mp)) {
					Mapping mapping = src_mp.createCloneWithAnySourceContext();
					addToResolvedMappingSet(mapping);
				}	
			} //for ends
		} // for ends
	}
	
	/**
	 * Only FOLDER reaches the context test, because resolveSingleContainer filters
	 * APPLICATIONCONTEXT out earlier. ApplicationContext.equals compares the context strings, so a
	 * folder rule whose targetContext is a different container, or null, is dropped.
	 */
	private boolean checkAddMapping(Mapping src_mp) throws WTException {  
		// View, owning org, lifecycle and security label mappings are always added, irrespective of context path.
		// For the other categories the target context has to be the current context.
		if ( (src_mp.getCategory() == MappingCategory.VIEW) || (src_mp.getCategory() == MappingCategory.OWNINGORG) ||
		    (src_mp.getCategory() == MappingCategory.LIFECYCLE) || (src_mp.getCategory() == MappingCategory.SECURITYLABELS) ) {
			return true;
		}
		
		MappingEntity tgt_mp = src_mp.getTarget();
		if(!tgt_mp.getContext().equals(appCurrentContext)) { 
			return false;
		}
		return true;  
	}
	
	/**
	 * Adds one catch-all rule per category, with the source unresolved in value and context. Each
	 * target keeps its value unresolved but carries the current context, so a value no other rule
	 * claims passes through unchanged into that container; for APPLICATIONCONTEXT the target is
	 * the current context itself.
	 */
	private void createSingleContainerDefaultMappings() throws WTException {

		for (MappingCategory category : categoryList) {

			MappingEntity srcDefault = MappingEntity.createDefaultMappingEntity(category, true);
			
			MappingEntity tgtDefault;
			if(category.equals(MappingCategory.APPLICATIONCONTEXT)) {
				tgtDefault = appCurrentContext.cloneEntity();
			} else {
				tgtDefault = MappingEntity.createDefaultMappingEntity(category, false);
				// setContext resets the stored state to RESOLVED, but the value is still null, so
				// getResolutionState keeps reporting UNRESOLVED.
				tgtDefault.setContext(appCurrentContext);
			}
			
			Mapping mappingCat = new Mapping(srcDefault, tgtDefault);
			this.addToResolvedMappingSet(mappingCat);
		}
	}

	/**
	 * Same get-or-create pattern as addMapping, but on the expansion; it is reached only from
	 * within resolve, under its lock.
	 */
	private void addToResolvedMappingSet(Mapping mp) throws WTException {
		HashSet<Mapping> set = resolved_mappingSet.get(mp.getCategory());
		if (set == null) {
			set = new HashSet<Mapping>();
		}

		set.add(mp);
		resolved_mappingSet.put(mp.getCategory(), set);
	}

	/**
	 * Retain-container expansion, in three steps. First, catch-all defaults whose targets copy the
	 * incoming value and context. Then, for each APPLICATIONCONTEXT rule, a copy of it plus one
	 * pass-through rule per other category tied to its two containers. Finally, for every other
	 * rule, copies bound to each source container that is mapped onto the rule's target container.
	 */
	private void resolveRetainContainers() throws WTException {
		
		createRetainContainerDefaultMappings();
		
		if(mappingSet == null)
			return;

		for (MappingCategory category : mappingSet.keySet()) {
			
			HashSet<Mapping> set = mappingSet.get(category);
			
			if (category == MappingCategory.APPLICATIONCONTEXT) {
				// everything gets a default mapping
				for (Mapping mp : set) {
					addToResolvedMappingSet(mp.Clone());
					
					// create clone with default entry for other categories
					for(MappingCategory cat: categoryList) {
						if(cat.equals(MappingCategory.APPLICATIONCONTEXT)) 
							continue;
						// The source value is null, so it is unresolved, with the mapped source
						// container as its context; the target takes the mapped target container.
						// For example, a rule mapping container X to container Y adds a VIEW rule
						// that, when picked, keeps the incoming view name and gives it context Y.
						MappingEntity newSrcMpEnt = MappingEntity.createMappingEntity(cat, (String)null, mp.getSource().getInternalValue(), true);
						MappingEntity newTgtMpEnt = MappingEntity.createMappingEntity(cat, (String)null, mp.getTarget().getInternalValue(), false);
						Mapping mapping = new Mapping(newSrcMpEnt, newTgtMpEnt);
						addToResolvedMappingSet(mapping);
					}
				}
				
			} else {

			
				for (Mapping src_mp : set) {

					//Set the source context to original.
					HashSet<ApplicationContext> srcAppCtxSet = getSourceContextForTgtContext(src_mp.getTarget());
					
					for(ApplicationContext appCtx : srcAppCtxSet) {
						Mapping createCloneWithSourceContext = src_mp.Clone();
						createCloneWithSourceContext.setSourceContext(appCtx);
						this.addToResolvedMappingSet(createCloneWithSourceContext);
					}
					
					// DEFAULT RULE added independent of sourceContext given by user in MappingRule
					Mapping createCloneWithDestinationContext = src_mp.CreateCloneWithTargetContext();
					this.addToResolvedMappingSet(createCloneWithDestinationContext);
				
				}
			}
		} // for categories ends

	}
	
	/**
	 * Both sides are unresolved in value and context, so when a default is picked, the target's
	 * cloneFrom takes the value from the incoming entity, and Folder and LifeCycle targets take
	 * its context as well.
	 */
	private void createRetainContainerDefaultMappings() throws WTException {

		for (MappingCategory category : categoryList) {

			MappingEntity srcDefault = MappingEntity.createDefaultMappingEntity(category, true);
			MappingEntity tgtDefault = MappingEntity.createDefaultMappingEntity(category, false);
			
			Mapping mappingCat = new Mapping(srcDefault, tgtDefault);
			this.addToResolvedMappingSet(mappingCat);
		}
	}

	 // this is called to create more precise rules with appcontext 
	private HashSet<ApplicationContext> getSourceContextForTgtContext(MappingEntity tgtMp) throws WTException {

		// Every set is scanned, but only the APPLICATIONCONTEXT set can hold matching rules, since
		// all rules in a set share its category; each hit adds a fresh context built from the
		// rule's source.
		HashSet<ApplicationContext> result = new HashSet<ApplicationContext>();
		
		HashSet<Mapping> set;
		
		for (MappingCategory  cat: mappingSet.keySet()) {
			
			set = mappingSet.get(cat);
			
			for(Mapping srcMp: set) {
				if(srcMp.getCategory() != MappingCategory.APPLICATIONCONTEXT) {
					continue;
				}

				MappingEntity tgt = srcMp.getTarget();

				if (tgt == null) {
					continue;
				}

				// ApplicationContext.equals compares tgt's string with the string of tgtMp's
				// context; a target context built from null never equals anything.
				if (tgt.equals(tgtMp.getContext())) {
					ApplicationContext appCtx;  // creating new ApplicationContext based on src application context.
					// The new context keeps the source entity's isSource flag, which addMapping
					// sets to true.
					appCtx = new ApplicationContext(srcMp.getSource().getInternalValue(), srcMp.getSource().isSource()); 
					result.add(appCtx);
					
				}
			}
		}
		return result;
	
	}
	
	/**
	 * A rule pairing a source pattern with a target template of the same category; only
	 * setSourceContext changes one in place, and every copying method clones both entities before
	 * altering the copy.
	 */
	private static class Mapping {
		private MappingEntity srcMappingEntity = null;
		private MappingEntity tgtMappingEntity = null;

		public Mapping(MappingEntity srcMappingEntity,
				MappingEntity tgtMappingEntity) throws WTException {
			
			// A mixed pair is rejected, so getCategory can read the source alone; a null entity
			// fails here with NullPointerException.
			if(!srcMappingEntity.getCategory().equals(tgtMappingEntity.getCategory())) {
				throw new WTException("MappingCategory of source entity and target entity are not same");
			}
			
			this.srcMappingEntity = srcMappingEntity;
			this.tgtMappingEntity = tgtMappingEntity;
		}

		public void setSourceContext(ApplicationContext context) throws WTException {
			
			if(srcMappingEntity == null)
				return;
			
			srcMappingEntity.setContext(context);
			
		}
		
		public MappingCategory getCategory() throws WTException {
			return srcMappingEntity.getCategory();
		}
		
		public MappingEntity getSource() throws WTException {
			return srcMappingEntity;
		}

		public MappingEntity getTarget() throws WTException {
			return tgtMappingEntity;
		}

		/**
		 * Scores e against the source pattern; on success it returns the target, filled in from e
		 * by cloneFrom, paired with that score.
		 */
		public MappedEntityWrapper Match(MappingEntity e) throws WTException {

			int priority = this.getSource().match(e);
			if (priority == MATCH_FAIL) {
				return null;
			} else {
				return (new MappedEntityWrapper(getTarget().cloneFrom(e),
						priority));
			}
		}

		public Mapping Clone() throws WTException {
			Mapping mapping = new Mapping(srcMappingEntity.cloneEntity(),
					tgtMappingEntity.cloneEntity());
			return mapping;
		}

		/**
		 * Copy whose source context is a clone of the target's context, so for a Folder rule an
		 * object already in the target container scores a perfect context match.
		 */
		public Mapping CreateCloneWithTargetContext() throws WTException {
			MappingEntity srcEntity = srcMappingEntity.cloneEntity();

			srcEntity.setContext((ApplicationContext) tgtMappingEntity
					.getContext().cloneEntity()); // creates a clone of
													// destination context with
													// source context.
			Mapping mapping = new Mapping(srcEntity, tgtMappingEntity
					.cloneEntity());
			return mapping;
		}

		/**
		 * Copy whose source context is an unresolved default. ApplicationContext.match scores that
		 * 1 against any context, and Folder's base match shifts it to 8 before adding the value
		 * score.
		 */
		public Mapping createCloneWithAnySourceContext() throws WTException {
			
			MappingEntity srcEntity = srcMappingEntity.cloneEntity();

			srcEntity.setContext((ApplicationContext) MappingEntity.createDefaultMappingEntity(MappingCategory.APPLICATIONCONTEXT, true));
											
			Mapping mapping = new Mapping(srcEntity, tgtMappingEntity
					.cloneEntity());
			return mapping;
		}
	}

	/**
	 * Pairs a filled-in target entity with the score from matching the source.
	 */
	private static class MappedEntityWrapper {
		private MappingEntity entity = null;
		private int priority = -1;

		public MappedEntityWrapper(MappingEntity entity, int priority) {
			this.entity = entity;
			this.priority = priority;
		}

		public MappingEntity getValue() {
			return entity;
		}

		/**
		 * Rejects scores below MATCH_FAIL (-1) or above 63, the largest value that fits the
		 * context bits (56) plus the object bits (7).
		 */
		public int getPriority() throws WTException {
			if (priority < MATCH_FAIL || priority > (CONTEXT_BITMASK
					| OBJECT_BITMASK))
				throw new WTException("Priority out of bound");
			return priority;
		}

	}

	public enum MappingCategory {
		VIEW, OWNINGORG, APPLICATIONCONTEXT, FOLDER, LIFECYCLE, SECURITYLABELS
	}


	/**
	 * UNRESOLVED marks default entities that match anything; getResolutionState also reports it
	 * whenever the value is null.
	 */
	public enum MappingEntityState {
		UNRESOLVED, RESOLVED,
	}

	/**
	 * Base for all values and contexts. Subclasses supply the value string, category, cloning and
	 * equality, and may override match and cloneFrom; where they do not, the context-aware
	 * versions below apply.
	 */
	private static abstract class MappingEntity implements
		FederationMappingEntity {

		private Boolean isSource;
		private MappingEntityState state;
		private ApplicationContext appContext = null;

		/**
		 * New entities start RESOLVED; createDefaultMappingEntity downgrades them afterwards.
		 */
		public MappingEntity(Boolean isSource) throws WTException {
			this.isSource = isSource;
			this.state = MappingEntityState.RESOLVED;
		}

		/**
		 * A null value counts as UNRESOLVED whatever the stored state, so entities built with a
		 * null value keep acting as catch-alls even after setContext has reset the state.
		 */
		public MappingEntityState getResolutionState() throws WTException {
			if (this.getInternalValue() == null) {
				return MappingEntityState.UNRESOLVED;
			}
			return state;
		}

		protected void setResolutionState(MappingEntityState state) {
			this.state = state;
		}

		protected abstract String getInternalValue() throws WTException;
		
		/**
		 * Hook for subclasses that expose named parts of their value; LifeCycle overrides it.
		 */
		protected String getInternalValue(String motNameFromMapping) throws WTException {
			return getInternalValue();
		}

		public abstract MappingCategory getCategory() throws WTException;

		public abstract MappingEntity cloneEntity() throws WTException;

		public abstract Boolean equals(MappingEntity e) throws WTException;
		
		/**
		 * When a context is present, "fullcontainerpath" and "container" are answered by it. For
		 * example, with context /ORGANIZATION=O/OBJECTCONTAINER=C, "container" gives C and
		 * "fullcontainerpath" gives the whole string; other names go to getInternalValue(String).
		 */
		@Override
		public String getValue(String motNameFromMapping) throws WTException {
			if (getContext() != null
					&& (motNameFromMapping.equals("fullcontainerpath") || motNameFromMapping
							.equals("container"))) {

				return getContext().getValue(motNameFromMapping);
			}
			return this.getInternalValue(motNameFromMapping);
		}
		
		/**
		 * Returns whatever getInternalElement gives, which is null except for SecurityLabels.
		 */
		@Override
		public IxbElement getElement(String motNameFromMapping) {
			return this.getInternalElement();
		}

		public ApplicationContext getContext() throws WTException {
			return appContext;
		}
		
		/**
		 * The name argument is ignored; the whole context string is returned, or null when there
		 * is no context.
		 */
		@Override
		public String getContext(String motNameFromMapping) throws WTException {
			return appContext != null ? appContext.getInternalValue() : null;
		}


		/**
		 * Replacing the context marks the entity RESOLVED, though a null value still reads as
		 * UNRESOLVED through getResolutionState.
		 */
		public void setContext(ApplicationContext context) throws WTException {
			appContext = context;
			this.setResolutionState(MappingEntityState.RESOLVED);
		}

		public Boolean isSource() throws WTException {
			return isSource;
		}

		/**
		 * Base filling, used by Folder: the target's own context and value are kept unless they
		 * are unresolved or the wildcard, in which case the incoming entity's are taken, and a
		 * fresh entity is built. For example, a target folder "*" in context C, given the incoming
		 * folder /Default/A, yields /Default/A in C.
		 */
		public MappingEntity cloneFrom(MappingEntity mappingEntity) throws WTException {

			if (mappingEntity == null) {
				return null;
			}

			ApplicationContext appCtx = this.getContext();
			String internalVal = this.getInternalValue();

			// The wildcard test runs only for a resolved context, whose value is then known to be
			// non-null.
			if (this.getContext().getResolutionState() == MappingEntityState.UNRESOLVED
					|| this.getContext().getInternalValue().equals(
							MappingProcessor.WILDCARD)) {
				appCtx = mappingEntity.getContext();
			}

			if (this.getResolutionState() == MappingEntityState.UNRESOLVED
					|| this.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				internalVal = mappingEntity.getInternalValue();
			}

			return MappingEntity
					.createMappingEntity(this.getCategory(), internalVal,
							appCtx.getInternalValue(), isSource().booleanValue());
		}

		/**
		 * Context-aware scoring, used by Folder: the context score occupies the upper bits and the
		 * value score the lower bits, so a better context always outweighs a better value. For
		 * example, context ALMOST_MATCH (3) with value PERFECT_MATCH (4) gives (3 << 3) + 4 = 28.
		 */
		public int match(MappingEntity e) throws WTException {

			int priority = MATCH_FAIL;
			int match = MATCH_FAIL;

			int ctxMatch = this.getContext().match(e.getContext());

			if (ctxMatch == MATCH_FAIL) { 
				return MATCH_FAIL;
			}

			// Unresolved on either side gives MINIMAL_MATCH; then a wildcard on either side gives
			// ALMOST_MATCH; then equal strings or subclass equality give PERFECT_MATCH; anything
			// else fails outright.
			if (this.getResolutionState() == MappingEntityState.UNRESOLVED
					|| e.getResolutionState() == MappingEntityState.UNRESOLVED) {
				match = MINIMAL_MATCH; 
			}

			else if (this.getInternalValue().equals(MappingProcessor.WILDCARD)
					|| e.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				match = ALMOST_MATCH;
			}

			else {
				
				if(this.getInternalValue().equals(e.getInternalValue())) {
					match = PERFECT_MATCH;
				}
				else {
					if (this.equals(e)) {
						match = PERFECT_MATCH;
					} else {
						return MATCH_FAIL;
					}
				}
			}
			priority = (ctxMatch << MATCH_SHIFT) + match;
			return priority;
		}

		/**
		 * Creates an entity with a null value and a null context argument, then marks it
		 * UNRESOLVED; an ApplicationContext has no context of its own, so only the outer entity
		 * gets marked.
		 */
		public static MappingEntity createDefaultMappingEntity(MappingCategory category, boolean isSource) throws WTException {
			
			MappingEntity mapEntity = MappingEntity.createMappingEntity(
					category, (String)null, null, isSource);
			mapEntity.setResolutionState(MappingEntityState.UNRESOLVED);
			if (mapEntity.getContext() != null) {
				mapEntity.getContext().setResolutionState(
						MappingEntityState.UNRESOLVED);
			}
			
			return mapEntity;
		}

		/**
		 * Dispatches on category; the Folder and LifeCycle constructors take the context first, so
		 * the arguments are swapped for them. A null category throws NullPointerException at the
		 * switch.
		 */
		public static MappingEntity createMappingEntity(MappingCategory category,
				String sourceValue, String sourceContext, boolean isSource) throws WTException {
			switch (category) {
			
			case APPLICATIONCONTEXT:
				return (MappingEntity) (new ApplicationContext(
						sourceValue, isSource));
			case VIEW:
				return (MappingEntity) (new View(sourceValue,  sourceContext, isSource));
			case OWNINGORG:
				return (MappingEntity) (new OwningOrg(sourceValue,  sourceContext, isSource));
			case FOLDER:
				return (MappingEntity) (new Folder(sourceContext,
						sourceValue, isSource));
			case LIFECYCLE:
				return (MappingEntity) (new LifeCycle(sourceContext,
						 sourceValue, isSource));
			case SECURITYLABELS:
				return (MappingEntity) (new SecurityLabels(sourceValue,  sourceContext, isSource));
			}
			return null;
		}
		
		public static MappingEntity createMappingEntity(MappingCategory category,
				IxbElement sourceValue, String sourceContext, boolean isSource) throws WTException {
			
			if(category == MappingCategory.SECURITYLABELS) {
				return (MappingEntity) (new SecurityLabels(sourceValue,  sourceContext, isSource));
			}

			return null;
		}
		
		public IxbElement getInternalElement() {
			
			return null;
		}

	}

	/**
	 * A container path treated as a mapping value; it carries no context of its own, and its
	 * organization and container names are split out once, at construction.
	 */
	private static class ApplicationContext extends MappingEntity {

		private String context;
		
		// Frequently used context part
		private String container = null;
		private String org = null;

		public ApplicationContext(String context, Boolean isSource) throws WTException {
			super(isSource);

			this.context = context;

			// A null or wildcard context has no parts, leaving org and container null.
			if (context == null || context.equals(MappingProcessor.WILDCARD)) {
				return;
			}
			separateFolderAndCabinet(context);
		}

		// This method separates the relevant parts of applicationContext which are used frequently.
		private void separateFolderAndCabinet(String context){
			
			// /ORGANIZATION=ExampleOrg/OBJECTCONTAINER=ExampleCabinet
			String parts[] = context.split("/");
			
			// The leading slash makes parts[0] empty, so at least one segment must follow it. For
			// example, "/ORGANIZATION=O" sets only org, and a string without "/" extracts nothing.
			if (parts.length < 2) return;
			
			String orgPart = parts[1]; // ORGANIZATION=ExampleOrg

			// A segment without "=" leaves its field null; otherwise the text after the first "="
			// is kept.
			if (orgPart.indexOf('=') > -1) {
				org = orgPart.substring(orgPart.indexOf('=') + 1);
			}
			
			if(parts.length > 2) {
				String cabPart = parts[2]; // OBJECTCONTAINER=ExampleCabinet
				if (cabPart.indexOf('=') > -1) {
					container = cabPart.substring(cabPart.indexOf('=') + 1);
				}
			}
			
		}

		public String getOrganisation() throws WTException {
			return org;
		}

		public String getcontainer() throws WTException {
			return container;
		}

		@Override
		public String getInternalValue() throws WTException {
			return context;
		}

		@Override
		public MappingCategory getCategory() throws WTException {
			return MappingCategory.APPLICATIONCONTEXT;
		}

		/**
		 * True when e is an ApplicationContext whose string, or whose own context's string, equals
		 * this one; a null string on this side never equals anything.
		 */
		@Override
		public Boolean equals(MappingEntity e) throws WTException {
			if (e == null || context == null) {
				return false;
			}

			if (!this.getClass().isInstance(e)) {
				return false;
			}

			if (context.equals(e.getInternalValue())) {
				return true;
			}

			if (e.getContext() != null
					&& context.equals(e.getContext().getInternalValue())) {
				return true;
			}

			return false;
		}

		public MappingEntity cloneEntity() throws WTException {
			return new ApplicationContext(context, isSource());
		}

		/**
		 * Scores contexts for the base match: 1 if either side is unresolved, 3 for a wildcard, 4
		 * for equal strings, and MATCH_FAIL otherwise, including for a null or
		 * non-ApplicationContext argument.
		 */
		public int match(MappingEntity e) throws WTException {

			if (e == null) {
				return MATCH_FAIL;
			}

			if (!this.getClass().isInstance(e)) {
				return MATCH_FAIL;
			}

			if (this.getResolutionState() == MappingEntityState.UNRESOLVED
					|| e.getResolutionState() == MappingEntityState.UNRESOLVED) {
				return MINIMAL_MATCH;
			}

			if (this.getInternalValue().equals(MappingProcessor.WILDCARD)
					|| e.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				return ALMOST_MATCH;
			}
			
			if (this.getInternalValue().equals(e.getInternalValue())) {
				return PERFECT_MATCH;
			} 
			else {
				return MATCH_FAIL;
			}

		}

		/**
		 * An unresolved target context takes the incoming context's string and flag; a resolved
		 * one, even the wildcard, is copied as it is.
		 */
		public MappingEntity cloneFrom(MappingEntity entity) throws WTException {
			if (null == entity) {
				throw new WTException("Value of mappingEntity is null!!");
			}

			if (this.getResolutionState() == MappingEntityState.UNRESOLVED) {
				return new ApplicationContext(entity.getInternalValue(),
						entity.isSource());
			}

			return this.cloneEntity();
		}

		/**
		 * "container" and "organisation" return the parsed parts, which are null when the path
		 * lacked them; any other name returns the whole string.
		 */
		public String getValue(String valueForMap) throws WTException {
			if (valueForMap.equals("container"))
				return getcontainer();
			else if (valueForMap.equals("organisation"))
				return getOrganisation();
			else return getInternalValue();
		}
	}

	/**
	 * A lifecycle value whose string is normalised through LifeCycleMappingInfo into a template
	 * and a state; matching compares the normalised strings and ignores the context.
	 */
	private static class LifeCycle extends MappingEntity {

		private String lifecycle;
		private String template;
		private String state;
		private LifeCycleMappingInfo lcMappingInfo;

		
		/**
		 * A null or wildcard value skips parsing, leaving template, state and lcMappingInfo null.
		 */
		public LifeCycle(String context, String lifecycle, Boolean isSource) throws WTException {
			super(isSource);
			setContext(new ApplicationContext(context, isSource));
			this.lifecycle = lifecycle;
			
			if(lifecycle == null || lifecycle.equals(MappingProcessor.WILDCARD))
				return;
			
			storeTypeTemplateState(lifecycle);
			
		}
		
		/**
		 * Source and target strings go through different LifeCycleMappingInfo constructors and
		 * toString overloads, so the stored string is the rebuilt form rather than the argument as
		 * given.
		 */
		private void storeTypeTemplateState(String lifecycle) throws WTException {
			if(isSource()){
				lcMappingInfo = new LifeCycleMappingInfo(lifecycle);
				template = lcMappingInfo.getLifeCycle();
				state = lcMappingInfo.getState();
				this.lifecycle = lcMappingInfo.toString();
			}else{
				lcMappingInfo = new LifeCycleMappingInfo(lifecycle, true);
				template = lcMappingInfo.getLifeCycle();
				state = lcMappingInfo.getState();
				this.lifecycle = lcMappingInfo.toString(true);
			}
			
		}
		
		public LifeCycle(ApplicationContext appContext, String lifecycle, Boolean isSource) throws WTException, WTPropertyVetoException {
			super(isSource);
			setContext(appContext);
			this.lifecycle = lifecycle;
			storeTypeTemplateState(lifecycle);
		}

		@Override
		public String getInternalValue() throws WTException {

			return lifecycle;
		}
		
		private String getState() throws WTException {
			return state;
		}
		
		private String getTemplate() throws WTException {
			return template;
		}

		@Override
		public MappingCategory getCategory() throws WTException {
			return MappingCategory.LIFECYCLE;
		}
		
		/**
		 * Only the normalised strings are compared; contexts play no part, so the result is a bare
		 * value score from 1 to 4, or MATCH_FAIL, including for null.
		 */
		public int match(MappingEntity e) throws WTException {
			if (!this.getClass().isInstance(e)) {
				return MATCH_FAIL;
			}

			if (this.getResolutionState() == MappingEntityState.UNRESOLVED
					|| e.getResolutionState() == MappingEntityState.UNRESOLVED) {
				return MINIMAL_MATCH;
			}

			if (this.getInternalValue().equals(MappingProcessor.WILDCARD)
					|| e.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				return ALMOST_MATCH;
			}
			
			if (this.getInternalValue().equals(e.getInternalValue())) {
				return PERFECT_MATCH;
			} 
			else {
				return MATCH_FAIL;
			}
		}
		
		/**
		 * Equal when the contexts compare equal by string and both template and state match; e
		 * must be a LifeCycle.
		 */
		@Override
		public Boolean equals(MappingEntity e) throws WTException {
			
			if(!this.getContext().equals(e.getContext())) {
				return false;
			}
			
			if(!this.getTemplate().equals(((LifeCycle)e).getTemplate())) {
				return false;
			}
			
			if(!this.getState().equals(((LifeCycle)e).getState())) {
				return false;
			}
			
			return true;
		}

		@Override
		public MappingEntity cloneEntity() throws WTException {

			// Rebuilding from the stored string parses it again, and passing the context as a
			// string creates a new ApplicationContext.
			return new LifeCycle(getContext().getInternalValue(), getInternalValue(), isSource());
		}
		
		/**
		 * Works like the base cloneFrom, except that when the incoming value is taken, its
		 * isSource flag is taken too.
		 */
		@Override
		public MappingEntity cloneFrom(MappingEntity mappingEntity) throws WTException {

			if (mappingEntity == null) {
				return null;
			}

			ApplicationContext appCtx = this.getContext();
			String internalVal = this.getInternalValue();
			boolean isSrc = isSource();

			if (this.getContext().getResolutionState() == MappingEntityState.UNRESOLVED
					|| this.getContext().getInternalValue().equals(
							MappingProcessor.WILDCARD)) {
				appCtx = mappingEntity.getContext();
			}

			if (this.getResolutionState() == MappingEntityState.UNRESOLVED
					|| this.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				internalVal = mappingEntity.getInternalValue();
				isSrc = mappingEntity.isSource();
			}

			return MappingEntity.createMappingEntity(this.getCategory(), internalVal,
							appCtx.getInternalValue(), isSrc);
		}

		/**
		 * The two template names registered in categoryCache return the template and the two state
		 * names return the state. An empty name returns the no-argument toString of lcMappingInfo,
		 * and any other name returns the stored string.
		 */
		@Override
		public String getInternalValue(String motNameFromMapping) throws WTException {
			if (motNameFromMapping.equals("lifecycleInfo/lifecycleTemplateName") || 
					"lifeCycleName".equals(motNameFromMapping)) {
				return getTemplate();
			} else if (motNameFromMapping.equals("lifecycleInfo/lifecycleState") || 
					"state".equals(motNameFromMapping)) {
				return getState();
			}else if (motNameFromMapping.equals("")) {
				return lcMappingInfo.toString();
			} 
			
			return this.getInternalValue();
		}
		
		
	}
	
	/**
	 * A view name compared as a plain string; the context is carried along but ignored by match.
	 */
	private static class View extends MappingEntity {

		private String viewName;

		public View(String view, String context, Boolean isSource) throws WTException {
			super(isSource);
			setContext(new ApplicationContext(context, isSource));
			this.viewName = view;
		}

		public View(String view, ApplicationContext appContext,
					Boolean isSource) throws WTException {
			super(isSource);
			setContext(appContext);
			this.viewName = view;
		}

		@Override
		public String getInternalValue() throws WTException {

			return viewName;
		}

		@Override
		public MappingCategory getCategory() throws WTException {

			return MappingCategory.VIEW;
		}

		/**
		 * Equality is only the view name against e's value, whatever e's type.
		 */
		@Override
		public Boolean equals(MappingEntity e) throws WTException {

			if (viewName.equals(e.getInternalValue())) {
				return true;
			}
			return false;
		}

		/**
		 * The clone shares this entity's context object rather than copying it.
		 */
		@Override
		public MappingEntity cloneEntity() throws WTException {
			return new View(this.viewName, getContext(), isSource());
		}
		
		public int match(MappingEntity e) throws WTException {
			if (!this.getClass().isInstance(e)) {
				return MATCH_FAIL;
			}

			if (this.getResolutionState() == MappingEntityState.UNRESOLVED
					|| e.getResolutionState() == MappingEntityState.UNRESOLVED) {
				return MINIMAL_MATCH;
			}

			if (this.getInternalValue().equals(MappingProcessor.WILDCARD)
					|| e.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				return ALMOST_MATCH;
			}
			
			if (this.getInternalValue().equals(e.getInternalValue())) {
				return PERFECT_MATCH;
			} else {
				return MATCH_FAIL;
			}

		}
		
		/**
		 * A resolved, non-wildcard target is copied unchanged; otherwise the incoming view name is
		 * placed in this target's own context, which is never taken from the incoming entity.
		 */
		public MappingEntity cloneFrom(MappingEntity entity) throws WTException {

			if (!this.getResolutionState().equals(MappingEntityState.UNRESOLVED)
					&& !this.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				return this.cloneEntity();
			}

			return new View(entity.getInternalValue(), this.getContext(),  this.isSource());
		}

	}
	
	/**
	 * An organization identifier, either CAGE$ID or a bare id, split at the last "$" into a cage
	 * code and an org id.
	 */
	private static class OwningOrg extends MappingEntity {

		private String orgID;
		private String cageCode;
		private String orgIdString;

		public OwningOrg(String orgIdString, String context, Boolean isSource) throws WTException {
			super(isSource);
			setContext(new ApplicationContext(context, isSource));
			initialize(orgIdString);
		}
		
		public OwningOrg(String orgIdString, ApplicationContext appContext, Boolean isSource) throws WTException {
			super(isSource);
			setContext(appContext);
			initialize(orgIdString);
		}

		@Override
		public String getInternalValue() throws WTException {

			return orgIdString;
		}

		@Override
		public MappingCategory getCategory() throws WTException {
			return MappingCategory.OWNINGORG;
		}

		/**
		 * True when the whole strings match or are both null; failing that, when the cage codes
		 * match or are both null. For example, ABC$1 and ABC$2 differ as strings but share cage
		 * code ABC, so they are equal.
		 */
		@Override
		public Boolean equals(MappingEntity e) throws WTException {
			if (!(e instanceof OwningOrg)) {
				return false;
			}

			OwningOrg oo = (OwningOrg) e;

			if (orgIdString != null) {
				if (orgIdString.equals(oo.getInternalValue())) {
					return true;
				}
			} else if ((oo.getInternalValue() == null)) {
				return true;
			}

			if (this.cageCode != null) {
				if (cageCode.equals(oo.getCageCode())) {
					return true;
				}
			} else if (oo.getCageCode() == null) {
				return true;
			}

			return false;
		}

		@Override
		public MappingEntity cloneEntity() throws WTException {
			return new OwningOrg(this.orgIdString, getContext(),
					this.isSource());
		}

		/**
		 * A wildcard on either side scores WILDCARD_MATCH (0), the lowest non-failing score.
		 * Equality scores 4, and the same org id with a different cage code scores 3; for example,
		 * ABC$7 against XYZ$7 gives ALMOST_MATCH.
		 */
		public int match(MappingEntity e) throws WTException {

			if (!this.getClass().isInstance(e)) {
				return MATCH_FAIL;
			}

			if (this.getResolutionState() == MappingEntityState.UNRESOLVED
					|| e.getResolutionState() == MappingEntityState.UNRESOLVED) {
				return MINIMAL_MATCH;
			}

			if (this.getInternalValue().equals(MappingProcessor.WILDCARD)
					|| e.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				return WILDCARD_MATCH;
			}

			if (this.equals(e)) {
				return PERFECT_MATCH;
			} else if (this.orgID.equals(((OwningOrg) e).getOrgID())) { // same org id, different cage code
				return ALMOST_MATCH;
			}

			return MATCH_FAIL;
		}
		
		/**
		 * A resolved, non-wildcard target is copied unchanged; otherwise the incoming id is placed
		 * in this target's own context.
		 */
		public MappingEntity cloneFrom(MappingEntity entity) throws WTException {

			if (!this.getResolutionState().equals(MappingEntityState.UNRESOLVED)
					&& !this.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				return this.cloneEntity();
			}

			return new OwningOrg(entity.getInternalValue(), this.getContext(),  this.isSource());
		}
		
		/**
		 * A null id leaves cageCode and orgID null; otherwise both are derived here, so a
		 * malformed id fails at construction.
		 */
		private void initialize(String orgIdString) throws WTException{
			this.orgIdString = orgIdString;
			if(orgIdString == null)
				return;
			cageCode = getCageCode();
			orgID = getOrgID();
		}

		/**
		 * Everything before the last "$" is the cage code; a "$" at the very start or end raises
		 * the localized invalid_org_id_format error. An id without "$" is its own cage code; for
		 * example, AB$CD$9 gives AB$CD.
		 */
		private String getCageCode() throws WTException {
			String orgStr = getInternalValue();
			if(orgStr == null){
				return null;
			}
				
			String _cageCode = null;

			if (orgStr.contains("$")) {
				int mergeIndex = orgStr.lastIndexOf("$");
				if (mergeIndex < 1 || mergeIndex >= orgStr.length() - 1) {
					String message = WTMessage.getLocalizedMessage(
							MappingProcessor.mappingResource,
							"invalid_org_id_format",
							new Object[] { orgStr});
					throw new WTException(message);
				}
				_cageCode = orgStr.substring(0, mergeIndex);
			} else {
				_cageCode = orgStr;
			}

			return _cageCode;
		}

		/**
		 * Everything after the last "$" is the org id, under the same format check; AB$CD$9 gives
		 * 9, and an id without "$" is its own org id.
		 */
		private String getOrgID() throws WTException {

			String orgStr = getInternalValue();
			if(orgStr == null )
				return null;
			String _orgID = null;

			// separated by $
			if (orgStr.contains("$")) {
				int mergeIndex = orgStr.lastIndexOf("$");
				if (mergeIndex < 1 || mergeIndex >= orgStr.length() - 1) {
					String message = WTMessage.getLocalizedMessage(
							MappingProcessor.mappingResource,
							"invalid_org_id_format",
							new Object[] { orgStr});
					throw new WTException(message);
				}
				_orgID = orgStr.substring(mergeIndex + 1);

			} else {
				_orgID = orgStr;
			}
			return _orgID;
		}

	}
	
	/**
	 * A folder path within a container; it has no match or cloneFrom of its own, so the
	 * context-aware base versions score and fill it.
	 */
	private static class Folder extends MappingEntity {
		private String folderPath;
		
		public Folder(String contextString, String folderPath, Boolean isSource) throws WTException {
			super(isSource);
			this.folderPath = folderPath;
			setContext(new ApplicationContext(contextString, isSource));
		}
		
		public Folder(ApplicationContext appContext, String folderPath, Boolean isSource) throws WTException {
			super(isSource);
			this.folderPath = folderPath;
			setContext(appContext);
		}
	
		@Override
		public String getInternalValue() throws WTException {
			
			return folderPath;
		}
	
		@Override
		public MappingCategory getCategory() throws WTException {
			
			return MappingCategory.FOLDER;
		}
	
		/**
		 * Requires e to be a Folder; when this folder has a context, e's context must compare
		 * equal by string, and then the paths must be equal.
		 */
		@Override
		public Boolean equals(MappingEntity e) throws WTException {
			if ( !(e instanceof Folder) ) {
				return false;			
			}
			else if (this.getContext() != null && 
					!this.getContext().equals(e.getContext()) ) {
				return false;
			}
			else if (!this.getInternalValue().equals(e.getInternalValue()))
				return false;
			else
				return true;
		}
	
		/**
		 * Shares the context object, as View does.
		 */
		@Override
		public MappingEntity cloneEntity() throws WTException {
			return new Folder(getContext(), folderPath, isSource()); 
		}
	}

	/**
	 * Security labels held either as a string or as an XML element; the string form is derived
	 * from the element on first use and cached.
	 */
	private static class SecurityLabels extends MappingEntity {
		
		private IxbElement xmlSecurityLabels;
		private String secLabels;
		
		public SecurityLabels(IxbElement xmlSecurityLabels, String context, Boolean isSource) throws WTException {
			super(isSource);
			setContext(new ApplicationContext(context, isSource));
			this.xmlSecurityLabels = xmlSecurityLabels;
		}
		
		public SecurityLabels(IxbElement xmlSecurityLabels, ApplicationContext appContext, Boolean isSource) throws WTException {
			super(isSource);
			setContext(appContext);
			this.xmlSecurityLabels = xmlSecurityLabels;
		}
		
		public SecurityLabels(String secLabels, String context, Boolean isSource) throws WTException {
			super(isSource);
			setContext(new ApplicationContext(context, isSource));
			this.secLabels = secLabels;
		}
		
		public SecurityLabels(String secLabels, ApplicationContext appContext, Boolean isSource) throws WTException {
			super(isSource);
			setContext(appContext);
			this.secLabels = secLabels;
		}
	
		/**
		 * Converts the element's SecurityLabel children into a name-to-value map, renders it
		 * through SecurityLabelMappingInfo and caches the result in secLabels, so later calls and
		 * clones see the string.
		 */
		@Override
		public String getInternalValue() throws WTException {
			
			if(secLabels != null)
				return secLabels;
			if(xmlSecurityLabels == null)
				return null;
			
			Map<String, String> secLabelMapFromFile = getSecLabelsFromXMLFile(xmlSecurityLabels);
			SecurityLabelMappingInfo secLabelMappingInfo = new SecurityLabelMappingInfo(secLabelMapFromFile);
			secLabels = secLabelMappingInfo.toString();
			return secLabels;
		}
		
		/**
		 * Each SecurityLabel child contributes its name and value attributes; a repeated name
		 * keeps the last value, and a null element gives an empty map.
		 */
		private Map<String, String> getSecLabelsFromXMLFile(IxbElement xmlSecurityLabels) throws WTException {
			Map<String, String> secLabelMapFromFile = new HashMap<String, String>();
			
			if(xmlSecurityLabels != null){
				Enumeration secLabels = xmlSecurityLabels.getElements("SecurityLabel");
	
				while(secLabels.hasMoreElements()){
	
					IxbElement secLabelsElemnet = (IxbElement)secLabels.nextElement();
	
					Hashtable secLabelsHashtable = secLabelsElemnet.getAttributeValuePairs();
					secLabelMapFromFile.put(secLabelsHashtable.get("name").toString(), 
							secLabelsHashtable.get("value").toString());
				}
			}
			
			return secLabelMapFromFile;
		}
		
		public IxbElement getInternalElement(){
			
			return xmlSecurityLabels;
		}
		
		@Override
		public MappingCategory getCategory() throws WTException {
			return MappingCategory.SECURITYLABELS;
		}
	
		/**
		 * Compares XML elements through FederationInfrastructureHelper.checkEqual; an entity
		 * holding only the string form never counts as equal here.
		 */
		@Override
		public Boolean equals(MappingEntity e) throws WTException {
			if(!(this.xmlSecurityLabels instanceof IxbElement))
				return false;
			if(FederationInfrastructureHelper.checkEqual(this.xmlSecurityLabels, e.getInternalElement()))
					return true;
			return false;
		}
	
		/**
		 * The clone carries only the string form; the XML element is not passed on.
		 */
		@Override
		public MappingEntity cloneEntity() throws WTException {
			return new SecurityLabels(this.secLabels, getContext(), isSource());
		}
		
		public IxbElement getElement(String motNameFromMapping){
			return this.xmlSecurityLabels;
		}
		
		/**
		 * Ignores contexts, like the other value types. The checks run in the usual order, with
		 * the XML comparison as a last chance after the strings differ, and MATCH_FAIL stays if
		 * that fails too.
		 */
		public int match(MappingEntity e) throws WTException {
			int match = MATCH_FAIL;
			
			if(this.getResolutionState() == MappingEntityState.UNRESOLVED || e.getResolutionState() == MappingEntityState.UNRESOLVED) {
				match = MINIMAL_MATCH;
			}
			
			else if(this.getInternalValue().equals(MappingProcessor.WILDCARD) || e.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				match = ALMOST_MATCH;
			}
			
			else if(this.getInternalValue().equals(e.getInternalValue())) {
				match = PERFECT_MATCH;
			}
			
			else if(this.equals(e)) {
				match = PERFECT_MATCH;
			}
			
			return match; 
		}
		
		/**
		 * A resolved, non-wildcard target is copied unchanged; otherwise the incoming label string
		 * is placed in this target's own context.
		 */
		public MappingEntity cloneFrom(MappingEntity entity) throws WTException {
	
			if (!this.getResolutionState().equals(MappingEntityState.UNRESOLVED)
					&& !this.getInternalValue().equals(MappingProcessor.WILDCARD)) {
				return this.cloneEntity();
			}
	
			return new SecurityLabels(entity.getInternalValue(), this.getContext(),  this.isSource());
		}
	}
	
	/**
	 * This method will be used to remove mapping values from preference(s) those
	 * have been deleted from target.
	 * 
	 * @param mapping
	 *            mapping entries of the preference; entries whose target is
	 *            deleted or moved are removed from this set.
	 * @param categoryStr
	 *            contains the category of object on which MappingRule will be
	 *            applied.
	 * @param prefPath
	 * @param container
	 * @throws WTException
	 */
	public static void clearObsoleteMappings(Set<MultiValuedPreferenceInstance> mapping, String categoryStr, String prefPath, WTContainerRef container) throws WTException {
		// Stays false for security-label mappings: their obsolete entries are still removed from
		// the set, but the preference is not written back.
		boolean needToUpdatePreference = false;
		
		// The explicit iterator lets entries be removed during the scan without a
		// ConcurrentModificationException.
		for(Iterator<MultiValuedPreferenceInstance> itr = mapping.iterator(); itr.hasNext(); ){
			MultiValuedPreferenceInstance mapEntry = itr.next();
			
			// categoryStr must be a key of categoryCache; a null category makes the switch in
			// createMapping throw NullPointerException.
			FederationMapping fedMapping = createMapping(categoryCache.get(categoryStr), mapEntry.getValueKey(),
					mapEntry.getValueValue(), mapEntry.getPreferenceInstance().getWTContainerReference(), mapEntry.getLocked());
			
			if(fedMapping.isTargetDeleted() || fedMapping.isTargetMoved()){
				itr.remove();
				if(!MappingCategory.SECURITYLABELS.equals(categoryCache.get(categoryStr)))
					needToUpdatePreference = true;
			}
		}
		
		if(needToUpdatePreference){
			// Rebuilds the preference from the remaining entries as value and lock maps keyed by
			// value key; a duplicate key keeps the later entry.
			HashMap<String, String> mappingDB = new HashMap<String, String>(mapping.size());
			HashMap<String, Boolean> mappingLockDB = new HashMap<String, Boolean>(mapping.size());
			
			for(MultiValuedPreferenceInstance itr : mapping){
				mappingDB.put(itr.getValueKey(), itr.getValueValue());
				mappingLockDB.put(itr.getValueKey(), itr.getLocked());
			}
			
			// Organization containers are passed with the OrgContainer static type, which decides
			// the setMappedValues signature chosen at compile time.
			if(container.getReferencedContainer() instanceof OrgContainer)
				MappingHelper.service.setMappedValues(mappingDB,mappingLockDB, true, false, categoryStr, prefPath, (OrgContainer) container.getReferencedContainer());
			else
				MappingHelper.service.setMappedValues(mappingDB,mappingLockDB, true, false, categoryStr, prefPath, container.getReferencedContainer());
			
			logger.info("Target values for some of the mappings are deleted and hence mappings will also be deleted.");
		}
		
	}
	
	/**
	 * Builds the FederationMapping subtype for the category from one preference entry, passing the
	 * key, value, container reference and lock unchanged.
	 */
	private static FederationMapping createMapping(MappingCategory category,
			String valueKey, String valueValue,
			ObjectReference containerReference, boolean lock) {
    	
    	FederationMapping fedMapping = null;
    	
			switch (category) {
				
			case APPLICATIONCONTEXT:
				fedMapping = new ApplicationContextMapping(valueKey,valueValue, containerReference, lock);
				break;
			case VIEW:
				fedMapping = new ViewMapping(valueKey,valueValue, containerReference, lock);
				break;
			case OWNINGORG:
				fedMapping = new OwningOrgMapping(valueKey,valueValue, containerReference, lock);
				break;
			case FOLDER:
				fedMapping = new FolderMapping(valueKey,valueValue, containerReference, lock);
				break;
			case LIFECYCLE:
				fedMapping = new LifeCycleMapping(valueKey,valueValue, containerReference, lock);
				break;
			case SECURITYLABELS:
				fedMapping = new SecurityLabelsMapping(valueKey,valueValue, containerReference, lock);
				break;
			}
    	
		return fedMapping;
	}
	
	/**
	 * The context score is shifted left by three bits, above the object score, which never exceeds
	 * 4 and so fits in the low bits.
	 */
	private static final int MATCH_SHIFT = 3; 
	/**
	 * Bits 3 to 5 hold the context score, 56 when all are set; together with OBJECT_BITMASK this
	 * gives 63, the upper bound getPriority accepts.
	 */
	private static final int CONTEXT_BITMASK = (7 << 3); 
	private static final int OBJECT_BITMASK = 7;
	
	/**
	 * Object-level scores, where higher means closer; createMappingEntity stops scanning as soon
	 * as a rule's total equals PERFECT_MATCH.
	 */
	private static final int PERFECT_MATCH = 4;
	private static final int ALMOST_MATCH = 3;
	private static final int PARTIAL_MATCH = 2;
	private static final int MINIMAL_MATCH = 1;
	private static final int WILDCARD_MATCH = 0;
	
	/**
	 * Returned by match for a mismatch, and lower than every valid score.
	 */
	private static final int MATCH_FAIL = -1;
	
	/**
	 * The value that every match and most cloneFrom methods treat as matching anything; the
	 * ApplicationContext and LifeCycle constructors also skip parsing it.
	 */
	public static String WILDCARD = "*"; 

	

}
