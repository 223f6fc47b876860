/*
 * Writes an XML report of the replication rules found for each replica vault. createXML checks
 * that the writer is ready, opens the Report element, and calls generateSAXEventsForReport for
 * every vault whose query result has rows, then closes Report. Each row holds a CollectionCriteria
 * and a numeric state. The criteria are fetched as a map of description keys to value sets; the
 * context entries become one ContextCriteria element per folder or domain, and the other criteria
 * become newline-joined text fields. An exception in one vault's rules stops the rest of that
 * vault, and the open Criteria and Rule elements are closed so the ReplicaVault element still
 * ends.
 */
package wt.fv.tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.admin.AdministrativeDomain;
import wt.dataops.objectcol.CollectionCriteria;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.SubFolder;
import wt.fv.master.ReplicaVault;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Usage: WCV_ReplRulesReport creates XML structure containing information of
 * rules present across vaults
 */
public class WCV_ReplRulesReport extends WCV_Info2XMLConverter {

	private static Logger logger;

	static {

		logger = null;

		// The logger for category "wt.fv.tools" is set once, when the class loads, and is shared
		// by every instance.
		logger = LogR.getLogger("wt.fv.tools");

	}

	/**
	 * Method to create xml of rules in the system
	 * 
	 * @param ruleMap
	 * @throws WTException
	 */
	public void createXML(HashMap<ReplicaVault, QueryResult> ruleMap) throws WTException {
		// The writer must be initialized before this call; otherwise this throws before anything
		// is written.
		if (!isInitialized()) {
			throw new WTException("XML Writer not initialized");
		}
		long a_startTimeMS = System.currentTimeMillis();

		// REPORT opening
		try {
			generateXMLStart("Report");
		} catch (SAXException se) {
			logger.debug("Exception opening XML");
			throw new WTException(se);
		}

		try {
			// Vaults come out in HashMap key order, so their order in the report is not fixed. A
			// vault with a null or empty result gets no ReplicaVault element at all.
			for (ReplicaVault vault : ruleMap.keySet()) {
				if (ruleMap != null) {
					QueryResult ruleResultSet = ruleMap.get(vault);
					
					if (ruleResultSet != null && ruleResultSet.hasMoreElements()) {
						generateSAXEventsForReport(vault, ruleResultSet);
					}
				}
			}
		} catch (SAXException se) {
			logger.debug("Exception generating XML for Execution stats" + se);
			throw new WTException(se);
		}

		try {
			generateXMLEnd("Report");
		} catch (SAXException se) {
			logger.debug("Exception closing XML");
			throw new WTException(se);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Time spent in createXML() = " + (System.currentTimeMillis() - a_startTimeMS));
		}

	}

