/*
 * Exports and imports the link between an ERPMaterial and its ERPPartSpecificPlantData. Export
 * writes the link's local id, then each endpoint's ufid and container path, then its type
 * definition and IBA attributes. The role tag methods return the same paths that export writes, so
 * the ExpImpForLinkObject superclass can find both endpoints again on import. It then reports any
 * missing endpoint, builds the link through createLinkObject and fills it with
 * importObjectAttributes.
 */
package wt.esi.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import org.apache.log4j.Logger;

import wt.admin.DomainAdministered;
import wt.esi.ERPMaterial;
import wt.esi.ERPPartSpecificPlantData;
import wt.esi.ERPPartSpecificPlantDataLink;
import wt.esi.ixb.publicforhandlers.ESIIxbHndHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.util.WTException;

@ExportableType(
   handlerType="Class", 
   className=ERPPartSpecificPlantDataLink.class,
   generateCode=false,
   superClass=ExpImpForLinkObject.class,
   rootTag="ERPPartSpecificPlantDataLink"
)
public class ExpImpForERPPartSpecificPlantDataLink extends _ExpImpForERPPartSpecificPlantDataLink {

    private static final Logger mpmlLogger = LogR.getLogger(ExpImpForERPPartSpecificPlantDataLink.class.getName());

    @Override
    protected String getRootTag() {
        return "ERPPartSpecificPlantDataLink";
    }

    @Override
    protected void exportAttributes(Object obj, IxbDocument doc,Exporter exp) throws WTException {
        ERPPartSpecificPlantDataLink epspdl=(ERPPartSpecificPlantDataLink)obj;

        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class,epspdl,doc,exp);

        /*
         * ERPMaterial ...
         */
        ERPMaterial cierpmlt=(ERPMaterial)epspdl.getErpMaterial();
        // The ufid identifies the material in the export; the container path records where it
        // lives so the reference can be resolved on import.
        String ufid1=IxbHndHelper.getUfidString(cierpmlt,exp);
        String path1=ESIIxbHndHelper.getContainerPath((DomainAdministered)cierpmlt);
        
        /*
         * ERPPartSpecificPlantData ...
         */
        ERPPartSpecificPlantData erpPSPD=epspdl.getPlantData();
        String ufid2=IxbHndHelper.getUfidString(erpPSPD,exp);
        String path2=ESIIxbHndHelper.getContainerPath((DomainAdministered)erpPSPD);
        // These four paths must match getLinkRoleATag and getLinkRoleBTag plus a child name, for
        // example "erpMaterial/ObjectReference" followed by "/ufid".
        doc.addValue("erpMaterial/ObjectReference/ufid",ufid1);
        doc.addValue("erpMaterial/ObjectReference/objectContainerPath",path1);
        doc.addValue("plantData/ObjectReference/ufid",ufid2);
        doc.addValue("plantData/ObjectReference/objectContainerPath",path2);

        IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class,epspdl,doc,exp);

        IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class,epspdl,doc,exp);
    }

    @Override
    public void checkConflicts(IxbElement element,Importer imp) throws WTException {

        // Conflicts are checked against whatever existing object matches this element, using the
        // same two attribute handlers that import applies.
        Object obj=_findAmongExistingObjects(element,imp);

        IxbHndHelper.checkConflictForAttribute(ExpImpForTypeDefinitionAttr.class,obj,element,imp);

        IxbHndHelper.checkConflictForAttribute(ExpImpForIBAAttr.class,obj,element,imp);
    }

    @Override
    protected void logMissingEndpointsError(Persistable roleAEndpoint, Persistable roleBEndpoint) throws WTException
    {
        Object[] arg=new Object[]{};

        // The two checks are independent, so if both ends are missing, both user errors are
        // logged.
        if (roleAEndpoint==null) { // Object A not found
            mpmlLogger.debug("end_1 : "+roleAEndpoint);
            LogHelper.userError("0",arg);
        }
        if (roleBEndpoint==null) { // Object B not found
            mpmlLogger.debug("end_2 : "+roleBEndpoint);
            LogHelper.userError("2",arg);
        }
    }

    @Override
    protected Object createLinkObject(IxbElement element,Importer imp,Persistable endA,Persistable endB) throws WTException {
        try {
            // endA is cast to ERPMaterial and endB to ERPPartSpecificPlantData, matching role A
            // ("erpMaterial") and role B ("plantData").
            return ERPPartSpecificPlantDataLink.newERPPartSpecificPlantDataLink((ERPMaterial)endA,(ERPPartSpecificPlantData)endB);
        } catch (Exception e) {
            // The failure is logged with both endpoint identifiers and the method returns null
            // rather than throwing, so the caller gets no link for this element.
            String idA=endA.getPersistInfo().getObjectIdentifier().toString();
            String idB=endB.getPersistInfo().getObjectIdentifier().toString();
            LogHelper.devExc(e,"ERPPartSpecificPlantDataLink.newObject: could not create a ERPPartSpecificPlantDataLink;"+" "+"erpMaterial"+"=<"+idA+">"+", "+"plantData"+"=<"+idB+">");
            return (null);
        }
    }

    @Override
    public Object importObjectAttributes(Object obj
            ,IxbElement element
            ,Importer imp) throws WTException {

        // Do not allow to create or modify this object if the link is ignored
        if (isLinkIgnored(element,imp)) {
            // Returning null leaves the object neither created nor updated when the link is marked
            // as ignored.
            return(null);
        }

        // The object returned by the IBA import is passed to the type definition import, so the
        // two steps run in this order on the same result.
        obj=IxbHndHelper.importAttribute(ExpImpForIBAAttr.class,obj,element,imp);

        return IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class,obj,element,imp);
    }

    private static void devLog(String msg) {
        LogHelper.devLog(ExpImpForERPPartSpecificPlantDataLink.class.getSimpleName()+": "+msg);
    }

    @Override
    protected Class getLinkClass() { return ERPPartSpecificPlantDataLink.class; }

    /**
     * Role A resolves through the erpMaterial reference that exportAttributes writes.
     */
    @Override
    protected String getLinkRoleATag() { return "erpMaterial"+"/"+"ObjectReference"; }

    /**
     * Role B resolves through the plantData reference that exportAttributes writes.
     */
    @Override
    protected String getLinkRoleBTag() { return "plantData"+"/"+"ObjectReference"; }

    @Override
    protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() { return ExpImpForLinkObject.LinkStoreOwnershipType.NONE; }

    @Override
    protected boolean isCheckNotCreateLinkForRoleA() { return false; }

    @Override
    protected boolean isCheckNotCreateLinkForRoleB() { return false; }

    /**
     * The endpoint is looked up under the role A tag with the flag set to true; role B below uses
     * false.
     */
    @Override
    protected Persistable getRoleAObject(IxbElement element,Importer imp) throws WTException { return(IxbHndHelper.getEndOftheLink(element,imp,getLinkRoleATag(),true,null)); }

    @Override
    protected Persistable getRoleBObject(IxbElement element,Importer imp) throws WTException { return(IxbHndHelper.getEndOftheLink(element,imp,getLinkRoleBTag(),false,null)); }
}
