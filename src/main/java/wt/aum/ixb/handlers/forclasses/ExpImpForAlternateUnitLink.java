/*
 * Moves AlternateUnitLink objects, which join an AlternateUnitAssignable to an
 * AlternateUnitOfMeasure, in and out of import/export documents. On export, exportAttributes
 * writes the link's local id, the assignable's ufid and container path, and the unit's ufid. It
 * then adds type definition, IBA and link-specific attributes. On import, the two ends are
 * resolved from the same tag paths that export writes, and createLinkObject builds the link from
 * them. checkConflicts compares attributes against a matching existing object, and
 * importObjectAttributes applies the attributes unless the link is ignored.
 */
package wt.aum.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.aum.AlternateUnitAssignable;
import wt.aum.AlternateUnitLink;
import wt.aum.AlternateUnitOfMeasure;
import wt.aum.ixb.handlers.forclasses.attr.ExpImpForAlternateUnitLinkAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ufid.Federatable;
import wt.util.WTException;

/**
 * The import/export handler for an AlternateUnitLink, which connects an AlternateUnitAssignable
 * to an AlternateUnitOfMeasure.
 */
@ExportableType
   (handlerType = "Class",
    className = AlternateUnitLink.class,
    generateCode = false,
    superClass = ExpImpForLinkObject.class,
    rootTag = "AlternateUnitLink"
    )

public class ExpImpForAlternateUnitLink extends _ExpImpForAlternateUnitLink
{

    /* (non-Javadoc)
     * @see wt.aum.ixb.handlers.forclasses._ExpImpForAlternateUnitLink#getRootTag()
     */
    @Override
    protected String getRootTag() 
    {
        // Same value as the rootTag given in the ExportableType annotation on this class.
        return "AlternateUnitLink";
    }
    


    @Override
    protected void exportAttributes (Object object, IxbDocument document, Exporter exporter) throws WTException
    {
        // The cast assumes the exporter hands in an AlternateUnitLink; any other object throws
        // ClassCastException here.
        AlternateUnitLink alternateUnitLink = (AlternateUnitLink) object;

        IxbHndHelper.exportAttribute (ExpImpForLocalIdAttr.class, alternateUnitLink, document, exporter);
                
        //AlternateUnitAssignable
        Federatable alternateUnitAssignable = (Federatable) alternateUnitLink.getAlternateUnitAssignable();
        // The assignable must be both Federatable and WTContained, since both casts are applied to
        // it; an assignable that is not throws ClassCastException.
        String alternateUnitAssignableUfid = IxbHndHelper.getUfidString (alternateUnitAssignable, exporter); 
        String objectContainerPath = IxbHndHelper.getPathOfContainer (((WTContained)alternateUnitAssignable).getContainerReference ());
        
        //AlternateUnitOfMeasure
        String alternateUnitUfid = IxbHndHelper.getUfidString (alternateUnitLink.getAlternateUnit(), exporter);

        //alternateUnitAssignable ufid
        document.addValue ("alternateUnitAssignable/ObjectReference/ufid",alternateUnitAssignableUfid);
        // These two paths sit under alternateUnitAssignable/ObjectReference, the tag that
        // getLinkRoleATag returns. The alternateUnit path below matches getLinkRoleBTag, so import
        // reads the ends back from the paths written here.
        document.addValue ("alternateUnitAssignable/ObjectReference/objectContainerPath", objectContainerPath);
        
        //alternateUnit ufid
        document.addValue ("alternateUnit/ObjectReference/ufid",alternateUnitUfid);
                        
        //wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr     
        IxbHndHelper.exportAttribute (ExpImpForTypeDefinitionAttr.class, alternateUnitLink, document, exporter);
                      
        //wt.ixb.handlers.forattributes.ExpImpForIBAAttr  
        IxbHndHelper.exportAttribute (ExpImpForIBAAttr.class, alternateUnitLink, document, exporter);
        
        //wt.aum.ixb.handlers.forclasses.attr.ExpImpForAlternateUnitLinkAttr
        IxbHndHelper.exportAttribute (ExpImpForAlternateUnitLinkAttr.class, alternateUnitLink, document, exporter);
       
    }//exportAttributes
    
    
    
    @Override
    public void checkConflicts (IxbElement hostParent, Importer importer)
    throws WTException
   {
       // Each of the three attribute checks below compares the incoming element against this one
       // lookup result.
       final Object existingObject = _findAmongExistingObjects (hostParent, importer);
       

       //wt.ixb.handlers.forattributes.ExpImpForIBAAttr  
       IxbHndHelper.checkConflictForAttribute (ExpImpForIBAAttr.class, existingObject, hostParent, importer);
               
       //wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr     
       IxbHndHelper.checkConflictForAttribute (ExpImpForTypeDefinitionAttr.class, existingObject, hostParent, importer);
        
       //wt.aum.ixb.handlers.forclasses.attr.ExpImpForAlternateUnitLinkAttr
       IxbHndHelper.checkConflictForAttribute (ExpImpForAlternateUnitLinkAttr.class, existingObject, hostParent, importer);
        
   }//checkConflicts
    
    

