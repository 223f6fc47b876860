/*
 * Builds new as-stored configurations for EPM documents that were revised or saved as new copies,
 * working from a map of source iterations to their targets. When no source is a drawing, the work
 * goes straight to EPMAsStoredHelper.copyEPMAsStoredConfig. Otherwise the existing configurations
 * owned by the sources are read into AsStored holders, the reference and member links of every
 * member are collected, and each configuration is split so that drawing owners and non-drawing
 * owners end up in separate configurations. The drawing configurations are then closed over their
 * dependents through a worklist before every holder is saved as a new AS_CHECKED_IN configuration.
 * The two subclasses differ only in how they key dependents and pick members for the non-drawing
 * configurations.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.enterprise.CopyObjectInfo;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.query.Query;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlException;

/**
 * Static entry points; all state lives in the per-call CopyAsStored instance and the AsStored
 * holders it creates.
 */
public class CopyAsStoredHelper
{
	
	/**
	 * Shared by the nested classes; the costlier debug and trace output is built only after
	 * isDebugEnabled or isTraceEnabled is checked.
	 */
	private static final EPMLogger							logger					= EPMLogger.getLogger(CopyAsStoredHelper.class);
	
	/**
	 * Mutable holder for one existing as-stored configuration and the new configuration derived
	 * from it. The first group of fields describes the stored membership; the newOwnersByMaster
	 * and newMembersByMaster maps collect what save() will persist.
	 */
	public static class AsStored
	{
		/**
		 * Key of the existing configuration, as returned by the membership query; it is also used
		 * to group query rows.
		 */
		private Number							asStoredId				= null;
		/**
		 * Identifiers of the source iterations flagged as owners in the stored configuration;
		 * members holds the rest.
		 */
		private WTCollection					owners					= new WTArrayList();
		private WTCollection					members					= new WTArrayList();
		//Source/Target references (iteration->iteration)
		private WTValuedMap						sourceToTarget			= new WTValuedHashMap();
		/**
		 * Only owners that have a target are sorted into these two lists, and the split goes by
		 * the target's document type, not by the source's. Owners without a target are in neither
		 * list.
		 */
		private WTCollection					nonDrawingOwners		= new WTArrayList();
		private WTCollection					drawingOwners			= new WTArrayList();
		//Master/Iteration references (master->iteration)
		private WTValuedMap						masterToIteration		= new WTValuedHashMap();
		//Iteration/Master references (iteration->master)
		private WTValuedMap						iterationToMaster		= new WTValuedHashMap();
		//New owners
		private WTValuedMap						newOwnersByMaster		= new WTValuedHashMap();
		/**
		 * Master to chosen iteration for the new configuration's members; addNewMember keeps only
		 * the latest iteration per master.
		 */
		private WTValuedMap						newMembersByMaster		= new WTValuedHashMap();
		
		/**
		 * Marks " [D]" when any new owner is a drawing. If that check throws, the trace is printed
		 * and the label is returned without the mark, so logging never fails.
		 */
		@Override
		public String toString()
		{
			boolean containsDrawing = false;
			try
			{
				containsDrawing = CopyAsStoredHelper.containsDrawing(newOwnersByMaster.wtValues());
			}
			catch (WTException e)
			{
				e.printStackTrace();
			}
			return "EPMAsStoredConfig:" + asStoredId + (containsDrawing ? " [D]" : "");
		}
		
		/**
		 * Returns one line per reference, owners first, then members, each followed by its master;
		 * owners get " (O) " as the separator. With isOldSd set, each line is prefixed "[Src]" and
		 * followed by the target, if one is mapped.
		 */
		private String[] getMemberDescription(WTCollection owners, WTCollection members, boolean isOldSd)
		{
			String[] temp = new String[owners.size() + members.size()];
			int index = 0;
			WTCollection[] collections = new WTCollection[]{owners, members};
			String[] prefix = new String[]{" (O) ", " "};
			for (int i = 0; i < collections.length; i++)
			{
				for (Iterator iterator = collections[i].referenceIterator(); iterator.hasNext();)
				{
					WTReference ref = (WTReference) iterator.next();
					StringBuffer buffer = new StringBuffer();
					buffer.append(EPMLogHelper.toString(ref));
					buffer.append(prefix[i] + EPMLogHelper.toString(iterationToMaster.get(ref)));
					if (isOldSd)
					{
						WTReference target = (WTReference) sourceToTarget.getReference(ref);
						if (target != null)
							buffer.append(" [Target]" + EPMLogHelper.toString(target));
						temp[index++] = "[Src]" + buffer.toString();
					}
					else
					{
						temp[index++] = buffer.toString();
					}
				}
			}
			return temp;
		}
		
