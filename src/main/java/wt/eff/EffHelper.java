package wt.eff;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.change2.ChangeRecord2;
import wt.change2.Changeable2;
import wt.change2.ReportedAgainst;
import wt.eff.form.EffForm;
import wt.effectivity.WTDatedEffectivity;
import wt.epm.EPMDocument;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.part.ProductDateEffectivity;
import wt.part.ProductLotNumberEffectivity;
import wt.part.ProductSerialNumberEffectivity;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.VersionToObjectLink;
import wt.vc.Versionable;
import wt.vc.Versioned;

public class EffHelper implements ApplicationContextChild, Externalizable
{

    // ---------------------------------------------------------------------
    //This is the resource file constant.
    // ---------------------------------------------------------------------
    private static final String RESOURCE = "wt.eff.effResource";

    private static final String CLASSNAME = EffHelper.class.getName();

    private static final Logger logger = LogR.getLogger(EffHelper.class.getName());
    public static final EffService service = (EffService) ServiceFactory.getService(wt.eff.EffService.class);

	private ApplicationContext applicationContext;

    private static EffHelper factory = new EffHelper();

    /**
     * The shared instance is bound to the default application context once, at class load; every
     * static delegate lookup below passes this instance and its context to getService.
     */
    static
    {
        factory.applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
    }


    static final long serialVersionUID = 1L;


