/*
 * Builds display identities for parts in which version and iteration carry the part's view, and
 * keeps a second iteration identity without the view. initializeIdentifier runs the inherited
 * sequence, which calls initializeVersionIdentity and initializeIterationIdentity, then adds the
 * view-less identity; getDisplayIdentity passes all four identities into one object. The map-based
 * concept hook builds the identifier from prefetched values. Externalization adds one layer: this
 * class's UID, the inherited layers, then the view-less identity, with readVersion dispatching old
 * layouts the same way its superclasses do.
 */
package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.session.SessionHelper;
import wt.util.LocaleIndependentMessage;
import wt.util.WTException;
import wt.vc.IterationIdentifier;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewHelper;

/**
 * Display identification delegate for parts. Version and iteration identities
 * include the view (and, where enabled, the variations); an additional iteration
 * identity without the view is kept as well.
 **/
public   class DisplayIdentificationWTPartDelegate extends DisplayIdentificationStandardVersionedDelegate implements Externalizable {
    
  private final static String RESOURCE = "wt.identity.identityResource";
  private final static String CLASSNAME =  DisplayIdentificationWTPartDelegate.class.getName();
  private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
  /*
   ** externalizationVersionUID SHOULD CHANGE whenever any fields (declared or inherited) 
   ** are added or removed, and whenever any non-volatile non-transient field type changes. 
   ** If class evolution comprises only non-volatile non-transient field name changes, then 
   ** it's OK for externalizationVersionUID NOT to change. If changing
   ** externalizationVersionUID, assign the old one to OLD_FORMAT_VERSION_UID.
   */
  static final long serialVersionUID = 1;
  /**
   * Written first by writeExternal; any other leading UID sends reading through readOldVersion.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 486693379109480917L;
    /**
     * Layout in which the view-less iteration identity is the only thing read for this class, with
     * no superclass data.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -7956677013275469855L ;
    /**
     * Locale for variation display names; set by setLocale or taken from the session on first need
     * and then kept. writeExternal does not write it, so it is null after deserialization.
     */
    private Locale locale;
    /**
     * Iteration identity without the view information.
     */
    private DisplayIdentity iterationIdentitySansView;
    /**
     * Order matters: own UID, then the superclass chain, then the view-less identity;
     * readVersion486693379109480917L reads in exactly this order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
       
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        // get superclass to write it's version
        super.writeExternal(out);
        
        // declared & inherited non-transient non-static fields
        out.writeObject(iterationIdentitySansView);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
           
        // readVersion(this, ...) resolves to this class's overload because this has this class's
        // static type; the superclass overloads take their own class types.
        long version = in.readLong();
        readVersion(this, in, version, false, false);
        
    }
    
    /** Reads the serialized format identified by extVersionUID. Formats other than
    * the current one are read as old formats, and blobbed objects read from the
    * database are then flagged for rewriting.
    */
    protected boolean readVersion(DisplayIdentificationWTPartDelegate obj,
                                  ObjectInput in,
                                  long extVersionUID,
                                  boolean calledFromOldFormatVersion,
                                  boolean theLocalVersion)
        throws IOException, ClassNotFoundException {
          
        boolean res = true;
        
        if (extVersionUID == EXTERNALIZATION_VERSION_UID) { // calling version's UID
          res = readVersion486693379109480917L(in, extVersionUID, theLocalVersion);
        }
        else {
          res = readOldVersion(in, extVersionUID, calledFromOldFormatVersion, theLocalVersion);
          
          // Only persistence-layer input requests a rewrite of the evolved blobbed object.
          if (in instanceof PDSObjectInput)
             EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        
        return res;
    }
    
    private boolean readOldVersion(ObjectInput in,
                                   long extVersionUID,
                                   boolean calledFromOldFormatVersion,
                                   boolean theLocalVersion)
        throws IOException, ClassNotFoundException {
      
      boolean res = true;
      
      // if old version, read it in
      if (extVersionUID == OLD_FORMAT_VERSION_UID) { // reading version OLD_FORMAT_VERSION_UID
      
        // declared & inherited non-transient non-static fields
        iterationIdentitySansView = (DisplayIdentity)in.readObject();
      }
      else {
        // On the second pass the UID must be this layer's current or old one; anything else cannot
        // be read.
        if (theLocalVersion) {
          throw new InvalidClassException(CLASSNAME,
              "Local class not compatible: stream classdesc externalizationVersionUID=" + extVersionUID
              + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
      
        // Any other UID is handed to the superclass chain as one of its layouts.
        res = super.readVersion(this, in, extVersionUID, false, false);
        
        // -9095112274881337277L is the parent's current EXTERNALIZATION_VERSION_UID; after any
        // other superclass layout a trailing long holds this layer's UID, read with
        // theLocalVersion true so only the view-less identity is read.
        if (res && !calledFromOldFormatVersion && extVersionUID != -9095112274881337277L) {
          long lastEv = in.readLong();
          readVersion(this, in, lastEv, false, true);
        }
      }
      
      return res;
    }

    protected DisplayIdentity getIterationIdentitySansView() {
        return iterationIdentitySansView;
    }
    
    protected void setIterationIdentitySansView(DisplayIdentity id) {
        iterationIdentitySansView = id;
    }
    
    protected void initializeType(Object in){
        super.initializeType(in);
        
    }

    /**
     * Same version, iteration and one-off lookups as initializeIterationIdentity but with no view,
     * so the result is only an iteration identity of version, one-off and iteration.
     */
    protected void initializeIterationIdentitySansView(Object in) {
        if (VERBOSE) System.out.println("DIWTPartDelegate: initializeIterationIdentitySansView");

        LocaleIndependentMessage versionMessage = null;
        LocaleIndependentMessage iterationMessage = null;

        // A VersionControlException leaves the messages not yet built null, e.g. version set but
        // iteration null if only the iteration lookup fails; the identity is still built with the
        // nulls.
        try {
            VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier((Versioned)in);
            String versionString = (versionId != null)
                ?  versionId.getValue()
                :  null;
            if (versionString != null) {
                versionMessage = new LocaleIndependentMessage(versionString);
            }

            IterationIdentifier iterationId = VersionControlHelper.getIterationIdentifier((Versioned)in);
            String iterationString = (iterationId != null)
                ?  iterationId.getValue()
                :  null;
            if (iterationString != null) {
                iterationMessage = new LocaleIndependentMessage(iterationString);
            }
        }
        catch (VersionControlException vce) {
            if (VERBOSE) System.out.println("DIWTDocumentDelegate: vce: " + vce);
        }

        LocaleIndependentMessage oneOffVersionMessage = null;

        // Requires in to be OneOffVersioned, since the cast throws ClassCastException otherwise; a
        // missing one-off identifier leaves its message null.
        OneOffVersionIdentifier oneOffVersionId =
            ((OneOffVersioned)in).getOneOffVersionIdentifier();
        String oneOffVersionString = (oneOffVersionId != null)
            ?  oneOffVersionId.getValue()
            :  null;
        if (oneOffVersionString != null) {
            oneOffVersionMessage = new LocaleIndependentMessage(oneOffVersionString);
        }

        if (VERBOSE) System.out.println("DIWTPartDelegate: Rev MINUS View Identity");
        setIterationIdentitySansView(new StandardIterationDisplayIdentity(versionMessage, oneOffVersionMessage,iterationMessage));
    }

    /**
     * With version A, iteration 3, view Design and variations off, the result wraps an iteration
     * identity of (A, null, 3) together with a view identity for Design only.
     */
    protected void initializeIterationIdentity(Object in) {

        if (VERBOSE) System.out.println("DIWTPartDelegate: initializeIterationIdentity");

        LocaleIndependentMessage versionMessage = null;
        LocaleIndependentMessage iterationMessage = null;

        try {
            VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier((Versioned)in);
            String versionString = (versionId != null)
                ?  versionId.getValue()
                :  null;
            if (versionString != null) {
                versionMessage = new LocaleIndependentMessage(versionString);
            }

            IterationIdentifier iterationId = VersionControlHelper.getIterationIdentifier((Versioned)in);
            String iterationString = (iterationId != null)
                ?  iterationId.getValue()
                :  null;
            if (iterationString != null) {
                iterationMessage = new LocaleIndependentMessage(iterationString);
            }
        }
        catch (VersionControlException vce) {
            if (VERBOSE) System.out.println("DIWTDocumentDelegate: vce: " + vce);
        }

        LocaleIndependentMessage oneOffVersionMessage = null;

        OneOffVersionIdentifier oneOffVersionId =
            ((OneOffVersioned)in).getOneOffVersionIdentifier();
        String oneOffVersionString = (oneOffVersionId != null)
            ?  oneOffVersionId.getValue()
            :  null;
        if (oneOffVersionString != null) {
            oneOffVersionMessage = new LocaleIndependentMessage(oneOffVersionString);
        }

        if (VERBOSE) System.out.println("DIWTPartDelegate: View Identity");

        StandardViewDisplayIdentity viewIdentity = null;

        // Only WTPart instances, subclasses included, carry a view; anything else, or a part with
        // no view name, gets a view identity built from null.
        if (WTPart.class.isAssignableFrom(in.getClass())) {
            String viewName = ((WTPart)in).getViewName();
            if (viewName == null) {
                viewIdentity = new StandardViewDisplayIdentity(null);
            }
            else {
                LocaleIndependentMessage viewMessage = new LocaleIndependentMessage(viewName);

                // If the variations check throws WTException, the trace is printed and the view
                // identity falls back to the view name alone.
                try {
                    LocaleIndependentMessage var1Message = null;
                    LocaleIndependentMessage var2Message = null;
                    // variations are only shown when enabled for the part's container
                    if (ViewHelper.service.areVariationsEnabled(((WTContained)in).getContainerReference())) {
                        Variation1 var1 = ((WTPart)in).getVariation1();
                        Variation2 var2 = ((WTPart)in).getVariation2(); 
                        
                        // The locale is looked up once and reused on later calls, so a setLocale
                        // made before this point decides the variation language.
                        if(locale==null) {
                                locale=SessionHelper.getLocale();
                        }
                        // A null variation yields a null message, so a part may show one variation
                        // without the other.
                        var1Message = (var1 == null)
                                    ?  null
                                    :  new LocaleIndependentMessage(var1.getDisplay(locale));
                        var2Message = (var2 == null)
                                    ?  null
                                    :  new LocaleIndependentMessage(var2.getDisplay(locale));
                    }
                    viewIdentity = new StandardViewDisplayIdentity(viewMessage, var1Message, var2Message);
                } catch (WTException e) {
                    e.printStackTrace();
                    viewIdentity = new StandardViewDisplayIdentity(viewMessage);
                }
            }
        }
        else {
            viewIdentity = new StandardViewDisplayIdentity(null);
        }

        if (VERBOSE) System.out.println("DIWTPartDelegate: Rev-View Identity");

        // The iteration identity is the iteration part (version, one-off, iteration) wrapped
        // together with the view part.
        setIterationIdentity(new StandardRevisionViewDisplayIdentity(new StandardIterationDisplayIdentity(versionMessage, oneOffVersionMessage,iterationMessage), viewIdentity));
    }

    /**
     * Like initializeIterationIdentity but without the iteration number or variations: the version
     * identity pairs version and one-off with the view name only.
     */
    protected void initializeVersionIdentity(Object in) {
        if (VERBOSE) System.out.println("DIWTPartDelegate: initializeVersionIdentity");

        LocaleIndependentMessage versionMessage = null;

        try {
            VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier((Versioned)in);
            String versionString = (versionId != null)
                ?  versionId.getValue()
                :  null;
            if (versionString != null) {
                versionMessage = new LocaleIndependentMessage(versionString);
            }
        }
        catch (VersionControlException vce) {
            if (VERBOSE) System.out.println("DIWTDocumentDelegate: vce: " + vce);
        }

        LocaleIndependentMessage oneOffVersionMessage = null;

        OneOffVersionIdentifier oneOffVersionId =
            ((OneOffVersioned)in).getOneOffVersionIdentifier();
        String oneOffVersionString = (oneOffVersionId != null)
            ?  oneOffVersionId.getValue()
            :  null;
        if (oneOffVersionString != null) {
            oneOffVersionMessage = new LocaleIndependentMessage(oneOffVersionString);
        }

        if (VERBOSE) System.out.println("DIWTPartDelegate: View Identity");

        StandardViewDisplayIdentity viewIdentity = null;

        if (WTPart.class.isAssignableFrom(in.getClass())) {
            String viewName = ((WTPart)in).getViewName();
            if (viewName == null) {
                viewIdentity = new StandardViewDisplayIdentity(null);
            }
            else {
                LocaleIndependentMessage viewMessage = new LocaleIndependentMessage(viewName);

                viewIdentity = new StandardViewDisplayIdentity(viewMessage);
            }
        }
        else {
            viewIdentity = new StandardViewDisplayIdentity(null);
        }

        if (VERBOSE) System.out.println("DIWTPartDelegate: Rev-View Identity");

        // With version B, no one-off and view Manufacturing, this wraps a revision identity of (B,
        // null) with a view identity for Manufacturing.
        setVersionIdentity(new StandardRevisionViewDisplayIdentity(new StandardRevisionDisplayIdentity(versionMessage, oneOffVersionMessage), viewIdentity));
    }

    private boolean readVersion486693379109480917L(ObjectInput in, long extVersionUID, boolean theLocalVersion)
    throws IOException, ClassNotFoundException {
    
      // On the second pass (theLocalVersion true) superclass data was already read, so only the
      // view-less identity follows.
      if (theLocalVersion) ;
      
      else     super.readExternal(in);
	  
      // declared & inherited non-transient non-static fields
      iterationIdentitySansView = (DisplayIdentity)in.readObject();
      
      return true;
      
    }
        

    
    @Override
	protected void initializeIdentifier(Object in) {
		// The inherited sequence runs first, setting version and iteration identities and the
		// identifier; the view-less identity is added afterwards and does not enter the
		// identifier.
		super.initializeIdentifier(in);
		initializeIterationIdentitySansView(in);
	}

	public DisplayIdentity getDisplayIdentity() {
        
        
		// A cached identity is returned as is; otherwise a new one is built on every call from the
		// current fields, including the view-less iteration identity that the inherited method
		// leaves out.
		DisplayIdentity cachedStuff = getFromCache();
		if (cachedStuff != null) {
			return cachedStuff;
		}
		else {
			return new StandardViewVersionedDisplayIdentity(getResourceBundle(),
					getMessageKey(),
					getDisplayType(),
					getDisplayIdentifier(),
					getConceptIdentity(),
					getVersionIdentity(),
					getIterationIdentity(),
					getIterationIdentitySansView());
		}
	}
        
    /**
     * Affects only identities initialized afterwards; a locale set here also skips the session
     * lookup.
     */
    public void setLocale(Locale locale){
         this.locale = locale;
    }
    
    /**
     * Returns a new array on each call, so callers may change it freely.
     */
    public String[] getAttributes(){
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("In getAttributes() of DisplayIdentificationWTPartDelegate");
        }
        return new String[] {"number","name"}; 
    }
    
    protected void initializeConceptIdentity(Object in, Map<String,Object> tValues) {

        // Requires in to be a WTPart; the master's identity is taken first and its identifier is
        // then replaced by one built from the prefetched values map, includeLabels and the TRUE
        // flag.
        StandardDisplayIdentity standardDisplayId = (StandardDisplayIdentity) IdentityFactory.getDisplayIdentity (((WTPart)in).getMaster(), includeLabels.booleanValue(), false);
        Boolean isvs = Boolean.TRUE;
        standardDisplayId.setDisplayIdentifier(new StandardNumberedNamedIdentifier(in, tValues, includeLabels,isvs));        
        this.setConceptIdentity(standardDisplayId);
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Object :: "+in);
            LOGGER.debug("tValues :: "+tValues);
            LOGGER.debug("ConceptIdentity :: "+standardDisplayId);
        }
    }
}