		/**
		 * Any failure while building the readable description falls back to printInternal, which
		 * only prints raw collections.
		 */
		public void printDescription(EPMLogger logger)
		{
			try
			{
				logger.debug("----- " + this.toString() + " -----");
				String[] temp = getMemberDescription(owners, members, true);
				for (String entry : temp)
				{
					logger.debug(entry);
				}
				if ((newOwnersByMaster.size() > 0) || (newMembersByMaster.size() > 0))
				{
					logger.debug("New Owners & Members:");
					temp = getMemberDescription(newOwnersByMaster.wtValues(), newMembersByMaster.wtValues(), false);
					for (String entry : temp)
					{
						logger.debug(entry);
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				printInternal(logger);
			}
		}
		
		/**
		 * Dumps every collection and map with its size; the new owner and member maps are printed
		 * only when not empty.
		 */
		public void printInternal(EPMLogger logger)
		{
			logger.debug("---- " + this.toString() + " ----");
			logger.debug("Owners     (" + owners.size() + ")" + EPMLogHelper.toString(owners));
			logger.debug("Members    (" + members.size() + ")" + EPMLogHelper.toString(members));
			logger.debug("Src/Target (" + sourceToTarget.size() + ")" + EPMLogHelper.toString(sourceToTarget));
			logger.debug("Master/Iter(" + masterToIteration.size() + ")" + EPMLogHelper.toString(masterToIteration));
			logger.debug("Iter/Master(" + iterationToMaster.size() + ")" + EPMLogHelper.toString(iterationToMaster));
			if (newOwnersByMaster.size() > 0)
				logger.debug("New Owners(" + newOwnersByMaster.size() + ")"
					+ EPMLogHelper.toString(newOwnersByMaster.wtValues()));
			if (newMembersByMaster.size() > 0)
				logger.debug("New Members(" + newMembersByMaster.size() + ")"
					+ EPMLogHelper.toString(newMembersByMaster.wtValues()));
		}
		
		/**
		 * Instances are created only inside this helper: from query rows, or as a split copy.
		 */
		private AsStored(Number asStoredId)
		{
			this.asStoredId = asStoredId;
		}
		
		/**
		 * Copies the stored membership and its maps but leaves newOwnersByMaster and
		 * newMembersByMaster empty, so the split drawing configuration starts without new owners
		 * or members of its own.
		 */
		private AsStored(AsStored asStored)
		{
			this.asStoredId = asStored.asStoredId;
			this.owners.addAll(asStored.owners);
			this.members.addAll(asStored.members);
			this.drawingOwners.addAll(asStored.drawingOwners);
			this.nonDrawingOwners.addAll(asStored.nonDrawingOwners);
			this.sourceToTarget.putAll(asStored.sourceToTarget);
			this.masterToIteration.putAll(asStored.masterToIteration);
			this.iterationToMaster.putAll(asStored.iterationToMaster);
		}
		
		/**
		 * Records one query row. The master is stored both ways, and a target, when present, is
		 * mapped back to the same master. Later, resolveDependentIteration and
		 * addMembersForNonDrawing can then find the master from either a source or a target.
		 */
		private void addMember(ObjectIdentifier member, ObjectIdentifier master, boolean isOwner,
				WTReference otherReference)
		{
			if (isOwner)
			{
				owners.add(member);
			}
			else
			{
				members.add(member);
			}
			//Collect master-iteration and iteration-master pairs
			masterToIteration.put(master, member);
			iterationToMaster.put(member, master);
			if (otherReference != null)
			{
				//Save source-target pairs
				sourceToTarget.put(member, otherReference);
				//Also save target-master pairs
				iterationToMaster.put(otherReference, master);
				// Only owners with a target are classified, and the target's type decides the
				// list. An owner whose target is a drawing counts as a drawing owner even if the
				// source is not one.
				if (isOwner)
				{
					//Separate owners by type
					if (CopyAsStoredHelper.isDrawing((EPMDocument) otherReference.getObject()))
					{
						//target has drawing owner
						drawingOwners.add(member);
					}
					else
					{
						//target has non-drawing owner
						nonDrawingOwners.add(member);
					}
				}
			}
		}
		
		/**
		 * Keeps one iteration per master. A master seen for the first time is added, and a later
		 * version or iteration replaces the stored one. The result is true only in those two
		 * cases, which is what stops the worklist in addMembersForDrawing from revisiting a
		 * master.
		 */
		private boolean addNewMember(WTReference newMember, WTReference dependent) throws WTException
		{
			boolean added = false;
			WTReference member = (WTReference) newMembersByMaster.getReference(dependent);
			if (member == null)
			{
				newMembersByMaster.put(dependent, newMember);
				added = true;
			}
			else if (isLater(newMember, member))
			{
				newMembersByMaster.remove(member);
				newMembersByMaster.put(dependent, newMember);
				added = true;
			}
			return added;
		}
		
		/**
		 * Each owner is replaced by its target when one exists. The targets are keyed by master,
		 * so a second version of the same master overwrites the first in iteration order.
		 */
		private void addNewOwners(WTCollection owners) throws WTException
		{
			//Could contain multiple versions of same master
			WTCollection temp = getNewVersions(owners);
			for (Iterator iterator = temp.persistableIterator(); iterator.hasNext();)
			{
				EPMDocument doc = (EPMDocument) iterator.next();
				newOwnersByMaster.put(doc.getMasterReference(), doc);
			}
			logger.debug("  addNewOwners " + EPMLogHelper.toString(newOwnersByMaster.wtValues()));
		}
		
		/**
		 * Calls connectAll, with false, on every collection and map of this holder against the
		 * caller's source and target references. Holders built from query rows are tied to those
		 * references this way before any other processing.
		 */
		private void connect(WTValuedMap sourceToTarget)
		{
			owners.connectAll(sourceToTarget.wtKeySet(), false);
			members.connectAll(sourceToTarget.wtKeySet(), false);
			drawingOwners.connectAll(sourceToTarget.wtKeySet(), false);
			nonDrawingOwners.connectAll(sourceToTarget.wtKeySet(), false);
			this.sourceToTarget.connectAll(sourceToTarget, false);
			masterToIteration.wtValues().connectAll(sourceToTarget.wtKeySet(), false);
			iterationToMaster.wtKeySet().connectAll(sourceToTarget.wtKeySet(), false);
			iterationToMaster.wtKeySet().connectAll(sourceToTarget.wtValues(), false);
		}
		
		/**
		 * Excludes both drawing and non drawing targets
		 */
		private WTCollection excludeTargetOwners()
		{
			// Starts from a copy, so the stored owners list is left unchanged.
			WTCollection owners = new WTArrayList(this.owners);
			owners.removeAll(nonDrawingOwners);
			owners.removeAll(drawingOwners);
			return owners;
		}
		
		/**
		 * Maps each reference to its target, or keeps the reference when it has none. Sources with
		 * targets therefore become their targets, and other entries pass through unchanged.
		 */
		private WTCollection getNewVersions(WTCollection references) throws WTException
		{
			WTCollection newVersions = new WTArrayList(references.size());
			for (Iterator iterator = references.referenceIterator(); iterator.hasNext();)
			{
				WTReference ref = (WTReference) iterator.next();
				WTReference newVersion = sourceToTarget.getReference(ref);
				newVersions.add(newVersion == null ? ref : newVersion);
			}
			// Ties the result to both the input references and the targets, since it mixes entries
			// from each.
			newVersions.connectAll(references, false);
			newVersions.connectAll(sourceToTarget.wtValues(), false);
			return newVersions;
		}
		
		/**
		 * True when at least one owner's target is a drawing.
		 */
		private boolean containsDrawing() throws WTException
		{
			return (drawingOwners.size() > 0);
		}
		
		/**
		 * True when every owner with a target has a drawing target and at least one such owner
		 * exists.
		 */
		private boolean containsDrawingOnly() throws WTException
		{
			return (nonDrawingOwners.size() == 0 && containsDrawing());
		}
		
		/**
		 * Returns true when member is newer than dependent, or when dependent is null. Version
		 * series are compared first, and iteration series only break a tie. For example, B.1 beats
		 * A.3, A.3 beats A.2, and A.2 against A.2 gives false.
		 */
		private static boolean isLater(WTReference member, WTReference dependent) throws VersionControlException
		{
			if (dependent == null)
				return true;
			if (member == null)
				return false;
			EPMDocument memberDoc = (EPMDocument) member.getObject();
			EPMDocument dependentDoc = (EPMDocument) dependent.getObject();
			if (memberDoc.getVersionIdentifier().getSeries().greaterThan(dependentDoc.getVersionIdentifier().getSeries()))
				return true;
			else if (memberDoc.getVersionIdentifier().getSeries().lessThan(
					dependentDoc.getVersionIdentifier().getSeries()))
				return false;
			else
			{
				return memberDoc.getIterationIdentifier().getSeries().greaterThan(
						dependentDoc.getIterationIdentifier().getSeries());
			}
		}
		
		/**
		 * First holder in list order whose new owners include the reference; null when none do.
		 */
		private static AsStored getOwnerAsStored(WTReference dependent, Collection<AsStored> asStored)
		{
			for (AsStored temp : asStored)
			{
				if (temp.newOwnersByMaster.wtValues().contains(dependent))
					return temp;
			}
			return null;
		}
		
		/**
		 * An explicit iteration wins; otherwise the iteration this configuration stored for the
		 * master is used, which may be null.
		 */
		private WTReference resolveDependentIteration(WTReference master, WTReference iteration)
		{
			WTReference iter = iteration;
			if (iteration == null)
			{
				iter = (WTReference) masterToIteration.getReference(master);
			}
			return iter;
		}
		
		/**
		 * Handles one worklist item. The newOwnersByMaster parameter shadows the field and carries
		 * the caller's targets keyed by master. Each child master is resolved to a target
		 * iteration if one exists, else to the qualifier's stored iteration, else to this
		 * holder's. It is then offered to this holder's new members. A child that was added or
		 * upgraded is returned with the holder that owns it as a new owner, or this one, so the
		 * caller can follow its own children next.
		 */
		private WTKeyedMap processDependents(WTReference dependent, AsStored qualifier, WTValuedMap newOwnersByMaster,
				Collection<AsStored> existing, WTKeyedMap dependents) throws WTException
		{
			// The dependents map is keyed by parent iteration. A parent with no entry, or an empty
			// one, ends this branch of the walk.
			WTCollection dependentsByMaster = (WTCollection) dependents.get(dependent);
			logger.debug("  processDependents >>parent=" + EPMLogHelper.toString(dependent) + " [" + qualifier.toString() + "] children="
				+ EPMLogHelper.toString(dependentsByMaster));
			//Return empty map
			if (dependentsByMaster == null || dependentsByMaster.size() == 0)
				return CollectionsHelper.EMPTY_KEYED_MAP;
			WTKeyedMap additionalDependents = new WTKeyedHashMap();
			for (Iterator iterator = dependentsByMaster.referenceIterator(); iterator.hasNext();)
			{
				WTReference dependentByMaster = (WTReference) iterator.next();
				//Resolve the dependent iteration in the qualifier configuration
				WTReference dependentIteration = qualifier.resolveDependentIteration(dependentByMaster,
						(WTReference) newOwnersByMaster.getReference(dependentByMaster));
				// Reached only when the child has no target and the qualifier stored no iteration
				// for it.
				if (dependentIteration == null)
				{
					//Resolve the dependent iteration in this configuration
					dependentIteration = resolveDependentIteration(dependentByMaster,
							(WTReference) newOwnersByMaster.getReference(dependentByMaster));
				}
				if (dependentIteration != null)
				{
					AsStored qual = this;
					// A child that has a target may itself be a new owner of another split
					// configuration. That holder then qualifies the child's own dependents.
					if (newOwnersByMaster.getReference(dependentByMaster) != null)
					{
						//Dependent is a new version
						qual = getOwnerAsStored(dependentIteration, existing);
						if (qual == null)
							qual = this;
					}
					//Only process further when the dependent was added or replaced by a later iteration
					if (addNewMember(dependentIteration, dependentByMaster))
						additionalDependents.put(dependentIteration, qual);
					logger.debug("  processDependents   " + EPMLogHelper.toString(dependentByMaster) + "/"
						+ EPMLogHelper.toString(dependentIteration) + " owner_as_stored=" + qual.toString());
				}
			}
			if (additionalDependents.size() > 0)
			{
				logger.debug("  processDependents <<additional dependents: "
					+ EPMLogHelper.toString(additionalDependents));
				printInternal(logger);
			}
			return additionalDependents;
		}
	}
	
	/**
	 * Template for both copy flows. A subclass fills sourceToTargets and containsDrawing in its
	 * constructor, then runs getAsStoredMembers, collectDependents, buildAsStored and save.
	 * buildAsStored calls back into getDependents and addMembersForNonDrawing.
	 */
	protected abstract static class CopyAsStored
	{
		/**
		 * Decides whether the subclass can hand the whole copy to EPMAsStoredHelper or must split
		 * configurations here.
		 */
		protected boolean						containsDrawing			= false;
		/*
		 * Used in dependents processing to indicate dependent/dependency relationships.
		 * Key=EPMDocument reference, Value=Set of identifiers of dependents
		 */
		protected WTKeyedMap					parentToChildMasters	= new WTKeyedHashMap();
		/* Iterations related by source/target relationship. */
		protected WTValuedMap					sourceToTargets			= null;
		
		/**
		 * Reads every member row of each configuration in which any source is an owner, then
		 * groups the rows into one AsStored per configuration key. Rows are read by position, so
		 * the select list order (aid, bclass, bid, owner, mid) must stay in step with the parsing
		 * below.
		 */
		protected static List<AsStored> getAsStoredMembers(WTValuedMap sourceToTarget) throws WTException
		{
			StringBuffer query = new StringBuffer();
			
			// The inner select finds configurations that have a source as owner. The outer select
			// then returns all of their members, owners and non-owners alike, with each member's
			// master id.
			query.append("SELECT member.aid, member.bclass, member.bid, member.owner, doc.mid ");
			query.append(" FROM " + EPMAsStoredMember.CLASSNAME + " member, wt.epm.EPMDocument doc, ");
			query.append("join member.bid=doc.id ");
			query.append(" WHERE member.aid in (");
			query.append("select distinct im.aid from " + EPMAsStoredMember.CLASSNAME
				+ " im where im.owner=1 and im.bid in (:ids)");
			query.append(")");
			
			Query qp = new Query(query.toString());
			// The keys are the source iterations; targets are never searched for.
			qp.setParam("ids", sourceToTarget.wtKeySet());
			Map<Number, AsStored> temp = new HashMap();
			
			for (Object result[] : qp.executeList())
			{
				int idx = 0;
				Number asStoredId = (Number) result[idx++];
				String cname = (String) result[idx++];
				Number id = (Number) result[idx++];
				Number owner = (Number) result[idx++];
				Number mid = (Number) result[idx++];
				Class c;
				try
				{
					c = Class.forName(cname);
				}
				catch (ClassNotFoundException ex)
				{
					throw new WTException(ex);
				}
				ObjectIdentifier member = ObjectIdentifier.newObjectIdentifier(c, id.longValue());
				// A master is built only for rows whose member class is EPMDocument; other rows
				// get a null master.
				ObjectIdentifier master = EPMDocument.class.equals(c) ? ObjectIdentifier.newObjectIdentifier(
						EPMDocumentMaster.class, mid.longValue()) : null;
				// A null owner column counts as a member; only the value 1 marks an owner.
				boolean isOwner = (owner != null && owner.intValue() == 1);
				//Target of source/target pair
				WTReference target = null;
				// A target exists only when this member is itself one of the copied sources.
				if (sourceToTarget.wtKeySet().contains(member))
				{
					target = sourceToTarget.getReference(member);
				}
				AsStored qualifier = temp.get(asStoredId);
				if (qualifier == null)
				{
					qualifier = new AsStored(asStoredId);
					temp.put(asStoredId, qualifier);
				}
				//Save state
				qualifier.addMember(member, master, isOwner, target);
			}
			//Refresh for a second level of state variables
			for (AsStored qualifier : temp.values())
			{
				// Done after all rows are in, so each holder is connected against complete
				// collections.
				qualifier.connect(sourceToTarget);
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("getAsStoredMembers found " + temp.size() + " as-stored configurations");
				for (AsStored qualifier : temp.values())
				{
					qualifier.printDescription(logger);
				}
			}
			return new ArrayList(temp.values());
		}
		
		/**
		 * Builds parentToChildMasters from the EPMReferenceLink and EPMMemberLink rows of every
		 * owner and member of every configuration. Both link kinds are merged into the same
		 * per-parent set, so a child linked both ways appears once. The map is replaced on each
		 * call, and parents are always built as EPMDocument identifiers from the link's a-side.
		 */
		protected void collectDependents(Collection<AsStored> ownerMembers) throws WTException
		{
			WTSet seedObjects = new WTHashSet();
			for (Iterator<AsStored> iterator = ownerMembers.iterator(); iterator.hasNext();)
			{
				AsStored qualifier = iterator.next();
				seedObjects.addAll(qualifier.owners);
				seedObjects.addAll(qualifier.members);
			}
			logger.debug("collectDependents - seeds: " + EPMLogHelper.toString(seedObjects));
			//Get EPMReferenceLinks
			StringBuffer query = new StringBuffer();
			// Children keep the class named in the row, so they need not be documents.
			query.append("SELECT link.aid, link.bclass, link.bid ");
			query.append(" FROM " + EPMReferenceLink.class.getName() + " link ");
			query.append(" WHERE link.aid in (:ids)");
			Query qp = new Query(query.toString());
			qp.setParam("ids", seedObjects);
			parentToChildMasters = new WTKeyedHashMap();
			for (Object result[] : qp.executeList())
			{
				int idx = 0;
				Number aid = (Number) result[idx++];
				String bclass = (String) result[idx++];
				Number bid = (Number) result[idx++];
				ObjectReference parent = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(
						EPMDocument.class, aid.longValue()));
				Class c;
				try
				{
					c = Class.forName(bclass);
				}
				catch (ClassNotFoundException ex)
				{
					throw new WTException(ex);
				}
				ObjectIdentifier dependent = ObjectIdentifier.newObjectIdentifier(c, bid.longValue());
				WTSet dependents = (WTSet) parentToChildMasters.get(parent);
				if (dependents == null)
				{
					dependents = new WTHashSet();
					parentToChildMasters.put(parent, dependents);
				}
				dependents.add(dependent);
			}
			//Get EPMMemberLinks
			query = new StringBuffer();
			query.append("SELECT link.aid, link.bclass, link.bid ");
			query.append(" FROM " + EPMMemberLink.class.getName() + " link ");
			query.append(" WHERE link.aid in (:ids)");
			qp = new Query(query.toString());
			qp.setParam("ids", seedObjects);
			for (Object result[] : qp.executeList())
			{
				int idx = 0;
				Number aid = (Number) result[idx++];
				String bclass = (String) result[idx++];
				Number bid = (Number) result[idx++];
				ObjectReference parent = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(
						EPMDocument.class, aid.longValue()));
				Class c;
				try
				{
					c = Class.forName(bclass);
				}
				catch (ClassNotFoundException ex)
				{
					throw new WTException(ex);
				}
				ObjectIdentifier dependent = ObjectIdentifier.newObjectIdentifier(c, bid.longValue());
				WTSet dependents = (WTSet) parentToChildMasters.get(parent);
				if (dependents == null)
				{
					dependents = new WTHashSet();
					parentToChildMasters.put(parent, dependents);
				}
				dependents.add(dependent);
			}
			// Ties the parent keys to the seed references that the query was built from.
			parentToChildMasters.wtKeySet().connectAll(seedObjects, false);
			debug("collectDependents", parentToChildMasters);
		}
		