    @Override
    protected Object createLinkObject (IxbElement linkElement,
                                       Importer   importer,
                                       Persistable persitable1, 
                                       Persistable persitable2) throws WTException
    {
        AlternateUnitLink instance = null;
       
        try
        {
            // persitable1 is role A and is cast to AlternateUnitAssignable; persitable2 is role B
            // and is cast to AlternateUnitOfMeasure. This matches the classes passed in
            // getRoleAObject and getRoleBObject. A wrong type in either role throws
            // ClassCastException, which the catch below handles.
            instance = AlternateUnitLink.newAlternateUnitLink((AlternateUnitAssignable)persitable1, (AlternateUnitOfMeasure)persitable2);

        }     
        catch (Exception e)//in case of exception with the newObject api                     
        {   
            // On any failure, both ends' object identifiers go into the developer log, and the
            // method returns null instead of throwing.
            String alternateUnitAssignableOidStr = persitable1.getPersistInfo().getObjectIdentifier().toString();           
            String alterateUnitOidStr = persitable2.getPersistInfo().getObjectIdentifier().toString();
          
            LogHelper.devExc (e, "ExpImpForAlternateUnitLink.newObject: could not create a AlternateUnitLink; alternateUnitassignable=<" + 
                                           alternateUnitAssignableOidStr + ">, alternateUnitOfMeasure=<" + alterateUnitOidStr + ">");
            
        }                        

        // Null when construction failed.
        return instance;
        
    }//createLinkObject
    
    /**
     * Imports the IBA, type definition and alternate unit link attributes, each step working on the
     * result of the previous one; returns null when the link is ignored.
     */
    @Override
    public Object importObjectAttributes (Object perst, IxbElement exportedObject, Importer importer) throws WTException
    {
        Object alternateUnitLink = null;
        
        //skip the attributes when the link is to be ignored
        if (!isLinkIgnored (exportedObject, importer))
        {
            // Each step receives the object returned by the previous step, so the order IBA, then
            // type definition, then link attributes decides which object the later steps work on.
            // The last step's result is what the method returns.
            alternateUnitLink =
              IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, perst, exportedObject, importer);
    
            alternateUnitLink =
              IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, alternateUnitLink, exportedObject, importer);
    
            alternateUnitLink =
              IxbHndHelper.importAttribute (ExpImpForAlternateUnitLinkAttr.class, alternateUnitLink, exportedObject, importer);
    
        }
        
               
        // Still null when isLinkIgnored is true, since no attribute step ran.
        return alternateUnitLink;
        
    }//importObjectAttributes
    
    private static void PP (String s)
    {
        // Every message is prefixed with the class name, so these lines can be told apart in the
        // developer log.
        LogHelper.devLog ("ExpImpForAlternateUnitLink: " + s);
        
    }//PP

   
    
    
    
    
    
    
    ////////////////////////////////////////////////
    //
    //IMPLEMENTATIONS FOR ExpImpForLinkObject abstract class
    // 
    ////////////////////////////////////////////////

    @Override
    protected Class getLinkClass()
    {
        return AlternateUnitLink.class;

    }//getLinkClass
    
    
    @Override
    protected String getLinkRoleATag()
    {
        // Changing this path breaks import of files written by exportAttributes, which stores the
        // assignable's ufid and container path beneath it.
        return "alternateUnitAssignable/ObjectReference";
    }
    
    

    @Override
    protected String getLinkRoleBTag()
    {
        // Must stay the parent of the alternateUnit ufid path written in exportAttributes.
        return "alternateUnit/ObjectReference";
       
    }
    

   
   
    
    
    @Override
    protected Persistable getRoleAObject(IxbElement linkElement, Importer importer) throws WTException
    {
    	// Resolves role A from the element at getLinkRoleATag and requires an
    	// AlternateUnitAssignable; role B below passes false for the same flag and requires
    	// AlternateUnitOfMeasure.
    	return IxbHndHelper.getEndOftheLink(linkElement, importer, getLinkRoleATag(), true, AlternateUnitAssignable.class);

    }
    

    

    @Override
    protected Persistable getRoleBObject(IxbElement linkElement, Importer importer) throws WTException
    {
    	return IxbHndHelper.getEndOftheLink(linkElement, importer, getLinkRoleBTag(), false, AlternateUnitOfMeasure.class);
    
    }
  
    
    /**
     * Logs the user error reported when the link could not be imported
     * because one of the two objects it references is missing.
     *  
     * @param object1 the role A object
     * @param object2 the role B object
     * @throws WTException 
     */
    @Override
    protected void logMissingEndpointsError(Persistable object1, Persistable object2) throws WTException
    {
        // The message key "76" is reported with an empty argument array, so object1 and object2 do
        // not appear in the logged error.
        LogHelper.userError("76", new Object[] {});

    }//logMissingEndpointsError

    
    @Override
    protected LinkStoreOwnershipType getLinkStoreOwnershipType()
    {
        return LinkStoreOwnershipType.NONE;
        
    }

   
    
    
  }//ExpImpForAlternateUnitLink
