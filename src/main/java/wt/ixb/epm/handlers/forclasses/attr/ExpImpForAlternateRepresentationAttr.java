package wt.ixb.epm.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.alternaterep.AlternateRepContainerLink;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.query.Query;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

/**
 * Handler for AlternateRepresentation objects. Handler class name:
 * ExpImpForAlternateRepresentationAttr
 */
@ExportableType(handlerType = "Attribute", className = AlternateRepresentation.class,
		generateCode = false) public class ExpImpForAlternateRepresentationAttr
		extends _ExpImpForAlternateRepresentationAttr
{
	/** A AlternateRepresentation logger */
	private static final EPMLogger logger = EPMLogger
			.getLogger(ExpImpForAlternateRepresentationAttr.class);

	/**
	 * Writes the message to the developer log and the debug log
	 */
	private static void printout(String s)
	{
		LogHelper.devLog("ExpImpForAlternateRepresentationAttr" + s);
		if (logger.isDebugEnabled())
		{
			logger.debug(s);
		}
	}

	/**
	 * Exports the alternate representations of the given EPM document
	 * 
	 * @param orig the EPM document
	 * @param element the element to add the representations to
	 * @param exporter the exporter
	 * @see wt.epm.alternaterep.AlternateRepresentation
	 */
	public void exportAttribute(Object orig, IxbElement element, Exporter exporter) throws WTException
	{
		try
		{
			Collection<AlternateRepresentation> alternateReps = getAlternateRepresentations((EPMDocument) orig);
			// A document with no alternate representations gets no AlternateRepresentation child
			// elements.
			if (alternateReps == null || alternateReps.size() == 0)
			{
				return;
			}
			printout("exportAttribute  of alternateRepresentations = " + alternateReps.size());
			for (AlternateRepresentation alternateRep : alternateReps)
			{					
				printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(alternateRep));
				// One child element per representation; importAttribute reads the same tag and
				// value names back.
				IxbElement alternateRepEle = element.addElement("AlternateRepresentation");
				//Export all alternate representation attributes
				alternateRepEle.addValue("alternateRepID", alternateRep.getAlternateRepID());
				alternateRepEle.addValue("genAttrs", alternateRep.getGenAttrs());
				alternateRepEle.addValue("appAttrs", alternateRep.getAppAttrs());
				alternateRepEle.addValue("masterRepID", alternateRep.getMasterRepID());
				//Export all definition rules
				IxbHndHelper.exportAttribute(ExpImpForEPMDefinitionRuleAttr.class, alternateRep, alternateRepEle, exporter);
				//Export all result rules
				IxbHndHelper.exportAttribute(ExpImpForEPMResultRuleAttr.class, alternateRep, alternateRepEle, exporter);
			}
			
		}
		catch (Exception e)
		{
			// Errors are logged and passed on to the caller, so export does not go on with partial
			// data.
			LogHelper.devExc(e, "Exception in ExpImpForAlternateRepresentationAttr, ob=<" + orig + ">");
		}
	}

	private Collection<AlternateRepresentation> getAlternateRepresentations(EPMDocument doc) throws WTException
	{
		Collection<AlternateRepresentation> alternateRepCol = new ArrayList<AlternateRepresentation>();
		//Get AlternateRepresentations by fetching the AlternateRepContainerLink
		Query q = new Query("  select rep " + "  from wt.epm.alternaterep.AlternateRepContainerLink link,"
				+ "  wt.epm.alternaterep.AlternateRepresentation rep " + "  where link.bid=rep.id "
				+ "  and link.aid = (:docID) ");
		ObjectIdentifier oid = doc.getPersistInfo().getObjectIdentifier();
		printout("Getting alternateRepresentations for Document " + oid);
		
		// The query binds the numeric object id, not the whole identifier.
		q.setParam("docID", new Long(oid.getId()));
		List result = q.executeList("rep");
		// A null result is normalized to an empty list so callers only check size.
		if (result == null)
			result = Collections.emptyList();
		return result;
	}

	/**
	 * Not needed
	 * 
	 * @param orig the object being imported
	 * @param ele the element being imported
	 * @param importer the importer
	 * @see wt.epm.alternaterep.AlternateRepresentation
	 */
	public void checkConflictForAttribute(Object orig, IxbElement ele, Importer importer)
			throws WTException
	{
	}

	/**
	 * Import AlternateRepresentations and RepContainerLinks
	 * 
	 * @return the imported object, or null on failure
	 * @see wt.epm.alternaterep.AlternateRepresentation
	 */
	public Object importAttribute(Object orig, IxbElement element, Importer importer)
			throws WTException
	{
		printout("importAttribute - " + IxbHndHelper.getDisplayIdentityForIxb(orig));
		try
		{
			EPMDocument epmDoc = (EPMDocument) orig;
			Enumeration altRepEles = element.getElements("AlternateRepresentation");
			Collection existingAlternateRepCol = getAlternateRepresentations(epmDoc);
			// With no incoming representations, import clears all existing ones, so the document
			// mirrors the imported data.
			if (altRepEles == null || !altRepEles.hasMoreElements())
			{
				//If NO new AlternateReps delete the existing ones
				if (existingAlternateRepCol != null && existingAlternateRepCol.size() > 0)
				{
					WTHashSet existingAltReps = new WTHashSet(
							existingAlternateRepCol);
					PersistenceHelper.manager.delete(existingAltReps);
				}
				return orig;
			}
			//Replace the existing AlternateReps with the incoming ones
			if (existingAlternateRepCol != null && existingAlternateRepCol.size() > 0)
			{
				PersistenceHelper.manager.delete(new WTHashSet(existingAlternateRepCol));
			}
			WTArrayList alternateReps = new WTArrayList();
			WTArrayList containerLinks = new WTArrayList();
			Map<IxbElement, AlternateRepresentation> repMap = new HashMap<IxbElement, AlternateRepresentation>();
			while (altRepEles.hasMoreElements())
			{
				AlternateRepresentation alRep = null;
				IxbElement element1 = (IxbElement) altRepEles.nextElement();
				String appAttr = element1.getValue("appAttrs");
				String genAttr = element1.getValue("genAttrs");
				String altRepID = element1.getValue("alternateRepID");
				String masterRodId = element1.getValue("masterRepID");
				// Each element produces a new representation; existing ones are not matched or
				// reused.
				alRep = AlternateRepresentation.newAlternateRepresentation();
				// Missing values keep the new object's defaults. A non-numeric value makes
				// Integer.parseInt throw NumberFormatException, which the catch below turns into a
				// null return.
				if (altRepID != null)
				{
					alRep.setAlternateRepID(Integer.parseInt(altRepID));
				}
				if (genAttr != null)
				{
					alRep.setGenAttrs(Integer.parseInt(genAttr));
				}
				if (appAttr != null)
				{
					alRep.setAppAttrs(Integer.parseInt(appAttr));
				}
				if (masterRodId != null)
				{
					alRep.setMasterRepID(Integer.parseInt(masterRodId));
				}
				alternateReps.add(alRep);
				AlternateRepContainerLink containerLink = null;
				printout("Creating AlternateRepContainerLink " + containerLink);
				// The link joins the document (role A) to the new representation, matching the
				// export query.
				containerLink = AlternateRepContainerLink.newAlternateRepContainerLink(epmDoc, alRep);
				containerLinks.add(containerLink);
				repMap.put(element1, alRep);

			}

			if (!alternateReps.isEmpty())
			{
				printout("Saving AlternateRepresentations " + alternateReps.size());
				// Representations are saved before rules are imported, so the rule handlers get
				// persisted objects.
				PersistenceHelper.manager.save(alternateReps);

				// repMap pairs each source element with its representation, so its rules are read
				// from the matching element.
				for (Map.Entry<IxbElement, AlternateRepresentation> aEntry : repMap.entrySet())
				{
					IxbElement repElement = aEntry.getKey();
					AlternateRepresentation storedRep = aEntry.getValue();
					// to set the extra rule attributes
					//Import Definition Rules
					storedRep = (AlternateRepresentation) IxbHndHelper.importAttribute(
							ExpImpForEPMDefinitionRuleAttr.class, storedRep, repElement, importer);
					//Import Result Rules 
					storedRep = (AlternateRepresentation) IxbHndHelper.importAttribute(
							ExpImpForEPMResultRuleAttr.class, storedRep, repElement, importer);
				}

			}
			if (!containerLinks.isEmpty())
			{
				// Links are saved last, after both ends are persisted.
				PersistenceHelper.manager.save(containerLinks);
			}
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "Exception in ExpImpForAlternateRepresentationAttr, ob=<" + orig
					+ ">");
			// Null signals failure to the caller. Anything saved before the exception is not
			// removed here.
			return null;
		}

		return orig;
	}
}
