/*
 * Finds, for a ViewManageable leaf, the owning object that sits on a requested branch given by a
 * view and two variations. The leaf itself counts when it matches; its equivalents from
 * LimitedBomHelper.findAndFilterEquivalent are then searched recursively through objects that
 * share the same master. If that finds nothing, the code walks up the derivedFrom chain instead.
 * When several owners match, the one with the highest version series is returned. Branch carries
 * the three target values through the helper methods, and serialization stores only a version
 * stamp because the delegate holds no instance state.
 */
package wt.esi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.associativity.LimitedBomHelper;
import wt.associativity.NCServerHolder;
import wt.fc.EnumeratedType;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;

public class EquivalenceLinkOwnershipNavigationDelegate implements OwnershipNavigationDelegate, Externalizable {
   private static final String RESOURCE = "wt.esi.esiResource";
   private static final String CLASSNAME = EquivalenceLinkOwnershipNavigationDelegate.class.getName();
   static final long serialVersionUID = 1L;
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
   private static final Logger logger = LogR.getLogger(EquivalenceLinkOwnershipNavigationDelegate.class.getName());

   /**
    * Writes only the version stamp; readExternal must read exactly this one long.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   /**
    * Any stream whose stamp differs from EXTERNALIZATION_VERSION_UID fails with
    * InvalidClassException, so changing the constant makes previously written streams unreadable.
    */
   public void readExternal(ObjectInput input) throws IOException {
      long streamVersion = input.readLong();
      if (streamVersion != EXTERNALIZATION_VERSION_UID) {
         String message = String.format("Local class not compatible: stream classdesc externalizationVersionUID=%d local class externalizationVersionUID=%d", streamVersion, EXTERNALIZATION_VERSION_UID);
         throw new InvalidClassException(CLASSNAME, message);
      }
   }

   /**
    * Passes null for both the holder and the equivalence view filter.
    */
   public ViewManageable navigateToOwner(ViewManageable leaf, View view, Variation1 variation1, Variation2 variation2) throws WTException {
      return this.navigateToOwner(leaf, view, variation1, variation2, (NCServerHolder)null, (View)null);
   }

   public ViewManageable navigateToOwner(ViewManageable leaf, View view, Variation1 variation1, Variation2 variation2, NCServerHolder holder) throws WTException {
      return this.navigateToOwner(leaf, view, variation1, variation2, holder, (View)null);
   }

