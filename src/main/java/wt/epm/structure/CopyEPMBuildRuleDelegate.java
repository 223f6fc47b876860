package wt.epm.structure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wt.build.BuildServiceEvent;
import wt.enterprise.CopyBinaryLinkDelegate;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildAttribute;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleSequence;
import wt.epm.build.RuleBuildAttributes;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemHelper;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMResource;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.SequencePool;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.preference.PreferenceHelper;
import wt.sandbox.SandboxHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * A delegate class that is responsible for describing a copy
 * operation as applied to EPMBuildRule and EPMDescribeLink links,
 * including the build attributes of the copied build rules.
 */

public class CopyEPMBuildRuleDelegate extends CopyEPMObject implements CopyBinaryLinkDelegate,Externalizable
{
  private static final String RESOURCE = "wt.epm.structure.structureResource";
  private static final String CLASSNAME = CopyEPMBuildRuleDelegate.class.getName();

  /**
   * Default serialization versioning is bypassed by the fixed externalization ID below, which is
   * what readExternal checks.
   */
  static final long serialVersionUID = 1;
  public static final long EXTERNALIZATION_VERSION_UID = -8756367965733121369L;

  private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
  
  public static final String MI_BUILDRULES_KEY = "ModelItemBuildRulesKey";

  private static final String PREFERENCE_CLIENT = "WINDCHILL";
  private static final String ALLOW_MULTIPLE_REP_ASSOCIATIONS =
                              "allow.multiple.rep.associations";

  private static SequencePool epmBuildRuleIDPool = null;

