/*
 * Checks out a separate family table during import by reusing the working copy cached in the
 * importer when its family-table EPMDocument was checked out, instead of checking it out again.
 * createObject finds that copy by the record's name and versionInfo/versionId. It then validates
 * that no working EPMDocument is still contained in the copy. Only after that does it mark the
 * handler's object as new, remove the copy's links and turn off lifecycle import. The family table
 * record therefore succeeds only when a preceding EPMDocument checkout in the same importer has
 * filled the cache.
 */
package wt.ixb.epm.actor;

import java.util.Iterator;
import java.util.List;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.structure.EPMContainedIn;
import wt.epm.util.EPMHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.ixb.actor.CheckOutActorForVersioned;
import wt.ixb.epm.handlers.forclasses.ExpImpForEPMSepFamilyTable;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.util.ActorHelper;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * FT check out actor. <br>
 * Uses the working copy family table that was cached when the family table 
 * EPMDocument was checked out, and rejects it when working EPMDocuments are 
 * still associated to it.
 */
public class CheckOutActorForFT extends CheckOutActorForVersioned
{
	@Override
	public Object createObject(ClassExporterImporter exporter, IxbElement dataRec,Importer importer)
			 throws wt.util.WTException
	{
		ExpImpForEPMSepFamilyTable importHandler = (ExpImpForEPMSepFamilyTable)exporter;
		
		EPMSepFamilyTable ob = findWorkingCopy(dataRec,importer);
		// findWorkingCopy already throws on a null lookup, so this branch repeats that guard.
		if ( ob == null )
		{
			String ftName = dataRec.getValue("name");
			
			String version = dataRec.getValue("versionInfo/versionId");
			String[] tokens = {ftName + " at version " + version};
			throw new WTException("OBJECT_NOT_FOUND", tokens );
		}
		else
		{
			validate(ob, importHandler, dataRec, importer);
		}
		// Reached only when validate found no working documents; otherwise its exception ends the
		// call.
		importHandler.setObjectIsNew( true );
		importHandler.removeAllLinks( ob );
		importer.SetMustImportLifeCycle( false );
		return ob;
	}
	
	/**
	 * Validates the working copy has no associated working copy EPM document.
	 */
	private void validate( EPMSepFamilyTable ftCopy, ExpImpForEPMSepFamilyTable importHandler, IxbElement dataRec, Importer importer )
		throws WTException
	{
		// Joins EPMDocument, the only selected class, to EPMContainedIn, matching links whose role
		// B is the family table copy and whose role A is the document.
		QuerySpec queryspec = new QuerySpec();
		int docIdx = queryspec.addClassList(EPMDocument.class, true);   
		int refIdx = queryspec.addClassList(EPMContainedIn.class, false);
		//restrict to the documents contained in the given family table
		long id = PersistenceHelper.getObjectIdentifier(ftCopy).getId();
		SearchCondition searchcondition = new SearchCondition(
					EPMContainedIn.class, "roleBObjectRef.key.id", "=", id);
		queryspec.appendWhere(searchcondition, new int[] {refIdx});
		queryspec.appendAnd();
		searchcondition = new SearchCondition(
					EPMContainedIn.class, "roleAObjectRef.key.id", EPMDocument.class, "thePersistInfo.theObjectIdentifier.id");
		queryspec.appendWhere(searchcondition, new int[] {refIdx,docIdx});
		queryspec.appendAnd();
		// The parentheses confine the OR to the two work-in-progress states, so it cannot bypass
		// the join conditions added before it.
		queryspec.appendOpenParen();
		//search for the working copy documents associated to the working copy FT.
		searchcondition = WorkInProgressHelper.getSearchCondition_WRK(EPMDocument.class);
		queryspec.appendWhere(searchcondition, new int[] { docIdx });
		queryspec.appendOr();          
		searchcondition = WorkInProgressHelper.getSearchCondition(EPMDocument.class,WorkInProgressState.PRIVATE_WORKING,true);
		queryspec.appendWhere(searchcondition, new int[] { docIdx });

		queryspec.appendCloseParen();
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec)queryspec);
		int count = qr.size();
		// Any match fails the checkout; e.g. one working document contained in the copy gives
		// count 1, which is logged and then thrown as OBJECT_IS_CHECKED_OUT.
		if (0 < count)
		{
			printout("validate: " + ExpImpForEPMSepFamilyTable.toString(ftCopy) + " is associated to " + count + " working EPMDocuments.");
			// Index 0 takes the EPMDocument column, the only class selected in the query.
			List<EPMDocument> workingDocuments = (List<EPMDocument>) EPMHelper.extractObjects(qr.getObjectVectorIfc().getVector(), 0);
			for ( Iterator<EPMDocument> iter = workingDocuments.iterator(); iter.hasNext(); )
			{
				EPMDocument document = iter.next();
				ObjectIdentifier ref = PersistenceHelper.getObjectIdentifier(document);
				printout("validate: working EPMDocument: " + ref);
			}
			throw new WTException("OBJECT_IS_CHECKED_OUT", new String[]
			{ importHandler.getObjectDisplayID(dataRec,importer)});
		}
	}
	
    /**
     * Uses the name and version from the record as cache keys, and rejects both a missing entry
     * and a cached object that is not a working copy.
     */
    private EPMSepFamilyTable findWorkingCopy(IxbElement dataRec,Importer importer) throws WTException
    {
        String ftName = dataRec.getValue("name");
        printout("findWorkingCopy: FT Name is " + ftName);
        String version = dataRec.getValue("versionInfo/versionId");
        printout("findWorkingCopy: Version is " + version);
        
        // Returns null when the cache, the name or the version is absent, which the check below
        // turns into OBJECT_NOT_FOUND.
        EPMSepFamilyTable ob = EPMImportFTCacheHelper.getCachedWorkingCopyFT(ftName, version, importer);
         printout("findWorkingCopy: FT at version, " + version + " found is " + ExpImpForEPMSepFamilyTable.toString(ob));

         if (ob == null)
        {
            String[] tokens =
                    {ftName + " at version " + version};
            throw new WTException("OBJECT_NOT_FOUND", tokens);
        }
        else if (!WorkInProgressHelper.isWorkingCopy(ob))
        {
            throw new WTException(
                    "No working copy family table found.  " +
                    "Checking out family table EPMDocument should create the working copy family table.  " +
                    "Please check whether the jar file contains a complete set of family table.");
        }
        return ob;
    }

	/**
	 * Writes to standard output only while ActorHelper.DEBUG is set.
	 */
	private static void printout(String s)
	{
		if (ActorHelper.DEBUG)
		{
			System.out.println("CheckOutActorForFT." + s);
		}
    }
}
