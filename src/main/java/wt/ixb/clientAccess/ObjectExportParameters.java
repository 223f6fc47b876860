package wt.ixb.clientAccess;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.ResourceBundle;

import wt.delta.DeltaManager;
import wt.fc.EvolvableHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.filter.NavigationCriteria;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforapps.filter.GlobalContentFilterIfc;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * export parameters class ,  used to export part of windchill object,such as WTPart,WTDocument,EPMDocument.
 * TO USE THIS PACKAGE :You should prepare Generator&Filter to generate container data or
 *                      set a collection of objects; generators/filters and collection must not be set together
 */
/*
 * <P>CLASS INVARIANT: Cannot set both generator/filters AND collection.</P>
*/
public class ObjectExportParameters extends ExportImportParameters
{
	/**
	 * Written first by writeExternal and matched in readVersion. If the field layout below
	 * changes, give this a new value and keep the current layout readable under its own constant,
	 * or saved streams stop loading.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -8337989099556667800L;
	
	/**
	 * Older layout: the same fields as the current one, but without createTidyJarFlag between
	 * exportAsJaxbObject and deltaManager.
	 */
	public static final long X20_EXTERNALIZATION_VERSION_UID = -751067592015949236L;

    /**
     * Oldest layout: only clientFileName, filters, generators and jarInJarFlag after the parent
     * data.
     */
    protected static final long OLD_FORMAT_VERSION_UID =  -741067592015949236L;

    /**
     * serialver number
     */
	private static final long serialVersionUID = 1L;//serial number

	  //resources
    private static final String RESOURCE= clientAccessResource.class.getName();
    
    private static final String CLASSNAME = ObjectExportParameters.class.getName();
    
    /**
     * Loaded once at class initialisation with the JVM default locale. A missing bundle or key
     * fails class loading with MissingResourceException.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(RESOURCE,Locale.getDefault());

	private static final String EITHER_NAVIGATION_OR_COLLECTION = RESOURCES.getString("EITHER_NAVIGATION_OR_COLLECTION"); //"Either generators/filters or collection must be NULL."
	
	  // <P>clientFileName (String) -- fullpath or filename of IXB file which would be generated on client machine's file system.</P>
    private String clientFileName;
    // <P>generators ({@link ObjectSetGeneratorInfo}[]) -- array of generators used to generate object set.</P>
    private ObjectSetGeneratorInfo[] generators;
    // <P>filters ({@link ObjectSetFilterInfo}[]) -- (optional) array of filters used to filter out unwanted objects from generated sets.</P>
    private ObjectSetFilterInfo[ ] filters;
    // <P>collection ({@link WTCollection}) -- {@link WTCollection} containing (deflated) objects to be exported.</P>
    private WTCollection collection;
    
    private GlobalContentFilterIfc globleContentFilter;
    
    private WTKeyedMap selectedObjContentFilterMap;
    

    // <P>jarInJarFlag (boolean) -- (optional) export as jarsInjar 
    private boolean jarInJarFlag;

    /**
     * Not validated; 0 until set.
     */
    private long chunkSize;

    private boolean exportAsJaxbObject;

    private boolean createTidyJarFlag;
    
	// attach deltamanager obj here.
	private DeltaManager deltaManager;

	/**
	 * Not written by writeExternal, so it is null after readExternal.
	 */
	private NavigationCriteria navigationCriteria;
    public boolean isCreateTidyJarFlag()
    {
        return createTidyJarFlag;
    }

    public void setCreateTidyJarFlag(final boolean createTidyJarFlag)
    {
        this.createTidyJarFlag = createTidyJarFlag;
    }