		/**
		 * This method returns the reference dependents configured for the current
		 * flow, encapsulated by derived classes implementing Save As stored config
		 * processing or Revise stored config processing
		 * 
		 * @throws WTException
		 */
		protected abstract WTKeyedMap getDependents() throws WTException;
		
		/**
		 * Fills newMembersByMaster for configurations with no drawing owners; it runs after the
		 * new owners are set.
		 */
		protected abstract void addMembersForNonDrawing(Collection<AsStored> owners) throws WTException;
		
		/**
		 * Sorts each configuration by owner types. Drawing-only configurations keep their drawing
		 * targets as owners. Mixed ones are split in two, for example owners A (target A') and D
		 * (target D', a drawing) yield one configuration owning A' and a copy owning D'.
		 * Configurations without drawing targets keep their non-drawing targets.
		 */
		protected List<AsStored> buildAsStored(Collection<AsStored> ownerMembers) throws WTException
		{
			List<AsStored> split = new ArrayList(ownerMembers.size());
			List<AsStored> nonDrawing = new ArrayList(ownerMembers.size());
			for (Iterator<AsStored> iterator = ownerMembers.iterator(); iterator.hasNext();)
			{
				AsStored qualifier = iterator.next();
				//If a qualifier contains only drawings
				if (qualifier.containsDrawingOnly())
				{
					//Copy existing as-stored
					qualifier.addNewOwners(qualifier.drawingOwners);
					// Drawing-only holders skip addMembersForNonDrawing; their members come only
					// from the dependents walk.
					split.add(qualifier);
				}
				else if (qualifier.containsDrawing())
				{
					//Get non-drawing members
					qualifier.addNewOwners(qualifier.nonDrawingOwners);
					nonDrawing.add(qualifier);
					//Split into two configurations
					AsStored drawingQualifier = new AsStored(qualifier);
					drawingQualifier.addNewOwners(qualifier.drawingOwners);
					split.add(drawingQualifier);
				}
				else
				{
					//Copy existing as-stored members
					qualifier.addNewOwners(qualifier.nonDrawingOwners);
					nonDrawing.add(qualifier);
				}
			}
			// Must run before the drawing walk, since processDependents looks up other holders'
			// new owners through the combined list.
			addMembersForNonDrawing(nonDrawing);
			//Add as-stored entries
			split.addAll(nonDrawing);
			//Add drawing members
			addMembersForDrawing(split);
			return split;
		}
		
