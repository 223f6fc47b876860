package wt.content;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.net.URL;
import java.util.Collection;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fv.master.RedirectDownload;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This is an Entity representing Uploaded Content. The ApplicationData Entity
 * represents the meta data of an uploaded content and the input stream data is
 * contained in the StreamData object associated with this.
 */
@GenAsPersistable(superClass = ContentItem.class, versions = -7073401442224402922L,
        properties = {
                @GeneratedProperty(name = "uploadedFromPath", type = String.class, supportedAPI = SupportedAPI.PUBLIC,
                        javaDoc = "The path where this piece of content was uploaded from",
                        constraints = @PropertyConstraints(upperLimit = 2000)),
                @GeneratedProperty(name = "fileName", type = String.class, supportedAPI = SupportedAPI.PUBLIC,
                        javaDoc = "The fileName of this piece of content.  This is what the name "
                                + "of the file was when you originally uploaded it.",
                        constraints = @PropertyConstraints(upperLimit = 256)),
                @GeneratedProperty(name = "fileSize", type = long.class,
                        javaDoc = "The byte size of the uploaded file"),
                @GeneratedProperty(name = "intendedForHttpOp", type = boolean.class, initialValue = "false",
                        javaDoc = "This is a non-persisted attribute that is used to mark ApplicationData objects "
                                + "as intended for Upload or Download.  This is to be used with the methods "
                                + " ContentHelper.service.contentUpdateUpload( ) "
                                + "ContentHelper.service.contentUpdateDownload( ) "
                                + " @see wt.content.ContentService @see wt.content.ContentHelper",
                        columnProperties = @ColumnProperties(persistent = false)),
                @GeneratedProperty(name = "checksum", type = long.class,
                        javaDoc = "The checksum of the uploaded file"),
                @GeneratedProperty(name = "streamId", type = long.class, initialValue = "-1"),
                @GeneratedProperty(name = "fileVersion", type = String.class,
                        constraints = @PropertyConstraints(upperLimit = 80)),
                @GeneratedProperty(name = "toolVersion", type = String.class,
                        constraints = @PropertyConstraints(upperLimit = 80)),
                @GeneratedProperty(name = "toolName", type = String.class,
                        constraints = @PropertyConstraints(upperLimit = 80)),
                @GeneratedProperty(name = "contentIdentity", type = String.class,
                        javaDoc = "This non-persistable field is used to uniquely identify a content. This"
                                + " could be either the actual full path of the content or any other client "
                                + "specific value which can uniquely identify the content",
                        columnProperties = @ColumnProperties(persistent = false)),
                @GeneratedProperty(name = "streamData", type = ObjectReference.class,
                        constraints = @PropertyConstraints(required = true)),
                @GeneratedProperty(name = "isChapteredContent", type = boolean.class, initialValue = "false",
                        javaDoc = "This flag tells us whether this contentitem has chapters.",
                        constraints = @PropertyConstraints(required = true),
                        columnProperties = @ColumnProperties(defaultValue = "0")),
                @GeneratedProperty(name = "chapterDelegate", type = String.class,
                        javaDoc = "This is populated only if isChapteredContent == true ,"
                                + "this could also be a classname."),
                @GeneratedProperty(name = "clientData", type = String.class,
                        javaDoc = "This is a placeholder column for client to add any client specific information. "
                                + "This information will not be interpreted by server and will be returned as is.",
                        columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB))},
        tableProperties = @TableProperties(compositeIndex1 = "streamData.key.id", compositeIndex2 = "streamId",
                oracleTableSize = OracleTableSize.HUGE),
        iconProperties = @IconProperties(standardIcon = "wt/clients/images/generic.gif",
                openIcon = "wt/clients/images/generic.gif"))
@SuppressWarnings("serial")
public class ApplicationData extends _ApplicationData {

    static final long serialVersionUID = 1;

    /** View Method declaration */
    public static final String VIEW_METHOD = "viewContent";

    private String HTTP_CLASS = "wt.content.ContentHttp";
    /**
     * Holder Key used for HttpOperations
     * */
    public static final String HOLDER_KEY = "ContentHolder";
    /**
     * AppData Key used for HttpOperations
     * */
    public static final String APP_DATA_KEY = "HttpOperationItem";


    /**
     * Field used in content management infrastructure to indicate
     * whether the contentItem is a new one.
     */
    public boolean newContent = false;

    private WTCollection chapterInfo;


    /** The logging category for this class. */
    private static Logger logger = LogR.getLogger("wt.content");

    /** A flag indicating whether the current JVM is a Windchill server */
    static final boolean SERVER = RemoteMethodServer.ServerFlag;

    /** The separator used to separate the title, offset values while packing toc fraction values
     * @see ApplicationData#getPackedTOC() */
    public static final String PACKED_TOC_ATTR_SEPERATOR = "~!";

