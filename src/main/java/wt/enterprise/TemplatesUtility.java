package wt.enterprise;

import com.ptc.core.meta.common.TypeIdentifier;

import java.beans.PropertyVetoException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.adapter.attribute.AttributeHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.FormatContentHolder;
import wt.doc.WTDocumentHelper;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.introspection.WTIntrospectionException;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Static helpers for templates: renaming content files created from a template, and tracking which
 * iteration is the enabled template. Instances externalize only a version id.
 */
public class TemplatesUtility implements Externalizable {

    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    private static final String CLASSNAME = TemplatesUtility.class.getName();
    /**
     * Object Serialization version identifier for this class.
     * @see wt.fc._Persistable
     * @see wt.method.Dispatcher
     * @see java.io.Serializable
     */
    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID =
        957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = -1256502855349668475L;

    private static AttributeHelper attributeHelper = null;

    //This adds diagnostic printout.
    private final static boolean VERBOSE;
    static {
        // Any failure here throws ExceptionInInitializerError, which leaves the class unusable for
        // the rest of the JVM.
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty("com.ptc.windchill.enterprise.verboseServer", false);
            attributeHelper = new AttributeHelper();
        }
        catch(Throwable t)
        {
            System.err.println("wt.enterprise.TemplatesUtility: Error reading com.ptc.windchill.enterprise.* properties");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Save this object to an external stream.
     * @param output - the stream to write to
     * @exception java.io.IOException
     */
    public void writeExternal( ObjectOutput output) throws IOException
    {
        // No instance state exists, so the version id is the whole stream.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Read this object to an external stream.
     *     - If this Externalizable class requires persist information, then
     * the needed retrievals should be placed inside the
     * <code>persistReadExternal</code> method.
     * @param input - stream to read from
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     * @exception wt.fc.WTPersistenceException
     *     - if method <code>persistReadExternal method</code> throws an
     * exception.
     * @exception  java.io.InvalidClassException
     *     - if the serialVersionUID of this Externalizable class is
     * not the same as the serialVersionUID of the input stream
     * @see wt.fc._Persistable
     */
    public void readExternal( ObjectInput input)
        throws java.io.IOException, ClassNotFoundException
    {
        readVersion(this, input, input.readLong(),
                    false, false);
    }

    protected boolean readVersion( TemplatesUtility persistable, ObjectInput input,
                                   long theVUID, boolean callSuperPersistRead, boolean compatible )
       throws java.io.IOException, ClassNotFoundException
    {
        boolean cs = true;
        if (theVUID == EXTERNALIZATION_VERSION_UID)
        {
            cs = readVersion957977401221134810L(input, theVUID, compatible);
        }
        else
        {
            cs = readOldVersion(input, theVUID, callSuperPersistRead,
                    compatible);

            if( input instanceof PDSObjectInput )
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return cs;
    }

    private boolean readOldVersion( ObjectInput input, long theVUID,
                                    boolean callSuperPersistRead,
                                    boolean compatible)
                    throws java.io.IOException, ClassNotFoundException
    {
       boolean cs;
       // Only the current id and OLD_FORMAT_VERSION_UID are accepted, and neither carries data.
       // Any other id throws whatever the compatible flag is.
       if (theVUID == OLD_FORMAT_VERSION_UID)
        {
            cs = true;
        }
        else {
            // if not Compatible and still haven't found one
            throw new InvalidClassException( CLASSNAME,
                   "Local class not compatible:" +" stream classdesc externalizationVersionUID="
                    +theVUID +" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
        }
        return cs;
    }

    /**
     * @param hostType - type of host, id or type info object
     * @param context - container of host or null
     * @return - Persistable[] list of templates in given context
     * @exception WTException
     */
    public static Persistable[] getTemplates(Class hostType, String context) throws WTException
    {
        return null;
    }

    /**
     * @param type - type of object to get templates for
     * @param context - container of host or null
     * @exception WTException
     * @return TypeIdentifier[] list of host type(s) of template
     */
    public static TypeIdentifier[] getTemplateTypes(Class type, String context) throws WTException
    {
        return null;
    }

    /**
     * @param tgtHost - host to save from template
     * @param tmplt - template used for save
     * @return RevisionControlled - saved object from template
     * @exception WTException
     */
    public static RevisionControlled saveObjFromTemplate(RevisionControlled tgtHost, Templateable tmplt) throws WTException
    {
        try
        {
            // tmplt must also be a RevisionControlled, or the cast throws ClassCastException.
            return EnterpriseHelper.service.saveFromTemplateObject((RevisionControlled )tmplt, tgtHost);
        }
        catch(WTException wte)
        {
            throw wte;
        }
    }

    /**
     * @param holder - format content holder to set filename value on
     * @exception WTException
     * @return FormatContentHolder
     */
    public static FormatContentHolder setFilename(FormatContentHolder holder) throws WTException
    {

        FormatContentHolder cont = null;

        Object[] param = null;
        try
        {
            WTUser user = (WTUser)SessionHelper.manager.getPrincipal();
            // holder must be WTContained; the container together with the session user selects the
            // preference value.
            WTContainer themeContainer = ((WTContained)holder).getContainer();
            String filenameFormat = (String) PreferenceHelper.service.getValue(
                                    "/com/ptc/windchill/enterprise/templates/doc/renameFileFormatOnCreateFromTemplate",
                                    "WINDCHILL",
                                    themeContainer,
                                    user);

            if(VERBOSE)
            {
                System.out.println("setFilename - filenameFormat"+filenameFormat);
            }
            //if filename format returns null, then
            //setFilename does nothing.
            if(filenameFormat == null)
                return holder;

            // Contents are loaded here only when a format is set. A holder whose primary item is
            // not ApplicationData comes back with contents loaded but unrenamed.
            cont = (FormatContentHolder) ContentHelper.service.getContents(holder);

            ContentItem cItem = ContentHelper.getPrimary((FormatContentHolder)cont);

            if(cItem instanceof ApplicationData) {
                ApplicationData appData = (ApplicationData)cItem;
                String displayName = appData.getFileName();
                // The same cleaned name goes into both the file name and the uploaded-from path.
                String filename = changeFilename(displayName, filenameFormat, holder);
                filename = WTDocumentHelper.replaceSpecialChars(filename);
                appData.setFileName(filename);
                appData.setUploadedFromPath(filename);

                try
                {
                    ContentHelper.service.updateAppData(cont, appData);
                }
                catch(Exception except)
                {
                    param = null;
                    // This WTException is thrown inside the outer try, so the catch below wraps it
                    // again as message "412".
                    throw new WTException(except, RESOURCE, "411", param);
                }
            }

            return cont;
        }
        catch(PropertyVetoException pv)
        {
            throw new WTException(pv, RESOURCE, "412", param);
        }
        catch(WTException wte)
        {
            throw new WTException(wte, RESOURCE, "412", param);
        }
    }

    /**
     * @param displayName - original filename to change
     * @param format - full filename format to use for changing filename
     * @exception WTException
     * @return String - new filename (displayName after changing)
     */
    protected static String changeFilename(String displayName, String format, FormatContentHolder holder) throws WTException
    {
        StringBuffer newName = new StringBuffer();
        String origName = displayName;
        String fileExt = null;
        // extStart>0 keeps a leading dot as part of the name: ".cfg" has no extension, while
        // "spec.doc" splits into "spec" and ".doc".
        int extStart = origName.lastIndexOf('.');
        if(extStart>0){
            origName = origName.substring(0,extStart);
            fileExt = displayName.substring(extStart,displayName.length());
        }
        if(format != null)
        {
            int typeStart = 0;
            int typeEnd, attrStart = 0;
            while(typeStart < format.length())
            {
                // Text outside <...> is copied as is. <templateFilename> becomes the original name
                // without its extension, and any other <name> becomes that attribute's value. For
                // example, "<number>_<templateFilename>" with number "ABC" and file "spec.doc"
                // builds "ABC_spec".
                attrStart = format.indexOf("<", typeStart);
                if(attrStart < 0)
                {
                    newName.append(format.substring(typeStart, format.length()));
                    break;
                }
                else
                {
                    newName.append(format.substring(typeStart, attrStart));
                    typeEnd = format.indexOf(">",attrStart);
                    if(typeEnd < 0)
                    {
                        newName.append(format.substring(attrStart, format.length()));
                        break;
                    }
                    String attrName = format.substring(attrStart +1, typeEnd);
                    String attrValue = ("templateFilename").equals(attrName) ? origName : getAttributeValue(holder, attrName);
                    newName.append(attrValue);
                    typeStart = typeEnd + 1;
                }
            }
        }
        // holder must be WTContained here as well, because the truncation preference is looked up
        // per container and user.
        WTUser user = (WTUser)SessionHelper.manager.getPrincipal();
        String returnName = "";
        //default length is -1
        int length = -1;
        WTContainer themeContainer = ((WTContained)holder).getContainer();

        String truncLength =(String) PreferenceHelper.service.getValue(
                "/com/ptc/windchill/enterprise/templates/doc/filenameTrunctionLength",
                "WINDCHILL",
                themeContainer,
                user);

        if(VERBOSE)
        {
            System.out.println("changeFilename - filenameTrunctionLength"+truncLength);
        }
        //if trunLength preference =null, then don't do a trunctation of filename.
        if(truncLength != null && truncLength.length() > 0)
        {
            // A non-numeric preference throws NumberFormatException. A negative value means no
            // truncation.
            length = Integer.parseInt(truncLength);
        }

        returnName = newName.toString();
        // Truncation applies before the extension is added, so the limit excludes it. For example,
        // a limit of 5 turns "ABC_spec" into "ABC_s", which becomes "ABC_s.doc".
        if(length >= 0 && returnName.length() > length)
        {
            returnName = returnName.substring(0, length);
        }
        // An empty result gets no extension, so the caller receives "" rather than a bare ".doc".
        if(returnName.length() > 0 && fileExt != null) {
            returnName += fileExt;
        }

        return returnName;
    }

    /**
     * @param holder - object to get attr on
     * @param attrName - name of attribute value to get from object
     * @exception WTException
     * @return String - value of attribute (in string form)
     */
    protected static String getAttributeValue(FormatContentHolder holder, String attrName) throws WTException
    {
        Object[] param = {attrName};
        try
        {
            // The value is rendered as a string in the session locale. Lookup failures are
            // reported as message "413" naming the attribute.
            return attributeHelper.getObjectPropertyValueString((Object)holder, attrName, SessionHelper.getLocale());
        }
        catch(WTIntrospectionException wti)
        {
            throw new WTException(wti, RESOURCE, "413", param);
        }
        catch(WTException wte)
        {
            throw new WTException(wte, RESOURCE, "413", param);
        }
    }


    /**
     * @return String - trimmed filename format, or null if none is set
     */
    public static String getFilenameFormat() throws WTException
    {
        // Reads the default file name format used when an object is created from a template.
        String theFilenameFormat = null;

        // A principal that is not a WTUser reads the preference without a user.
        WTUser u_User = SessionHelper.getPrincipal() instanceof WTUser ? (WTUser)SessionHelper.getPrincipal() : null;
        theFilenameFormat = (String) PreferenceHelper.service.
            getValue("com/ptc/windchill/enterprise/templates/doc/renameFileFormatOnCreateFromTemplate",
                             (WTContainer)null,
                             u_User);

        // Empty maps to null. A value of only spaces is returned as an empty string, not null.
        return (theFilenameFormat != null && theFilenameFormat.length() > 0) ? theFilenameFormat.trim() : null;
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long theVUID, boolean compatible )
         throws java.io.IOException, ClassNotFoundException
    {
        return true;
    }

    /**
     * @param tmplt - host to get enabled version for
     * @return String - string for enabled version of host (version.iteration)
     */
    public static String getEnabledVersionString(Templateable tmplt) throws WTException
    {
        QueryResult qr = null;
        Object allIterations = null;
        String enabledVersionString = "";
        try
        {
            Iterated theReferencedTemplate = (Iterated)tmplt;
            qr = VersionControlHelper.service.allIterationsOf(theReferencedTemplate.getMaster());

            // Every iteration of the master is scanned, and the last enabled template in query
            // order wins. The result is "" if none is enabled, otherwise "version.iteration", for
            // example "B.3".
            while(qr.hasMoreElements())
            {
                allIterations = qr.nextElement();
                TemplateInfo templateInfo = ((Templateable )allIterations).getTemplate();
                if(templateInfo != null && templateInfo.isTemplated())
                {
                    if(templateInfo.isEnabled())
                    {
                        enabledVersionString = VersionControlHelper.getVersionIdentifier((Versioned)allIterations).getSeries().getValue()+"."+VersionControlHelper.getIterationIdentifier((Versioned)allIterations).getSeries().getValue();
                    }
                }
            }
        }
        catch(WTException wte)
        {
            Object[] param = null;
            throw new WTException(wte, RESOURCE, "401", param);
        }
        return(enabledVersionString);

    }

    /**
     * @param tmplt - templateable to disable
     * @return void
     */
    public static void disablePriorIterations(Templateable tmplt) throws WTException
    {
        QueryResult qr = null;
        TemplateInfo myTemplate = tmplt.getTemplate();

        // Acts only when tmplt is itself a template and enabled. Otherwise no other iteration is
        // touched.
        if(myTemplate == null || !myTemplate.isTemplated())
        {
            // do nothing if this is not configured as a template. Note that isTemplated is
            // a selection index that isn't dependent on the isEnable field.
            return;
        }

        TemplateInfo templateInfo = tmplt.getTemplate();

        if(templateInfo != null && !templateInfo.isEnabled())
        {
            // do nothing, only the active template needs to be disabled.
            return;
        }

        try
        {
            String myVersion = VersionControlHelper.getVersionIdentifier((Versioned)tmplt).getValue();
            String myIteration = VersionControlHelper.getIterationIdentifier((Versioned)tmplt).getValue();

            Iterated theReferencedTemplate = (Iterated)tmplt;
            qr = VersionControlHelper.service.allIterationsOf(theReferencedTemplate.getMaster());

            while(qr.hasMoreElements())
            {
                Templateable allIterators = (Templateable)qr.nextElement();

                String foundVersion = VersionControlHelper.getVersionIdentifier((Versioned)allIterators).getValue();
                String foundIteration = VersionControlHelper.getIterationIdentifier((Versioned)allIterators).getValue();
                // skip disabling myself.
                if( foundVersion.equals(myVersion) && foundIteration.equals(myIteration))
                {
                   continue;
                }
                // skip disabling myself in work, I'll replace.
                if(WorkInProgressHelper.isWorkingCopy((Workable)allIterators))
                {
                    //skip self
                    continue;
                }
                // don't set disabled unless currently enabled.
                TemplateInfo templateInfoLocal = allIterators.getTemplate();

                // Only iterations that are currently enabled are written, which avoids updating
                // unchanged rows.
                if(templateInfoLocal != null && templateInfoLocal.isEnabled())
                {
                    templateInfoLocal.setEnabled(false);
                    // in persist service, updating does two things. First the templateInfo is updated when it is now disabled
                    // secondly, the templateInfo is conditioned
                    if(allIterators!=null){
                       PersistenceServerHelper.manager.update(allIterators);
                    }
                }
            }
        }
        catch(WTException wte)
        {
            Object[] param = null;
            throw new WTException(wte, RESOURCE, "402", param);
        }

    }

    /**
    * @param tmplt - template object of searched for iterations.
    * @return Templatable - object to return as the latest iteration of input paramter.
    */
   public static Templateable getLatestVersionIteration(Templateable tmplt) throws WTException
   {


       Templateable highestVersionTemplate = null;
       QueryResult qr = null;

       try
       {
          String versionValue = null;
          Iterated theReferencedTemplate = (Iterated)tmplt;
          qr = VersionControlHelper.service.allIterationsOf(theReferencedTemplate.getMaster());

          // The config spec narrows all iterations to the latest. Only its first element is
          // returned, or null when nothing matches.
          qr = ( new OwnershipIndependentLatestConfigSpec()).process(qr);

          // verify a result was returned.
          if (  qr.size() > 0 ) {
              highestVersionTemplate = (Templateable)qr.nextElement();

               if(VERBOSE)
               {
                   versionValue = VersionControlHelper.getVersionIdentifier((Versioned)highestVersionTemplate).getValue();
                   System.out.println("current version"+versionValue);
                   versionValue = VersionControlHelper.getIterationIdentifier((Versioned)highestVersionTemplate).getValue();
                   System.out.println("current iteration"+versionValue);
               }
          }
           return(highestVersionTemplate);

       }
       catch(WTException wte)
       {
           Object[] param = null;
           throw new WTException(wte, RESOURCE, "410", param);
       }

   }


   /**
     * @param obj - will disable this templateable.
     * @return void
     */
    public static void disableTemplateable(Object obj) throws WTException
    {
        setEnabledonTemplateable(obj, false);

    }
    /**
     * @param obj - will disable working of this templateable.
     * @return void
     */
    public static void disableWorkingCopyofTemplateable(Object obj) throws WTException
    {
        // obj must also be Workable. The enabled flag is cleared on its working copy, not on obj.
        if(obj != null && obj instanceof Templateable)
        {
            Workable potentialWorkingCopy = (Workable) obj;
            Templateable theObject = (Templateable)WorkInProgressHelper.service.workingCopyOf(potentialWorkingCopy);
            setEnabledonTemplateable(theObject, false);
        }
    }

    /**
     * @param - collection - will disable this templateable.
     * @return void
     */
    public static void disableWorkingCopiesofTemplateables(WTCollection collection) throws WTException
    {
        Templateable theObject = null;
        boolean someAreTemplates=false;

        // Every element must be Templateable or the cast throws. Flags are changed in memory first
        // and persisted in one call afterwards.
        for(Iterator iterator = collection.persistableIterator(); iterator.hasNext();)
        {
            theObject  = (Templateable) iterator.next();
            TemplateInfo myTemplate = theObject.getTemplate();

            if(myTemplate!=null && myTemplate.isTemplated())
            {
                TemplateInfo templateInfo = theObject.getTemplate();
                if(templateInfo != null   && templateInfo.isEnabled())
                {
                    someAreTemplates = true;
                    templateInfo.setEnabled(false);
                }
            }
        }
        // The whole collection is updated, including unchanged members, and only when at least one
        // flag was cleared.
        if (someAreTemplates) {
             // little overhead in assuming some objects might not be needing to be updated.
             PersistenceServerHelper.manager.update(collection);
         }
    }
    /**
     * @param obj - object to check.
     * @return boolean  - return true if the input paramter is a template
     */

    public static boolean isTemplateableATemplate(Object obj) throws WTException
    {
        if(obj != null && obj instanceof Templateable)
        {
            Templateable theObject = (Templateable)obj;
            TemplateInfo myTemplate = theObject.getTemplate();

            if(myTemplate!=null && myTemplate.isTemplated())
            {
                return(true);
            }

        }
        return(false);
    }
    /**
     * @param obj - will set active template value of this templateable.
     * @return void
     */
    public static void setEnabledonTemplateable(Object obj, boolean state) throws WTException
    {
        // Null, non-Templateable and non-template objects are ignored silently. A change is
        // persisted at once.
        if(obj != null && obj instanceof Templateable)
        {
            Templateable theObject = (Templateable)obj;
            TemplateInfo myTemplate = theObject.getTemplate();

            // do nothing if this is not configured as a template. Note that isTemplated is
            // a selection index that isn't dependent on the isEnable field.
            if(myTemplate!=null && myTemplate.isTemplated())
            {
                TemplateInfo templateInfo = theObject.getTemplate();
                templateInfo.setEnabled(state);
                PersistenceServerHelper.manager.update(theObject);
            }
        }
     }
}