	/**
	 * Generate SAX events for the Report
	 * 
	 * @param vault
	 * @param ruleResultSet
	 * @throws SAXException
	 */
	private void generateSAXEventsForReport(ReplicaVault vault, QueryResult ruleResultSet) throws SAXException {

		// This repeats the caller's check so that an empty result never opens an unclosed
		// ReplicaVault element.
		if (ruleResultSet == null || ruleResultSet.size() == 0) {
			return;
		}

		outputParentStart("ReplicaVault");

		/** Adding vaultName for which rules are listed **/
		output("Name", vault.getName());

		HashMap<String, LinkedHashSet<String>> viewProjectMap = null;
		// These flags record which elements are open, so the catch block below can close them and
		// keep the XML balanced.
		boolean ruleOpen = false;
		boolean criteriaOpen = false;
		try {
			/** Adding collection criteria objects to the xml **/
			while (ruleResultSet.hasMoreElements()) {
				String creator = null;
				String createDate = "";
				String lifecycleState = "";
				String iterationSelectValue = "";
				String objectType = "";
				String enabled = "";
				String view = "";
				viewProjectMap = new HashMap<String, LinkedHashSet<String>>();
				HashMap<String, ArrayList<String>> viewDomainMap = new HashMap<String, ArrayList<String>>();
				// Each row is an array: index 0 is the CollectionCriteria and index 1 is its state
				// as a BigDecimal.
				Object[] ruleAttributes = (Object[]) ruleResultSet.nextElement();

				CollectionCriteria collCriteria = (CollectionCriteria) ruleAttributes[0];
				BigDecimal ruleState = (BigDecimal) ruleAttributes[1];
				int state = ruleState.intValue();
				// Only a state of exactly 1 counts as enabled; 0 or 2, for example, gives "No".
				if (state == 1) {
					enabled = "Yes";
				} else {
					enabled = "No";
				}

				outputParentStart("Rule"); // starting rule information
				ruleOpen = true;
				output("Name", collCriteria.getName());
				output("CreatedBy", collCriteria.getCreatorFullName());
				PersistInfo info = collCriteria.getPersistInfo();
				output("CreateTimestamp", info.getCreateStamp().toString());
				output("Enabled", enabled);
				outputParentStart("Criteria"); // starting rule criteria
												// information
				criteriaOpen = true;

				// Maps each criterion key, such as "include-types" or "context-reference", to its
				// set of values.
				HashMap<String, Set> criteria = WCV_ListReplRules.getCriterionObjects(collCriteria);

				Set<String> criteriaSet = criteria.keySet();

				for (Iterator<String> iterator = criteriaSet.iterator(); iterator.hasNext();) {
					String description = (String) iterator.next();

					if (description.equalsIgnoreCase("context-reference")) {
						// The project map is rebuilt for each context-reference key; if a rule has
						// none, the map stays empty and no context criteria are reported.
						viewProjectMap = new HashMap<String, LinkedHashSet<String>>();

						Set<String> projectNames = criteria.get(description);

						for (Iterator<String> itr = projectNames.iterator(); itr.hasNext();) {
							LinkedHashSet<String> folderNames = new LinkedHashSet<String>();
							ArrayList<String> domainEntries = new ArrayList<String>();

							String projectName = itr.next();

							// The include-subfolders values are OID strings resolved through
							// ReferenceFactory. A Cabinet or SubFolder is kept only if its
							// container name matches the project, ignoring case. The LinkedHashSet
							// drops duplicate names and keeps first-seen order.
							Set<String> cabinetNames = criteria.get("include-subfolders");

							if (cabinetNames != null) {
								Iterator<String> itrCabinet = cabinetNames.iterator();
								while (itrCabinet.hasNext()) {
									Object obj = itrCabinet.next();
									if (obj instanceof String) {
										String oidString = (String) obj;
										ReferenceFactory refFactory = new ReferenceFactory();
										Persistable persistObj = refFactory.getReference(oidString).getObject();
										if (persistObj instanceof Cabinet) {
											Cabinet cabinetObj = (Cabinet) persistObj;
											if (cabinetObj.getContainerName().equalsIgnoreCase(projectName))
												folderNames.add(cabinetObj.getName());
										}
										if (persistObj instanceof SubFolder) {
											SubFolder folderObj = (SubFolder) persistObj;
											if (folderObj.getContainerName().equalsIgnoreCase(projectName))
												folderNames.add(folderObj.getName());
										}
									}
								}

							}

							// Domain OIDs are resolved the same way, and only domains whose
							// container matches this project are kept.
							Set<String> domainNames = criteria.get("domain-reference");
							if (domainNames != null) {
								Iterator<String> itrDomain = domainNames.iterator();
								while (itrDomain.hasNext()) {
									Object obj = itrDomain.next();
									String oidString = (String) obj;
									ReferenceFactory refFactory = new ReferenceFactory();
									Persistable persistObj = refFactory.getReference(oidString).getObject();
									if (persistObj instanceof AdministrativeDomain) {
										AdministrativeDomain domainObj = (AdministrativeDomain) persistObj;
										if (domainObj.getContainerName().equalsIgnoreCase(projectName)) {
											// Domain names are kept apart from folder names so the
											// output loop can tell them apart; a list keeps every
											// domain, including ones with the same name.
											domainEntries.add(domainObj.getName());
										}
									}
								}

							}
							// Both maps get an entry for every project name, so the lookup in
							// viewDomainMap during output always finds a list.
							viewProjectMap.put(projectName, folderNames);
							viewDomainMap.put(projectName, domainEntries);
						}
					}

					if (description.equalsIgnoreCase("creator-reference")) {
						creator = "";
						Set<String> creators = criteria.get(description);
						for (Iterator<String> itr = creators.iterator(); itr.hasNext();) {
							String creatorName = (String) itr.next();
							// Values are joined with a trailing newline, so creators A and B give
							// "A\nB\n". If the rule has no creator-reference key, creator stays
							// null.
							creator = creator + creatorName + "\n";
						}

					}

					if (description.equalsIgnoreCase("view-reference")) {
						view = "";
						Set<String> viewInfo = criteria.get(description);
						for (Iterator<String> iterator2 = viewInfo.iterator(); iterator2.hasNext();) {
							String viewName = (String) iterator2.next();
							view = view + viewName + "\n";
						}
					}

					if (description.equalsIgnoreCase("include-types")) {
						objectType = "";

						Set<String> types = criteria.get(description);

						for (Iterator<String> itr = types.iterator(); itr.hasNext();) {
							String type = (String) itr.next();

							// Only the text after the last dot is kept, so "wt.doc.WTDocument"
							// becomes "WTDocument". With no dot, lastIndexOf returns -1 and
							// substring(0) keeps the whole string.
							int lastIndexDot = type.lastIndexOf(".");
							type = type.substring(lastIndexDot + 1);
							objectType = objectType + type + "\n";
						}

					}

					if (description.equalsIgnoreCase("iteration-select-value")) {
						iterationSelectValue = "";
						Set<String> iterationNames = criteria.get(description);
						for (Iterator<String> itr = iterationNames.iterator(); itr.hasNext();) {
							String iterationName = (String) itr.next();
							iterationSelectValue = iterationSelectValue + iterationName + "\n";
						}

					}
					if (description.equalsIgnoreCase("lifecycle-state")) {
						lifecycleState = "";
						Set<String> stateNames = criteria.get(description);
						for (Iterator<String> itr = stateNames.iterator(); itr.hasNext();) {
							String stateName = (String) itr.next();
							lifecycleState = lifecycleState + stateName + "\n";
						}
					}

					if (description.equalsIgnoreCase("create-date")) {
						createDate = "";
						Set<String> dateValues = criteria.get(description);
						for (Iterator<String> itr = dateValues.iterator(); itr.hasNext();) {
							String dateValue = (String) itr.next();
							createDate = createDate + dateValue + "\n";
						}
					}
				}

				if (viewProjectMap.equals("")) {
					throw new WTException("Rules have not been formed correctly");
				}

				Set<String> projEntrySet = viewProjectMap.keySet();

				// Each context writes one ContextCriteria per folder, then one per domain; 2
				// folders and 1 domain give 3 elements. An empty folder name is written as "All",
				// and a context with neither folders nor domains gets one element with Folder
				// "All".
				for (Iterator<String> projItr = projEntrySet.iterator(); projItr.hasNext();) {
					String projectVal = (String) projItr.next();
					LinkedHashSet<String> folderSet = viewProjectMap.get(projectVal);
					Iterator<String> folderItr = folderSet.iterator();
					Iterator<String> domainItr = viewDomainMap.get(projectVal).iterator();
					String folderStr = new String("");
					String domainStr = new String("");
					if (folderItr.hasNext() || domainItr.hasNext()) {
						while (folderItr.hasNext() || domainItr.hasNext()) {
							outputParentStart("ContextCriteria");
							output("Context", projectVal);

							// Folders are reported first, then the domains of the context.
							if (!folderItr.hasNext()) {
								domainStr = domainItr.next();
								output("Domain", domainStr);
							} else {
								folderStr = folderItr.next();
								if (!folderStr.equals("")) {
									output("Folder", folderStr);
								} else {
									output("Folder", "All");
								}
							}
							outputParentEnd("ContextCriteria");

						}
					} else {
						outputParentStart("ContextCriteria");
						output("Context", projectVal);
						output("Folder", "All");
						outputParentEnd("ContextCriteria");
					}
				}

				// This is empty only when the rule has no include-types key or an empty type set.
				// The throw is caught below, which ends this vault's remaining rules.
				if (objectType.equals("")) {
					throw new WTException("Rules have not been formed correctly");
				}
				output("ObjectType", objectType);
				output("Iteration", iterationSelectValue);
				output("LifecycleState", lifecycleState);
				output("Creator", creator);
				output("CreationDate", createDate);
				output("View", view);
				outputParentEnd("Criteria");
				criteriaOpen = false;
				outputParentEnd("Rule"); // rule information end
				ruleOpen = false;
			}
		} catch (Exception e) {
			// Any failure stops the loop over this vault's rules. The Criteria and Rule elements
			// still open are closed, inner one first, so the ReplicaVault end below nests
			// correctly.
			e.printStackTrace();
			if (criteriaOpen) {
				outputParentEnd("Criteria");
			}
			if (ruleOpen) {
				outputParentEnd("Rule");
			}
		}

		// This is reached both after a normal pass and after a caught failure, so every
		// ReplicaVault start gets its end.
		outputParentEnd("ReplicaVault");
	}
}