    /** The separator used to separate the title, offset maps while packing toc.
     * @see ApplicationData#getPackedTOC() */
    public static final String PACKED_TOC_SEPERATOR = "~-;";

    /**
     * Returns the stream data for this ApplicationData instance.
     * On the server, a reference to this object is also recorded in the
     * method context under the stream data id.
     * @return wt.fc.ObjectReference
     **/
    @Override
    public ObjectReference getStreamData(){
        // Only on a server with a stream data reference is this ApplicationData recorded in the
        // method context; clients get the field unchanged.
        if ( SERVER && streamData!=null ) {
          ObjectIdentifier oid=((ObjectIdentifier)streamData.getObjectId());
          if ( oid==null ) {
                //return the raw data
          }
          else {
                // The context key is the stream data's numeric id, so every ApplicationData
                // sharing one stream collects under one list for this method call.
                Long lid =  new Long(oid.getId());
                MethodContext mc = MethodContext.getContext();
                if (mc != null) {
                  WTArrayList list = null;
                  // The first caller for an id creates the list; later callers append to the
                  // existing one.
                  if ( ( list = (WTArrayList) mc.get(lid)) == null )
                        list = new WTArrayList();
                  try{
                         ObjectReference ors = ObjectReference.newObjectReference(this);
                         if ( ors != null ) {
                              // The contains check stops repeated getStreamData calls from adding
                              // the same reference twice.
                              if ( !list.contains(ors) )
                                      list.add(ors);
                         }
                  }catch(WTException e){
                         // A failed reference is only logged, and the list is still written back,
                         // so the getter never throws on this path.
                         logger.warn("Could not create object reference for"
                                                 + " ApplicationData object");
                         e.printStackTrace();
                  }
                 // The list is put back on every call, which also stores a newly created list.
                 mc.put(lid,list);
          }
        }
      }
      return streamData;
    }

    //overridden to allow for propogation of the streamId attribute
    @Override
    public void setStreamData (ObjectReference ors) throws wt.util.WTPropertyVetoException {
        // Validation runs before assignment so a vetoed reference leaves the current stream data
        // unchanged.
        streamDataValidate(ors);
        streamData = ors;
        // The stream id is copied from the referenced object, so the reference must resolve to a
        // Streamed object; a null reference fails here after being assigned.
        setStreamId(((Streamed)streamData.getObject()).getStreamId());
   }

    /** This factory method will be used to create a working instance
     * of the ApplicationData object
     *
     * @param holder valid ContentHolder which will be associated with the application data created here
     * @throws wt.util.WTException
     * @return wt.content.ApplicationData
     **/
    public static ApplicationData newApplicationData (ContentHolder holder)
        throws wt.util.WTException {
        ApplicationData con = new wt.content.ApplicationData();
        con.initialize(holder);
        return con;
    }

   /** initializes this instance of ApplicationData with the specific
    *  ContentHolder.
    * @param holder valid non-null ContentHolder
    * @throws wt.util.WTException
    **/
    protected void initialize ( ContentHolder holder ) throws wt.util.WTException {
        // A new instance always starts in the SECONDARY role; the holder argument is not used and
        // a veto is ignored.
        try { setRole(ContentRoleType.SECONDARY); }  catch ( WTPropertyVetoException e) {}
    }


    /**
     * Method to get an associated Url to view the contents of this ApplicationData
     * with an associated ContentHolder. This is method which redirects to the following method.
     *
     * @param holder ContentHolder which indicates the source of this sotrage instance
     * @throws wt.util.WTException
     * @return java.net.URL
     *
     */
    public URL getViewContentURL( ContentHolder holder ) throws wt.util.WTException {
         return getViewContentURL ( holder, true );
    }

    /**  Convenience method for the identity of this ApplicationData, this is set to
        * the fileName associated with the uploaded content.
        *
        * @return java.lang.String */
    public String getIdentity(){
        return this.getFileName();
    }

    public String getBusinessType( )
    {
        return getFormat().getFormatName();
    }


    /**
     * Returns filesize in KB, rounded to two decimals.
     * @return filesize in KB(Kilo Bytes)
     */
    public float getFileSizeKB() {
      // Bytes are divided by 1024 before rounding; for example 1536 bytes gives 1.5 KB.
      return roundToTwoDecimals(getFileSize() / 1024f);
    }