		/**
		 * Despite the parameter name, it receives every holder. Holders with only non-drawing new
		 * owners are skipped by the containsDrawing check, so the walk runs only for
		 * configurations that own a drawing. Each one seeds a worklist with its new owners, and
		 * every dependent that processDependents adds is queued to have its own children
		 * processed.
		 */
		protected void addMembersForDrawing(Collection<AsStored> nonDrawing) throws WTException
		{
			//Master/Target map
			WTValuedMap targetsByMaster = indexByMaster(sourceToTargets.wtValues());
			// Computed once and shared by every holder's walk.
			WTKeyedMap childMastersByMaster = getDependents();
			debug("addMembersForDrawing   targetsByMaster", targetsByMaster);
			debug("addMembersForDrawing   dependents", childMastersByMaster);
			for (Iterator<AsStored> iterator = nonDrawing.iterator(); iterator.hasNext();)
			{
				AsStored qual = iterator.next();
				if (containsDrawing(qual.newOwnersByMaster.wtValues()))
				{
					//Process configuration to close over dependents
					WTKeyedMap toProcess = new WTKeyedHashMap();
					for (Iterator iter = qual.newOwnersByMaster.entrySet().iterator(); iter.hasNext();)
					{
						WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
						toProcess.put(entry.getValueAsReference(), qual);
					}
					// Ends because processDependents returns a dependent only when addNewMember
					// stored a new or later iteration for its master, and each master has finitely
					// many iterations.
					while (toProcess.size() > 0)
					{
						// The next item is whichever entry the map yields first; removing it
						// before processing keeps a re-added key from being lost.
						WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) toProcess.entrySet().iterator().next();
						WTReference dependent = entry.getKeyAsReference();
						AsStored qualifier = (AsStored) entry.getValue();
						//Remove the dependent record to advance processing to the next item
						toProcess.remove(dependent);
						//Process dependents
						WTKeyedMap newDependentToQualifier = qual.processDependents(dependent, qualifier,
								targetsByMaster, nonDrawing, childMastersByMaster);
						if (newDependentToQualifier.size() > 0)
						{
							toProcess.putAll(newDependentToQualifier);
						}
					}
				}
			}
		}
		