    public static final long EXTERNALIZATION_VERSION_UID = -5727352146206780103L;
    protected static final long OLD_FORMAT_VERSION_UID = 8863799947391408147L;

    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        // The version marker must be written before the context, because readExternal reads a long
        // first and chooses the reader from it; changing the field layout needs a new
        // EXTERNALIZATION_VERSION_UID and a branch for the old one.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
              output.writeObject(applicationContext);
    }

    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, ClassNotFoundException
    {
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Localized the process of reading a specific version of externalized object so that
     * subclasses who override this method only need to know about reading the version
     * dependent data.
     * @param object - the object being read.
     * @param input - the <code>java.io.ObjectInput</code> from which to read the specific version of
     * the externalized object.
     * @param version - the version of externalized data in <code>input</code> stream.
     * @param pdsOracle - <code>true</code> if the supplied <code>java.io.ObjectInput</code> is
     * associated with a database BLOB.
     * @param sysAttrAreStale - <code>true</code> if system attributes of externalized object may
     * need refresh.
     * @return boolean - <code>true</code> if it is determined that persistent data comprising
     * externalized object may need refresh.
     **/
    protected boolean readVersion(EffHelper object, java.io.ObjectInput input, long version, boolean pdsOracle, boolean sysAttrAreStale)
        throws java.io.IOException, ClassNotFoundException
    {
        boolean needBlobRewrite = false;
        // Only the current externalization version is read directly; any other value goes to
        // readOldVersion, which accepts the one older format and throws InvalidClassException for
        // everything else.
        if (version == EXTERNALIZATION_VERSION_UID) needBlobRewrite = readVersion_5727352146206780103L(input, version, sysAttrAreStale);
        else
        {
            // attempt to read old version
            needBlobRewrite = readOldVersion(input, version, pdsOracle, sysAttrAreStale);
            // When the stream comes from a persistent data store, an old-format read asks for the
            // stored blob to be rewritten in the current format, so the legacy path is taken once
            // per stored object.
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return(needBlobRewrite);
    }

    /**
    * any Legacy externalization code needed to support the readers of old class versions
    **/
    private boolean readOldVersion(java.io.ObjectInput input, long version, boolean pdsOracle, boolean sysAttrAreStale)
        throws java.io.IOException, ClassNotFoundException
    {
        // An old-format read always reports the data as stale, so the caller treats the object as
        // needing refresh.
        boolean dataIsStale = true;
        if (version == OLD_FORMAT_VERSION_UID)
        {
               applicationContext = (ApplicationContext)input.readObject();
        }
        else
        {
            throw new java.io.InvalidClassException(CLASSNAME,
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" + version +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return(dataIsStale);
    }

    //------------------------------------------------
    // API methods
    //------------------------------------------------


    /**
    * Answer all the valid persistent Class types that an
    * EffContext can contain.
    *
    * @param context The EffContext that is being queried
    * @return The valid Eff classes as answered by the ValidEffsDelegate.
    */
    public static Class[] getValidEffs(EffContext context)
    {
        // The delegate is looked up per call with the context as the selector, so different
        // EffContext types can be answered by different ValidEffsDelegate implementations.
        return ((ValidEffsDelegate) ((ApplicationContextServices) factory.applicationContext).getService
                (factory, context, ValidEffsDelegate.class.getName(), null))
                .getValidEffs(context);
    }

   /**
     * Answer all the subclasses of the passed subclass except the ones
     * which are not valid for the passed context
     */
    public static Class[] getValidEffs(Class cls, EffContext context)
    {
        return ((ValidEffsDelegate) ((ApplicationContextServices) factory.applicationContext).getService
                (factory, context, ValidEffsDelegate.class.getName(), null))
                .getValidEffs(cls, context);
    }

    /**
    * Answer the Class type of the range that a given Eff
    * subclass contains.
    *
    * @param effCls A persistent Class type that is assignable
    * to Eff.class.
    * @return A Class instance, or null if it is undeterminable.
    */
    public static Class getEffRange(Class effCls)
    {
        try 
        {
            // The range class comes from the introspection metadata of the "range" property, not
            // from a field of the object; a missing descriptor value or an unknown class name
            // yields null rather than an exception.
            return Class.forName
                ( (String) ( WTIntrospector.getClassInfo(effCls).
                        getPropertyDescriptor("range").
                        getValue("ConstrainedType")));
        }
        catch ( WTIntrospectionException e ) 
        {
            return null;
        }
        catch ( ClassNotFoundException e )
        {
            return null;
        }
    }

    /**
     * Answers the type of the range start of the given effectivity record class.
     *
     * @param effCls the class for which the actual range type is sought.
     * @return A Class instance, or null if it is undeterminable.
     **/
    public static Class getEffRangeType(Class effCls)
    {
        try
        {
            // Same lookup as getEffRange, but on the "start" property, so it gives the type of a
            // range bound, not the range type itself.
            return Class.forName
            ( (String) ( WTIntrospector.getClassInfo(effCls).
                    getPropertyDescriptor("start").
                    getValue("ConstrainedType")));
        }
        catch ( WTIntrospectionException e )
        {
            return null;
        }
        catch ( ClassNotFoundException e )
        {
            return null;
        }
    }

    public static boolean isContextRequired(Class cls)
    {
        try
        {
            // When introspection fails, the context is treated as required, which leans toward the
            // stricter check.
            return !WTIntrospector.getClassInfo(cls).getOtherSideRole("effContext").isOptional();
        }
        catch (WTIntrospectionException wie)
        {
            return true;
        }
    }

    /**
     * This method returns true if the Eff object is "current", i.e. its
     * deletionReference is null, its key is null, or its key is an
     * objectIdentifier with id < 1.
     *
     * @param eff Subclass of Eff that may be examined to determine if it is
     * currently valid.
     * @return boolean Answers whether the Eff object is "current."
     **/
    public static boolean isCurrent(Eff eff)
    {
        // An Eff counts as current unless its deletion reference points at a real stored object; a
        // null reference, a null key or an id of 0 or below all mean it has not been deleted.
        if( eff.getDeletionReference() == null ||
            eff.getDeletionReference().getKey() == null ||
            ((ObjectIdentifier)eff.getDeletionReference().getKey()).getId()<1 )
            return true;
        else
            return false;
    }

    /**
     * Answers whether the Eff object is "legacy."
     * @param eff The Eff object to check
     * @return boolean True if the Eff object has no valid creation reference
     */
    public static boolean isLegacy(Eff eff) {
        // Same test as isCurrent, applied to the creation reference: an Eff with no real creating
        // object is treated as legacy.
        if (eff.getCreationReference() == null
                || eff.getCreationReference().getKey() == null
                || ((ObjectIdentifier)eff.getCreationReference().getKey()).getId() < 1) {
            return true;
        }
        return false;
    }

    public static boolean equals(Eff eff1, Eff eff2)
    {
      boolean equal=false;
      
      // Classes are compared by name first, so two records of different Eff subclasses are never
      // equal even when their ranges match.
      if(! eff1.getClass().getName().equals(eff2.getClass().getName() ) ) return(equal);
      if( eff1.getRange().getStart().equals(eff2.getRange().getStart() )  )
      {
          // Two open-ended ranges (both ends null) are equal; an open end never equals a closed
          // one. A null start on eff1 throws NullPointerException.
          if( (eff1.getRange().getEnd()==null && eff2.getRange().getEnd()==null )
            ||( eff1.getRange().getEnd()!=null && eff2.getRange().getEnd() !=null &&
                     eff1.getRange().getEnd().equals(eff2.getRange().getEnd() ))
            )
             equal=true;
      }
      return(equal);
    }

    public static WTReference getWTReference(Persistable pers)
    {
      try {
       if(pers==null) return(null);
       
       // Versionable objects are referenced by branch identifier, so the reference follows the
       // version branch rather than this one iteration; other objects are referenced by their
       // object id.
       if(pers instanceof Versionable)
       {
         Versionable ver = (Versionable)pers;
         return VersionReference.newVersionReference(
                 VersionForeignKey.newVersionForeignKey(pers.getClass(), ver.getBranchIdentifier()));
       } else {
         return     ObjectReference.newObjectReference(
                      ObjectIdentifier.newObjectIdentifier(pers.getClass(), pers.getPersistInfo().getObjectIdentifier().getId() ) );
         } 
      } catch (WTException wte){throw new WTRuntimeException( wte );}
    }

    public static WTReference getClonedReference(WTReference ref)
    {
      try{
      if(ref==null)  return(null);

      // The new reference wraps the same key object as the source; the key is reused, not
      // duplicated.
      if (Versionable.class.isAssignableFrom( ref.getReferencedClass() ) )
        return VersionReference.newVersionReference((VersionForeignKey)ref.getKey());
      else
        return ObjectReference.newObjectReference((ObjectIdentifier)ref.getKey());
      } catch (WTException wte){throw new WTRuntimeException( wte );}
    }

    /**
    * <code>makeActiveEff</code> constructs an active <code>Eff</code> object
    * from the supplied <code>PendingEff</code>, copying its context reference and range.
    * @param pendingEffectivity
    *   Instance of a concrete class extending the <code>PendingEff</code> superclass
    * @return
    *   An instance of class <code>Eff</code> of the counterpart type.
    * @exception wt.util.WTException
    *   if invoked with an argument whose type has no active counterpart.
    **/
    public static Eff makeActiveEff(PendingEff pendingEffectivity) throws WTException
    {
      // A null argument fails at once instead of falling through to the unsupported-type error
      // below.
      if(pendingEffectivity==null) throw new NullPointerException();
      Eff active;
      // Pending date, serial and lot effectivities map to WTDatedEffectivity,
      // ProductSerialNumberEffectivity and ProductLotNumberEffectivity; any other PendingEff
      // subtype throws WTException with message key 71.
      if(pendingEffectivity instanceof PendingDateEffectivity)
        active = WTDatedEffectivity.newWTDatedEffectivity();
      else if (pendingEffectivity instanceof PendingSerialNumberEffectivity )
        active = ProductSerialNumberEffectivity.newProductSerialNumberEffectivity();
      else if(pendingEffectivity instanceof PendingLotNumberEffectivity)
        active = ProductLotNumberEffectivity.newProductLotNumberEffectivity();
      else{
        Object[] args = new Object[]{IdentityFactory.getDisplayType(pendingEffectivity)}; 
        throw new WTException(RESOURCE, "71", args);
      }

      try{
      // Only the context reference and the range are carried over; the new active Eff is not
      // persisted here.
      active.setEffContextReference( pendingEffectivity.getEffContextReference() );
      active.setRange( pendingEffectivity.getRange() );
      }catch( WTPropertyVetoException wvte){throw new WTException(wvte);}


      assert active != null;
      return(active);
    }

    /** 
    * @param changeable the changeable object to check
    * @return <code>true</code> if the changeable is an <code>EffManagedVersion</code> that is a valid
    * effectivity target
    **/
    public static boolean isValidEffTarget( Changeable2 changeable )
    {
      if(changeable instanceof EffManagedVersion)
        return isValidEffTarget((EffManagedVersion)changeable);
      else
        return false;
    }

    /** 
    * @param effTarget the version to check
    * @return <code>false</code> for an <code>EPMDocument</code>, otherwise <code>true</code>
    **/
    public static boolean isValidEffTarget( EffManagedVersion effTarget )
    {
      // EPMDocument versions are excluded as effectivity targets; every other EffManagedVersion is
      // accepted.
      if (effTarget instanceof EPMDocument)
        return false;
      else return true;
    }
      
    
  /**
  * @param context
  *   the <code>EffContext</code> that is being queried
  * @return all valid eff form types for the supplied context
  */
  public static Class<? extends EffForm>[] getValidEffForms(EffContext context) 
  {
    return ((ValidEffsDelegate)((ApplicationContextServices)factory.applicationContext).getService(
        factory, context, ValidEffsDelegate.class.getName(), null)).
      getValidEffForms(context);
  }

    /**
    * Returns a reference to the changeable object associated with the supplied
    * <code>EffRecordable</code>.
    * @param effRecordable a <code>ChangeRecord2</code> or <code>ReportedAgainst</code> link
    * @return the associated changeable object reference, or <code>null</code> if none is found
    **/
    static VersionReference getAssociatedChangeableReference(EffRecordable effRecordable)
    {
        if(effRecordable != null) {
            Changeable2 doubly2LinkedChangeable = null;

            if(effRecordable instanceof ChangeRecord2) {
                // A ChangeRecord2 counts only when its changeable is a Changeable2 instance, so a
                // null changeable leaves the result null.
                if(((ChangeRecord2)effRecordable).getChangeable2() instanceof Changeable2)
                    doubly2LinkedChangeable = ((ChangeRecord2)effRecordable).getChangeable2();
            }
            else if(ReportedAgainst.class.isAssignableFrom(effRecordable.getClass()))
                doubly2LinkedChangeable = ((ReportedAgainst)effRecordable).getChangeable2();

            if(doubly2LinkedChangeable != null) {
                try {
                    // The reference is built from the changeable object itself; a WTException here
                    // is wrapped as an unchecked WTRuntimeException.
                    return VersionReference.newVersionReference(doubly2LinkedChangeable);
                }
                catch(WTException wte) {throw new WTRuntimeException(wte);}
            }
            else
                return null;
        }
        else
            return null;
    }


    /**
     * returns the applicationContext associated with this object.
     * @return the applicationContext associated with this Object.
     *
     */
    public ApplicationContext getApplicationContext() {
	return applicationContext;
    }

    /**
     * sets the applicationContext associated with this object.
     * @param applicationContext the applicationContext associated with this Object.
     *
     */
    public void setApplicationContext(ApplicationContext applicationContext)
	throws WTPropertyVetoException{
	this.applicationContext = applicationContext;
	}
	private boolean readVersion_5727352146206780103L(java.io.ObjectInput input, long version, boolean dataStale)
		throws java.io.IOException, ClassNotFoundException
	{
		// The current format holds only the application context, and this reader reports true for
		// needing a blob rewrite even when the version matches.
		applicationContext = (ApplicationContext)input.readObject();
		return true;
	}


    /**
    * @param effRecordable
    *   the effectivity record to examine
    * @return the form class implemented by the class of the supplied instance or by its nearest
    *   <code>EffRecord</code> ancestor, or null if none or more than one applies.
    */
    @SuppressWarnings("unchecked")
    public static Class<EffForm> getEffFormClass(EffRecord effRecordable)
    {
      if(effRecordable==null)
        throw new NullPointerException();

      return getEffFormClass(effRecordable.getClass(), true);
    }

    /**
    * @param cls
    *   the effectivity record class to examine
    * @return the form class implemented by the supplied class or by its nearest
    *   <code>EffRecord</code> ancestor, or null if none or more than one applies.
    */
    @SuppressWarnings("unchecked")
    public static Class<EffForm> getEffFormClass(Class<? extends EffRecord> cls)
    {
      if(cls==null)
        throw new NullPointerException();

      return getEffFormClass(cls, true);
    }

    static Class<EffForm> getEffFormClass(Class<? extends EffRecord> cls, boolean firstTimeThru)
    {
      assert cls != null;

      // Only interfaces declared directly on this class are examined; inherited ones are reached
      // through the superclass recursion below.
      Class<?>[] ix = cls.getInterfaces();
      List<Class<?>> formInterfaces = new ArrayList<Class<?>>(1);
      for(Class<?> c : ix)
      {
        // A form interface is one that extends EffForm but is neither EffForm itself nor an
        // EffRecord type, so record marker interfaces are not mistaken for forms.
        if(EffForm.class.isAssignableFrom(c) &&
                !EffRecord.class.isAssignableFrom(c) && 
                !EffForm.class.equals(c))
        {
          assert !formInterfaces.contains(c);
          formInterfaces.add(c);
        }
      }

      Class<?> form;
      // Exactly one form interface is a match. None means the nearest EffRecord superclass is
      // tried. Two or more means the form is ambiguous and null is returned, without looking
      // further up.
      if(formInterfaces.size()==1)
      {
        form = formInterfaces.get(0);
      }
      else if(formInterfaces.size()==0)
      {
        form = null;
        // The cast is unchecked; isAssignableFrom below stops the recursion once the superclass is
        // no longer an EffRecord.
        Class<? extends EffRecord> superClass = (Class<? extends EffRecord>)cls.getSuperclass();
        if(EffRecord.class.isAssignableFrom(superClass))
          form = getEffFormClass(superClass, false);

        if(form==null && firstTimeThru)
        {
              form = null;
        }
        return (Class<EffForm>)form;
      }
      else
        form = null;

      return (Class<EffForm>)form;
    }

    public static Class getEffClass(PendingEff pending)
    {
      if(pending==null)
        throw new NullPointerException();

      // A formClass of null from an ambiguous or formless record makes the next lookup throw
      // NullPointerException.
      Class<EffForm> formClass = getEffFormClass(pending);
      Class cls = getProductEffClassForPending(formClass);
      return cls;
    }

    public static Class getProductEffClassForPending(Class<EffForm> formClass)
    {
      List<Class<?>> effs = new ArrayList<Class<?>>(1);
      try
      {
        ClassInfo info = WTIntrospector.getClassInfo(Eff.class);
        ClassInfo[] descendents = info.getDescendentInfos();
        for(ClassInfo desc : descendents)
        {
            // Every concrete Eff descendant that implements the form is a candidate, except
            // ProductDateEffectivity, which is never returned.
            if(desc.isConcrete() && formClass.isAssignableFrom(desc.getBusinessClass()))
            {
                // ProductDateEffectivity is never chosen
                if(!desc.getBusinessClass().equals(ProductDateEffectivity.class))
                  effs.add(desc.getBusinessClass());
            }
        }

        Class cls;
        // A unique candidate is returned. With zero or several candidates the result is null, so
        // callers cannot tell "no match" from "ambiguous".
        if(effs.size()==1)
          cls = effs.get(0);
        else if(effs.size() == 0)
          cls=null;
        else
          cls=null;

        return cls;
      }
      catch (WTIntrospectionException winx)
      {
        throw new WTRuntimeException(winx);
      }
    }
    /**
     * Returns the single concrete descendant of the supplied record class that
     * implements the supplied form type, or null if there is not exactly one.
     **/
    static Class getEffClass(Class<? extends EffRecord> pendingEff, Class<? extends EffForm> formType)
    {
      assert pendingEff != null;
      assert formType != null;

      try
      {
        List<Class<?>> effs = new ArrayList<Class<?>>(1);
        // Unlike getProductEffClassForPending, the search covers descendants of the given record
        // class rather than all of Eff.
        ClassInfo info = WTIntrospector.getClassInfo(pendingEff);
        ClassInfo[] descendents = info.getDescendentInfos();
        for(ClassInfo desc : descendents)
        {
            if(desc.isConcrete() && formType.isAssignableFrom(desc.getBusinessClass()))
            {
                // ProductDateEffectivity is never chosen
                if(!desc.getBusinessClass().equals(ProductDateEffectivity.class))
                  effs.add(desc.getBusinessClass());
            }
        }

        Class cls;
        if(effs.size()==1)
          cls = effs.get(0);
        else if(effs.size() == 0)
          cls=null;
        else
          cls=null;

        return cls;
      }
      catch (WTIntrospectionException winx)
      {
        throw new WTRuntimeException(winx);
      }
    }
    /**
     * Returns the version identifier, followed by "-" and the one-off version
     * identifier if the object is a one-off.
     **/
    static String getVersionIdentifier(Versioned value)
    {
      // A null argument throws a localized WTRuntimeException with message key 60 rather than
      // NullPointerException.
      if(value ==null)
        throw new WTRuntimeException(RESOURCE, "60", null);
      String ident = value.getVersionIdentifier().getValue();

      // One-offs get their one-off identifier appended. For example, version A with one-off 2
      // gives "A-2".
      if( (value instanceof OneOffVersioned) &&
            VersionControlHelper.isAOneOff((OneOffVersioned)value))
            ident += "-" + ((OneOffVersioned)value).getOneOffVersionIdentifier().getValue();

      return ident;
    }


    public static CalculatedMSNEffectivityContextDelegate getCalculatedMSNEffectivityContextDelegate()
         throws WTException
     {
        return (CalculatedMSNEffectivityContextDelegate)((ApplicationContextServices)factory.applicationContext).getService(
         factory, null, CalculatedMSNEffectivityContextDelegate.class.getName(), null);
    }

    public static EffContext getCalculatedMSNEffectivityContext( CalculatedEffRecordable cef ) throws WTException
    {
        return getCalculatedMSNEffectivityContextDelegate().getContext(cef);
    }





    private static Collection getAssociatedChangeableReference(WTCollection effRecorableCollection)
                throws WTException
    {
            // Recordables with no associated changeable add a null entry, which is passed to the
            // set as it is.
            WTHashSet changeableCollection = new WTHashSet(100, 2);
            Iterator iter = effRecorableCollection.persistableIterator();
            while(iter.hasNext())
            {
                changeableCollection.add(
                    getAssociatedChangeableReference((EffRecordable)iter.next()));
            }
            return changeableCollection;
    }

    public static void updateContainersForClientEffGroups(Collection<ClientEffGroup> clientEffGroupCol)
                                                 throws WTException
    {
        WTHashSet directEffContextCollection = new WTHashSet(100, 3);
        WTHashSet effectivityRecorableCollection = new WTHashSet(100, 3);
        //Caller should really do the persistable filter
         for (ClientEffGroup clientEffGroup : clientEffGroupCol) {
             WTReference changeReferenceOrNull = clientEffGroup.getChangeableReference();
             // The EffContext reference has priority. Otherwise an EffManagedVersion changeable is
             // used directly, and any other changeable is treated as a recordable and resolved to
             // its changeable in one batch.
             if (!isReferenceNull(clientEffGroup.getEffContextReference())) //first priority is the EffContext
                 directEffContextCollection.add(clientEffGroup.getEffContextReference());
             else if (!isReferenceNull(changeReferenceOrNull)) {
                 if (EffManagedVersion.class.isAssignableFrom(changeReferenceOrNull.getReferencedClass()))
                     directEffContextCollection.add(changeReferenceOrNull);
                 else
                     effectivityRecorableCollection.add(changeReferenceOrNull);
             }
         }

        // resolve the recordables to their changeables
        if(effectivityRecorableCollection.size()>0)
            directEffContextCollection.addAll(getAssociatedChangeableReference(effectivityRecorableCollection));

        //inflate so that getPersistable can return the objects
        directEffContextCollection.inflate();
        effectivityRecorableCollection.inflate();

        //now do the actual work for each of the clientEffGroups
        for (ClientEffGroup clientEffGroup : clientEffGroupCol)
        {
          if (!isReferenceNull(clientEffGroup.getEffContextReference()))
               clientEffGroup.setContainerReference(((WTContained)getPersistable(directEffContextCollection, (WTReference)clientEffGroup.getEffContextReference())).getContainerReference());
          else if (!isReferenceNull(clientEffGroup.getChangeableReference())) {
               WTReference changeReferenceOrNull = clientEffGroup.getChangeableReference();
               if (!EffManagedVersion.class.isAssignableFrom(changeReferenceOrNull.getReferencedClass())) {
                    // If a recordable has no associated changeable, the original reference is
                    // used, which must then be present in directEffContextCollection.
                    WTReference dual = getAssociatedChangeableReference((EffRecordable)getPersistable(effectivityRecorableCollection, changeReferenceOrNull));
                    if (dual != null)
                      changeReferenceOrNull = dual;
                  }
               clientEffGroup.setContainerReference(((WTContained)getPersistable(directEffContextCollection, changeReferenceOrNull)).getContainerReference());
             }
        }

        // Deflating afterwards drops the loaded objects that the inflate above brought in.
        directEffContextCollection.deflate();
        effectivityRecorableCollection.deflate();

    }

    public static void updateContainersForEffGroups(Collection<EffGroup> effGroupCol) throws WTException
    {
         WTHashSet effContextCollection = new WTHashSet(100, 3);
         WTHashSet effectivityRecorableCollection = new WTHashSet(100, 3);
         //caller should really do the persistable filter

         //first collect effContext or reference of target...
         for (EffGroup effGroup : effGroupCol) {
             WTReference target = effGroup.getTargetReference();
             // Same collection scheme as updateContainersForClientEffGroups, using the target
             // reference instead of the changeable reference.
             if (!isReferenceNull(effGroup.getEffContextReference())) { //first priority is EffContext
                 effContextCollection.add(effGroup.getEffContextReference());
                 continue;
               }//we can do with simply a reference to the EffContext

             //otherwise we want the target reference
             else if (!isReferenceNull(target)) {
                 if (EffManagedVersion.class.isAssignableFrom(target.getReferencedClass()))
                     effContextCollection.add(target);//the EffGroup target reference
                 else
                     effectivityRecorableCollection.add(target);//the EffGroup target reference is a recordable
               }
         }
          // resolve the recordables to their changeables
          if(effectivityRecorableCollection.size()>0)
              effContextCollection.addAll(getAssociatedChangeableReference(effectivityRecorableCollection));

         //inflate so that getPersistable can return the objects
         effContextCollection.inflate();
         effectivityRecorableCollection.inflate();

         //now collate for each effGroup in the array
         for (EffGroup effGroup : effGroupCol) {
             if (!isReferenceNull(effGroup.getEffContextReference()))
                 effGroup.setContainerReference(((WTContained)getPersistable(effContextCollection, (WTReference)effGroup.getEffContextReference())).getContainerReference());
             else if (!isReferenceNull(effGroup.getTargetReference())) {
                 WTReference target = effGroup.getTargetReference();
                 if (!EffManagedVersion.class.isAssignableFrom(target.getReferencedClass())) {
                      // if target is not an EffManagedVersion, use the reference of the
                      // changeable associated with the recordable when there is one
                      WTReference tmp = getAssociatedChangeableReference((EffRecordable)getPersistable(effectivityRecorableCollection, target));
                     if (tmp != null)
                       target = tmp;
                   } //if target wasn't an effVersion
                effGroup.setContainerReference(((WTContained)getPersistable(effContextCollection, target)).getContainerReference());
               }
         }
         effContextCollection.deflate();
         effectivityRecorableCollection.deflate();

     }
//------------------------

    public static void updateContainersForAssignments(Collection<EffAssignment> assignArray)
                                                 throws WTException
    {
         WTHashSet effContextCollection = new WTHashSet(100, 3);
          WTHashSet effectivityRecorableCollection = new WTHashSet(100, 3);
         //caller should really do this filter

         //first collect effContext or reference of target...
         for (EffAssignment effAssignment : assignArray) {
             WTReference target = effAssignment.getTargetReference();
             // Same scheme again for assignments; each assignment that has a context or target
             // gets its container reference set from the inflated objects.
             if (!isReferenceNull(effAssignment.getEffContextReference())) { //first priority is EffContext
                 effContextCollection.add(effAssignment.getEffContextReference());
                 continue;
               }//we can do with simply a reference to the EffContext

             //otherwise we want the target reference
             else if (!isReferenceNull(target)) {
                 if (EffManagedVersion.class.isAssignableFrom(target.getReferencedClass()))//a reference to an EffManagedVersion
                     effContextCollection.add(target);//the EffAssignment target reference
                 else
                     effectivityRecorableCollection.add(target);//the EffAssignment target reference is a recordable
               }
         }
          // resolve the recordables to their changeables
          if (effectivityRecorableCollection.size() > 0)
              effContextCollection.addAll(getAssociatedChangeableReference(effectivityRecorableCollection));

         effContextCollection.inflate();
         effectivityRecorableCollection.inflate();

         for (EffAssignment effAssignment : assignArray) {
             if (!isReferenceNull(effAssignment.getEffContextReference()))
                 effAssignment.setContainerReference(((WTContained)getPersistable(effContextCollection, (WTReference)effAssignment.getEffContextReference())).getContainerReference());
             else if (!isReferenceNull(effAssignment.getTargetReference())) {
                 WTReference target = effAssignment.getTargetReference();
                 if (!EffManagedVersion.class.isAssignableFrom(target.getReferencedClass())) {
                     // if target is not an EffManagedVersion, use the reference of the
                     // changeable associated with the recordable when there is one
                      WTReference tmp = getAssociatedChangeableReference((EffRecordable)getPersistable(effectivityRecorableCollection, target));
                     if (tmp != null)
                       target = tmp;
                 } //if target wasn't an effVersion
                 effAssignment.setContainerReference(((WTContained)getPersistable(effContextCollection, target)).getContainerReference());
               }
         }
         effContextCollection.deflate();
         effectivityRecorableCollection.deflate();
     }

    private static Persistable getPersistable(WTCollection setOfPersistables, WTReference pRef)
    {
        Iterator iter = setOfPersistables.referenceIterator();

        while(iter.hasNext())
        {
            final WTReference nextRef = (WTReference)iter.next();
            // A linear scan by reference equality is made on every call, so each lookup costs time
            // in proportion to the size of the collection; null is returned when nothing matches.
            if(nextRef.equals(pRef))
            {
                if(logger.isDebugEnabled())
                {
                    // Under debug logging an uninflated match is reported with a stack dump, since
                    // getObject may then fetch the object separately.
                    boolean inflated = EffHelper.isInflated(nextRef);
                    if(!inflated)
                    {
                        logger.debug("******************************************************************");
                        logger.debug(" The collection had to be inflated before calling this method");
                        java.lang.Thread.dumpStack();
                        logger.debug("******************************************************************");
                    }
                }
                return nextRef.getObject();
            }
        }

        return null;
    }

    public static boolean isInflated(WTReference ref)
    {
        if((ref instanceof ObjectReference && ((ObjectReference)ref).isObjectInflated())
            || (ref instanceof VersionReference && ((VersionReference )ref).isInflated())
            )
            return true;
        else
            return false;
    }

    public static WTContainerRef getContainerRef(ClientEffGroup clientEffGroup)
    {
           WTContainerRef containerRef = (WTContainerRef )clientEffGroup.getContainerReference();
           // The stored container reference is used when set. Otherwise the container is worked
           // out here, one object at a time, which the debug output flags as a missed bulk update.
           if(!isReferenceNull(clientEffGroup.getContainerReference()))
               return containerRef;

           if(logger.isDebugEnabled())
           {
               logger.debug("******************************************************************");
               logger.debug(" getContainerRef for a ClientEffGroup should have set prior by calling updateContainersForClientEffGroups ");
               java.lang.Thread.dumpStack();
               logger.debug("******************************************************************");
           }

           Persistable container = null;
           if (!isReferenceNull(clientEffGroup.getEffContextReference()))
               container = clientEffGroup.getEffContextReference().getObject();
           else if (!isReferenceNull(clientEffGroup.getChangeableReference()))
           {
               WTReference changeRef = clientEffGroup.getChangeableReference();
               Class cls = changeRef.getReferencedClass();
               // For change-record and reported-against links the container is taken from the role
               // B object of the link, not from the link itself.
               if (ChangeRecord2.class.isAssignableFrom(cls) ||
                   ReportedAgainst.class.isAssignableFrom(cls))
                   container = ((VersionToObjectLink)changeRef.getObject()).getRoleBObject();
               else
                   container = changeRef.getObject();
            }

        // An object that is not WTContained, including a null when neither reference is set,
        // throws WTRuntimeException.
        if (container instanceof WTContained)
            return ((WTContained)container).getContainerReference();
        else
            throw new WTRuntimeException("Unable to obtain container reference - target does not implement WTContained. " + container);

    }

    public static WTContainerRef getContainerRef(EffAssignment effAssignment)
    {
       WTContainerRef containerRef = effAssignment.getContainerRef();
       if(!isReferenceNull(effAssignment.getContainerRef()))
           return containerRef;

       if(logger.isDebugEnabled())
       {
           logger.debug("******************************************************************");
           logger.debug(" getContainerRef for a EffAssignment should have set prior by calling updateContainersForAssignments ");
           java.lang.Thread.dumpStack();
           logger.debug("******************************************************************");
       }

       Persistable container = null;
       if(!isReferenceNull(effAssignment.getEffContextReference()))
           container = effAssignment.getEffContextReference().getObject();
       else if(!isReferenceNull(effAssignment.getTargetReference()))
       {
           WTReference targetRef = effAssignment.getTargetReference();
           Class cls = targetRef.getReferencedClass();

           if( ChangeRecord2.class.isAssignableFrom( cls ) ||
               ReportedAgainst.class.isAssignableFrom( cls ) )
               container = ( (VersionToObjectLink)targetRef.getObject() ).getRoleBObject();
           else
               container = targetRef.getObject();
        }

        if(container instanceof WTContained)
            return ((WTContained)container).getContainerReference();
        else
            throw new WTRuntimeException("Unable to obtain container reference - target does not implement WTContained. " + container);
    }

    public static WTContainerRef getContainerRef(EffGroup effGroup)
    {
       WTContainerRef containerRef = effGroup.getContainerReference();
       if(!isReferenceNull(effGroup.getContainerReference()))
           return containerRef;

       if(logger.isDebugEnabled())
       {
           logger.debug("******************************************************************");
           logger.debug(" getContainerRef for a EffGroup should have set prior by calling updateContainersForEffGroups ");
           java.lang.Thread.dumpStack();
           logger.debug("******************************************************************");
       }

       Persistable container = null;
       if(!isReferenceNull(effGroup.getEffContextReference()))
           container = effGroup.getEffContextReference().getObject();
       else if(!isReferenceNull(effGroup.getTargetReference()))
       {
           WTReference targetRef = effGroup.getTargetReference();
           Class cls = targetRef.getReferencedClass();

           if( ChangeRecord2.class.isAssignableFrom( cls ) ||
               ReportedAgainst.class.isAssignableFrom( cls ) )
               container = ( (VersionToObjectLink)targetRef.getObject() ).getRoleBObject();
           else
               container = targetRef.getObject();
        }

        if(container instanceof WTContained)
            return ((WTContained)container).getContainerReference();
        else
            throw new WTRuntimeException("Unable to obtain container reference - target does not implement WTContained. " + container);
    }

    public static boolean isReferenceNull( WTReference ref )
    {
        // A reference counts as null when it, its key, or its key class is missing.
        if ( ( ref == null ) || ( ref.getKey() == null ) || ( ref.getKey().getClass() == null ) )
        {
            return true;
        }
        return false;
    }
    
    public static void refreshCollection(WTCollection collection) throws WTException
    {
    	   RefreshSpec rs = new RefreshSpec();
           try 
           {
    	      // Refresh takes a lock and forces a reload even if objects look current; a veto on
    	      // these settings is only printed and the refresh still runs.
    	      rs.setLock(true);
    	      rs.setForceRefresh(true);
          }catch (WTPropertyVetoException wpve){ wpve.printStackTrace();}
    	CollectionsHelper.manager.refresh(collection,rs);
    }
}
