/*
 * Handles the translationInfo/authoringLanguage attribute of Translatable objects during export
 * and import. On export it returns the language stored in the object's TranslationInfo. On import
 * it normalizes the incoming value with TranslatableHelper.convertAuthoringLanguage. It then sets
 * that value on a new object, or for an already persisted object rejects any value that differs
 * from the stored one. checkConflictForAttribute validates the raw XML value in a fixed order
 * (missing, empty, invalid, outside the selectable source language set). It records conflicts in
 * the importer's general conflict set when translation is enabled, and throws for empty or invalid
 * values when it is not.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.core.td.server.LanguageSetHelper;
import com.ptc.windchill.annotations.handlerAutomationMetadata.Attribute;
import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.beans.PropertyChangeEvent;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.translate.Translatable;
import wt.translate.TranslatableHelper;
import wt.translate.TranslationInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The key translationInfo/authoringLanguage is the same XML path that checkConflictForAttribute
 * reads, so the setter and the conflict check see one value.
 */
@ExportableType(handlerType = "Attribute", className = Translatable.class, attributes = 
{
	@Attribute(name = "translationInfo.authoringLanguage", type = String.class, key = "translationInfo/authoringLanguage")} , generateCode = true)


public class ExpImpForTranslatableAttr  extends _ExpImpForTranslatableAttr
{
	private static final Logger LOG = LogR.getLogger(ExpImpForTranslatableAttr.class.getName());

	// Returns the persistable on every non-throwing path; a null value leaves the object
	// unchanged.
	@Override
	protected Object setTranslationInfo_authoringLanguage(Translatable persistable, String value, Importer importer, IxbElement couple)
			throws WTException {
		
		if(LOG.isDebugEnabled())
			LOG.debug("FetchedValue "+value);		
		
		if(value != null)
		{
			// Normalizing here makes the comparison with the stored value use the same form that
			// checkConflictForAttribute validated.
			String authoringLanguage = TranslatableHelper.convertAuthoringLanguage(value);
			
			// For a stored object the authoring language is treated as unchangeable, so an equal
			// incoming value is a no-op.
			if(isPersisted(persistable)){
				String persistedAuthoringLanguage = persistable.getTranslationInfo().getAuthoringLanguage();

				if(LOG.isDebugEnabled())
					LOG.debug("PersistedValue "+persistedAuthoringLanguage);			
				
				// A stored null also counts as a difference: stored null and incoming "en" give a
				// mismatch and an exception.
				if(!authoringLanguage.equals(persistedAuthoringLanguage))
				{
					// The veto carries the old and new values in its PropertyChangeEvent and is
					// wrapped in a WTException, so callers only see WTException.
					WTPropertyVetoException wtpve = new WTPropertyVetoException(
							fcResource.class.getName(),
							fcResource.IDENTITY_NOT_CHANGEABLE,
							new Object[]{new PropertyDisplayName(TranslationInfo.class.getName(), "authoringLanguage")},
							new PropertyChangeEvent(persistable, "authoringLanguage",
									persistedAuthoringLanguage, authoringLanguage));

					LOG.error("FetchedValue " + authoringLanguage + " != " + persistedAuthoringLanguage + " for " + persistable, wtpve);
					throw new WTException(wtpve);
				}

				return persistable;
			}

			else
			{
				try
				{
					// Only unpersisted objects get the value set; a veto from the setter is logged
					// and rethrown as WTException.
					persistable.getTranslationInfo().setAuthoringLanguage(authoringLanguage);
				}catch(WTPropertyVetoException wtpve){
					LOG.error("Setting authoringLanguage on "+persistable+"\t value = "+authoringLanguage, wtpve );
					throw new WTException(wtpve);
				}
			}

		}
			
		
		return persistable;
	}
	
	
	// A missing PersistInfo is treated as not persisted instead of dereferencing null.
	boolean isPersisted(Translatable persistable)
	{
		boolean  isPersisted = false;		
		if(persistable.getPersistInfo() != null)
			isPersisted = persistable.getPersistInfo().isPersisted();
		
		return isPersisted;
	}
	