		/**
		 * Creates one AS_CHECKED_IN configuration per holder, with the new owners and the new
		 * members as given. Holders with empty maps are still passed to the service.
		 */
		protected static WTCollection save(Collection<AsStored> ownerMembers) throws WTException,
				WTPropertyVetoException
		{
			WTCollection result = new WTArrayList(ownerMembers.size());
			for (Iterator<AsStored> iterator = ownerMembers.iterator(); iterator.hasNext();)
			{
				AsStored qualifier = iterator.next();
				Vector owners = EPMHelper.toVector(qualifier.newOwnersByMaster.wtValues());
				Vector members = EPMHelper.toVector(qualifier.newMembersByMaster.wtValues());
				if (logger.isDebugEnabled())
				{
					logger.debug("save >>Creating " + qualifier.toString());
					String[] temp = qualifier.getMemberDescription(qualifier.newOwnersByMaster.wtValues(),
							qualifier.newMembersByMaster.wtValues(), false);
					for (String entry : temp)
					{
						logger.debug("    " + entry);
					}
				}
				// Each holder is persisted separately, so a failure part way through leaves the
				// earlier configurations created.
				EPMAsStoredConfig configNew = EPMBaselineHelper.service.createEPMAsStoredConfig(
						EPMConfigurationType.AS_CHECKED_IN, owners, members);
				result.add(configNew);
				logger.debug("save: <<Created " + EPMLogHelper.toString(configNew));
			}
			return result;
		}
		