    /**
     * Reads the fields of this version from the given input; the non-persisted
     * fields are only read when the input is not a PDSObjectInput.
     */
    @SuppressWarnings({"unused", "unchecked"})
    boolean readVersion_7073401442224402922L (ObjectInput input, long version, boolean superAlreadyRead)
                            throws java.io.IOException, java.lang.ClassNotFoundException {
        // The superclass fields are read first unless the caller has already consumed them,
        // keeping stream positions aligned.
        if (!superAlreadyRead) super_readExternal_ApplicationData(input);

            // Fields are read in a fixed order that must match how this version was written;
            // moving any read shifts every later field.
            this.checksum = (long) input.readLong();


            this.fileName = (java.lang.String)input.readObject();


            this.fileSize = (long) input.readLong();





            this.fileVersion = (java.lang.String)input.readObject();


            this.streamData = (wt.fc.ObjectReference)input.readObject();


            this.streamId = (long) input.readLong();


            this.toolName = (java.lang.String)input.readObject();


            this.toolVersion = (java.lang.String)input.readObject();


            this.uploadedFromPath = (java.lang.String)input.readObject();


            // The non-persisted fields are present only in non-PDS streams, so reading them from a
            // PDSObjectInput would consume bytes belonging to something else.
            if (!(input instanceof PDSObjectInput))
            {

                this.contentIdentity = (String)input.readObject();

                this.intendedForHttpOp = (boolean)input.readBoolean();

            }
        return true;
    }

    private static float roundToTwoDecimals(float d) {
        // The value is scaled by 1000, 5 is added at the third decimal, and the last digit is
        // dropped; for example 1.236 becomes 1236, then 1241, then 1240, giving 1.24. The long
        // cast truncates toward zero, so negative values round differently.
        return (((long) (1000 * d) + 5) / 10 * 10) / 1000f;
    }

    /**
     * Method to get an associated Url to view the contents of this ApplicationData
     * with an associated ContentHolder. Also takes in a flag which determines whether
     * an access check needs to be made or not for the underlying content holder
     *
     * @param holder ContentHolder which indicates the source of this sotrage instance
     * @param doAccessCheck indicates whether this method should make an access check on ContentHolder
     *  or not before returning the URL.
     * @throws wt.util.WTException
     * @return java.net.URL
     *
     */
    public URL getViewContentURL( ContentHolder holder, boolean doAccessCheck ) throws wt.util.WTException {
         URL view_url = null;
         try{
             // When the preferred URL cannot be produced because of an IOException, the plain
             // download URL is returned instead; other exceptions propagate.
             view_url = RedirectDownload.getPreferredURL( this, holder, doAccessCheck );
         }catch(IOException exc){
             // In this case just return the download url
             if(logger.isDebugEnabled())
                logger.debug("IOException while getting preferred url - will return view content url", exc);
             view_url = ContentHelper.getDownloadURL( holder, this, false, null );
         }
         return view_url;
    }

    /**
    * Returns true if this is a content item of the specified content holder.
     * @param holder The ContentHolder to check
     * @return A boolean indicating if this is a content item of the specified holder.
      * @throws wt.util.WTException
    */
    @SuppressWarnings({"unchecked", "unused"})
    public boolean isContentOf( ContentHolder holder ) throws wt.util.WTException
    {
        // Only a link from this specific holder to this content counts.
        final QueryResult qr = PersistenceHelper.manager.find(HolderToContent.class, holder, "theContentHolder", this);
        if (!qr.hasMoreElements()) { return false; }
        return true;
    }

    /** Returns the list of FvFraction objects associated with this contentitem.
     * @return wt.fc.collections.WTCollection
     **/
    public WTCollection getChapterInfo() {
        return chapterInfo;
    }

    /** This will be used to set the Chapter Info for this contentitem.
     * @param info
     **/
    public void setChapterInfo(WTCollection info) {
        this.chapterInfo =info;
    }

    /** This will be used to get the string representation of the FvFraction objects list
     * with the encoded values for name and size. Returns null if this is not chaptered content.
     *
     * @throws wt.util.WTException
     * @return java.lang.String
     **/
    public String getPackedTOC() throws WTException {

        if(!this.isChapteredContent) return null;

        // Chapter info is loaded on first use and stays cached in the non-persisted field
        // afterwards.
        if(chapterInfo  == null)
        {
            ContentServerHelper.service.populateChapterInfo(this);
        }

        StringBuilder strBuild  = new StringBuilder

                ();
        int i = 0;
         // Each fraction is written as name, attribute separator, size; for example chapters A of
         // 10 and B of 20 give "A~!10~-;B~!20", with no separator after the last entry.
         for(FvFraction fraction:(Collection<FvFraction>)chapterInfo.persistableCollection())
         {
                String name = fraction.getName( );
                strBuild.append(name).append(PACKED_TOC_ATTR_SEPERATOR).append(fraction.getFractionSize( ));

                // The separator condition uses the collection size, so it assumes
                // persistableCollection yields exactly size() elements.
                if (i<chapterInfo.size()-1)  strBuild.append(PACKED_TOC_SEPERATOR);
                i++;
         }

          return strBuild.toString( );
    }
}