    /**
     * @serialData externalizationVersionUID (long) -- for versioning 
     */
    @Override
    public void writeExternal(final ObjectOutput output) throws IOException
    {   
    	// The UID must come before the parent data because readExternal reads this long before
    	// anything else.
    	output.writeLong(EXTERNALIZATION_VERSION_UID);// do not modify parent class with the same method
        super.writeExternal(output);
        // This order must match the EXTERNALIZATION_VERSION_UID branch of readVersion field for
        // field.
        output.writeObject(clientFileName);
        output.writeObject(filters);
        output.writeObject(generators);
        output.writeBoolean(jarInJarFlag);
        output.writeLong(chunkSize);
        output.writeObject(collection);
        output.writeObject(globleContentFilter);
        output.writeObject(selectedObjContentFilterMap);
        output.writeBoolean(exportAsJaxbObject);
        output.writeBoolean(createTidyJarFlag);
        output.writeObject(deltaManager);
    }

    /**
     * Refer to comments in {@link #readVersion(ObjectExportParameters, ObjectInput, long, boolean, boolean)}.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    { 
        // noUID false means the parent data follows the UID and must be read here.
        readVersion(this, input, input.readLong(), false, false);    
    }

    /**
     * Reads the fields written with the given <code>externalizationVersionUID</code>;
     * unknown versions are passed on to the parent class.
     *
     * @param parameters
     * @param input
     * @param version
     * @param jump
     * @param noUID
     */
    protected boolean readVersion(final ObjectExportParameters parameters, final ObjectInput input, final long version, final boolean jump, final boolean noUID) throws IOException, ClassNotFoundException
    {
    	boolean result = true;
    	if (version == EXTERNALIZATION_VERSION_UID)
    	{
    		// When noUID is true, the parent fields were already read by readOldVersion before
    		// this UID, so reading them again would misalign the stream.
    		if (!noUID)
    		{
                super.readExternal(input);
    		}
            clientFileName=(String)input.readObject();
            filters=(ObjectSetFilterInfo[]) input.readObject();
            generators=(ObjectSetGeneratorInfo[]) input.readObject();
            jarInJarFlag = input.readBoolean(); 
            this.chunkSize = input.readLong();
            this.collection = (WTCollection) input.readObject();
            this.globleContentFilter = (GlobalContentFilterIfc) input.readObject();
            this.selectedObjContentFilterMap = (WTKeyedMap) input.readObject();
            this.exportAsJaxbObject = input.readBoolean();
            this.createTidyJarFlag = input.readBoolean();
            this.deltaManager = (DeltaManager) input.readObject();
    	}
    	else if (version == X20_EXTERNALIZATION_VERSION_UID)
    	{
    		if (!noUID)
    		{
                super.readExternal(input);
    		}
            clientFileName=(String)input.readObject();
            filters=(ObjectSetFilterInfo[]) input.readObject();
            generators=(ObjectSetGeneratorInfo[]) input.readObject();
            jarInJarFlag = input.readBoolean(); 
            this.chunkSize = input.readLong();
            this.collection = (WTCollection) input.readObject();
            this.globleContentFilter = (GlobalContentFilterIfc) input.readObject();
            this.selectedObjContentFilterMap = (WTKeyedMap) input.readObject();
            this.exportAsJaxbObject = input.readBoolean();
            this.deltaManager = (DeltaManager) input.readObject();
    	}
    	else if (version==OLD_FORMAT_VERSION_UID)
        {
            // Returns directly, so no rewrite is requested for this layout.
            return readVersion_741067592015949236L(input, noUID);
        }
        else
        {
            // Any other value may be a parent UID from a stream that starts with parent data.
            result = readOldVersion(input, version, jump, noUID);
        }
    	
        // This runs after both current branches too, so every blob read back from PDS in those
        // formats is flagged for rewrite.
        if (input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    /**
     * Read a old version from object input.
     * @param input
     * @param version
     * @param jump
     * @param noUID
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private boolean readOldVersion(final ObjectInput input, final long version, final boolean jump, final boolean noUID) throws IOException, ClassNotFoundException
    {
        boolean result = true;
        
        if (version == OLD_FORMAT_VERSION_UID)
        {
            this.clientFileName=(String)input.readObject();
            this.filters=(ObjectSetFilterInfo[]) input.readObject();
            this.generators=(ObjectSetGeneratorInfo[]) input.readObject();
            this.jarInJarFlag = input.readBoolean();
        }
        else if (noUID)
        {
            // noUID true means this is already the chained read after the parent data. An unknown
            // UID here ends the recursion instead of handing it to the parent again.
            throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        else
         {
            // The parent tries to read its own fields under this version and reports whether it
            // recognised it.
            result = super.readVersion(this, input, version, false, false);
            if (result)
            {
                // jump or this specific parent version means no UID for this class follows, so
                // nothing more is read.
                if (!jump && version != 5329378278991912063L)
                {
                    long nextUID = input.readLong();
                    // noUID true so the parent fields are not read twice. The nested result is
                    // ignored; the parent result is returned.
                    readVersion(this, input, nextUID, false, true);
                }
            }
        }
        return result;
    }
    
    /**
     * Get the client file name.
     * @return clientFileName
     */
    public String getClientFileName(  )
    {

        return clientFileName;
    }

    /**
     * Set the client file name.
     * @param clientFileName new value of property clientFileName.
     */
    public void setClientFileName( final String clientFileName )
        throws WTPropertyVetoException
    {
        clientFileNameValidate(clientFileName);
        this.clientFileName = clientFileName;

    }
    
    /** <P>VALIDITY TESTS <OL> <LI>length of fileName <= 1000</LI>
     */
    private void clientFileNameValidate( final String fileName )
        throws WTPropertyVetoException
    {
        // null is allowed. At most 1000 characters: 1000 passes, 1001 is vetoed.
        if (fileName != null&& fileName.length() > 1000)
        {
            // Message arguments: the property display name and the limit.
            Object[] os = new Object[] { new PropertyDisplayName(CLASSNAME, "clientFileName"), "1000" };
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                introspectionResource.UPPER_LIMIT, os,
                new PropertyChangeEvent(this, "clientFileName", clientFileName, fileName));
        }
    }
        
   
    /**
     * Get an array of object set generator info.
     * @return generators
     */
    public ObjectSetGeneratorInfo[] getGenerators()
    {

        return generators;
    }

    /**
     *Set an array of object set generator.
     * @param generators new value of property generators.
     */
    public void setGenerators( final ObjectSetGeneratorInfo[] generators )
        throws WTPropertyVetoException
    {
        // Only the collection is checked. Once a collection is set, even clearing generators to
        // null is vetoed until the collection is set back to null.
        if( useCollection() )
        {
            throwObjectExportValidateException(EITHER_NAVIGATION_OR_COLLECTION, "generators", this.generators, generators);
        }

        this.generators = generators;

    }
    
    
    /** Get an array of object set filters.
     * @return filters
     */
    public ObjectSetFilterInfo[] getFilters()
    {
        return filters;
    }

    /** Set an array of object set filters.
     * @param filters new value of property Filters.
     */
    public void setFilters( final ObjectSetFilterInfo[] filters )
        throws WTPropertyVetoException
    {
        // Same rule as setGenerators: filters are locked while a collection is set.
        if( useCollection() )
        {
            throwObjectExportValidateException(EITHER_NAVIGATION_OR_COLLECTION, "filters", this.filters, filters);
        }

        this.filters = filters;

    }
    
    
    /**
     * Get the jar-in-jar export flag.
     * @return jarInJarFlag
     */
    public boolean isJarInJarFlag()
    {

        return jarInJarFlag;
    }

    /** Set the jar-in-jar export flag.
     * @param jarInJarFlag
     */
    public void setJarInJarFlag( final boolean jarInJarFlag )
        throws WTPropertyVetoException
    {
        this.jarInJarFlag = jarInJarFlag;

    }
    
	/*Methods for versioning.*/

	private boolean readVersion_741067592015949236L(final ObjectInput input,boolean noUID) throws IOException, ClassNotFoundException{
		if (!noUID) {super.readExternal(input);} 
		clientFileName=(String)input.readObject();
		filters=(ObjectSetFilterInfo[])input.readObject();
		generators=(ObjectSetGeneratorInfo[])input.readObject();
		jarInJarFlag = input.readBoolean();
		return true;
	}
	
	 /**
     * initial instance with client fileName to which ixb file would be generated.(Constructor)
     * @param clientFileName required.can not be null or empty.
     * @throws WTException when clientFileName is null or empty.
     */
    public ObjectExportParameters(final String clientFileName) throws WTException
    {
        // Only null and "" are rejected; a blank string such as " " passes.
        if( clientFileName == null || clientFileName.isEmpty() )
        {
            throw new WTException(RESOURCES.getString("CLIENT_FILE_NAME_IS_REQUIRED"));
        }
        
        this.clientFileName = clientFileName;

        // context data is set so that it is never null
        try
        {
            // setContextData declares a veto, which is rewrapped so the constructor throws only
            // WTException.
            setContextData(new ExportContextData());
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }
    
    /**
     * Constructor for when the clientFileName is not known yet.
     * @throws WTException
     */
    public ObjectExportParameters() throws WTException
    {
        // context data is set so that it is never null
        try
        {
            // clientFileName stays null here until setClientFileName is called.
            setContextData(new ExportContextData());
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    /**
     * Get the collection
     *
     * @return Returns the collection.
     */
    public WTCollection getCollection()
    {
        return this.collection;
    }

    /**
     * Set the collection
     *
     * @param collection The collection to set.
     * @throws WTPropertyVetoException 
     */
    public void setCollection( final WTCollection collection ) throws WTPropertyVetoException
    {
    	// when using a collection, the objects inside are deflated on serialization
        if( this.generators != null || this.filters != null )
        {
            // Vetoed even when the new collection is null. To switch from generators to a
            // collection, clear generators and filters first.
            throwObjectExportValidateException(EITHER_NAVIGATION_OR_COLLECTION, "collection", this.collection, collection);
        }

        this.collection = collection;
        if( this.collection != null )
        {
            this.collection.setDeflatedOnSerialization(true);
        }
    }
    
    /**
     * Check to see if we are to use the collection.
     *
     * @return true if we are using the collection.
     */
    public boolean useCollection()
    {
        // True for an empty collection as well; only null counts as not using one.
        return (this.collection != null);
    }
    
     /**
      * Always throws, so callers never reach their assignment after calling it. The event records
      * the property and the rejected change.
      */
     private void throwObjectExportValidateException(final String option, final String propertyName,
        final Object oldValue, final Object newValue) throws WTPropertyVetoException
    {
        throw new WTPropertyVetoException(option,
            new PropertyChangeEvent(this, propertyName, oldValue, newValue));
    }

    /**
     * Get the chunk size
     *
     * @return Returns the chunk Size.
     */
    public long getChunkSize()
    {
        return chunkSize;
    }

    /**
     * Set the chunk Size
     *
     * @param chunkSize The chunk size to set.
     */
    public void setChunkSize(final long chunkSize )
    {
        this.chunkSize = chunkSize;
    }

	@SuppressWarnings("rawtypes")
	public WTKeyedMap getSelectedObjContentFilterMap() {
		return selectedObjContentFilterMap;
	}

	@SuppressWarnings("rawtypes")
	public void setSelectedObjContentFilterMap(WTKeyedMap selectedObjContentFilterMap) {
		this.selectedObjContentFilterMap = selectedObjContentFilterMap;
	}

	public GlobalContentFilterIfc getGlobleContentFilter() {
		return globleContentFilter;
	}

	public void setGlobleContentFilter(GlobalContentFilterIfc globleContentFilter) {
		this.globleContentFilter = globleContentFilter;
	}

	public boolean isExportAsJaxbObject() {
		return exportAsJaxbObject;
	}

	public void setExportAsJaxbObject(boolean exportAsJaxbObject) {
		this.exportAsJaxbObject = exportAsJaxbObject;
	}

	public void setDeltaManager(DeltaManager deltaManager) {
		this.deltaManager = deltaManager;
		
	}
	public DeltaManager getDeltaManager() throws WTException {
		return deltaManager;
	}

	public void setNavigationCriteria(NavigationCriteria navigationCriteria) {
		this.navigationCriteria = navigationCriteria;
	}

	public NavigationCriteria getNavigationCriteria() {
		return this.navigationCriteria;
	}
}