		/**
		 * Keys each iteration by its master; when two iterations share a master, the later one in
		 * iteration order wins.
		 */
		protected static WTValuedMap indexByMaster(WTCollection objects) throws WTException
		{
			WTValuedMap map = new WTValuedHashMap(objects.size());
			for (Iterator iterator = objects.persistableIterator(); iterator.hasNext();)
			{
				Iterated iter = (Iterated) iterator.next();
				map.put(iter.getMasterReference(), iter);
			}
			return map;
		}
		
		/**
		 * Output is produced only at trace level, through printInternal.
		 */
		protected static void trace(Collection<AsStored> ownerMembers)
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("");
				logger.trace("Trace as-stored configs,");
				for (AsStored qualifier : ownerMembers)
				{
					qualifier.printInternal(logger);
				}
				logger.trace("");
			}
		}
		
		/**
		 * Prints one "key ==> value" line per entry when debug is enabled.
		 */
		protected static void debug(String label, WTKeyedMap map)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(label + ": ");
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
				{
					WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
					logger.debug("    " + EPMLogHelper.toString(entry.getKeyAsReference()) + " ==> "
						+ EPMLogHelper.toString((Object) entry.getValue()));
				}
			}
		}
	}
	
	/**
	 * Revise flow: targets are new iterations of the same masters. Stored members can therefore be
	 * keyed by the source's master and replaced in place by their targets.
	 */
	private static class CopyAsStoredForRevise extends CopyAsStored
	{
		
		/**
		 * Only EPMDocument sources are kept. The drawing check here looks at the sources, not the
		 * targets.
		 */
		public CopyAsStoredForRevise(WTValuedMap sourceToTarget) throws WTException
		{
			this.sourceToTargets = new WTValuedHashMap(sourceToTarget.size());
			for (Iterator iterator = sourceToTarget.wtKeySet().referenceIterator(EPMDocument.class, true); iterator.hasNext();)
			{
				WTReference ref = (WTReference) iterator.next();
				this.sourceToTargets.put(ref, sourceToTarget.getReference(ref));
			}
			// Decides between the shortcut and the split path in copy().
			this.containsDrawing = containsDrawing(this.sourceToTargets.wtKeySet());
		}
		
		/**
		 * An empty map does nothing. Without drawings the existing helper copies the
		 * configurations with its revise flag set. Otherwise, when no configuration is owned by a
		 * source, nothing is created.
		 */
		public void copy() throws WTException, WTPropertyVetoException
		{
			if (sourceToTargets.size() == 0)
				return;
			//Handle non-drawing case separately
			if (!containsDrawing)
			{
				EPMAsStoredHelper.copyEPMAsStoredConfig(toArray(), true);
				return;
			}
			debug("copy for revise", sourceToTargets);
			//Get as-stored configuration membership
			Collection<AsStored> ownerMembers = getAsStoredMembers(sourceToTargets);
			if (ownerMembers.size() == 0)
				return;
			//Get dependents
			collectDependents(ownerMembers);
			//Trace
			trace(ownerMembers);
			//Process target owners to create as-stored entries
			save(buildAsStored(ownerMembers));
		}
		
		/**
		 * Wraps each source and target pair with a null third argument for the shared copy helper.
		 */
		private CopyObjectInfo[] toArray() throws WTException
		{
			ArrayList<CopyObjectInfo> list = new ArrayList(sourceToTargets.wtKeySet().size());
			for (Iterator iterator = sourceToTargets.entrySet().iterator(); iterator.hasNext();)
			{
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
				EPMDocument source = (EPMDocument) entry.getKeyAsPersistable();
				EPMDocument target = (EPMDocument) entry.getValueAsPersistable();
				CopyObjectInfo info = new CopyObjectInfo(source, target, null);
				list.add(info);
			}
			return list.toArray(new CopyObjectInfo[1]);
		}
		
		/**
		 * Rekeys each parent to its target when it was revised and leaves other parents as they
		 * were; child sets are reused unchanged, because revised children keep their masters.
		 */
		@Override
		protected WTKeyedMap getDependents() throws WTException
		{
			//Key the dependents by target iteration where the parent has one
			WTKeyedMap dependents = new WTKeyedHashMap(parentToChildMasters.size());
			for (Iterator iterator = parentToChildMasters.entrySet().iterator(); iterator.hasNext();)
			{
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
				WTReference master = entry.getKeyAsReference();
				WTCollection dependentMasters = (WTCollection) entry.getValue();
				WTReference sourceIteration = (WTReference) sourceToTargets.getReference(master);
				WTReference ref = sourceIteration != null ? sourceIteration : master;
				dependents.put(ref, dependentMasters);
			}
			debug("Revise - getDependents", dependents);
			return dependents;
		}
		
		/**
		 * For each configuration, new members are the targets of drawing owners, owners without
		 * targets as they are, and members with their targets where they exist. All are keyed by
		 * the master they share with their source, so a target replaces its source. Non-drawing
		 * owners with targets are left out, as they are already new owners.
		 */
		@Override
		protected void addMembersForNonDrawing(Collection<AsStored> owners) throws WTException
		{
			for (Iterator<AsStored> iter = owners.iterator(); iter.hasNext();)
			{
				AsStored qualifier = iter.next();
				//Handle others without target in a common way
				WTCollection[] memberCollections = new WTCollection[]{qualifier.drawingOwners,
						qualifier.excludeTargetOwners(), qualifier.members};
				// excludeTargetOwners removes both owner lists from a fresh copy, leaving only
				// owners without a target.
				for (WTCollection refs : memberCollections)
				{
					for (Iterator iterator = qualifier.getNewVersions(refs).referenceIterator(); iterator.hasNext();)
					{
						WTReference member = (WTReference) iterator.next();
						qualifier.newMembersByMaster.put(qualifier.iterationToMaster.getReference(member), member);
					}
				}
				logger.debug("  addMembersForNonDrawing (" + qualifier.toString() + ") "
					+ EPMLogHelper.toString(qualifier.newMembersByMaster.wtValues()));
			}
		}
	}
	
	/**
	 * Save-as flow: copies get new masters. Children of a copied parent must therefore be
	 * translated to the copies' masters before dependents are resolved.
	 */
	private static class CopyAsStoredForSaveAs extends CopyAsStored
	{
		private CopyObjectInfo[]	objectsToCopy	= null;
		
		/**
		 * The drawing check looks only at originals that are EPMDocuments and stops at the first
		 * drawing.
		 */
		public CopyAsStoredForSaveAs(CopyObjectInfo[] objectsToCopy) throws WTException
		{
			this.objectsToCopy = objectsToCopy;
			//Check for drawing and later processing split
			for (CopyObjectInfo info : objectsToCopy)
			{
				if (info.getOriginal() instanceof EPMDocument)
				{
					if (isDrawing((EPMDocument) info.getOriginal()))
					{
						containsDrawing = true;
						break;
					}
				}
			}
			// Copy infos whose original is not an EPMDocument are dropped from the map the split
			// path uses.
			this.sourceToTargets = extractDocuments(toWTMap(objectsToCopy));
		}
		
		public void copy() throws WTException, WTPropertyVetoException
		{
			//Handle non-drawing case separately
			if (!containsDrawing)
			{
				// The helper changes the copies in the database, so all copies are refreshed in
				// one call and swapped back into their infos. Callers then hold current objects; a
				// copy missing from the refresh result is left as it was.
				EPMAsStoredHelper.copyEPMAsStoredConfig(objectsToCopy, false);
				//Update CopyObjectInfo objects with copies from one refresh call
				WTCollection copies = new WTArrayList();
				for (CopyObjectInfo info : objectsToCopy)
				{
					copies.add(info.getCopy());
				}
				Map indexed = EPMHelper.indexById(CollectionsHelper.manager.refresh(copies));
				for (CopyObjectInfo info : objectsToCopy)
				{
					Persistable refreshed = (Persistable) indexed.get(PersistenceHelper.getObjectIdentifier(info.getCopy()));
					if (refreshed != null)
					{
						info.setCopy((RevisionControlled) refreshed);
					}
				}
				return;
			}
			debug("copy for save as", sourceToTargets);
			List<AsStored> ownerMembers = getAsStoredMembers(this.sourceToTargets);
			if (ownerMembers.size() == 0)
				return;
			//Get dependents
			collectDependents(ownerMembers);
			//Trace
			trace(ownerMembers);
			//Create AsStored
			save(buildAsStored(ownerMembers));
		}
		
		/**
		 * Filters the map down to EPMDocument keys, keeping each key's value.
		 */
		private static WTValuedMap extractDocuments(WTValuedMap map) throws WTException
		{
			WTValuedMap result = new WTValuedHashMap(map.size());
			for (Iterator iterator = map.wtKeySet().referenceIterator(EPMDocument.class, true); iterator.hasNext();)
			{
				WTReference ref = (WTReference) iterator.next();
				result.put(ref, map.getReference(ref));
			}
			return result;
		}
		
		/**
		 * A duplicate original overwrites the earlier copy in the map.
		 */
		protected static WTValuedMap toWTMap(CopyObjectInfo[] objects) throws WTException
		{
			WTValuedMap map = new WTValuedHashMap(objects.length);
			for (CopyObjectInfo info : objects)
			{
				map.put(info.getOriginal(), info.getCopy());
			}
			return map;
		}
		
		/**
		 * Keys the dependents by target iteration where the parent has one and maps
		 * dependent masters to the masters of their copies
		 */
		@Override
		protected WTKeyedMap getDependents() throws WTException
		{
			// Children are matched to sources by master. If two sources share a master,
			// indexByMaster keeps the later one.
			WTKeyedMap dependents = new WTKeyedHashMap(parentToChildMasters.size());
			//Master->Source iteration
			WTValuedMap sourceIterationsByMaster = indexByMaster(sourceToTargets.wtKeySet());
			for (Iterator iterator = parentToChildMasters.entrySet().iterator(); iterator.hasNext();)
			{
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
				WTReference parentRef = entry.getKeyAsReference();
				WTCollection children = (WTCollection) entry.getValue();
				//Is the parent a source iteration?
				WTReference targetRef = (WTReference) sourceToTargets.getReference(parentRef);
				// For example, a parent P copied to P' with child master M, whose source iteration
				// was copied to M'', gets an entry from P' to the master of M''. A child with no
				// copied iteration stays as M.
				if (targetRef == null)
				{
					//Parent without copy keeps its children
					dependents.put(parentRef, children);
				}
				else
				{
					//Parent with copy: map the children to their copies
					WTCollection temp = new WTArrayList(children.size());
					for (Iterator iter = children.referenceIterator(); iter.hasNext();)
					{
						WTReference childMasterRef = (WTReference) iter.next();
						//Map dependent masters to source iterations
						WTReference iterationRef = (WTReference) sourceIterationsByMaster.getReference(childMasterRef);
						//Does the dependent iteration have a target?
						WTReference targetIteration = iterationRef == null ? null : (WTReference) sourceToTargets.getReference(iterationRef);
						// Either no source iteration shares the child's master, or that iteration
						// was not copied.
						if (targetIteration == null)
						{
							//Keep the dependent master
							temp.add(childMasterRef);
						}
						else
						{
							//Use dependent's new master
							temp.add(((EPMDocument) targetIteration.getObject()).getMaster());
						}
					}
					dependents.put(targetRef, temp);
				}
			}
			debug("getDependents", dependents);
			return dependents;
		}
		
		/**
		 * Every stored owner and member is first entered under its own master. Then every owner
		 * other than the non-drawing ones, and every member that has a target, also gets its
		 * target under the target's master. Since save-as targets have new masters, a source and
		 * its copy both appear as separate entries.
		 */
		@Override
		protected void addMembersForNonDrawing(Collection<AsStored> owners) throws WTException
		{
			for (Iterator<AsStored> iter = owners.iterator(); iter.hasNext();)
			{
				AsStored qualifier = iter.next();
				// Gathered into one collection so owners and members are keyed by master in a
				// single pass.
				WTCollection existing = new WTArrayList(qualifier.owners.size() + qualifier.members.size());
				existing.addAll(qualifier.owners);
				existing.addAll(qualifier.members);
				for (Iterator iterator = existing.referenceIterator(); iterator.hasNext();)
				{
					WTReference member = (WTReference) iterator.next();
					qualifier.newMembersByMaster.put(qualifier.iterationToMaster.getReference(member), member);
				}
				//Replace owners other than non-drawing owners, and members, by their targets
				WTCollection temp = new WTArrayList();
				// Non-drawing owners are removed, so they keep only their source entry here; their
				// targets already sit in newOwnersByMaster.
				temp.addAll(qualifier.owners);
				temp.removeAll(qualifier.nonDrawingOwners);
				temp.addAll(qualifier.members);
				for (Iterator iterator = temp.referenceIterator(); iterator.hasNext();)
				{
					WTReference member = (WTReference) iterator.next();
					WTReference targetIteration = (WTReference) qualifier.sourceToTarget.getReference(member);
					if (targetIteration != null)
					{
						qualifier.newMembersByMaster.put(((EPMDocument) targetIteration.getObject()).getMasterReference(), targetIteration);
					}
				}
				logger.debug("  addMembersForNonDrawing(" + qualifier.toString() + ") "
					+ EPMLogHelper.toString(qualifier.newMembersByMaster.wtValues()));
			}
		}
	}
	
	/**
	 * Document type compared by isDrawing; only this type counts as a drawing.
	 */
	private static final EPMDocumentType	CADDRAWING				= EPMDocumentType.toEPMDocumentType("CADDRAWING");
	
	// *************************************************************************
	// Interface
	// *************************************************************************
	
	public static void createAsStoredForSaveAs(CopyObjectInfo[] objectsToCopy) throws WTException
	{
		// A property veto from the copy is rethrown wrapped in WTException, so this entry point
		// declares only WTException.
		try
		{
			new CopyAsStoredForSaveAs(objectsToCopy).copy();
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}
	
	/**
	 * Revise entry point; both checked exceptions pass through to the caller.
	 */
	public static void createAsStored(WTValuedMap sourceToTarget) throws WTException, WTPropertyVetoException
	{
		new CopyAsStoredForRevise(sourceToTarget).copy();
	}
	
	/**
	 * Compares document types only.
	 */
	protected static boolean isDrawing(EPMDocument doc)
	{
		return CADDRAWING.equals(doc.getDocType());
	}
	
	/**
	 * Only EPMDocument entries are inspected, and the first drawing found ends the scan. An empty
	 * collection, or one without documents, gives false.
	 */
	protected static boolean containsDrawing(WTCollection objects) throws WTException
	{
		for (Iterator iterator = objects.persistableIterator(EPMDocument.class, false); iterator.hasNext();)
		{
			EPMDocument temp = (EPMDocument) iterator.next();
			if (isDrawing(temp))
				return true;
		}
		return false;
	}
	
}