   /**
    * Returns the owner on the requested branch, or null if neither equivalence links nor the
    * derivedFrom chain reach a match. A null leaf is logged and raised as a WTException with the
    * NULL_ARGUMENT key.
    */
   public ViewManageable navigateToOwner(ViewManageable leaf, View view, Variation1 variation1, Variation2 variation2, NCServerHolder holder, View equivalenceView) throws WTException {
      if (leaf == null) {
         logger.error("The value of \"leaf\" in method navigateToOwner cannot be null");

         Object[] params = new Object[]{"leaf"};
         throw new WTException("wt.esi.esiResource", "NULL_ARGUMENT", params);
      } else {
         EquivalenceLinkOwnershipNavigationDelegate.Branch branch = new EquivalenceLinkOwnershipNavigationDelegate.Branch(view, variation1, variation2);
         WTSet owners = new WTHashSet();
         // Even when the leaf already matches, its equivalents are still collected, so it may
         // compete with them on version series below.
         if (!this.areViewVariationsDifferent(leaf, branch)) {
            owners.add(leaf);
         }

         // A non-null equivalenceView becomes a one-by-one ViewReference array that filters the
         // equivalence query; otherwise the filter stays null.
         ViewReference[][] viewReferences = (ViewReference[][])null;
         if (equivalenceView != null) {
            ViewReference[] views = new ViewReference[]{ViewReference.newViewReference(equivalenceView)};
            if (views.length > 0) {
               viewReferences = new ViewReference[1][views.length];

               for(int i = 0; i < views.length; ++i) {
                  viewReferences[0][i] = views[i];
               }
            }
         }

         LimitedBomHelper bomHelper = new LimitedBomHelper();
         // The query gets a one-element input array, so only results[0] is read; its references
         // are converted to persistables before the cast to ViewManageable.
         QueryResult[] results = LimitedBomHelper.convertObjectReferenceToPersistableQueryResult(bomHelper.findAndFilterEquivalent(new ObjectReference[]{ObjectReference.newObjectReference(leaf)}, holder, (ViewReference[][])null, viewReferences, true, 0, false, false));

         while(results[0].hasMoreElements()) {
            this.collectOwners(owners, leaf, (ViewManageable)results[0].nextElement(), branch, holder);
         }

         // Iterating the set yields ObjectReference entries rather than the objects added, so the
         // single owner is resolved with getObject.
         if (owners.isEmpty()) {
            return this.navigateToOwnerViaDerivedFromLink(leaf, branch);
         } else if (owners.size() == 1) {
            return (ViewManageable)((ObjectReference)owners.iterator().next()).getObject();
         } else {
            // Several owners: keep the one with the highest version series.
            ViewManageable latest = null;
            Iterator iterator = owners.iterator();

            while(iterator.hasNext()) {
               Object next = iterator.next();
               ObjectReference reference = (ObjectReference)next;
               ViewManageable candidate = (ViewManageable)reference.getObject();
               if (latest == null) {
                  latest = candidate;
               } else {
                  VersionIdentifier latestId = VersionControlHelper.getVersionIdentifier((Versioned)latest);
                  VersionIdentifier candidateId = VersionControlHelper.getVersionIdentifier((Versioned)candidate);
                  // Only the series is compared, so an owner at a higher series replaces the
                  // current one; when series are equal, the owner met first during set iteration
                  // is kept.
                  if (latestId.getSeries().lessThan(candidateId.getSeries())) {
                     latest = candidate;
                  }
               }
            }

            return latest;
         }
      }
   }

   /**
    * Compares each of the three values separately. A null request matches only an object with no
    * value there, and a non-null request matches only an equal value. For example, view V with
    * null variations matches an object in V with no variations, but not one in V that has a
    * Variation1 set.
    */
   public boolean areViewVariationsDifferent(ViewManageable manageable, View view, Variation1 variation1, Variation2 variation2) {
      boolean viewDifferent = true;
      View actualView = ViewHelper.getView(manageable);
      if (view == null) {
         viewDifferent = actualView != null;
      } else {
         viewDifferent = actualView != null ? !actualView.equals(view) : true;
      }

      boolean variation1Different = true;
      EnumeratedType actualVariation1 = ViewHelper.getVariation(manageable, Variation1.class);
      if (variation1 == null) {
         variation1Different = actualVariation1 != null;
      } else {
         variation1Different = actualVariation1 != null ? !actualVariation1.equals(variation1) : true;
      }

      boolean variation2Different = true;
      EnumeratedType actualVariation2 = ViewHelper.getVariation(manageable, Variation2.class);
      if (variation2 == null) {
         variation2Different = actualVariation2 != null;
      } else {
         variation2Different = actualVariation2 != null ? !actualVariation2.equals(variation2) : true;
      }

      return viewDifferent || variation1Different || variation2Different;
   }

   /**
    * Steps upstream using the derivedFrom reference from version control; the derivedFrom fallback
    * relies on this overload.
    */
   public ObjectReference navigateUpstream(Iterated iterated) {
      return VersionControlHelper.getDerivedFrom(iterated);
   }

   public ObjectReference navigateUpstream(Iterated iterated, NCServerHolder holder) {
      return this.navigateUpstream(iterated, holder, (View)null);
   }

