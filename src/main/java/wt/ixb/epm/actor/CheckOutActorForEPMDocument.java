/*
 * Checks out an existing EPMDocument version during import instead of creating a new object.
 * createObject calls findObject to pick the latest iteration of the version named by the record's
 * versionInfo/versionId under the record's master. It then checks that iteration out into the
 * folder resolved from the workspace name held in the importer's general context. It caches the
 * compatible working-copy family tables in the importer, where CheckOutActorForFT later looks them
 * up, and then removes the copy's links.
 */
package wt.ixb.epm.actor;

import wt.epm.EPMDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.ixb.actor.CheckOutActorForVersioned;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.util.ActorHelper;
import wt.ixb.util.IXBVersionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * EPMDocument check out actor. Used for:
 * <ul>
 * <li>{@link EPMDocument}
 * </ul>
 */
public class CheckOutActorForEPMDocument extends CheckOutActorForVersioned
{
	/**
	 * Resource bundle that supplies the localized OBJECT_NOT_FOUND and OBJECT_IS_CHECKED_OUT
	 * messages built in findObject.
	 */
	private static final String RESOURCE = "wt.ixb.actor.actorResource";
	
	/**
	 * Finds the specified version of the document and checks it out into the workspace folder.
	 * The working copy family tables of the checked out document are cached in the importer.
	 * */
	@Override
	public Object createObject( ClassExporterImporter exporter, IxbElement dataRec, Importer importer )
		throws wt.util.WTException
	{
		ExpImpForVersionedObject importHandler = (ExpImpForVersionedObject)exporter;
		Object object = null;
		EPMDocument ob = null;
		// findObject throws in each of its failure cases rather than returning null, so in
		// practice master here is the iteration to check out.
		Persistable master = findObject( importHandler, dataRec, importer );
		if ( master != null)
		{
			printout("Check object out ...");
			String workspaceName = (String)importer.generalContext.get("CHECKOUT_WORKSPACE_NAME");
			printout("workspace name from context:  "+workspaceName);
			Folder folder = importHandler.getCheckoutFolder(workspaceName, IxbHndHelper.getContainerRefFromImporter(dataRec,importer));
			ob = (EPMDocument)IXBVersionHelper.checkoutWorkable( (Workable)master, folder );
			// Must run after the checkout, since it caches the family tables compatible with the
			// new working copy; CheckOutActorForFT fails with OBJECT_NOT_FOUND for any family
			// table not cached here.
			EPMImportFTCacheHelper.cacheWorkingCopyFT(ob, importer);
			importHandler.removeAllLinks( ob );
			object = ob;
		}
		importer.SetMustImportLifeCycle( false );
		return object;
	} //end of method createObject


	/**
	 * Looks up the master, walks all its versions for the one whose identifier value equals the
	 * record's versionId, and returns that version's latest iteration; e.g. versionId "B" matches
	 * version B, whose newest iteration is returned.
	 */
	private Persistable findObject( ExpImpForVersionedObject importHandler, IxbElement dataRec, Importer importer )
		throws WTException
	{
		Versioned ob  = null;
		String message = null;

		Mastered master = 	importHandler.getMaster( dataRec, importer );
		String name = dataRec.getValue("name" );
		if( master == null )
		{
			message = "master is null.";
			printout(message);
			message = WTMessage.getLocalizedMessage( RESOURCE,
					"OBJECT_NOT_FOUND",
					new String[] {name} );
		}
		else
		{
			// A missing versionId makes the equals call below throw, which the catch block wraps
			// in a WTException.
			String versionSpecified = dataRec.getValue("versionInfo/versionId" );
			Versioned oldOb = null;
			try
			{
				printout("    createObject - " + master);
				QueryResult result = VersionControlHelper.service.allVersionsOf(master);
				if ( !result.hasMoreElements() )
					printout("Error in createObject " + master);
				while ( result.hasMoreElements() )
				{
					Versioned x = (Versioned)result.nextElement();
					if ( versionSpecified.equals( x.getVersionInfo().getIdentifier().getValue() ))
					{
						// The first version with a matching identifier wins.
						oldOb = x; break;
					}
				}
				if ( oldOb != null )
				{
					printout("*** after while - oldOb :" + IXBVersionHelper.getObjectIdentifier((Workable)oldOb) + "  checked out : " + 
					WorkInProgressHelper.isCheckedOut((Workable)oldOb));
					oldOb = (Versioned)VersionControlHelper.getLatestIteration(oldOb);
					// A checked-out iteration only records the message here; the exception is
					// thrown after the try block.
					if ( WorkInProgressHelper.isCheckedOut((Workable)oldOb) )
					{
						String displayID = importHandler.getObjectDisplayID( dataRec, importer );
						message = WTMessage.getLocalizedMessage( RESOURCE,
								"OBJECT_IS_CHECKED_OUT",
								new String[] {displayID} );
					}
					printout("*** createObject - oldOb !=null - check out " + oldOb);
					printout("*** createObject - oldOb :"+IXBVersionHelper.getObjectIdentifier((Workable)oldOb));
					
					ob = oldOb;
					importHandler.setObjectIsNew( true );
					printout("*** createObject - ob :"+ob);
					printout("*** createObject - ob :"+IXBVersionHelper.getObjectIdentifier((Workable)ob));
				}
				else
				{
					ob = null;
					printout("oldOb is null.");					
					// Adds the version to the message token, e.g. "name version B".
					name += " version "+versionSpecified;
					message = WTMessage.getLocalizedMessage( RESOURCE,
							"OBJECT_NOT_FOUND",
							new String[] {name} );
				}

			}
			catch( Throwable ls )
			{
				// A localized message recorded before the failure takes precedence over the
				// original cause.
				if ( message != null )
					throw new WTException( message );
				throw new WTException( ls );
			}
		}
		if ( message != null )
			throw new WTException( message );
		return (Persistable) ob;
	}
	
	private static void printout(String s)
	{
		if ( ActorHelper.DEBUG ) System.out.println("CheckOutActorForEPMDocument: "+s);
	}

} //end of class CheckOutActorForEPMDocument