  static {
    try {
      // The pool is created once for the class. A failure here makes the class fail to initialize
      // rather than fail on first copy.
      epmBuildRuleIDPool = new SequencePool(EPMBuildRuleSequence.class);
    } catch(Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Method to externalize this object's data.
   * The output stream determines how the data is externalized.
   *
   * @param output Output stream receiving this object's data.
   * @exception IOException Problem writing to the output stream.
   **/
  public void writeExternal(ObjectOutput output) throws IOException {
    //Default serialization versioning is disabled by embedding a long value
    //with fixed identifier as first item in serialized form
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // The version long must come before the parent's data so that readExternal can check it first.
    super.writeExternal(output);
  }

  /**
   * Read the externalized fields from the object input stream to this object.
   * The input stream determines how the object's data is read.
   *
   * @param input Input stream feeding the object's data.
   * @exception IOException Problem reading from the input stream.
   * @exception ClassNotFoundException A class needed to instantiate the object cannot be located.
   **/
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    //Default serialization versioning is disabled by reading a long value
    //with fixed identifier as first item in serialized form
    long externalizationVersionUID = input.readLong();
    // The stream must begin with the same fixed long that writeExternal writes first. Any other
    // value rejects the stream before the parent state is read.
    if(externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
      super.readExternal(input);
    } else {
      throw new InvalidClassException(CLASSNAME,
          "Local class not compatible:" +
          " stream classdesc externalizationVersionUID=" + externalizationVersionUID +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
  }

  /**
   * This method is not supported. The five-argument copyRelationship
   * method must be used instead.
   *
   * @param	sourceLink		the source link
   * @param	oldNode		the oldNode
   * @param	newNode		the newNode
   * @param	roleName		the role name
   * @return				never returns normally
   * @exception	wt.util.WTException		always thrown
   */

  public BinaryLink copyRelationship(WTObject sourceLink, WTObject oldNode,
            BinaryLink newNode, String roleName)
          throws WTException {
      // This always throws; only the five-argument overload copies links.
      throw new WTException(EPMRESOURCE, EPMResource.COPY_RELATIONSHIP_NOT_SUPPORTED,
        new Object[] {newNode.getClass().getName()});
  }

  /**
   * Copy a relationship of a given link type.  Used by EPMBuildRule
   * and EPMDescribeLink.  When a copied build rule has a modifiable
   * attribute, the build attributes of the original rule are copied
   * onto the new rule as well.
   *
   * @param	linkToCopy		the source document of the link
   * @param	afterObject		the copied document
   * @param	beforeObject	the part of the link
   * @param	link		 	the link that is being copied
   * @param	roleName		the role name
   * @return	the copied link, or null for other link types
   * @exception	wt.util.WTException		wt problems
   * @see       wt.epm.build.EPMBuildRule
   */
  public BinaryLink copyRelationship(WTObject linkToCopy, WTObject afterObject,
            WTObject beforeObject, BinaryLink link, String roleName)
          throws WTException {
    try
    {
      BinaryLink copy = null;
      if( link instanceof EPMBuildRule ) {
        EPMBuildRule temp = (EPMBuildRule) copyGenericLinks( (EPMDocument)
          linkToCopy, (EPMDocument) afterObject, (WTPart) beforeObject, link, roleName,
          "buildSource");
      //==== ATTRIBUTES ::::
        int status_3 = temp.getAttributes(2);
        // The same four-value test as in copyRelationships decides whether attributes are copied.
        int status_4 = temp.getAttributes(4);
        int status_5 = temp.getAttributes(1);
        int status_6 = temp.getAttributes(3);

        if( status_3 == 3 ||
            status_4 == 3 ||
            status_5 == 3 ||
            status_6 == 3 )
        {
          WTHashSet roleBO = new WTHashSet();
          roleBO.add(link);

          // This expands from the source link, so the new attributes copy those of the original
          // rule onto temp.
          NavigateCollectors.Links linkCollector = new NavigateCollectors.Links(new WTHashSet());
          WTSet col_RolAB = (WTSet) EPMSrvStructureHelper.service.expand( new WTHashSet(roleBO),
            RuleBuildAttributes.class, "roleBObject", null, linkCollector);

          WTHashSet attributeSet = new WTHashSet();
          for (Iterator iterator = col_RolAB.persistableIterator();
                iterator.hasNext();){
            RuleBuildAttributes binaryLink = (RuleBuildAttributes) iterator.next();
            EPMBuildAttribute linkAttribute = binaryLink.getBuildAttributes();
            try{
              attributeSet.add( EPMBuildAttribute.newEPMBuildAttribute( temp,
                linkAttribute.getDefinition(),
                linkAttribute.getPublishedOn() ) );
            } catch( WTPropertyVetoException ex ){
              throw new WTException( ex );
            }
          }
          // Nothing is inserted when the source rule has no build attributes.
          if( attributeSet.size() > 0 )
            PersistenceServerHelper.manager.insert(attributeSet);
        }
      //==== :::: ATTRIBUTES
        copy = temp;
      } else if (link instanceof EPMDescribeLink) {
        EPMDescribeLink tempDescribeLink = (EPMDescribeLink) copyGenericLinks(
          (EPMDocument) linkToCopy, (EPMDocument) afterObject,
          (WTPart) beforeObject, link, roleName, "describedBy");
          copy = tempDescribeLink;
      }
      // Null is returned for any link that is neither a build rule nor a describe link.
      return copy;
    }
    catch (WTPropertyVetoException ex)
    {
      throw new WTException(ex);
    }
  }

  /**
   * Copy the set of relationships.
   * Links that have an entry in subAfterArray are copied forward as-is, unless
   * that entry is a working copy document or the rule's model item master no
   * longer exists.  The remaining links are relinked to the new part only when
   * the preference of the container allows multiple representations to be
   * associated to the part; where the located document is checked out or has a
   * sandbox working copy, links to the working copy are created as well.
   * Build attributes of copied rules with modifiable attributes are copied too.
   *
   * @param	linkToCopy		the WTList of source links
   * @param	afterArray		the WTList of objects the copied links are attached to
   * @param	roleName		a List of role names
   * @param	subAfterArray		a WTList of the objects on the other side of the copied links
   * @return	a map from each original build rule to the set of its copies
   * @exception	wt.util.WTException		wt problems
   *
   */
  public WTKeyedMap copyRelationships( WTList linkToCopy, WTList afterArray,
    List roleName, WTList subAfterArray ) throws WTException {
    WTValuedHashMap copies = new WTValuedHashMap();
    WTValuedHashMap wipCopyLinks = new WTValuedHashMap();
    WTHashSet affectedObjects = new WTHashSet();
    if (subAfterArray != null)
    {
      Iterator it = linkToCopy.persistableIterator();
      // Only the copy-forward prefix feeds affectedObjects. With a null subAfterArray the set
      // stays empty, so every relinked link passes the not-affected checks below.
      for (int count = 0; it.hasNext() && count < subAfterArray.size(); count++)
      {
        Persistable obj = (Persistable) it.next();
        if (obj instanceof EPMBuildRule)
        {
          EPMBuildRule temp = (EPMBuildRule) obj;
          affectedObjects.add(temp.getBuildTarget());
          affectedObjects.add(temp.getBuildSource());
        } else if (obj instanceof EPMDescribeLink) {
          EPMDescribeLink temp = (EPMDescribeLink) obj;
          affectedObjects.add(temp.getDescribedBy());
          affectedObjects.add(temp.getDescribes());
        }
      }
    }

    //Check the current set of model item masters
    WTHashSet masters = new WTHashSet();
    // Masters come only from documents in affectedObjects. A forward-copied rule whose master
    // reference has a key that is not among them is skipped later.
    if (affectedObjects.containsInstance(EPMDocument.class)){
      WTKeyedMap fdMap = ModelItemHelper.manager.getModelItems(
        affectedObjects.subCollection(EPMDocument.class, true));
      for(Iterator epmItr = fdMap.wtKeySet().persistableIterator(
              EPMDocument.class, true); epmItr.hasNext(); ){
        EPMDocument doc = (EPMDocument)epmItr.next();
        WTCollection mitemSet = (WTCollection)fdMap.get(doc);
        for(Iterator itr = mitemSet.persistableIterator(
                ModelItem.class, true); itr.hasNext(); ){
          ModelItem mitem = (ModelItem)itr.next();
          masters.add(mitem.getMaster());
        }
      }
    }

    int beforeObjectCount = 0;
    WTCollection linkCopied = new WTHashSet();
    for (Iterator iter = linkToCopy.persistableIterator(); iter.hasNext();) {
      Persistable object = (Persistable) iter.next();
      // The first subAfterArray.size() links, in linkToCopy order, are copied forward and the rest
      // are relinked. With 5 links and 3 entries in subAfterArray, links 0 to 2 are copied forward
      // and links 3 and 4 are relinked with a null beforeObject.
      boolean copyForward = subAfterArray != null && beforeObjectCount < subAfterArray.size();
      boolean allowRepRelinkage = !copyForward;

      //-- determine if the model properties + attributes should be forwarded, too
      Boolean allowForwardingModelProperties = false;
      if( object instanceof EPMBuildRule ) {
        EPMBuildRule temp = (EPMBuildRule) object;

        WTContainerRef ref = ((WTContained)temp.getBuildTarget()).getContainerReference();
        // The preference is read for each rule from the build target's container. For a describe
        // link it is read from the described part's container instead.
        allowForwardingModelProperties = (Boolean)PreferenceHelper.service.getValue(ref,
          ALLOW_MULTIPLE_REP_ASSOCIATIONS, PREFERENCE_CLIENT, null);
      } else if( object instanceof EPMDescribeLink ) {
        EPMDescribeLink describeLink = (EPMDescribeLink) object;
        allowForwardingModelProperties =
          isEPMDescribeLinkCopiedForward(describeLink);
      }

      // afterArray and roleName are read by position, so both must hold at least as many entries
      // as linkToCopy.
      Persistable afterObject = (Persistable) afterArray.getPersistable(beforeObjectCount);
      String roleObject = (String) roleName.get(beforeObjectCount);

      Persistable beforeObject = copyForward ?
        (Persistable) subAfterArray.getPersistable(beforeObjectCount) : null;


      if (object instanceof EPMBuildRule)
      {
        EPMBuildRule temp = (EPMBuildRule) object;
        BinaryLink copy = null;

        WTPart newRef = (WTPart) afterObject;
        WTPart oldRef = (WTPart) temp.getBuildTarget();
        EPMDocument oldDoc = (EPMDocument) temp.getBuildSource();

        // Don't copy a link onto a working copy, nor a link whose model item master no longer exists.
        if (copyForward && ((beforeObject instanceof EPMDocument
                && WorkInProgressHelper.isWorkingCopy((EPMDocument) beforeObject))
                || (temp.getModelItemMasterReference()!= null &&
                        temp.getModelItemMasterReference().getKey() != null  &&
                        !masters.contains(temp.getModelItemMasterReference())))){
          // skipped
        } else if (allowRepRelinkage)
        {
          // A working-copy document linked to a part that is not a working copy yields no relinked
          // copy.
          if (!affectedObjects.contains(oldRef)
              && allowForwardingModelProperties
              && !WorkInProgressHelper.isWorkingCopy(oldRef)
              && WorkInProgressHelper.isWorkingCopy(oldDoc))
          {
            // Links from a working copy document to a part that is not a working copy are not copied.
          } else if (!affectedObjects.contains(oldRef) && allowForwardingModelProperties)
          {
            // set when the new part is in a project while the old part is not
            boolean newPartContextProject = EPMContainerHelper.inProject(newRef)
                && !EPMContainerHelper.inProject(oldRef);
            boolean oldDocContextProject = EPMContainerHelper.inProject(oldDoc);
            // Nothing is relinked when the new part is in a project the old part is not in and the
            // old document is itself in a project.
            if (!(newPartContextProject && oldDocContextProject))
            {
               if ((FolderHelper.inPersonalCabinet(newRef)
                    || (!WorkInProgressHelper.isWorkingCopy(oldDoc)
                         || !WorkInProgressHelper.isWorkingCopy(oldRef))))
               {
                 if (!newPartContextProject)
                 {
                   // When relinking, beforeObject is always null, so the project check is made
                   // against the original build source.
                   if (canCreateLink(newRef, beforeObject != null
                        ? (WTContained) beforeObject : (WTContained) temp.getBuildSource()))
                   {
                     copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, beforeObject);
                     // copies is keyed by the original link and holds one copy per key. A second
                     // copy for the same original therefore goes into wipCopyLinks, because
                     // another put here would replace the first.
                     copies.put(object, copy);
                     linkCopied.add(copy);
                   }
                   EPMDocument doc = null;
                   // This applies only to an original that is checked out and is not itself the
                   // working copy. The working copy gets a link only when the current principal
                   // holds the checkout.
                   if( WorkInProgressHelper.isCheckedOut(oldDoc) &&
                        !WorkInProgressHelper.isWorkingCopy(oldDoc))
                   {
                     doc = (EPMDocument) WorkInProgressHelper.service.workingCopyOf(oldDoc);
                   }

                   if( doc != null )
                   {
                     if( WorkInProgressHelper.isCheckedOut( doc,
                           SessionHelper.manager.getPrincipal() ) )
                     {
                       //-- the located document has been checked out by the current
                       //   user, so the working copy gets a link as well

                       if( canCreateLink(newRef, doc) )
                       {
                         copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, doc);
                         // This is the second copy of the same original, kept apart so it does not
                         // overwrite the entry in copies.
                         wipCopyLinks.put(object, copy);
                         linkCopied.add(copy);
                       }
                     }
                   }
                 } else if (newPartContextProject && !oldDocContextProject)
                 {// link from a document outside the project into a project part
                    // A document from outside the project is linked to its sandbox working copy
                    // when one exists. Otherwise the link falls back to the original side.
                    EPMDocument possibleWCDoc =
                      (EPMDocument) SandboxHelper.service.getWorkingCopyOf(oldDoc);
                    if( possibleWCDoc != null )
                    {
                      // A sandbox working copy exists, so link to it instead.
                      if (canCreateLink(newRef, possibleWCDoc))
                      {
                        copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, possibleWCDoc);
                        copies.put(object, copy);
                        linkCopied.add(copy);

                        // create the link to the working copy of the checked out sandbox document
                        Workable possibleWCForWip = null;
                        if( WorkInProgressHelper.isCheckedOut(possibleWCDoc) )
                        {
                          // The checked-out copy of the sandbox working copy gets its own link
                          // through wipCopyLinks.
                          possibleWCForWip = WorkInProgressHelper.service.workingCopyOf(possibleWCDoc);
                        }
                        if (possibleWCForWip != null)
                        {
                          copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, possibleWCForWip);
                          wipCopyLinks.put(object, copy);
                        }
                      } else {
                        // The sandbox working copy may sit in a different project container. In
                        // that case the original document side is linked instead.
                        copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, beforeObject);
                        copies.put(object, copy);
                        linkCopied.add(copy);
                      }
                    } else { // working copy does not exist
                      copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, beforeObject);
                      copies.put(object, copy);
                      linkCopied.add(copy);
                    }
                  }
               }
            }
          }
        } else {
          // Forward copies are not added to linkCopied, so they raise no build-rule change event.
          if (canCreateLink(newRef, beforeObject != null
              ? (WTContained) beforeObject : (WTContained) temp.getBuildSource()))
          {
            copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, beforeObject);
            copies.put(object, copy);
          }
        }
      } else if (object instanceof EPMDescribeLink)
      {
        EPMDescribeLink temp = (EPMDescribeLink) object;
        BinaryLink copy;
        WTPart newRef = (WTPart) afterObject;
        WTPart oldRef = (WTPart) temp.getDescribes();
        EPMDocument oldDoc = (EPMDocument) temp.getDescribedBy();

        if (allowRepRelinkage)
        {
          if (!affectedObjects.contains(oldRef) && allowForwardingModelProperties)
          {
            // A relinked describe link is copied only when its part is outside the copy-forward
            // set and the preference allows it.
            if (canCreateLink(newRef, beforeObject != null
                ? (WTContained) beforeObject : (WTContained) temp.getRoleBObject()))
            {
              copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, beforeObject);
              copies.put(object, copy);
              linkCopied.add(copy);
            }
          }
        } else {
          if (canCreateLink(newRef, beforeObject != null
              ? (WTContained) beforeObject : (WTContained) temp.getRoleBObject()))
          {
            copy = PersistenceServerHelper.newCopyLink(object, newRef, roleObject, beforeObject);
            copies.put(object, copy);
          }
        }
      }
      // The counter advances once for every link, whether or not it was copied, so it keeps the
      // positional match with afterArray, roleName and subAfterArray.
      beforeObjectCount++;
    }
    WTKeyedHashMap newRuleMap = new WTKeyedHashMap();
    // This map is shared by both ID loops, so the copy in copies and the copy in wipCopyLinks of
    // one original get the same new ID. Two originals that share a unique ID also share the new
    // one.
    HashMap oldBuildRuleIDToNew = new HashMap();
    if (!copies.isEmpty())
    {
      // First, give each copied build rule a new unique ID; copies of the
      // same original rule share one ID.
      for (Iterator it = copies.wtKeySet().persistableIterator(); it.hasNext();)
      {
        Object obj = it.next();
        if (obj instanceof EPMBuildRule)
        {
          EPMBuildRule orig = (EPMBuildRule) obj;
          EPMBuildRule copy = (EPMBuildRule) copies.getPersistable(orig);

          Long uniqueID = (Long) oldBuildRuleIDToNew.get(orig.getUniqueID());
          if (uniqueID == null)
          {
            // A new ID is taken from the pool only on the first sight of an original ID. An
            // original with ID 17 and two copies uses one pool value for both.
            uniqueID = (Long) epmBuildRuleIDPool.next();
            oldBuildRuleIDToNew.put(orig.getUniqueID(), uniqueID);
          }
          try{
            // The ID must be set before copyLink below, since copyLink receives the copies with
            // this ID already in place.
            copy.setUniqueID(uniqueID);
          } catch(WTPropertyVetoException ex){
            throw new WTException(ex);
          }
        }
      }
      // newRuleMap collects the copies of each original from both maps, so one original can map to
      // two copies, the regular one and the working-copy one.
      WTValuedHashMap linkCopies = PersistenceServerHelper.manager.copyLink(copies);
      for (Iterator it = linkCopies.wtKeySet().persistableIterator(); it.hasNext(); )
      {
        Object obj = it.next();
        if (obj instanceof EPMBuildRule)
        {
          EPMBuildRule orig = (EPMBuildRule) obj;
          EPMBuildRule copy = (EPMBuildRule) linkCopies.getPersistable(orig);
          WTHashSet modelRuleSet = (WTHashSet)newRuleMap.get(orig);
          if (modelRuleSet == null) {
            modelRuleSet = new WTHashSet();
            newRuleMap.put(orig, modelRuleSet);
          }
          modelRuleSet.add(copy);
        }
      }
    }
    if (!wipCopyLinks.isEmpty())
    {
      // First, give each copied build rule a new unique ID; copies of the
      // same original rule share one ID.
      for (Iterator it = wipCopyLinks.wtKeySet().persistableIterator(); it.hasNext();)
      {
        Object obj = it.next();
        if (obj instanceof EPMBuildRule)
        {
          EPMBuildRule orig = (EPMBuildRule) obj;
          EPMBuildRule copy = (EPMBuildRule) wipCopyLinks.getPersistable(orig);

          Long uniqueID = (Long) oldBuildRuleIDToNew.get(orig.getUniqueID());
          if (uniqueID == null)
          {
            uniqueID = (Long) epmBuildRuleIDPool.next();
            oldBuildRuleIDToNew.put(orig.getUniqueID(), uniqueID);
          }
          try{
            copy.setUniqueID(uniqueID);
          } catch(WTPropertyVetoException ex){
            throw new WTException(ex);
          }
        }
      }
      WTValuedHashMap linkCopies = PersistenceServerHelper.manager.copyLink(wipCopyLinks);
      for (Iterator it = linkCopies.wtKeySet().persistableIterator(); it.hasNext(); )
      {
        Object obj = it.next();
        if (obj instanceof EPMBuildRule)
        {
          EPMBuildRule orig = (EPMBuildRule) obj;
          EPMBuildRule copy = (EPMBuildRule) linkCopies.getPersistable(orig);
          WTHashSet modelRuleSet = (WTHashSet)newRuleMap.get(orig);
          if (modelRuleSet == null) {
            modelRuleSet = new WTHashSet();
            newRuleMap.put(orig, modelRuleSet);
          }
          modelRuleSet.add(copy);
        }
      }
    }
    //=== Now walk the rules to detect if there are any modifiable attributes.
    WTHashSet modifiableAttrRules = new WTHashSet();
    // An original is marked once when any of its copies has one of the four attribute values equal
    // to 3. The break stops the scan at the first such copy.
    for(Iterator itr = newRuleMap.wtKeySet().persistableIterator(
        EPMBuildRule.class, true); itr.hasNext(); ){
      EPMBuildRule orig = (EPMBuildRule)itr.next();
      WTHashSet modelRuleSet = (WTHashSet)newRuleMap.get(orig);
      for(Iterator itr1 = modelRuleSet.persistableIterator(); itr1.hasNext(); ){
        EPMBuildRule temp = (EPMBuildRule)itr1.next();
        int status_3 = temp.getAttributes(2);
        int status_4 = temp.getAttributes(4);
        int status_5 = temp.getAttributes(1);
        int status_6 = temp.getAttributes(3);

        if( status_3 == 3 ||
            status_4 == 3 ||
            status_5 == 3 ||
            status_6 == 3 )
        {
          modifiableAttrRules.add(orig);
          break;
        }
      }
    }
    if (modifiableAttrRules.size() > 0){
      //=== ATTRIBUTES :::::::::::::::::::
      NavigateCollectors.Links linkCollector =
        new NavigateCollectors.Links( new WTKeyedHashMap(), false);
      // This expands the originals, not the copies, so the result is keyed by original rule and
      // holds its RuleBuildAttributes links.
      WTKeyedHashMap col_RolAB = (WTKeyedHashMap)
        EPMSrvStructureHelper.service.expand( new WTHashSet(modifiableAttrRules),
        RuleBuildAttributes.class, "roleBObject", null, linkCollector);

      WTHashSet attributeSet= new WTHashSet();
      for (Iterator iterator = col_RolAB.wtKeySet().persistableIterator(); iterator.hasNext();){
        EPMBuildRule orig = (EPMBuildRule) iterator.next();
        WTHashSet buildAttributes = (WTHashSet)col_RolAB.get(orig);

        WTHashSet modelCopySet = (WTHashSet)newRuleMap.get(orig);
        for(Iterator iterator1 = modelCopySet.persistableIterator(); iterator1.hasNext(); ){
          EPMBuildRule modelCopy = (EPMBuildRule)iterator1.next();
          // Every attribute of the original is re-created on every copy. Two attributes and two
          // copies give four new attributes.
          for( Iterator iterator2 = buildAttributes.persistableIterator(); iterator2.hasNext(); )
          {
            RuleBuildAttributes binaryLink = (RuleBuildAttributes) iterator2.next();
            EPMBuildAttribute linkAttribute = binaryLink.getBuildAttributes();
            try{
              attributeSet.add(EPMBuildAttribute.newEPMBuildAttribute( modelCopy,
                linkAttribute.getDefinition(), linkAttribute.getPublishedOn() ) );
            } catch( WTPropertyVetoException ex ){
              throw new WTException( ex );
            }
          }
        }
      }
      // The insert is skipped when no original rule had any attribute.
      if(attributeSet.size()>0)
        PersistenceServerHelper.manager.insert(attributeSet);
      //==== ATTRIBUTES :::::::::::::::::::
    }
    WTKeyedMap objectRolesMap = null;
    objectRolesMap = new WTKeyedHashMap();
    // Only relinked copies, including working-copy links from the checkout branch, are announced.
    // Forward copies are left out.
    cacheRolesFromBinaryLinks(linkCopied, objectRolesMap);
    if (!objectRolesMap.isEmpty())
    {
      // The event is dispatched only after all copies and attributes have been inserted.
      dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE",
          objectRolesMap.wtKeySet(), null, objectRolesMap);
    }
    return newRuleMap;
  }

  /** Check to see if the EPMDescribeLink should be copied forward, based on the
      preference of the described part's container.
   **/
  protected boolean isEPMDescribeLinkCopiedForward(EPMDescribeLink describeLink)
    throws  WTException{
    // The preference is read from the container of the described part.
    WTPart newRef = describeLink.getDescribes();
    WTContainerRef ref = newRef.getContainerReference();
    return ((Boolean)PreferenceHelper.service.getValue(ref,
      ALLOW_MULTIPLE_REP_ASSOCIATIONS, PREFERENCE_CLIENT, null)).booleanValue();
  }

 /**
  * Fill the given map with the roles of the given links: each part-side role
  * object is mapped to the collection of document-side role objects linked to it.
  */
  private void cacheRolesFromBinaryLinks(WTCollection binaryLinks, WTKeyedMap binaryLinkRoles) throws WTException {
    Iterator iter = binaryLinks.persistableIterator();
    while (iter.hasNext())
    {
      BinaryLink binaryLink = (BinaryLink) iter.next();
      //Process BinaryLinks, caching roles in BinaryLinkRoles map
      Persistable roleBObject = null;
      Persistable roleAObject = null;
      // Describe links keep role A as the key. All other links swap roles so that the part-side
      // object becomes the key in both cases.
      if (binaryLink instanceof EPMDescribeLink)
      {
        roleBObject = binaryLink.getRoleBObject();
        roleAObject = binaryLink.getRoleAObject();
      } else {
        roleBObject = binaryLink.getRoleAObject();
        roleAObject = binaryLink.getRoleBObject();
      }
      WTCollection linkRoles = (WTCollection) binaryLinkRoles.get(roleAObject);
      if (linkRoles == null)
      {
        linkRoles = new WTHashSet();
      }
      // The set is mutated in place and stored only on first sight of the key. Repeated role pairs
      // collapse because the value is a hash set.
      linkRoles.add(roleBObject);
      if (!binaryLinkRoles.containsKey(roleAObject))
      {
        binaryLinkRoles.put(roleAObject, linkRoles);
      }
    }
  }

  private void dispatchBuildServiceEvent(String eventKey, WTCollection theObjs,
      ConfigSpec viewSpec, WTKeyedMap binaryLinkRoles) throws WTException {
    // The event key is derived from the event name through generateEventKey.
    ManagerServiceFactory.getDefault().dispatchVetoableEvent(
	new BuildServiceEvent(eventKey, theObjs, viewSpec, binaryLinkRoles),
		BuildServiceEvent.generateEventKey(eventKey));
  }

  private boolean canCreateLink(WTContained container1, WTContained container2) throws WTException {
      boolean bothInProject = (EPMContainerHelper.inProject(container1) &&
                EPMContainerHelper.inProject(container2));
      boolean canCreate = true;
      // Links are restricted only when both ends are in projects. Then both must share one
      // container, and any other mix is allowed.
      if (bothInProject) {
          canCreate = EPMContainerHelper.inSameContainer(container1, container2);
      }
      return canCreate;
  }

}