   /**
    * Returns the first equivalent of iterated, optionally limited to one view; a null or empty
    * result, or a WTException, gives null.
    */
   public ObjectReference navigateUpstream(Iterated iterated, NCServerHolder holder, View view) {
      try {
         ViewReference[][] viewReferences = (ViewReference[][])null;
         if (view != null) {
            ViewReference[] views = new ViewReference[]{ViewReference.newViewReference(view)};
            if (views.length > 0) {
               viewReferences = new ViewReference[1][views.length];

               for(int i = 0; i < views.length; ++i) {
                  viewReferences[0][i] = views[i];
               }
            }
         }

         LimitedBomHelper bomHelper = new LimitedBomHelper();
         QueryResult[] results = bomHelper.findAndFilterEquivalent(new ObjectReference[]{ObjectReference.newObjectReference(iterated)}, holder, (ViewReference[][])null, viewReferences, true, 0, false, false);
         return results == null || results.length <= 0 || !results[0].hasMoreElements() ? null : (ObjectReference)results[0].nextElement();
      } catch (WTException e) {
         return null;
      }
   }

   /**
    * Recurses once per derivedFrom hop and stops at the first object on the branch. It returns
    * null when the chain ends (logged at debug level) or when a referenced object is null or not
    * ViewManageable (logged as an error).
    */
   private ViewManageable navigateToOwnerViaDerivedFromLink(ViewManageable leaf, EquivalenceLinkOwnershipNavigationDelegate.Branch branch) throws WTException {
      if (leaf == null) {
         logger.error("The value of \"leaf\" in method navigateToOwnerViaDerivedFromLink cannot be null");

         Object[] params = new Object[]{"leaf"};
         throw new WTException("wt.esi.esiResource", "NULL_ARGUMENT", params);
      } else if (!this.areViewVariationsDifferent(leaf, branch)) {
         return leaf;
      } else {
         ObjectReference parentRef = this.navigateUpstream(leaf);
         if (parentRef == null) {
            if (logger.isDebugEnabled()) {
               String message = String.format("Could not find derivedFrom for \"leaf\" %s", leaf.toString());
               logger.debug(message);
            }

            return null;
         } else {
            Persistable parent = parentRef.getObject();
            if (parent == null) {
               logger.error("The value of \"parent_p\" should not be null in navigateToOwnerViaDerivedFromLink");
               return null;
            } else if (!(parent instanceof ViewManageable)) {
               logger.error("The value of \"parent_p\" should be ViewManageable");
               return null;
            } else {
               return this.navigateToOwnerViaDerivedFromLink((ViewManageable)parent, branch);
            }
         }
      }
   }

   /**
    * Only an equivalent that shares source's master is considered. If it matches the branch it is
    * added; otherwise its own equivalents are queried without a view filter and checked the same
    * way, with it as the new source.
    */
   private void collectOwners(WTSet owners, ViewManageable source, ViewManageable equivalent, EquivalenceLinkOwnershipNavigationDelegate.Branch branch, NCServerHolder holder) throws WTException {
      if (source.getMaster().equals(equivalent.getMaster())) {
         if (!this.areViewVariationsDifferent(equivalent, branch)) {
            owners.add(equivalent);
         } else {
            LimitedBomHelper bomHelper = new LimitedBomHelper();
            QueryResult[] results = LimitedBomHelper.convertObjectReferenceToPersistableQueryResult(bomHelper.findAndFilterEquivalent(new ObjectReference[]{ObjectReference.newObjectReference(equivalent)}, holder, (ViewReference[][])null, (ViewReference[][])null, true, 0, false, false));

            while(results[0].hasMoreElements()) {
               this.collectOwners(owners, equivalent, (ViewManageable)results[0].nextElement(), branch, holder);
            }

         }
      }
   }

   private boolean areViewVariationsDifferent(ViewManageable manageable, EquivalenceLinkOwnershipNavigationDelegate.Branch branch) {
      return this.areViewVariationsDifferent(manageable, branch.view, branch.variation1, branch.variation2);
   }

   /**
    * Built once per navigateToOwner call; a null field means a matching object must have no value
    * for that dimension.
    */
   private class Branch {
      private View view;
      private Variation1 variation1;
      private Variation2 variation2;

      public Branch(View view, Variation1 variation1, Variation2 variation2) {
         this.view = view;
         this.variation1 = variation1;
         this.variation2 = variation2;
      }
   }
}