	@Override
	protected String getTranslationInfo_authoringLanguage(Translatable persistable, Exporter exporter, IxbElement couple)
			throws WTException {
		// Exported as stored, without normalization, and possibly null.
		return persistable.getTranslationInfo().getAuthoringLanguage();
	}


	// Checks run in order, and each branch stops further checks: a missing value returns early, an
	// empty value skips validation, and an invalid value skips the language-set test.
	@Override
	public void checkConflictForAttribute(Object persistable, IxbElement couple, Importer importer) throws WTException {

		
		//we will check attribute - authoringLanguage.
		 
		  String xmlValue=couple.getValue("translationInfo/authoringLanguage");	
		  	
		  // The current object id is used both as the message argument and as the conflict's
		  // object id.
		  String classId = importer.generalConflictSet.getCurrentObjectID();
		  
		  if(LOG.isDebugEnabled())
			  LOG.debug("authoringLanguage  "+xmlValue);
		  
		  // With translation disabled, a missing value is silently accepted. The early return also
		  // keeps the later string calls off null.
		  if(xmlValue==null)
		  {
				  if(TranslatableHelper.isEnabled())
				  {
					  IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
							   "AUTHORING_LANGUAGE_NOT_SPECIFIED", 
							   new Object[] {classId}, "translationInfo/authoringLanguage", "", classId, true);

					  importer.generalConflictSet.addConflict(IXBConflictType.AUTHORING_LANGUAGE_NOT_SPECIFIED, conflict, couple, importer, null);
				  }
			  
				  return;
		  }
		  
		  // The exact marker string, leading space included, is compared before trimming;
		  // whitespace-only values are treated as empty too.
		  if(xmlValue.equals(" ((null))") || xmlValue.trim().equals("") )
		  {  
			  if(LOG.isDebugEnabled())
				  LOG.debug("authoringLanguage XML_VALUE_NULL ");
			  
			  if(TranslatableHelper.isEnabled())
			  {
					  IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
							   "AUTHORING_LANGUAGE_NULL", 
							   new Object[] {classId}, 
							   "translationInfo/authoringLanguage", xmlValue, classId, true);
					  importer.generalConflictSet.addConflict(IXBConflictType.AUTHORING_LANGUAGE_NULL, conflict, couple, importer, null);
			  }
			  else
				  throw new LogHelper.IxbException("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
						   "AUTHORING_LANGUAGE_NULL", 
						   new Object[] {classId});
		  }
		  else
		  {
			    // The normalized value is also what appears in the conflict messages below.
			    xmlValue=TranslatableHelper.convertAuthoringLanguage(xmlValue);//normalizing the string before validating it
				 if(!TranslatableHelper.isAuthoringLanguageValidString(xmlValue)){
			           if(LOG.isDebugEnabled())
			        	   LOG.debug("authoringLanguage AUTHORING_LANGUAGE_INVALID ");
					 
					 if(TranslatableHelper.isEnabled())
					 {

							IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
									   "AUTHORING_LANGUAGE_INVALID", 
									   new Object[] {xmlValue,classId}, 
									   "translationInfo/authoringLanguage", xmlValue, classId, true);
							importer.generalConflictSet.addConflict(IXBConflictType.AUTHORING_LANGUAGE_INVALID, conflict, couple, importer, null);
					 }
					 else
						 throw new LogHelper.IxbException("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								   "AUTHORING_LANGUAGE_INVALID", new Object[] {xmlValue,classId});
				 }
				 else
				 {
					 // A valid language outside the selectable set gives a conflict only when
					 // translation is enabled; otherwise it passes without error.
					 if(LanguageSetHelper.getInstance().isSelectableSourceLanguageSetEntry(xmlValue))
					 {
						 if(LOG.isDebugEnabled())
							 LOG.debug("authoringLanguage is in Selectable Source Language Set");
					 }
					 else
					 {
						 if(LOG.isDebugEnabled())
							LOG.debug("authoringLanguage AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET");
						 
				         if(TranslatableHelper.isEnabled())
				         {
						 		IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
										  "AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET", 
										  new Object[] {xmlValue,classId},
										  "translationInfo/authoringLanguage", xmlValue, classId, true);
									
								importer.generalConflictSet.addConflict(IXBConflictType.AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET, conflict, couple, importer, null);

				         }
					 }
				 }
		  }
	}

}
