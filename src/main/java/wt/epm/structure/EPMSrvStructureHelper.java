/*
 * Provides the static EPMSrvStructureService instance, a versioned externalization that stores
 * only a version long, and a refresh of EPM member links against their structure annotations.
 * refreshMemberLinks runs one query that joins each requested link to its annotation and any
 * replacement data. It then replaces annotated links with fabricated ones: suppressed or resumed
 * for SUPPRESS and RESUME, and pointed at a replacement holder for types starting with REPLACE.
 * Links without an annotation are returned as they came from the query.
 */
package wt.epm.structure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import wt.epm.annotation.EPMStructAnnotationReplaceData;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.epm.query.Query;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.pds.PDSObjectInput;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMSrvStructureHelper implements Externalizable {
        private static final String RESOURCE = "wt.epm.structure.structureResource";
        private static final String CLASSNAME = EPMSrvStructureHelper.class.getName();
        /**
         * Looked up once from the default manager factory when the class is initialized.
         */
        public static final EPMSrvStructureService service = (EPMSrvStructureService) ManagerServiceFactory.getDefault().getManager(EPMSrvStructureService.class);
    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = -1242181689022662592L;

    public void writeExternal( ObjectOutput output ) throws IOException {
        // No fields are written, so the version long is the whole externalized form.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
    }


    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version= input.readLong();
        readVersion(this, input, version,false,false);
    }

     //method common to reading externalized and blobbed versions
    protected boolean readVersion(EPMSrvStructureHelper epmSrvStructureHelper, ObjectInput input, long version, boolean skipSuper, boolean calledDuringVersionRead) throws IOException, ClassNotFoundException{

                 if(version == EXTERNALIZATION_VERSION_UID){
                                // The current format carries nothing after the version.
                                return readVersion_957977401221134810L(input, version,calledDuringVersionRead);
                 }

                 boolean result;
                 // Any version other than this one and the current one goes to readOldVersion.
                 // Both older paths end with a rewrite request for blobbed input.
                 if(version == 8113126211578287655L){
                        		result = readVersion_8113126211578287655L(input, version,calledDuringVersionRead);
                 }
                 else{
                        		result = readOldVersion(input, version, skipSuper, calledDuringVersionRead);
                 }
                if(input instanceof PDSObjectInput){
                         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }

                return result;
    }
        private boolean readOldVersion(ObjectInput input,long version,boolean skipSuper,boolean calledDuringVersionRead) throws IOException, ClassNotFoundException{
                        	boolean canHandleVersion=true;
                         // The old-format version carries no data and is accepted. Any other
                         // version throws InvalidClassException naming both versions.
                         if(version==OLD_FORMAT_VERSION_UID){
                                 return canHandleVersion;
                         }
                 else{
                              	java.io.InvalidClassException iee=new java.io.InvalidClassException(CLASSNAME,
		"Local class not compatible: stream classdesc externalizationVersionUID="+
		version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
                
                                 throw iee;
			}
}
        private boolean readVersion_957977401221134810L(ObjectInput input,long version, boolean calledDuringVersionRead) throws IOException, ClassNotFoundException{
                        	boolean canHandleVersion=true;
 return canHandleVersion;
}

       //this older format carries a serialized service, which is read and discarded
       private boolean readVersion_8113126211578287655L(ObjectInput input,long version,boolean calledDuringVersionRead) throws IOException, ClassNotFoundException{
                        	boolean canHandleVersion=true;
                          // Read only to move the stream past the object; the value is not used.
                          EPMSrvStructureService obj = (EPMSrvStructureService)input.readObject();
 return canHandleVersion;
}

    /**
     * Resolved once and compared with each row's annotation type.
     */
    private static final EPMStructureAnnotationType SUPPRESS = EPMStructureAnnotationType.toEPMStructureAnnotationType("SUPPRESS");
    private static final EPMStructureAnnotationType RESUME = EPMStructureAnnotationType.toEPMStructureAnnotationType("RESUME");

    private static final EPMLogger logger = EPMLogger.getLogger(EPMSrvStructureHelper.class);

    /**
     * The input must be a collection of member links whose ids bind the :seed parameter. Each
     * query row adds one link to the returned collection.
     */
    public static WTCollection refreshMemberLinks(WTCollection linksForAffectedDocuments)throws WTException{
        if (logger.isDebugEnabled()) logger.debug("refreshMemberLinks (input "+linksForAffectedDocuments.size()+"): ", linksForAffectedDocuments);

        // Every column after the link can come back null. The loop treats a null annotation type
        // as an unannotated link and null replacement columns as missing replace data.
        String fromClause=
                    "SELECT link, annotation.annotationType, replace.replaceByReference.key.classname, replace.replaceByReference.key.id "+
                    "FROM   wt.epm.structure.EPMMemberLink link, "+
                           EPMStructureAnnotation.class.getName()+" annotation, "+
                           EPMStructAnnotationReplaceData.class.getName()+" replace, "+
                    "right outer join annotation.dataReference.key.id = replace.id, "+
                    "right outer join link.id = annotation.annotatableReference.key.id ";
        String whereClause="WHERE  link.id in (:seed)";
        String query=fromClause+whereClause;

        Query linkQuery=new Query(query);
        linkQuery.setParam("seed",linksForAffectedDocuments);
        List qr=linkQuery.executeList();

        WTCollection annotatedLinks=new WTArrayList(qr.size());
        try{
            for(Iterator iter=qr.iterator();iter.hasNext();){
                // Each row holds the link, the annotation type, and the replacement holder's class
                // name and numeric id.
                Object[] o=(Object[])iter.next();
                EPMMemberLink link=(EPMMemberLink)o[0];
                EPMStructureAnnotationType annotationType=(EPMStructureAnnotationType)o[1];
                if(annotationType!=null){
                    if(RESUME.equals(annotationType)||SUPPRESS.equals(annotationType)){
                        // RESUME gives suppress false and SUPPRESS gives true. The fabricated link
                        // takes the place of the queried one in the result.
                        boolean suppress=SUPPRESS.equals(annotationType);
                        link=EPMStructureHelper.fabricate(new FabricateOptions(link,suppress)).link;
                    }
                    else if(annotationType.toString().startsWith("REPLACE")){
                        if(o[2]!=null&&o[3]!=null){
                            // Class.forName fails with ClassNotFoundException for an unknown class
                            // name, which is rethrown as WTException below.
                            ObjectReference baseHolderRef=ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName((String)o[2]),
                                                                                                                           ((BigDecimal)o[3]).longValue()));
                            link=EPMStructureHelper.fabricate(new FabricateOptions(link,baseHolderRef)).link;
                        }
                        else throw new WTException("Possible data corruptions: no replacement found for "+annotationType+", "+EPMLogHelper.toString(link));
                    }
                }
        		annotatedLinks.add(link);
            }
        }
        catch(WTPropertyVetoException pve){throw new WTException(pve);}
        catch(ClassNotFoundException cnfe){throw new WTException(cnfe);}
        // Lists the result numbered from 1, prefixing fabricated links with (F) and suffixing
        // suppressed ones with S.
        if (logger.isDebugEnabled()){
            logger.debug("refreshMemberLinks returns ("+annotatedLinks.size()+"):");
            int i=1;
            for(Iterator iter=annotatedLinks.persistableIterator();iter.hasNext();){
                EPMMemberLink link=(EPMMemberLink)iter.next();
                logger.debug("  "+i++ +". "+(link.isFabricated()?"(F)":"")+EPMLogHelper.toString(link)+(link.isSuppressed()?" S":""));
            }
        }

        return annotatedLinks;
    }
}
