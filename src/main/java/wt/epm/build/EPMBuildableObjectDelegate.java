package wt.epm.build;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import wt.build.BuildHelper;
import wt.build.BuildableLink;
import wt.build.BuildableObject;
import wt.build.BuildableObjectDelegate;
import wt.build.BuildableOccurrence;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.generic.GenericHelper;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceUserIBAs;
import wt.option.ChoiceMappable;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.preference.PreferenceHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 *  Buildable object delegate for EPM build histories and build rules.
 */
public class EPMBuildableObjectDelegate
		implements BuildableObjectDelegate, Externalizable {

	private static final String RESOURCE = "wt.epm.build.buildResource";

	private static final String CLASSNAME = EPMBuildableObjectDelegate.class
			.getName();

	static final long serialVersionUID = 1;
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	/**
	 * Writes only the externalization version id.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	/**
	 * Reads back the single long written by writeExternal and rejects any other value with
	 * InvalidClassException, so writer and reader must change the constant together; no other
	 * state is stored.
	 */
	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException {
		// read version id
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME,
					"Local class not compatible: stream classdesc "
							+ "externalizationVersionUID=" + version
							+ " local class externalizationVersionUID="
							+ EXTERNALIZATION_VERSION_UID);
		}
	}

	public static final String FIND_NUMBER_ATTR_PREF = "build.find.number.attribute";
	public static final String LINE_NUMBER_ATTR_PREF = "build.line.number.attribute";

	private static final EPMLogger logger = EPMLogger
			.getLogger(EPMBuildableObjectDelegate.class);


	/**
	 * Processes a link or occurrence buildable object and changes the mark as built, update build status of occurrence and the target is marked for update of build history.
	 * The changes are propogated to the server.
	 */
	@Override
	public WTCollection processBuildableObjects(WTCollection buildableObjects,
			KeyedEvent event) throws WTException {

		if (logger.isTraceEnabled()) {
			logger.trace(
					"Entering processBuildableObjects with buildableObjects ="
							+ buildableObjects + " and event = " + event);
		}

		WTHashSet modifiedObjects = new WTHashSet();

		// get all the links:
		WTCollection links = new WTHashSet(
				buildableObjects.subCollection(BuildableLink.class, true));

		// get all the occurrences:
		WTCollection occurrences = new WTHashSet(
				buildableObjects.subCollection(BuildableOccurrence.class, true));

		// A map kept in the MethodContext under this key collects, for each buildable object whose
		// build reference is cleared, its previous source identification; it is shared across
		// calls in the same method context and only created during PRE_MODIFY.
		WTKeyedHashMap buildableTargets = (WTKeyedHashMap) MethodContext
				.getContext().get("BuildService.DeletedBuildReferences");

		WTHashSet clearBuildReference = new WTHashSet();
		WTCollection associatedOccurrences = new WTHashSet();

		WTValuedMap childToPersistedMap = new WTValuedHashMap();

		// Only PRE_MODIFY compares against persisted copies; for other events every passed link
		// and occurrence is kept, clearBuildReference stays empty unless associated occurrences
		// are found, and childToPersistedMap stays empty.
		if (event.getEventType().equals("PRE_MODIFY")) {
			if (buildableTargets == null) {
				buildableTargets = new WTKeyedHashMap();
				MethodContext.getContext().put(
						"BuildService.DeletedBuildReferences", buildableTargets);
			}

			// get the database copies of links & occurrences:
			WTHashSet allLinksAndOccurrences = new WTHashSet();
			allLinksAndOccurrences.addAll(links);
			allLinksAndOccurrences.addAll(occurrences);
			// The persisted copies must be loaded before any comparison below; getPersistable on
			// this map returns the database state while the collection entries hold the in-memory
			// edits.
			childToPersistedMap = getDatabaseCopies(allLinksAndOccurrences);

			// compare the links' role A/B ids with their persisted values
			WTHashSet uiUsagechanged = new WTHashSet();
			// Every BuildableLink here is cast to WTPartUsageLink, so a link of another type in
			// the input fails with ClassCastException.
			Iterator iter = links.persistableIterator();

			// remove UsageLinks that have not state change
			while (iter.hasNext()) {
				WTPartUsageLink usageLink = (WTPartUsageLink) iter.next();
				if (logger.isDebugEnabled()) {
					logger.debug("processing " + usageLink);
				}
				WTPartUsageLink ui = (WTPartUsageLink) childToPersistedMap
						.getPersistable(usageLink);
				QueryKey dbRoleAObjectID = ui.getRoleAObjectId();
				QueryKey dbRoleBObjectID = ui.getRoleBObjectId();
				// UI is not changed skip it
				if ((dbRoleAObjectID.equals(usageLink.getRoleAObjectId()))
						&& (dbRoleBObjectID
								.equals(usageLink.getRoleBObjectId()))) {
					// A usage link whose role A and role B ids match the database is dropped from
					// links, so it gets no build reference cleared and is not used as a target
					// below.
					iter.remove();
				} else {
					// this will ensure re-evaluation of all the associated
					// occurrences of this usage link
					clearBuildReference.add(usageLink);
					uiUsagechanged.add(usageLink);

					if (logger.isDebugEnabled()) {
						logger.debug("Role A/B changed for the usagelink "
								+ usageLink);
					}
				}
			}

			// Every BuildableOccurrence here is cast to PartUsesOccurrence.
			iter = occurrences.persistableIterator();

			// remove UsesOccurrence that have not state change
			while (iter.hasNext()) {
				PartUsesOccurrence puo = (PartUsesOccurrence) iter.next();
				if (logger.isDebugEnabled()) {
					logger.debug("processing " + puo);
				}
				PartUsesOccurrence ui = (PartUsesOccurrence) childToPersistedMap
						.getPersistable(puo);
				// An occurrence with an unchanged build status is dropped; a changed one is kept,
				// but its build reference is only cleared when the persisted status was BUILT.
				if ((ui.getBuildStatus()).equals(puo.getBuildStatus())) {
					iter.remove();
				} else {
					if (((ui.getBuildStatus()).equals(BuildStatus.BUILT))) {
						clearBuildReference.add(puo);
						if (logger.isDebugEnabled()) {
							logger.debug(
									"BuildStatus of occurrence chnaged from BUILT , new status  "
											+ puo.getBuildStatus());
						}
					}
				}
			}
			// get the associated occurrences of the usagelink whose state
			// changed and re-evaluate
			// them
			if (!uiUsagechanged.isEmpty()) {

				// First segment to get associated occurrences of modified
				// Usagelink
				QuerySpec qs = new QuerySpec(UsesOccurrence.class);
				// Finds every UsesOccurrence whose link reference id is one of the usage links
				// whose roles changed, so those occurrences are re-evaluated even though they were
				// not passed in.
				SearchCondition searchCondition = new SearchCondition(
						UsesOccurrence.class,
						"linkReference.key.id",
						uiUsagechanged.toArray(new long[uiUsagechanged.size()]));
				qs.appendWhere(searchCondition, 0);
				QueryResult qr = PersistenceHelper.manager.find(qs);
				associatedOccurrences = new WTHashSet(
						qr.getObjectVectorIfc().getVector());
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("clearBuildReference = " + clearBuildReference);
		}

		WTArrayList arraylist = new WTArrayList();
		Iterator iter = occurrences.persistableIterator();

		// Usage occurrences:
		while (iter.hasNext()) {
			// Collects the usage link references of the occurrences so that their links are loaded
			// in one inflate call instead of one query per occurrence.
			arraylist.add(
					((PartUsesOccurrence) iter.next()).getLinkReference());
		}

		// usage occurrences of modified usage link:
		iter = associatedOccurrences.persistableIterator();
		while (iter.hasNext()) {
			PartUsesOccurrence puo = (PartUsesOccurrence) iter.next();
			arraylist.add(puo.getLinkReference());
			// Occurrences found through a changed usage link always have their build reference
			// cleared.
			clearBuildReference.add(puo);
		}

		// inflate links:
		arraylist.connectAll(links);
		// connectAll makes the already loaded links serve as the inflated objects for matching
		// references, so getLink below returns the same instances that sit in links.
		arraylist.inflate();

		// compute the target to BuildableObject mapping:
		WTKeyedHashMap target2buildableObject = new WTKeyedHashMap();

		// links:
		iter = links.persistableIterator();
		while (iter.hasNext()) {
			WTPartUsageLink link = (WTPartUsageLink) iter.next();
			WTPart part = (WTPart) link.getRoleAObject();
			WTHashSet o = (WTHashSet) target2buildableObject.get(part);
			if (o == null) {
				o = new WTHashSet();
				target2buildableObject.put(part, o);
			}
			o.add(link);
		}

		// occurrences:
		iter = occurrences.persistableIterator();
		while (iter.hasNext()) {
			PartUsesOccurrence puo = (PartUsesOccurrence) iter.next();
			WTPartUsageLink link = (WTPartUsageLink) puo.getLink();
			WTPart part = (WTPart) link.getRoleAObject();
			WTHashSet o = (WTHashSet) target2buildableObject.get(part);
			if (o == null) {
				o = new WTHashSet();
				target2buildableObject.put(part, o);
			}
			o.add(puo);
		}

		// add occurrences associated with Role A object modified:
		iter = associatedOccurrences.persistableIterator();
		while (iter.hasNext()) {
			PartUsesOccurrence puo = (PartUsesOccurrence) iter.next();
			WTPartUsageLink link = (WTPartUsageLink) puo.getLink();
			WTPart part = (WTPart) link.getRoleAObject();
			WTHashSet o = (WTHashSet) target2buildableObject.get(part);
			if (o == null) {
				o = new WTHashSet();
				target2buildableObject.put(part, o);
			}
			o.add(puo);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(
					"target2buildableObject = " + target2buildableObject);
		}

		WTHashSet findNoModified = new WTHashSet();
		WTHashSet lineNoModified = new WTHashSet();

		WTHashSet allTragets2Link = new WTHashSet();
		// The parents of all remaining links and occurrences are the targets whose build histories
		// are updated below; find and line number changes can add more.
		allTragets2Link.addAll(target2buildableObject.wtKeySet());

		if (event.getEventType().equals("PRE_MODIFY")) {

			// Uses all links passed in, including those dropped above for unchanged roles, because
			// a find or line number can change without a role change.
			WTCollection allLinks = new WTHashSet(
					buildableObjects.subCollection(BuildableLink.class, true));

			String findNumberIBAName = (String) PreferenceHelper.service
					.getValue(FIND_NUMBER_ATTR_PREF,
							"WINDCHILL");
			String lineNoIBAName = (String) PreferenceHelper.service.getValue(
					LINE_NUMBER_ATTR_PREF, "WINDCHILL");

			if (logger.isDebugEnabled()) {
				logger.debug("findNumberIBAName = " + findNumberIBAName);
				logger.debug("lineNumberIBAName = " + lineNoIBAName);
			}
			// Find and line number checks run only when at least one of the two preferences names
			// an attribute; a null or empty value disables that check.
			if ((findNumberIBAName != null && !findNumberIBAName.isEmpty())
					|| (lineNoIBAName != null && !lineNoIBAName.isEmpty())) {

				iter = allLinks.persistableIterator();
				while (iter.hasNext()) {
					WTPartUsageLink usageLink = (WTPartUsageLink) iter.next();
					// Parents that are already targets are skipped, since their histories will be
					// updated anyway.
					if (!allTragets2Link.contains(usageLink.getRoleAObject())) {

						WTPartUsageLink ui = (WTPartUsageLink) childToPersistedMap
								.getPersistable(usageLink);

						if (findNumberIBAName != null
								&& !findNumberIBAName.isEmpty()) {
							// Null-safe comparison; a change from null to a value or back counts
							// as modified.
							if (!compareNumbers(usageLink.getFindNumber(),
									ui.getFindNumber())) {
								findNoModified.add(usageLink);
							}
						}

						if (lineNoIBAName != null
								&& !lineNoIBAName.isEmpty()) {
							if (!compareNumbers(usageLink.getLineNumber(),
									ui.getLineNumber())) {
								lineNoModified.add(usageLink);
							}
						}
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("findNoModified = " + findNoModified);
				logger.debug("lineNoModified = " + lineNoModified);
			}
			if (!findNoModified.isEmpty() || !lineNoModified.isEmpty()) {
				WTHashSet modifiedLinks = new WTHashSet();
				modifiedLinks.addAll(findNoModified);
				modifiedLinks.addAll(lineNoModified);

				WTKeyedMap link2MemberHashMap = EPMStructureHelper.service
						.getEPMMemberLinks(modifiedLinks);

				Iterator iterator = link2MemberHashMap.wtKeySet()
						.persistableIterator();
				while (iterator.hasNext()) {
					WTPartUsageLink link = (WTPartUsageLink) iterator.next();

					// A parent is added only when the first member link of this usage link has a
					// soft type attribute whose external hid equals the preference value for the
					// number that changed; one match is enough and ends the scan.
					if (!allTragets2Link.contains(link.getRoleAObject())) {
						WTCollection coll2 = (WTCollection) link2MemberHashMap
								.get(link);

						if (!coll2.isEmpty()) {
							// Only the first member link in the collection decides the soft type
							// checked.
							Object obj = coll2.persistableIterator().next();
							AttributeTypeIdentifier[] ref = null;
							if (obj instanceof EPMMemberLink) {
								ref = EPMSoftTypeServerUtilities
										.getSoftSchemaAttributes(
												((EPMMemberLink) obj)
														.getTypeDefinitionReference());
							} else if (obj instanceof ModelItemLink) {
								ref = EPMSoftTypeServerUtilities
										.getSoftSchemaAttributes(
												((ModelItemLink) obj)
														.getTypeDefinitionReference());
							}
							if (ref != null) {
								for (int i = 0; i < ref.length; i++) {
									String hid = EPMSoftTypeServerUtilities
											.getExternalHid(ref[i]).trim();
									if (hid != null) {
										if ((findNoModified.contains(link))
												&& (hid.equals(
														findNumberIBAName))) {
											allTragets2Link
													.add(link.getRoleAObject());
											break;
										} else if ((lineNoModified
												.contains(link)) && (hid
														.equals(lineNoIBAName))) {
											allTragets2Link
													.add(link.getRoleAObject());
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("parts = " + allTragets2Link);
		}
		// Loads the build histories of every target part through the builtBy role.
		WTHashSet representations = (WTHashSet) EPMSrvStructureHelper.service
				.expand(allTragets2Link, EPMBuildHistory.class, "builtBy",
						null,
						new NavigateCollectors.Links((WTHashSet) new WTHashSet()));
		if (logger.isDebugEnabled()) {
			logger.debug("histories = " + representations);
		}
		// empty the build reference on the target BuildableObject compuuted
		// above:
		WTHashSet updatedHistory = new WTHashSet();
		

		WTHashSet updatedBuildFroms = new WTHashSet();
		WTKeyedMap updatedOccurrences = new WTKeyedHashMap();
		iter = representations.persistableIterator();
		while (iter.hasNext()) {
			EPMBuildHistory representation = (EPMBuildHistory) iter.next();
			if (logger.isDebugEnabled()) {
				logger.debug("processing = " + representation);
			}
			// Only build structure histories are changed; each is set to status 1 and queued for
			// one batched update after the loop.
			if (representation.isBuildStructureRole()) {
				try {
					if (representation
							.getStatus() != 1) {
						representation.setStatus(
								1);
						updatedHistory.add(representation);
						if (logger.isDebugEnabled()) {
							logger.debug("status set to "
									+ " TARGET_EDITED " + representation);
						}
					}
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}

				// On PRE_DELETE only the history status changes; build references are left as they
				// are.
				if (event.getEventType().equals("PRE_DELETE")) {
					continue;
				}
				// get the buildable objects of the target:
				WTHashSet buildables = (WTHashSet) target2buildableObject
						.get(representation.getRoleBObjectRef());
				if (buildables == null) {
					continue;
				}

				Iterator iter2 = buildables.persistableIterator();

				// remove the build reference on BuildableLink and
				// BuildableOccurrence:
				while (iter2.hasNext()) {
					BuildableObject target = (BuildableObject) iter2.next();

					if (BuildHelper.isMarkedAsBuilt(target)) {
						// only remove the build reference if marked for clearing
						if ((clearBuildReference.contains(target))) {
							if (buildableTargets != null) {
								buildableTargets.put(target,
										target.getSourceIdentification());
							}
							BuildHelper.markAsBuilt(target, null);
							modifiedObjects.add(target);
							// Objects passed in are saved by the caller and are only returned
							// here; objects found by this method have to be saved here.
							if (!(links.contains(target))
									&& !(occurrences.contains(target))) {
								// objects not passed in are saved here:
								// occurrences together with their data
								if (target instanceof PartUsesOccurrence) {
									// Occurrences are saved with their data through the occurrence
									// service; the value is null because no data is given.
									updatedOccurrences.put(target, null);
								}

								// other objects through the persistence manager
								else {
									updatedBuildFroms.add(target);
								}
							}
							if (logger.isDebugEnabled()) {
								logger.debug("Deleting build reference on "
										+ target);
							}
						}
					}
				}
			}
		}
		// Saves are skipped for empty sets so no empty batch reaches the persistence layer.
		if (updatedBuildFroms.size() > 0) {
			PersistenceHelper.manager.save(updatedBuildFroms);
		}
		if (!updatedOccurrences.isEmpty()) {
			OccurrenceHelper.service
					.saveUsesOccurrenceAndData(updatedOccurrences);

		}
		// Histories are written with the server-side update.
		if (updatedHistory.size() > 0) {
			PersistenceServerHelper.manager.update(updatedHistory);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("objectsToSave " + updatedBuildFroms);
			logger.debug("modifiedHistories " + updatedHistory);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(
					"Leaving processBuildableObjects with modifiedObjects ="
							+ modifiedObjects);
		}
		// Returns only the buildable objects whose build reference was cleared, not the histories.
		return modifiedObjects;
	}


	/**
	 * Processes a wtparts or partusagelinks whose attribute values have changed and if they are mapped as source in the build attributes build rule then 
	 * the needs update attribute is marked on the build history and the changes are propogated to the server.
	 */
	@Override
	public WTCollection processIBAHolders(WTCollection ibaHolders,
			KeyedEvent event) throws WTException {

		if (logger.isTraceEnabled()) {
			logger.trace(
					"Entering processIBAHolders with ibaHolders =" + ibaHolders
							+ " and event = " + event);
		}

		// modied wtpart objects:
		WTHashSet parts = new WTHashSet(
				ibaHolders.subCollection(WTPart.class, true));

		// modified partusagelinks:
		WTHashSet links = new WTHashSet(
				ibaHolders.subCollection(WTPartUsageLink.class, true));

		// modified iba uuserholders:
		WTHashSet occData = new WTHashSet(ibaHolders
				.subCollection(UsesOccurrenceUserIBAs.class, true));

		// Each helper returns the build histories of parts whose published attributes changed; the
		// union is set to status 1 and persisted once.
		WTHashSet toUpdate = new WTHashSet();
		toUpdate.addAll(processParts(parts));
		toUpdate.addAll(processLinks(links));
		toUpdate.addAll(processOccurrenceData(occData));
		WTHashSet returnValue = updateHistoryForModifiedParts(toUpdate);
		if (logger.isTraceEnabled()) {
			logger.trace(
					"Entering processIBAHolders with modifiedHistories ="
							+ returnValue);
		}
		return returnValue;
	}

	/**
	 * Processes usage links whose choices have been modified. The associated build histories are marked as
	 * needs update.
	 */
	@Override
	public WTCollection processChoices(WTCollection links, KeyedEvent event)
			throws WTException {

		WTHashSet modify = new WTHashSet();

		// Only ChoiceMappableChoiceLink entries are used; other links in the input are ignored.
		WTCollection coll2 = links
				.subCollection(ChoiceMappableChoiceLink.class, true);
		if (!coll2.isEmpty()) {
			// map all the issueables collected from the changed choice mappable
			// choice links:
			WTCollection coll = new WTHashSet();
			Iterator iter = coll2.persistableIterator();
			while (iter.hasNext()) {
				ChoiceMappableChoiceLink cl = (ChoiceMappableChoiceLink) iter
						.next();
				ChoiceMappable issueable = cl.getChoiceMappable();
				// A choice on a part targets that part directly; a choice on a usage link targets
				// the using parent part.
				if (issueable instanceof WTPart) {
					coll.add(issueable);

				} else if (issueable instanceof WTPartUsageLink) {
					coll.add(((WTPartUsageLink) issueable).getUsedBy());
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("parents " + coll);
			}
			if (!coll.isEmpty()) {
				// navigate the build rules of the parents and collect the targets:
				WTHashSet rules = (WTHashSet) EPMSrvStructureHelper.service
						.expand(coll, EPMBuildRule.class, "buildSource", null,
								new NavigateCollectors.LinksObjects(
										new WTHashSet()));
				// Matches the role B objects of the rules with the already loaded parents so the
				// parents are not read again.
				LinkUtilities.inflateRoleObjects(rules, EPMBuildRule.class,
						"roleBObject", coll);
				WTHashSet parts = new WTHashSet();

				iter = rules.persistableIterator();
				while (iter.hasNext()) {
					EPMBuildRule rule = (EPMBuildRule) iter.next();
					// Only build structure rules whose source document master and target part
					// master are both configurable mark their target.
					if (rule.isBuildStructureRole()) {
						EPMDocumentMaster busness2 = (EPMDocumentMaster) ((EPMDocument) rule
								.getBuildSource()).getMaster();

						WTPartMaster business1 = (WTPartMaster) ((WTPart) rule
								.getBuildTarget()).getMaster();
						if (GenericHelper.isConfigurable(busness2)
								&& GenericHelper.isConfigurable(business1) ) {
							parts.add(rule.getBuildTarget());
						}
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("configurableParents " + parts);
				}

				// get all target's build histories in one call:
				WTKeyedHashMap map = (WTKeyedHashMap) EPMSrvStructureHelper.service
						.navigate(parts, EPMBuildHistory.class, "builtBy", null,
								new NavigateCollectors.Links(
										new WTKeyedHashMap(), false));
				// match all targets with representations and mark representation
				// as needs update in which status not yet updated:
				iter = parts.persistableIterator();
				while (iter.hasNext()) {
					coll = (WTCollection) map.get((WTPart) iter.next());
					if (coll != null) {
						Iterator iter2 = coll.persistableIterator();
						while (iter2.hasNext()) {
							EPMBuildHistory representation = (EPMBuildHistory) iter2.next();
							// Marks at most one history per part, the first build structure
							// history not already at status 1.
							if (representation.isBuildStructureRole()
									&& representation.getStatus() != 1) {
								modify.add(representation);
								break;
							}
						}
					}
				}
			}
		}

		// updateHistoryForModifiedParts sets status 1 on each history and persists the set in one
		// update.
		if (!modify.isEmpty()) {
			// propogate the changes back to server:
			modify = updateHistoryForModifiedParts(modify);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("modifiedHistories " + modify);
		}
		return modify;
	}

	/**
	 * Copies the input collection and Persistable objects as the key and ID as value to a ValuedMap and returns it.
	 * @return ValuedMap
	 */
	private WTValuedMap getDatabaseCopies(WTCollection links)
			throws WTException {

		// add all links & usesoccurrences to the map with consideration of
		// future entries
		WTValuedMap map = new WTValuedHashMap(
				WTValuedHashMap.getInitialCapacity(links.size() + 1));

		Iterator iter = links.persistableIterator();
		while (iter.hasNext()) {
			Persistable key = (Persistable) iter.next();
			ObjectIdentifier id = key
					.getPersistInfo().getObjectIdentifier();
			map.put(key, id);
		}
		// inflate the values to load the persisted copies:
		map.wtValues().inflate();
		return map;

	}

	/**
	 * Null-safe equality test: two nulls are equal; one null and one non-null are not equal;
	 * otherwise equals decides.
	 */
	private boolean compareNumbers(Object a, Object b) {

		if (a != null) {
			if (b == null) {
				return false;
			} else {
				return a.equals(b);
			}
		} else {	// a is null
			if (b != null) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Processes the wtparts and returns a collection of build histories whose attribute values changed.
	 * @return the histories on the changed parts
	 * @throws WTException
	 */
	private WTCollection processParts(WTHashSet parts) throws WTException {

		if (logger.isTraceEnabled()) {
			logger.trace("Entering processParts with parts =" + parts);
		}

		// part keys to parts values map:
		WTValuedHashMap map = new WTValuedHashMap();
		Iterator iter = parts.persistableIterator(WTPart.class, true);
		while (iter.hasNext()) {
			WTPart key = (WTPart) iter.next();
			// The part is both key and value so that getPersistable returns the edited instance
			// passed in, which carries the dirty attribute values.
			map.put(key, key);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("partsMap = " + map);
		}

		WTHashSet allTargets = new WTHashSet();

		// 1. find all wtparts targets:
		allTargets.connectAll(map.wtKeySet());

		WTHashSet modifiedParts = new WTHashSet();
		WTHashSet modifiedHistories = new WTHashSet();

		WTKeyedHashMap allRepresentations2Target = new WTKeyedHashMap();

		if (allTargets.size() > 0) {

			// 2. get all target's build histories in one call:
			allRepresentations2Target = (WTKeyedHashMap) EPMSrvStructureHelper.service
					.navigate(allTargets, EPMBuildHistory.class, "builtBy",
							null,
							new NavigateCollectors.Links(new WTKeyedHashMap(),
									false));

			if (logger.isDebugEnabled()) {
				logger.debug("target2Histories = "
						+ allRepresentations2Target);
			}

			// 3.remove all targets without representations:
			iter = allTargets.persistableIterator();
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				if (!allRepresentations2Target.containsKey(part)) {
					// Parts without any build history cannot be marked, so they are removed before
					// rules are loaded.
					iter.remove();
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("allTargets = " + allTargets);
			}

			// 4. navigate all buildrules:
			WTHashSet buildRules = (WTHashSet) EPMSrvStructureHelper.service
					.expand(allTargets, EPMBuildRule.class, "buildSource",
							null,
							new NavigateCollectors.LinksObjects(
									new WTHashSet()));

			LinkUtilities.inflateRoleObjects(buildRules, EPMBuildRule.class,
					"roleBObject", allTargets);

			if (logger.isDebugEnabled()) {
				logger.debug("buildRules = " + buildRules);
			}

			// 5. keep only the build attributes rules and collect those
			// with a model item master:
			WTHashSet summationRules = new WTHashSet();

			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();
				if (rule.isBuildAttributesRole()) {
					ObjectReference ref = rule.getModelItemMasterReference();
					if ((ref != null) && (ref.getKey() != null)) {
						summationRules.add(rule);
					}
				} else {
					// Rules that are not build attributes rules are removed from buildRules
					// itself, so the loop in step 8 only sees build attributes rules.
					iter.remove();
				}
			}

			// 6. map the remaing rules to their build sources:
			WTHashSet modelItems = new WTHashSet();

			iter = summationRules.persistableIterator();
			while (iter.hasNext()) {
				modelItems.add(((EPMBuildRule) iter.next()).getBuildSource());
			}

			WTKeyedMap modelItemMap2WorkingCopy = new WTKeyedHashMap();

			// 7. navigate models items objects from their working copies:
			if (modelItems.size() > 0) {
				modelItemMap2WorkingCopy = (WTKeyedMap) EPMSrvStructureHelper.service
						.expand(modelItems, ModelItemContainedIn.class, "item",
								null,
								new NavigateCollectors.OtherSideObjects(
										new WTKeyedHashMap(), false));

				if (logger.isDebugEnabled()) {
					logger.debug("workingContext2ModelItems = "
							+ modelItemMap2WorkingCopy);
				}
			}

			// 8. map the remaing summation rules items objects as a map :
			WTValuedHashMap summationRulesMap = new WTValuedHashMap();
			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();

				if (logger.isDebugEnabled()) {
					logger.debug("processing  " + rule);
				}
				// match the target with the changed part
				if (map.containsKey(rule.getBuildTarget())) {

					ObjectReference ref = rule.getModelItemMasterReference();
					// A rule with a model item master is mapped to the model item of its source
					// document with the same master; when none matches, the rule is left out of
					// the map.
					if ((ref != null) && (ref.getKey() != null)) {
						WTCollection coll = (WTCollection) modelItemMap2WorkingCopy
								.get((EPMDocument) rule.getBuildSource());
						if (coll != null) {
							Iterator iter2 = coll.persistableIterator();
							while (iter2.hasNext()) {
								ModelItem item = (ModelItem) iter2.next();
								if (ref.equals(item.getMasterReference())) {
									summationRulesMap.put(rule, item);
									break;
								}
							}
						}
					} else {
						summationRulesMap.put(rule, rule.getBuildSource());
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("rulesForParts =  " + summationRulesMap);
			} // 9. get all the hids of the rule's attributes that are to be
				// propogated to thier targets:
			WTKeyedMap rules2Attributes = EPMStructureHelper.service
					.getAttributesToPublish(summationRulesMap,
							1);
			if (logger.isDebugEnabled()) {
				logger.debug("rules2Attributes =  " + rules2Attributes);
			}
			// 10. if any of the attributes to be published are modified on the
			// part, add the part to the modified parts:

			iter = rules2Attributes.wtKeySet().persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();

				// get the rule target part and get its modified copy from our
				// map:
				WTPart target = (WTPart) rule.getBuildTarget();
				WTPart part = (WTPart) map.getPersistable(target);

				// get the hids of the attributes that are to be propogated to
				// this target part:

				ArrayList attributeHids = (ArrayList) rules2Attributes
						.get(rule);
				if (logger.isDebugEnabled()) {
					logger.debug("processing  " + rule + " part = "
							+ target + " modifiedPart = " + part + " attributeHids = "
							+ attributeHids);
				}

				// get the modified attributes:
				AttributeContainer ac = part.getAttributeContainer();
				if (ac != null) {
					DefaultAttributeContainer dac = (DefaultAttributeContainer) ac;
					AbstractValueView[] modifiedAvs = dac
							.getDirtyAttributeValues();
					if (modifiedAvs != null) {
						for (int i = 0; i < modifiedAvs.length; i++) {
							AbstractValueView av = modifiedAvs[i];
							String attNm = av.getDefinition().getName();

							// A part counts as modified when any dirty attribute name matches a
							// published hid; a part with no attribute container or no dirty values
							// is never added.
							if (attributeHids.contains(attNm)) {
								modifiedParts.add(part);
							}
						}
					}
				}
			}// while
		}// allTargets.size() >0

		if (logger.isDebugEnabled()) {
			logger.debug("modifiedTargets =  " + modifiedParts);
		}

		// 11. find all the representations of the modifiedParts:
		if (modifiedParts.size() > 0) {
			iter = modifiedParts.persistableIterator();
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				if (allRepresentations2Target.containsKey(part)) {
					modifiedHistories.addAll((WTCollection) allRepresentations2Target
							.get(part));
				}
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace(
					"Entering processParts with modifiedHistories ="
							+ modifiedHistories);
		}
		return modifiedHistories;
	}


	/**
	 * Like processParts, but the changed holders are usage links grouped by their parent part; the
	 * published hids are compared with the dirty attributes of a usage link, and a match marks the
	 * parent.
	 */
	private WTCollection processLinks(WTHashSet links) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace(
					"Entering processLinks with usageLinks =" + links);
		}

		// part keys to links values map:
		WTKeyedHashMap map = new WTKeyedHashMap();
		Iterator iter = links.persistableIterator(WTPartUsageLink.class, true);
		while (iter.hasNext()) {
			WTPartUsageLink ui = (WTPartUsageLink) iter.next();

			WTReference ref = ui.getRoleAObjectRef();
			WTCollection coll = (WTCollection) map.get(ref);
			if (coll == null) {
				coll = new WTHashSet();
				map.put(ref, coll);
			}
			coll.add(ui);
		}

		// The parent parts are inflated here so the target lookups below can use loaded parts.
		map.wtKeySet().inflate();

		if (logger.isDebugEnabled()) {
			logger.debug(" part2Link = " + map);
		}
		WTHashSet allTargets = new WTHashSet();

		// 1. find all wtparts targets:
		allTargets.connectAll(map.wtKeySet());

		WTHashSet modifiedParts = new WTHashSet();
		WTHashSet modifiedHistories = new WTHashSet();
		WTKeyedHashMap allRepresentations2Target = new WTKeyedHashMap();

		if (allTargets.size() > 0) {

			// 2. get all target's build histories in one call:
			allRepresentations2Target = (WTKeyedHashMap) EPMSrvStructureHelper.service
					.navigate(allTargets, EPMBuildHistory.class, "builtBy",
							null,
							new NavigateCollectors.Links(new WTKeyedHashMap(),
									false));

			if (logger.isDebugEnabled()) {
				logger.debug(" target2Histories = "
						+ allRepresentations2Target);
			}

			// 3.remove all targets without representations:
			iter = allTargets.persistableIterator();
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				if (!allRepresentations2Target.containsKey(part)) {
					iter.remove();
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug(" allTargets = " + allTargets);
			}

			// 4. navigate all buildrules:
			WTHashSet buildRules = (WTHashSet) EPMSrvStructureHelper.service
					.expand(allTargets, EPMBuildRule.class, "buildSource",
							null,
							new NavigateCollectors.LinksObjects(
									new WTHashSet()));

			LinkUtilities.inflateRoleObjects(buildRules, EPMBuildRule.class,
					"roleBObject", allTargets);

			if (logger.isDebugEnabled()) {
				logger.debug(" buildRules = " + buildRules);
			}

			// 5. keep only the build attributes rules:

			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();
				if (!rule.isBuildAttributesRole()) {
					iter.remove();
				}
			}

			// 6. collect the usage links of the rules' targets:
			WTHashSet usageLinks = new WTHashSet();
			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();
				// match the target with the changed part
				if (map.containsKey(rule.getBuildTarget())) {
					WTCollection coll = (WTCollection) map
							.get(rule.getBuildTarget());
					usageLinks.addAll(coll);
				}
			}

			// 7. get the member links of the usage links:
			WTKeyedMap link2MemberHashMap = EPMStructureHelper.service
					.getEPMMemberLinks(usageLinks);

			if (logger.isDebugEnabled()) {
				logger.debug(" usageLink2MemberLinks = "
						+ link2MemberHashMap);
			}

			// 8. map the remaing summation rules items objects as a map :
			WTValuedHashMap summationRulesMap = new WTValuedHashMap();
			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();

				// match the target with the changed part
				if (map.containsKey(rule.getBuildTarget())) {
					WTCollection coll = (WTCollection) map
							.get(rule.getBuildTarget());
					Iterator iter2 = coll.persistableIterator();
					// Only the first usage link of the parent, and the first member link of that
					// usage link, are used to pick the rule's source; other changed links of the
					// same parent are not compared.
					WTPartUsageLink usageLink = (WTPartUsageLink) iter2
							.next();

					WTCollection coll2 = (WTCollection) link2MemberHashMap
							.get(usageLink);
					if (coll2 != null) {
						iter2 = coll2.persistableIterator();
						summationRulesMap.put(rule, iter2.next());
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug(" rulesForLinks = " + summationRulesMap);
			}
			// 9. get all the hids of the rule's attributes that are to be
			// propogated to thier targets:
			WTKeyedMap rules2Attributes = EPMStructureHelper.service
					.getAttributesToPublish(summationRulesMap,
							2);
			if (logger.isDebugEnabled()) {
				logger.debug(" rules2Attributes = " + rules2Attributes);
			}

			// 10. if any of the attributes to be published are modified on the
			// usage link, add the target part to the modified parts:
			iter = rules2Attributes.wtKeySet().persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();

				// get the rule target part:
				WTPart target = (WTPart) rule.getBuildTarget();

				// get the modified usage link from map:
				WTCollection coll = (WTCollection) map.get(target);
				// The dirty attributes are also read from only this first usage link of the
				// target.
				Iterator iter2 = coll.persistableIterator();
				WTPartUsageLink usageLink = (WTPartUsageLink) iter2.next();

				// get the hids of the attributes that are to be propogated to
				// this target part:

				ArrayList attributeHids = (ArrayList) rules2Attributes
						.get(rule);
				if (logger.isDebugEnabled()) {
					logger.debug("processing  " + rule + " part = "
							+ target + " links = " + coll + " usageLink = "
							+ usageLink + " attributeHids = " + attributeHids);
				}

				// get the modified attributes:
				AttributeContainer ac = usageLink.getAttributeContainer();
				if (ac != null) {
					DefaultAttributeContainer dac = (DefaultAttributeContainer) ac;
					AbstractValueView[] modifiedAvs = dac
							.getDirtyAttributeValues();
					if (modifiedAvs != null) {
						for (int i = 0; i < modifiedAvs.length; i++) {
							AbstractValueView av = modifiedAvs[i];
							String attNm = av.getDefinition().getName();

							if (attributeHids.contains(attNm)) {
								modifiedParts.add(target);
							}
						}
					}
				}
			}// while

		}
		if (logger.isDebugEnabled()) {
			logger.debug("modifiedTargets =  " + modifiedParts);
		}

		// 11. find all the representations of the modifiedParts:
		if (modifiedParts.size() > 0) {
			iter = modifiedParts.persistableIterator();
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				if (allRepresentations2Target.containsKey(part)) {
					modifiedHistories.addAll((WTCollection) allRepresentations2Target
							.get(part));
				}
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Leaving processLinks with modifiedHistories ="
					+ modifiedHistories);
		}
		return modifiedHistories;
	}


	/**
	 * Like processLinks, but the changed holders are user attribute holders of part uses
	 * occurrences; holders whose occurrence is not a PartUsesOccurrence are ignored. All holders
	 * of a target are compared, but the rule's source is picked from the first usage link only.
	 */
	private WTCollection processOccurrenceData(
			WTHashSet occurrenceDataCollection) throws WTException {

		if (logger.isTraceEnabled()) {
			logger.trace(
					"Entering processOccurrenceData with occurrenceData ="
							+ occurrenceDataCollection);
		}

		// part keys to occurrencedata values map:
		WTKeyedHashMap map = new WTKeyedHashMap();
		// part keys to usage link references of the occurrences:
		WTKeyedHashMap link2Occurrence = new WTKeyedHashMap();

		Iterator iter = occurrenceDataCollection
				.persistableIterator(UsesOccurrenceUserIBAs.class, true);
		while (iter.hasNext()) {
			UsesOccurrenceUserIBAs ui = (UsesOccurrenceUserIBAs) iter.next();

			Persistable p = ui.getOccReference().getObject();
			if (p instanceof PartUsesOccurrence) {
				PartUsesOccurrence puo = (PartUsesOccurrence) p;
				// The occurrence's context part is used as the target key, and the occurrence's
				// usage link reference is kept separately for the member link lookup.
				WTPart key = (WTPart) puo.getContext();
				WTCollection coll = (WTCollection) map.get(key);
				if (coll == null) {
					coll = new WTHashSet();
					map.put(key, coll);
				}
				coll.add(ui);
				coll = (WTCollection) link2Occurrence.get(key);
				if (coll == null) {
					coll = new WTHashSet();
					link2Occurrence.put(key, coll);
				}
				coll.add(puo.getLinkReference());
			}
		}

		map.wtKeySet().inflate();

		WTHashSet allTargets = new WTHashSet();

		// 1. find all wtparts targets:
		allTargets.connectAll(map.wtKeySet());

		WTHashSet modifiedParts = new WTHashSet();
		WTHashSet modifiedHistories = new WTHashSet();
		WTKeyedHashMap allRepresentations2Target = new WTKeyedHashMap();

		if (allTargets.size() > 0) {

			// 2. get all target's build histories in one call:
			allRepresentations2Target = (WTKeyedHashMap) EPMSrvStructureHelper.service
					.navigate(allTargets, EPMBuildHistory.class, "builtBy",
							null,
							new NavigateCollectors.Links(new WTKeyedHashMap(),
									false));

			if (logger.isDebugEnabled()) {
				logger.debug("target2Histories = "
						+ allRepresentations2Target);
			}

			// 3.remove all targets without representations:
			iter = allTargets.persistableIterator();
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				if (!allRepresentations2Target.containsKey(part)) {
					iter.remove();
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("allTargets = " + allTargets);
			}

			// 4. navigate all buildrules:
			WTHashSet buildRules = (WTHashSet) EPMSrvStructureHelper.service
					.expand(allTargets, EPMBuildRule.class, "buildSource",
							null,
							new NavigateCollectors.LinksObjects(
									new WTHashSet()));

			LinkUtilities.inflateRoleObjects(buildRules, EPMBuildRule.class,
					"roleBObject", allTargets);

			if (logger.isDebugEnabled()) {
				logger.debug("buildRules = " + buildRules);
			}

			// 5. keep only the build attributes rules:

			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();
				if (!rule.isBuildAttributesRole()) {
					iter.remove();
				}
			}

			// 6. collect the usage links of the rules' targets:
			WTHashSet links = new WTHashSet();
			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();
				// match the target with the changed part
				if (link2Occurrence.containsKey(rule.getBuildTarget())) {
					WTCollection coll = (WTCollection) link2Occurrence
							.get(rule.getBuildTarget());

					links.addAll(coll);
				}
			}

			// 7. get the member links of the usage links:
			WTKeyedMap link2MemberHashMap = EPMStructureHelper.service
					.getEPMMemberLinks(links);

			if (logger.isDebugEnabled()) {
				logger.debug("usageLink2MemberLinks = "
						+ link2MemberHashMap);
			}

			// 8. map the remaing summation rules items objects as a map :
			WTValuedHashMap summationRulesMap = new WTValuedHashMap();
			iter = buildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();

				// match the target with the changed part
				if (link2Occurrence.containsKey(rule.getBuildTarget())) {
					WTCollection coll = (WTCollection) link2Occurrence
							.get(rule.getBuildTarget());
					Iterator iter2 = coll.persistableIterator();
					WTPartUsageLink link = (WTPartUsageLink) iter2.next();

					WTCollection coll2 = (WTCollection) link2MemberHashMap
							.get(link);
					if (coll2 != null) {
						iter2 = coll2.persistableIterator();
						summationRulesMap.put(rule, iter2.next());
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("rulesForOccurrences = "
						+ summationRulesMap);
			}
			// 9. get all the hids of the rule's attributes that are to be
			// propogated to thier targets:
			WTKeyedMap rules2Attributes = EPMStructureHelper.service
					.getAttributesToPublish(summationRulesMap,
							3);
			if (logger.isDebugEnabled()) {
				logger.debug("rules2Attributes = " + rules2Attributes);
			}

			// 10. if any of the attributes to be published are modified on the
			// occurrence data, add the target part to the modified parts:
			iter = rules2Attributes.wtKeySet().persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();

				// get the rule target part:
				WTPart target = (WTPart) rule.getBuildTarget();

				// get the modified occurrence data:
				WTCollection occData = (WTCollection) map
						.get(target);

				// get the hids of the attributes that are to be propogated to
				// this target part:

				ArrayList attributeHids = (ArrayList) rules2Attributes
						.get(rule);
				if (logger.isDebugEnabled()) {
					logger.debug("processing  " + rule + " part = "
							+ target + " occData = " + occData
							+ " attributeHids = " + attributeHids);
				}
				// get the modified attributes:

				Iterator iter2 = occData.persistableIterator();

				while (iter2.hasNext()) {
					UsesOccurrenceUserIBAs ui = (UsesOccurrenceUserIBAs) iter2
							.next();

					AttributeContainer ac = ui.getAttributeContainer();
					if (ac != null) {
						DefaultAttributeContainer dac = (DefaultAttributeContainer) ac;
						AbstractValueView[] modifiedAvs = dac
								.getDirtyAttributeValues();
						if (modifiedAvs != null) {
							for (int i = 0; i < modifiedAvs.length; i++) {
								AbstractValueView av = modifiedAvs[i];
								String attNm = av.getDefinition().getName();

								if (attributeHids.contains(attNm)) {
									modifiedParts.add(target);
								}
							}
						}
					}
				} // for the UsesOccurrenceUserIBAs
			} // while
		}
		if (logger.isDebugEnabled()) {
			logger.debug("modifiedTargets = " + modifiedParts);
		}

		// 11. find all the representations of the modifiedParts:
		if (modifiedParts.size() > 0) {
			iter = modifiedParts.persistableIterator();
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				if (allRepresentations2Target.containsKey(part)) {
					modifiedHistories.addAll((WTCollection) allRepresentations2Target
							.get(part));
				}
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace(
					"Leaving processOccurrenceData with modifiedHistories ="
							+ modifiedHistories);
		}
		return modifiedHistories;
	}


	/**
	 * Takes build histories, not parts: every element is cast to EPMBuildHistory, set to status 1
	 * and persisted in one server-side update; the same set is returned.
	 */
	private WTHashSet updateHistoryForModifiedParts(WTHashSet parts)
			throws WTException {

		Iterator iterator = parts.persistableIterator();
		while (iterator.hasNext()) {
			EPMBuildHistory history = (EPMBuildHistory) iterator.next();
			try {
				history.setStatus(1);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
		if (parts.size() > 0) {
			PersistenceServerHelper.manager.update(parts);
		}
		return parts;
	}

}
