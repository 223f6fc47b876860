package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.change2.ChangeActivity2;
import wt.change2.ChangeRecord2;
import wt.change2.Changeable2;
import wt.change2.ixb.attr.ExpImpForChangeRecord2Attr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * IXB handler for ChangeRecord2 objects.
 */
@ExportableType(handlerType="Class", className=ChangeRecord2.class, generateCode=false, superClass=ExpImpForRelatedProductData.class, rootTag="ChangeRecord2")
public class ExpImpForChangeRecord2 extends _ExpImpForChangeRecord2
{
	/**
	 * Uses this class's simple name, so these profile names differ from the ones in
	 * ExpImpForChangeLink.
	 */
	private static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + ExpImpForChangeRecord2.class.getSimpleName()+"_";
	private static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + ExpImpForChangeRecord2.class.getSimpleName()+"_";


	@Override
	protected String getRootTag()
	{
		return "ChangeRecord2";
	}


	@Override
	protected Class<?> getLinkClass()
	{
		return ChangeRecord2.class;
	}


	/**
	 * @param obj			ChangeRecord2 object being exported
	 * @param parentElement	Parent document being built
	 * @param exporter		An instance of the IXB document exporter
	 * @throws WTException  if unexpected objects or data encountered from IXB framework
	 */
	@Override
	protected void exportAttributes(Object obj, IxbDocument parentElement, Exporter exporter)
	throws WTException
	{
		//Define a profile point for exporting attributes
		try (ProfilePoint pp = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all"))
		{
			super.exportAttributes(obj, parentElement, exporter);

			// Runs after super, so the link's ids and role values are written before the
			// ChangeRecord2 attributes.
			IxbHndHelper.exportAttribute(ExpImpForChangeRecord2Attr.class, obj, parentElement, exporter);
		}

	}


	/**
	 * Attributes must get imported
	 * @param list - array of (element, WTObject) pairs for each ChangeRecord2 object that must be imported:
	 *        <ul>
	 *        <li> <code>element</code> - <code>IxbDocument</code> containing the ChangeRecord2 object
	 *        information to be imported </li>
	 *        <li> <code>object </code> - the object whose attributes have to be imported </li>
	 *        </ul>
	 
	 * @see wt.ixb.publicforapps.Importer
	 * @return pairs <code>ElementObjectPairs</code> returned by the superclass.
	 * @exception WTException
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> list, Importer importer)
	throws WTException
	{
		try (ProfilePoint pp = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all"))
		{
			final List<IxbHndHelper.ElementObjectPair> pairList;
			try (ProfilePoint ppS = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super"))
			{
				// Attributes are batch-imported on the pairs returned by super, not on the
				// incoming list.
				pairList = super.importObjectsAttributes(list, importer);
			}

			try(ProfilePoint pp1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local"))
			{
				//Batch process the attributes
				IxbHndHelper.importAttributeBatch(ExpImpForChangeRecord2Attr.class, pairList, importer);
			}
			return pairList;
		}
	}


	@Override
	protected Object createLinkObject(IxbElement element, Importer importer, Persistable roleA, Persistable roleB)
	throws WTException
	{
		// Role B must be a Changeable2 and role A a ChangeActivity2; otherwise the casts throw
		// ClassCastException. The factory takes role B first.
		return ChangeRecord2.newChangeRecord2((Changeable2)roleB, (ChangeActivity2)roleA);
	}


	@Override
	public int getImportPriority()
	throws WTException
	{
		return 81;
	}


	@Override
	protected String getLinkRoleATag()
	{
		// Combined with the base class suffixes, for example "changeRecord/ObjectReference/ufid".
		// getRoleName shortens it to "changeRecord".
		return "changeRecord/ObjectReference";
	}


	@Override
	protected String getLinkRoleBTag()
	{
		// Role B tag; getRoleName shortens it to "changed" in debug output.
		return "changed/ObjectReference";
	}


	/**
	 * Role A (ChangeActivity2) is exported first.
	 * @return true
	 */
	@Override
	protected boolean isRoleAFirst()
	{
		// True means the role A value is written to the element before role B.
		return true;
	}


	/**
	 * @return the resource entry naming this link in log messages
	 */
	@Override
	protected String getLinkResourceEntry()
	{
		// Used by logMissingEndpointsError as the message for this link type.
		return "165";
	}


	/**
	 * Marks this link as a pending change link.
	 * @return true
	 */
	@Override
	protected boolean isPendingChangeLink()
	{
		return true;
	}
}
