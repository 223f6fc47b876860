/*
 * Builds the member-link structure of image CAD documents from the structure of their source
 * documents inside a workspace, and carries source attributes, build rules and build histories
 * over to the images. The public buildImages validates every image/source pair, then, inside one
 * transaction, checks out images, reads the links of both sides through getMemberLinks, pairs
 * source and image links by unique ND id in matchLinks, and finds in getImagesFromStructure which
 * images of each source child are already used by the image parent. Each source link then leads to
 * a new target link, an in-place update, an annotation, or a recorded problem. Problems are raised
 * as conflict exceptions; some can be resolved per document, by skipping it or by continuing
 * without updating placement. A second public getImagesFromStructure groups plain link collections
 * by parent and runs the same matching.
 */
package wt.epm.util;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Matrix4d;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictServerHelper;
import wt.conflict.MessageServerHelper;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.annotation.EPMAnnotationHelper;
import wt.epm.annotation.EPMClientAnnotationHelper;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.annotation.EPMStructureAnnotationAnnotatableLink;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.epm.attributes.EPMAttributeHelper;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.structure.Transform;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMCacheTransactionListener;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.sandbox.SandboxConfigSpec;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessage;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Holds only static members, so every call works on its own local maps and shares nothing but the
 * constants declared below.
 */
public class CADStructureBuildUtility
{
    /**
     * Resource bundle name passed with every WTMessage key built in this class, so each error,
     * conflict or warning text is looked up in one bundle.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /**
     * Each debug and trace call below is guarded by isDebugEnabled or isTraceEnabled, so the
     * string concatenation of large collections happens only when that level is on.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(CADStructureBuildUtility.class);

    /**
     * Per-element tolerance handed to Matrix4d.epsilonEquals in hasTransformChanged; for example
     * translations of 10.0 and 10.0000005 differ by 5e-7, which is below 1e-6, so the placement
     * counts as unchanged.
     */
    private static final double EPSILON = 0.000001;

    /**
     * Identity matrix used wherever a member link has no transform, both when a placement is
     * copied onto a target link and when two placements are compared.
     */
    private static final Matrix4d DEFAULT_MATRIX_4D;
    /**
     * A new Matrix4d starts as all zeros, so setIdentity is required; without it, links lacking a
     * transform would be placed and compared against a zero matrix instead of the identity.
     */
    static
    {
        DEFAULT_MATRIX_4D = new Matrix4d();
        DEFAULT_MATRIX_4D.setIdentity();
    }

    /**
     * <p>Builds the structure of each image (key of {@code sourceByTarget}) from the structure of its source (value).
     * Images are checked out where needed, member links of the image structure are created, updated or annotated for
     * removal, attributes are published from the sources, and build rules and histories are updated.</p>
     * 
     * <p>Validation failures abort the entire call; everything runs in a single transaction.</p>
     * 
     * @return the target member links per image parent
     * @throws WTException
     *             if validation fails or conflicts are found
     */
    public static WTKeyedHashMap buildImages(WTValuedMap sourceByTarget, EPMWorkspace workspace, ConfigSpec spec,
            ImageFilter filter) throws WTException
    {
        // Trace entry logging only; the map is printed in full, which is why it sits behind the
        // level check.
        if (logger.isTraceEnabled())
        {
            logger.trace("Entering buildImages with target2Source = " + sourceByTarget + ", workspace = " + workspace);
        }

        // An empty map returns an empty result before any refresh, validation, checkout or
        // transaction takes place, so nothing is written.
        if (sourceByTarget.isEmpty())
        {
            return new WTKeyedHashMap();
        }

        // Refresh everything so we start with a clean slate:
        CollectionsHelper.manager.refresh(sourceByTarget.wtKeySet());
        // Sources are refreshed as well as images because their links, attributes and masters are
        // read later and must reflect the stored state, not stale copies held by the caller.
        CollectionsHelper.manager.refresh(sourceByTarget.wtValues());

        // A separate map is used so that swapping checked-out working copies in as keys, a few
        // lines below, changes this map and not the caller's sourceByTarget.
        WTValuedMap targetToSource = new WTValuedHashMap(sourceByTarget);

        // Validate sources and images:
        validateSourcesAndImages(targetToSource, workspace);

        // Maps each image parent to the set of its target member links; it is filled only near the
        // end, after all links have been created, updated or reused.
        WTKeyedHashMap result = new WTKeyedHashMap();

        // The entire thing could easily blow up with an exception. To avoid saving in
        // an inconsistent state, the entire thing runs in a transaction which is
        // automatically rolled back unless explicitely committed at the very end.
        Transaction transaction = null;

        try
        {
            // The transaction starts after validation, so validation failures never open it;
            // transaction is set back to null right after commit so the finally block can tell
            // success from failure.
            transaction = new Transaction();
            transaction.start();

            // Collects the working copies created by this call's checkout; at the end only these
            // are reported to the cache transaction listener as modified images.
            WTHashSet checkedOutImages = new WTHashSet();

            // check out the images and replace them in target2Source map for checked-out images
            WTValuedMap checkedOutMap = checkOutImages(targetToSource.wtKeySet(), workspace);
            // Each checked-out image is replaced as a key by its working copy, keeping the same
            // source; for example an entry A.1 to S becomes A' to S, so every later step reads and
            // writes links on the editable working copy. Images that were not checked out keep
            // their original entry.
            Iterator checkedOutIterator = checkedOutMap.wtKeySet().persistableIterator();
            while (checkedOutIterator.hasNext())
            {
                EPMDocument checkedOutOldVersion = (EPMDocument) checkedOutIterator.next();
                EPMDocument checkedOutNewVersion = (EPMDocument) checkedOutMap
                        .getPersistable(checkedOutOldVersion);
                EPMDocument source = (EPMDocument) targetToSource.getPersistable(checkedOutOldVersion);
                targetToSource.remove(checkedOutOldVersion);
                targetToSource.put(checkedOutNewVersion, source);
                checkedOutImages.add(checkedOutNewVersion);
            }

            // Must run after checkout so target links are read from the working copies. The
            // returned array holds at index 0 source parent to links, at index 1 target parent to
            // links, and at index 2 child master to the child iteration resolved by the config
            // spec or the workspace fallback.
            WTKeyedMap[] roleA2LinksMapReturn = getMemberLinks(workspace, targetToSource, spec);
            WTKeyedHashMap sourceRoleA2Links = (WTKeyedHashMap) roleA2LinksMapReturn[0];

            WTKeyedHashMap targetRoleA2Links = (WTKeyedHashMap) roleA2LinksMapReturn[1];

            WTValuedHashMap roleB2MasterMap = (WTValuedHashMap) roleA2LinksMapReturn[2];

            // query the image masters for all source children up front
            getAllImages(sourceRoleA2Links, roleB2MasterMap, filter);
            // Annotations already attached to the target links, keyed by link; they decide below
            // whether a matched link is updated, constrained or reused.
            WTKeyedMap targetStructureAnnotations = getTargetStructureAnnotations(targetRoleA2Links);

            // Source link to target link pairs that carry the same unique ND id under a
            // corresponding source parent and image parent; a source link absent from this map
            // gets a new target link if an image is found.
            WTValuedMap matchingLinks = matchLinks(sourceRoleA2Links, targetRoleA2Links,
                    targetToSource, roleB2MasterMap, targetStructureAnnotations, filter);

            // Nested map: source parent to (source child iteration to a list of image masters
            // already used by the image parent). It lets a new link reuse an image that already
            // sits in the image structure instead of picking another image of the same child.
            WTKeyedMap imagesInStructureByHolderAndChild = getImagesFromStructure(sourceRoleA2Links,
                    targetRoleA2Links, targetToSource, roleB2MasterMap, targetStructureAnnotations, matchingLinks,
                    filter);

            if (logger.isDebugEnabled())
            {
                logger.debug("creating target structure");
            }

            // Every source link that ended up with a target link, new or existing; it drives the
            // refresh, attribute publishing and the returned map. Source links whose child has no
            // image are never added.
            WTValuedHashMap source2TargetLinks = new WTValuedHashMap();
            // Annotations grouped by type and handed to processAnnotationsByCategory in one call,
            // only after every conflict check has passed, so nothing is annotated when the build
            // aborts.
            Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> annotations = new HashMap<EPMStructureAnnotationType, Collection<EPMMemberLink>>();
            // Existing target links changed in place whose change needs no new annotation; they
            // are saved in one call further down.
            WTHashSet constraintLinks = new WTHashSet();
            // Target link to source link for links whose placement differs from the source while
            // the target link is not fixed; their placement cannot be updated, so
            // updateConstrainedLinks raises a conflict for them unless the parent carries the
            // continue resolution.
            WTValuedHashMap constrainedLinks = new WTValuedHashMap();
            // Target link to an array holding the source link and the source child document; the
            // annotations on these links are aborted and the link is processed again as if freshly
            // matched.
            WTKeyedHashMap reuseLinks = new WTKeyedHashMap();
            // Image parent to the masters used by matched target links that are not among the
            // images of the corresponding source child; any entry leads to a non-overrideable
            // conflict.
            WTKeyedHashMap parentToMissingImages = new WTKeyedHashMap();
            // Source parent to every child of it, filled only when none of that parent's source
            // links got a target link; any entry aborts the build with a plain WTException.
            WTKeyedHashMap unmatchedParentToChildren = new WTKeyedHashMap();
            // Source parent to children for which the filter yields no image; handled by
            // validateToContinueWithOutImages, whose conflict a per-document skip resolution can
            // waive.
            WTKeyedHashMap parenttoUnreplacedChilds = new WTKeyedHashMap();
            Iterator authoringDocuments = targetToSource.wtKeySet().persistableIterator(EPMDocument.class,
                    true);

            while (authoringDocuments.hasNext())
            {
                EPMDocument targetParentDoc = (EPMDocument) authoringDocuments.next();
                EPMDocument sourceParentDoc = (EPMDocument) targetToSource.getPersistable(targetParentDoc);

                if (logger.isDebugEnabled())
                {
                    logger.debug(
                            "processing sourceParent " + sourceParentDoc + " and targetParent = " + targetParentDoc);
                }

                // A parent without source links has no entry; an empty set keeps the loops below
                // uniform and skips link processing for it.
                WTHashSet linksForSource = sourceRoleA2Links.containsKey(sourceParentDoc)
                        ? (WTHashSet) sourceRoleA2Links.get(sourceParentDoc) : new WTHashSet();

                // This is the same set object held in targetRoleA2Links, not a copy when present;
                // matched links are removed from it below, so whatever stays afterwards are target
                // links with no usable source counterpart, and they get REMOVE annotations.
                WTHashSet linksForTarget = targetRoleA2Links.containsKey(targetParentDoc)
                        ? (WTHashSet) targetRoleA2Links.get(targetParentDoc) : new WTHashSet();

                if (logger.isDebugEnabled())
                {
                    logger.debug("linksForSource = " + linksForSource + " linksForTarget = " + linksForTarget);
                }
                Iterator sourceLinks = linksForSource.persistableIterator();

                while (sourceLinks.hasNext())
                {
                    EPMMemberLink sourceMemberLink = (EPMMemberLink) sourceLinks.next();
                    // The used master is turned into the child iteration chosen in getMemberLinks,
                    // so image lookups work on a document iteration rather than on the master.
                    EPMDocument sourceChildDoc = (EPMDocument) roleB2MasterMap
                            .getPersistable(sourceMemberLink.getUses());

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("sourceMemberLink = " + sourceMemberLink + " uniqueNDId = "
                                + sourceMemberLink.getUniqueNDId() + " sourceChildDoc = " + sourceChildDoc);
                    }

                    EPMMemberLink targetMemberLink = (EPMMemberLink) matchingLinks.getPersistable(sourceMemberLink);

                    // No target link carries this source link's unique ND id, so a new link is
                    // built under the image parent, provided an image of the child can be found.
                    if (targetMemberLink == null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(
                                    "Creating a new memberlink since no matching member link found in image structure.");
                        }
                        EPMDocumentMaster targetChildDocMaster = null;
                        WTKeyedMap imagesInStructureForChilds = (WTKeyedMap) imagesInStructureByHolderAndChild
                                .get(sourceParentDoc);

                        if (logger.isDebugEnabled())
                        {
                            logger.debug("imagesInStructureForChilds = " + imagesInStructureForChilds);
                        }
                        // An image already used by the image parent for this child is preferred,
                        // taking the first entry of its list; for example if the child's images
                        // are I1 and I2 and the image parent already uses I2, the new link also
                        // uses I2.
                        if (imagesInStructureForChilds != null && (!imagesInStructureForChilds.isEmpty()))
                        {
                            WTArrayList imagesInStructureForChilds1 = (WTArrayList) imagesInStructureForChilds
                                    .get(sourceChildDoc);
                            if (imagesInStructureForChilds1 != null && (!imagesInStructureForChilds1.isEmpty()))
                            {
                                targetChildDocMaster = (EPMDocumentMaster) imagesInStructureForChilds1
                                        .getPersistable(0);
                            }
                        }

                        if (logger.isDebugEnabled())
                        {
                            logger.debug("targetChildDocMaster = " + targetChildDocMaster);
                        }
                        // Falls back to the first image master the filter yields for the child;
                        // getImage returns null when the filter yields none.
                        if (targetChildDocMaster == null)
                        {
                            targetChildDocMaster = getImage(filter, sourceChildDoc);
                        }

                        if (logger.isDebugEnabled())
                        {
                            logger.debug("targetChildDocMaster = " + targetChildDocMaster);
                        }
                        if (targetChildDocMaster != null)
                        {
                            // The new link copies the source link's properties, including its
                            // unique ND id, and is queued for an ADD_PACKAGED or ADD_UNPLACED
                            // annotation depending on its transform.
                            targetMemberLink = createTargetMemberLink(targetParentDoc, targetChildDocMaster,
                                    sourceMemberLink);
                            addAddAnnotation(annotations, targetMemberLink);
                        }
                        else
                        {
                            // No image exists for this child, so no link is created; the child is
                            // remembered under its source parent for the no-image conflict raised
                            // after the loop.
                            WTHashSet unmatchedChildrens = (WTHashSet) parenttoUnreplacedChilds
                                    .get(sourceParentDoc);
                            if (unmatchedChildrens == null)
                            {
                                unmatchedChildrens = new WTHashSet();
                                parenttoUnreplacedChilds.put(sourceParentDoc, unmatchedChildrens);
                            }
                            unmatchedChildrens.add(sourceChildDoc);
                        }
                    }
                    else
                    {
                        // A matching target link exists; all images of the source child are
                        // fetched to check that the link still points at one of them.
                        WTList imagesForChild = getImages(filter, sourceChildDoc);

                        // With no image at all, the matched target link is left in linksForTarget,
                        // so it receives a REMOVE annotation later, and continue skips recording
                        // it in source2TargetLinks; the child is also recorded for the no-image
                        // conflict.
                        if (imagesForChild.isEmpty())
                        {
                            WTHashSet unmatchedChildrens = (WTHashSet) parenttoUnreplacedChilds
                                    .get(sourceParentDoc);
                            if (unmatchedChildrens == null)
                            {
                                unmatchedChildrens = new WTHashSet();
                                parenttoUnreplacedChilds.put(sourceParentDoc, unmatchedChildrens);
                            }
                            unmatchedChildrens.add(sourceChildDoc);
                            continue;
                        }
                        else
                        {

                            // matching member link of sourcemember link exist in image structure
                            linksForTarget.remove(targetMemberLink);

                            if (logger.isDebugEnabled())
                            {
                                logger.debug("matching memberlink for sourceMemberLink found. targetMemberLink = "
                                        + targetMemberLink);
                            }
                            // The target link counts as correct only when it uses one of the
                            // child's images; for example a source child C with images I1 and I2
                            // but a target link using X puts X into parentToMissingImages for this
                            // image parent.
                            if (imagesForChild.contains(targetMemberLink.getUses()))
                            {
                                // A target link that already carries a pending annotation is
                                // handled according to that annotation's type, fixed flag and
                                // placement change.
                                if (isAnnotated(targetMemberLink, targetStructureAnnotations))
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug("targetMemberLink is annotated");
                                    }
                                    WTCollection wtCollectionOfExistingAnnotations = (WTCollection) targetStructureAnnotations
                                            .get(targetMemberLink);
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug("no of annotations = " + wtCollectionOfExistingAnnotations.size());
                                    }
                                    // Exactly one annotation is inspected by type; a link with two
                                    // or more annotations goes straight to reuseLinks, where all
                                    // its annotations are aborted.
                                    if (wtCollectionOfExistingAnnotations.size() == 1)
                                    {
                                        EPMStructureAnnotation existingAnnotation = (EPMStructureAnnotation) wtCollectionOfExistingAnnotations
                                                .persistableIterator().next();
                                        EPMStructureAnnotationType existingAnnotationType = existingAnnotation
                                                .getAnnotationType();
                                        boolean transformChanged = hasTransformChanged(sourceMemberLink,
                                                targetMemberLink);

                                        if (logger.isDebugEnabled())
                                        {
                                            logger.debug("existingAnnotation = " + existingAnnotation + " fixed = "
                                                    + targetMemberLink.isFixed() + " hasTransformChanged = "
                                                    + transformChanged);
                                        }
                                        // Not fixed, placement changed and a pending ADD_PACKAGED,
                                        // UPDATE_PACKAGED or ADD_UNPLACED annotation: the
                                        // placement cannot be written on a link that is not fixed,
                                        // so the link joins constrainedLinks.
                                        if (targetMemberLink.isFixed() != true && transformChanged
                                                && (existingAnnotationType
                                                        .equals(EPMStructureAnnotationType
                                                                .toEPMStructureAnnotationType("ADD_PACKAGED"))
                                                        || existingAnnotationType
                                                                .equals(EPMStructureAnnotationType
                                                                        .toEPMStructureAnnotationType(
                                                                                "UPDATE_PACKAGED"))
                                                        || existingAnnotationType.equals(
                                                                EPMStructureAnnotationType
                                                                        .toEPMStructureAnnotationType("ADD_UNPLACED"))))
                                        {
                                            constrainedLinks.put(targetMemberLink, sourceMemberLink);

                                            if (logger.isDebugEnabled())
                                            {
                                                logger.debug("targetMemberLink is constrained");
                                            }
                                        }
                                        else
                                        {
                                            // Fixed, placement changed and a pending ADD_UNPLACED
                                            // annotation: the link takes the source placement and,
                                            // when anything changed, gets an UPDATE_PACKAGED
                                            // annotation as well.
                                            if (targetMemberLink.isFixed() == true && transformChanged
                                                    && existingAnnotationType.equals(EPMStructureAnnotationType
                                                            .toEPMStructureAnnotationType("ADD_UNPLACED")))
                                            {
                                                if (updateTargetMemberLink(sourceMemberLink, targetMemberLink, false))
                                                {
                                                    addUpdateAnnotation(annotations, targetMemberLink);
                                                }
                                            }
                                            else if (targetMemberLink.isFixed() == true && transformChanged
                                                    && (existingAnnotationType
                                                            .equals(EPMStructureAnnotationType
                                                                    .toEPMStructureAnnotationType("ADD_PACKAGED"))
                                                            || existingAnnotationType.equals(
                                                                    EPMStructureAnnotationType
                                                                            .toEPMStructureAnnotationType(
                                                                                    "UPDATE_PACKAGED"))))
                                            {
                                                // Fixed, placement changed and a pending
                                                // ADD_PACKAGED or UPDATE_PACKAGED annotation:
                                                // placement and properties are written in place and
                                                // the link is saved through constraintLinks, leaving
                                                // the existing annotation untouched.
                                                if (updateTargetMemberLink(sourceMemberLink, targetMemberLink, false))
                                                {
                                                    if (logger.isDebugEnabled())
                                                    {
                                                        logger.debug(
                                                                "updating targetMemberLink without modifying existing add annoation");
                                                    }

                                                    constraintLinks.add(targetMemberLink);
                                                }
                                            }
                                            else if (transformChanged == false
                                                    && (existingAnnotationType
                                                            .equals(EPMStructureAnnotationType
                                                                    .toEPMStructureAnnotationType("ADD_PACKAGED"))
                                                            || existingAnnotationType.equals(
                                                                    EPMStructureAnnotationType
                                                                            .toEPMStructureAnnotationType(
                                                                                    "UPDATE_PACKAGED"))
                                                            || existingAnnotationType.equals(
                                                                    EPMStructureAnnotationType
                                                                            .toEPMStructureAnnotationType("ADD_UNPLACED"))))
                                            {
                                                // Placement unchanged with one of the three pending
                                                // annotation types: only required flag and name can
                                                // differ, so the link is saved directly when
                                                // updateTargetMemberLink reports a change, and the
                                                // annotation is kept.
                                                if (updateTargetMemberLink(sourceMemberLink, targetMemberLink, false))
                                                {
                                                    if (logger.isDebugEnabled())
                                                    {
                                                        logger.debug(
                                                                "updating targetMemberLink attributes without modifying existing add annoation");
                                                    }

                                                    constraintLinks.add(targetMemberLink);
                                                }
                                            }
                                            else
                                            {
                                                if (logger.isDebugEnabled())
                                                {
                                                    logger.debug(
                                                            "abort existing annotation on targetMemberLink and reuse the link.");
                                                }

                                                // Reached only when the single annotation's type is
                                                // none of ADD_PACKAGED, UPDATE_PACKAGED and
                                                // ADD_UNPLACED; the annotation is aborted later and
                                                // the link re-evaluated in
                                                // abortAnnotationAndReuseLink.
                                                reuseLinks.put(targetMemberLink,
                                                        new Object[]
                                                                { sourceMemberLink, sourceChildDoc });
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (logger.isDebugEnabled())
                                        {
                                            logger.debug(
                                                    "abort existing annotation on targetMemberLink and reuse the link.");
                                        }

                                        // Links with several annotations are reused too;
                                        // abortAnnotationAndReuseLink aborts all annotations on
                                        // every link in reuseLinks in one call.
                                        reuseLinks.put(targetMemberLink,
                                                new Object[]
                                                        { sourceMemberLink, sourceChildDoc });
                                    }
                                }
                                else
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug("targetMemberLink is NOT annotated");
                                    }

                                    // Without annotations the rule is: not fixed with a changed
                                    // placement becomes constrained, fixed with a changed
                                    // placement is updated and annotated UPDATE_PACKAGED, and an
                                    // unchanged placement only has its properties updated and
                                    // saved.
                                    boolean transformChanged = hasTransformChanged(sourceMemberLink, targetMemberLink);

                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug("fixed = " + targetMemberLink.isFixed()
                                                + " hasTransformChanged = " + transformChanged);
                                    }
                                    if (targetMemberLink.isFixed() != true && transformChanged)
                                    {
                                        constrainedLinks.put(targetMemberLink, sourceMemberLink);

                                        if (logger.isDebugEnabled())
                                        {
                                            logger.debug("targetMemberLink is constrained");
                                        }
                                    }
                                    else
                                    {
                                        if (transformChanged)
                                        {
                                            // The UPDATE_PACKAGED annotation is added only when
                                            // updateTargetMemberLink reports a change, which it
                                            // does here since a fixed link with a changed
                                            // placement gets the new transform.
                                            if (updateTargetMemberLink(sourceMemberLink, targetMemberLink, false))
                                            {
                                                addUpdateAnnotation(annotations, targetMemberLink);
                                            }
                                        }
                                        else
                                        {
                                            if (updateTargetMemberLink(sourceMemberLink, targetMemberLink, false))
                                            {
                                                if (logger.isDebugEnabled())
                                                {
                                                    logger.debug("updating targetMemberLink attributes");
                                                }
                                                constraintLinks.add(targetMemberLink);
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // The target link uses a master that is not an image of the source
                                // child; the master is collected per image parent for the
                                // non-overrideable conflict after the loop.
                                WTHashSet unmatchedImages = (WTHashSet) parentToMissingImages
                                        .get(targetParentDoc);
                                if (unmatchedImages == null)
                                {
                                    unmatchedImages = new WTHashSet();
                                    parentToMissingImages.put(targetParentDoc, unmatchedImages);
                                }
                                unmatchedImages.add(targetMemberLink.getUses());
                            }
                        }
                    }

                    // Null only when no image could be found for a new link; a matched link whose
                    // used master is not an image is still recorded here.
                    if (targetMemberLink != null)
                    {
                        source2TargetLinks.put(sourceMemberLink, targetMemberLink);
                    }
                }

                // Target links never matched, or matched to a child without any image, remain in
                // the set and are queued for REMOVE annotations.
                if (linksForTarget.isEmpty() == false)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("removing the links as no matching link in source structure found :");
                    }

                    Iterator toBeRemoved = linksForTarget.persistableIterator();
                    while (toBeRemoved.hasNext())
                    {
                        addRemoveAnnotation((EPMMemberLink) toBeRemoved.next(), annotations);
                    }
                }

                // Checks whether any source link of this parent got a target link. For example a
                // parent with three source links, none of which got one, has all three children
                // recorded, and the build aborts below before the overrideable no-image conflict
                // is even considered.
                if (linksForSource.isEmpty() == false)
                {
                    boolean hasLinksForHolder = false;
                    Iterator srcLinks = linksForSource.persistableIterator();
                    while (srcLinks.hasNext())
                    {
                        EPMMemberLink src = (EPMMemberLink) srcLinks.next();
                        if (source2TargetLinks.containsKey(src))
                        {
                            hasLinksForHolder = true;
                            break;
                        }
                    }
                    if (hasLinksForHolder == false)
                    {
                        WTHashSet unmatchedChildsInStructure = new WTHashSet();
                        srcLinks = linksForSource.persistableIterator();
                        while (srcLinks.hasNext())
                        {
                            EPMMemberLink src = (EPMMemberLink) srcLinks.next();
                            unmatchedChildsInStructure
                                    .add((EPMDocument) roleB2MasterMap.getPersistable(src.getUses()));
                        }

                        unmatchedParentToChildren.put(sourceParentDoc, unmatchedChildsInStructure);
                    }
                }
            }

            // throw non overridable if non image for some member links (missing images in target
            // structure.
            if (parentToMissingImages.isEmpty() == false)
            {
                // One error element per image parent, listing the offending masters; the parent
                // itself is the affected object of that element.
                ArrayList resolutionSets = new ArrayList();

                Iterator missingImagesParentDocs = parentToMissingImages.wtKeySet()
                        .persistableIterator();
                while (missingImagesParentDocs.hasNext())
                {
                    EPMDocument parent = (EPMDocument) missingImagesParentDocs.next();
                    WTHashSet missingChilds = (WTHashSet) parentToMissingImages.get(parent);
                    Object[] args = new Object[]
                    { IdentityFactory.getDisplayIdentifier(parent),
                            new LocalizableMessageCollection(
                                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(missingChilds))) };
                    WTHashSet affecteds = new WTHashSet();
                    affecteds.add(parent);

                    ConflictElement conflict = new EPMErrorElement(affecteds,
                            new WTMessage(EPMRESOURCE, "353", args));
                    resolutionSets.add(conflict);
                }

                if (resolutionSets.isEmpty() == false)
                {
                    Object[] objectArray = null;
                    WTMessage errorMsg = new WTMessage(EPMRESOURCE, "354", objectArray);

                    // Being non-overrideable, no resolution lets the build continue; throwing
                    // inside the try leaves the transaction uncommitted, so the finally block
                    // rolls it back.
                    ConflictException conflictException = new EPMNonOverrideableConflictException(
                            resolutionSets, errorMsg);
                    throw conflictException;
                }

            }

            if (unmatchedParentToChildren.isEmpty() == false)
            {
                // Despite its name, allLinks gathers the child documents of every parent recorded
                // in unmatchedParentToChildren, so the message lists all of them at once.
                WTHashSet allLinks = new WTHashSet();
                Collection childCollections = unmatchedParentToChildren.values();
                Iterator childCollectionsInterator = childCollections.iterator();
                while (childCollectionsInterator.hasNext())
                {
                    WTHashSet childs = (WTHashSet) childCollectionsInterator.next();
                    allLinks.addAll(childs);
                }

                EPMAuthoringAppType eMAuthoringAppType = null;
                // The authoring application name appears in the message only when the filter is a
                // WorkspaceImageFilter; any other filter gives an empty string in its place.
                if (filter instanceof WorkspaceImageFilter)
                {
                    eMAuthoringAppType = ((WorkspaceImageFilter) filter).getAuthApp();
                }

                Object[] objectArray = new Object[]
                { (eMAuthoringAppType != null ? IdentityFactory.getDisplayIdentifier(eMAuthoringAppType) : ""),
                        new LocalizableMessageCollection(
                                Arrays.asList(IdentityFactory.getDisplayIdentifiers(allLinks))) };
                WTMessage errorMsg = new WTMessage(EPMRESOURCE, "336", objectArray);
                WTException exception = new WTException(errorMsg);
                throw exception;
            }

            if (parenttoUnreplacedChilds.isEmpty() == false)
            {
                // Raises an overrideable conflict unless every affected parent carries the skip
                // resolution; when all are skipped the build continues, leaving out those
                // children's links and removing matched target links whose child had no image.
                validateToContinueWithOutImages(filter, parenttoUnreplacedChilds);
            }


            // set constraints as per the user's decision and corresponding update annotations with
            // updated transformation angles
            if (reuseLinks.isEmpty() == false)
            {
                // Runs before updateConstrainedLinks because reusing a persistent link can add new
                // entries to constrainedLinks and constraintLinks, which the following steps must
                // see.
                abortAnnotationAndReuseLink(reuseLinks, annotations, constraintLinks, constrainedLinks);
            }

            if (constrainedLinks.isEmpty() == false)
            {
                // Throws a conflict for every constrained link whose parent lacks the continue
                // resolution; otherwise updates these links without touching placement and adds
                // the changed ones to constraintLinks before the save below.
                updateConstrainedLinks(constrainedLinks, constraintLinks);
            }

            // save the updated links
            if (constraintLinks.isEmpty() == false)
            {
                // Debug logging of the full set of links about to be saved.
                if (logger.isDebugEnabled())
                {
                    logger.debug("saving links :" + constraintLinks);
                }

                // One save for all links changed in place; links created in this call are not in
                // this set and are handled through their ADD annotations.
                PersistenceHelper.manager.save(constraintLinks);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("annotations = " + annotations);
            }
            if (annotations.isEmpty() == false)
            {
                // process and save all EPMStructureAnnotations
                EPMClientAnnotationHelper.processAnnotationsByCategory(annotations);
            }

            // prepare collection of objects to refresh
            WTArrayList toRefresh = new WTArrayList();

            // Both the source and the image of each pair are refreshed, so attribute containers
            // are available for the comparison that follows.
            authoringDocuments = targetToSource.wtKeySet().persistableIterator(EPMDocument.class, true);
            while (authoringDocuments.hasNext())
            {
                EPMDocument authDoc = (EPMDocument) authoringDocuments.next();
                toRefresh.add((EPMDocument) targetToSource.getPersistable(authDoc));
                toRefresh.add(authDoc);
            }

            WTArrayList allMasters = new WTArrayList();
            authoringDocuments = targetToSource.wtKeySet().persistableIterator(EPMDocument.class, true);
            while (authoringDocuments.hasNext())
            {
                EPMDocument authDoc = (EPMDocument) authoringDocuments.next();
                // The masters of images and sources are gathered so their attribute containers can
                // be compared and published along with the iterations.
                allMasters.add(authDoc.getMasterReference());
            }

            authoringDocuments = targetToSource.wtValues().persistableIterator(EPMDocument.class, true);
            while (authoringDocuments.hasNext())
            {
                EPMDocument authDoc = (EPMDocument) authoringDocuments.next();
                allMasters.add(authDoc.getMasterReference());
            }

            // And connect them together, so "working" with documents actually means "working" with
            // masters:
            allMasters.deflate();

            // Connecting the iterations to their deflated masters lets a master attribute read
            // later use the retrieved master objects instead of a lazy reference.
            toRefresh.connectAll(allMasters);

            // add members and links to collection of objects to refresh
            Iterator source2targetLinkItrForRefresh = source2TargetLinks.wtKeySet().persistableIterator();
            // Both links of every recorded pair are added, so link attributes can be compared as
            // well.
            while (source2targetLinkItrForRefresh.hasNext())
            {
                EPMMemberLink sourceCorr = (EPMMemberLink) source2targetLinkItrForRefresh.next();
                EPMMemberLink targetCorr = (EPMMemberLink) source2TargetLinks.getPersistable(sourceCorr);
                toRefresh.add(sourceCorr);
                toRefresh.add((EPMMemberLink) targetCorr);
            }

            // Only holders whose attribute container is still null get it refreshed, which
            // getAttributeValues relies on since it reads the container directly.
            refreshAttributeContainer(toRefresh);

            // changed attribute values per holder
            WTKeyedMap changedAttrByHolder = new WTKeyedHashMap();

            // replace attribute values for images
            if (logger.isDebugEnabled())
            {
                logger.debug("publish attributes on images and masters");
            }
            // For each pair the attribute values of source and image are diffed, then the same is
            // done for their masters.
            Iterator authorDocItrAttr = targetToSource.wtKeySet().persistableIterator(EPMDocument.class, true);
            while (authorDocItrAttr.hasNext())
            {
                EPMDocument targetDocument = (EPMDocument) authorDocItrAttr.next();
                EPMDocument sourceDocument = (EPMDocument) targetToSource.getPersistable(targetDocument);

                // Values are compared by localized display string: new or different source values
                // are taken, and attributes present only on the image map to null. For example
                // source {A:"5", B:"x"} against image {A:"5", C:"y"} yields {B: source value, C:
                // null}; A is left out.
                Map<String, AbstractValueView> sourceAttrValues = getAttributeValues(sourceDocument);
                Map<String, AbstractValueView> targetAttrValues = getAttributeValues(targetDocument);

                if (logger.isDebugEnabled())
                {
                    logger.debug("source  = " + sourceDocument + " sourceAttrVals = " + sourceAttrValues);
                    logger.debug("target  = " + targetDocument + " targetAttrVals = " + targetAttrValues);
                }

                // assign changed values
                Map<String, Object> changedVals = new HashMap<String, Object>();
                for (String attrName : sourceAttrValues.keySet())
                {
                    AbstractValueView sourceViewVal = sourceAttrValues
                            .get(attrName);
                    AbstractValueView targetViewVal = targetAttrValues
                            .get(attrName);
                    if (targetViewVal == null || !sourceViewVal.getLocalizedDisplayString()
                            .equals(targetViewVal.getLocalizedDisplayString()))
                    {
                        changedVals.put(attrName, EPMAttributeHelper.getValue(sourceViewVal));
                    }
                    // remove for non-delete attrs
                    targetAttrValues.remove(attrName);
                }
                // remove remaining for non-delete when in source not present
                for (String attrName : targetAttrValues.keySet())
                {
                    // Every attribute left in targetAttrValues was absent on the source, since all
                    // shared names were removed in the loop above, so it is passed with a null
                    // value.
                    changedVals.put(attrName, null);
                }

                // put target document and changes for publishing
                changedAttrByHolder.put(targetDocument, changedVals);

                if (logger.isDebugEnabled())
                {
                    logger.debug("changedVals  = " + changedVals);
                }

                // replace attribute values for images masters
                EPMDocumentMaster sourceMaster = (EPMDocumentMaster) sourceDocument.getMaster();
                EPMDocumentMaster targetMaster = (EPMDocumentMaster) targetDocument.getMaster();

                // The master diff follows the same rule as the iteration diff, so master-level
                // attributes of the image master follow the source master.
                Map<String, AbstractValueView> sourceMasterAttrValues = getAttributeValues(
                        sourceMaster);
                Map<String, AbstractValueView> targetMasterAttrValues = getAttributeValues(
                        targetMaster);

                if (logger.isDebugEnabled())
                {
                    logger.debug("sourceMaster  = " + sourceMaster + " sourceMasterAttrVals = "
                            + sourceMasterAttrValues);
                    logger.debug("targetMaster  = " + targetMaster + " targetMasterAttrVals = "
                            + targetMasterAttrValues);
                }

                // assign changed values
                Map<String, Object> changedMasterVals = new HashMap<String, Object>();
                // Same rule as for the iterations: differing or new source values are copied, and
                // shared names are removed so that only image-only names remain.
                for (String attrName : sourceMasterAttrValues.keySet())
                {
                    AbstractValueView sourceViewVal = sourceMasterAttrValues.get(
                            attrName);
                    AbstractValueView targetViewVal = targetMasterAttrValues
                            .get(attrName);
                    if (targetViewVal == null || !sourceViewVal.getLocalizedDisplayString().equals(
                            targetViewVal.getLocalizedDisplayString()))
                    {
                        changedMasterVals.put(attrName, EPMAttributeHelper
                                .getValue(sourceViewVal));
                    }
                    // remove for non-delete attrs
                    targetMasterAttrValues.remove(attrName);
                }
                // remove remaining for non-delete when in source not present
                for (String attrName : targetMasterAttrValues.keySet())
                {
                    changedMasterVals.put(attrName, null);
                }

                // put target master and changes for publishing
                changedAttrByHolder.put(targetMaster, changedMasterVals);

                if (logger.isDebugEnabled())
                {
                    logger.debug("changedMasterVals  = " + changedMasterVals);
                }

            }

            // replace attribute values for member links.
            if (logger.isDebugEnabled())
            {
                logger.debug("publish attributes on member links");
            }
            Iterator source2targetLinkItr = source2TargetLinks.wtKeySet().persistableIterator();
            while (source2targetLinkItr.hasNext())
            {
                EPMMemberLink sourceCorr = (EPMMemberLink) source2targetLinkItr.next();
                EPMMemberLink targetCorr = (EPMMemberLink) source2TargetLinks.getPersistable(sourceCorr);

                // Link attributes follow the same diff, keyed by the target link; links created in
                // this call are included, so they receive the source link's attributes too.
                Map<String, AbstractValueView> sourceAttrValues = getAttributeValues(sourceCorr);
                Map<String, AbstractValueView> targetAttrValues = getAttributeValues(targetCorr);

                if (logger.isDebugEnabled())
                {
                    logger.debug("source  = " + sourceCorr + " sourceAttrVals = " + sourceAttrValues);
                    logger.debug("target  = " + targetCorr + " targetAttrVals = " + targetAttrValues);
                }

                // assign changed values
                Map<String, Object> changedVals = new HashMap<String, Object>();
                // Same compare-by-display-string rule as for documents and masters.
                for (String attrName : sourceAttrValues.keySet())
                {
                    AbstractValueView sourceViewVal = sourceAttrValues
                            .get(attrName);
                    AbstractValueView targetViewVal = targetAttrValues
                            .get(attrName);
                    if (targetViewVal == null || !sourceViewVal.getLocalizedDisplayString()
                            .equals(targetViewVal.getLocalizedDisplayString()))
                    {
                        changedVals.put(attrName, EPMAttributeHelper
                                .getValue(sourceViewVal));
                    }
                    // remove for non-delete attrs
                    targetAttrValues.remove(attrName);
                }
                // remove remaining for non-delete when in source not present
                for (String attrName : targetAttrValues.keySet())
                {
                    changedVals.put(attrName, null);
                }

                // put target link and changes for publishing
                changedAttrByHolder.put(targetCorr, changedVals);

                if (logger.isDebugEnabled())
                {
                    logger.debug("changedVals  = " + changedVals);
                }
            }


            // publish attributes on all iterations and member links
            EPMWorkspaceHelper.manager.setAttributes(workspace, changedAttrByHolder);

            // Existing build histories per image, read after attributes were published through
            // setAttributes for all documents, masters and links together.
            WTKeyedHashMap buildHistoryByTarget = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(
                    targetToSource.wtKeySet(), EPMDerivedRepHistory.class, "builtBy", null,
                    new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));

            if (logger.isDebugEnabled())
            {
                logger.debug("buildHistories = " + buildHistoryByTarget);
            }

            // Existing build rules per image, keyed by image; a missing key means this image has
            // no rule yet.
            WTKeyedHashMap target2BuildSourceMapRet = (WTKeyedHashMap) EPMSrvStructureHelper.service
                    .expand(targetToSource.wtKeySet(), EPMDerivedRepRule.class,
                            "buildSource", null,
                            new NavigateCollectors.LinksObjects(new WTKeyedHashMap(targetToSource.size(), 2), false));

            if (logger.isDebugEnabled())
            {
                logger.debug("buildRules = " + target2BuildSourceMapRet);
            }

            WTHashSet historyToRemove = new WTHashSet();
            WTHashSet historyToAdd = new WTHashSet();
            WTValuedHashMap epmDerivedRepRules2Create = new WTValuedHashMap();

            // Images without a rule get a new rule created for the pair; images with a rule have
            // all their old histories removed and one new history added that carries the first
            // rule's unique id, the source and the source CAD name.
            Iterator targetDocItr = targetToSource.wtKeySet().persistableIterator(EPMDocument.class, true);
            while (targetDocItr.hasNext())
            {
                EPMDocument targetDoc = (EPMDocument) targetDocItr.next();
                EPMDocument sourceDoc = (EPMDocument) targetToSource.getPersistable(targetDoc);
                if (target2BuildSourceMapRet.containsKey(targetDoc) == false)
                {
                    epmDerivedRepRules2Create.put(sourceDoc, targetDoc);

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Creating rule and history between " + sourceDoc + " and " + targetDoc);
                    }
                }
                else
                {
                    WTCollection currentHistoryObj = (WTCollection) buildHistoryByTarget.get(targetDoc);
                    if (currentHistoryObj != null)
                    {
                        historyToRemove.addAll(currentHistoryObj);
                    }

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Deleting histories for " + targetDoc);
                    }

                    WTCollection newDrv = (WTCollection) target2BuildSourceMapRet.get(targetDoc);
                    EPMDerivedRepRule newDRR = (EPMDerivedRepRule) newDrv
                            .persistableIterator(EPMDerivedRepRule.class, true).next();

                    // The history is built against the source of this call, not against the source
                    // recorded on the rule, so it records which iteration the image was last built
                    // from.
                    EPMDerivedRepHistory newHistory = EPMDerivedRepHistory.newEPMDerivedRepHistory(
                            sourceDoc, targetDoc, newDRR.getUniqueID(), true, sourceDoc.getCADName());

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Creating history between " + newDRR.getBuildSource() + " and "
                                + newDRR.getBuildTarget());
                    }

                    historyToAdd.add(newHistory);
                }

            }

            // Rules are created first, then old histories removed, then new ones inserted, all
            // inside the same transaction.
            if (epmDerivedRepRules2Create.isEmpty() == false)
            {
                EPMStructureHelper.service.createEPMDerivedRepRules(epmDerivedRepRules2Create);
            }

            if (historyToRemove.isEmpty() == false)
            {
                PersistenceServerHelper.manager.remove(historyToRemove);
            }

            if (historyToAdd.isEmpty() == false)
            {
                PersistenceServerHelper.manager.insert(historyToAdd);
            }

            // adjust return value so also reused links will be classified
            // properly by base operation
            Iterator corrItr = source2TargetLinks.wtKeySet().persistableIterator();
            // The result groups target links by their parent, including links that were reused or
            // updated rather than newly created, so the caller can classify all of them.
            while (corrItr.hasNext())
            {
                EPMMemberLink corrKey = (EPMMemberLink) corrItr.next();
                EPMMemberLink corrTarget = (EPMMemberLink) source2TargetLinks.getPersistable(corrKey);

                EPMDocument usedBy = corrTarget.getUsedBy();
                WTHashSet usedByChilds = (WTHashSet) result.get(usedBy);
                if (usedByChilds == null)
                {
                    usedByChilds = new WTHashSet();
                    result.put(usedBy, usedByChilds);
                }
                usedByChilds.add(corrTarget);
            }

            // Only images checked out during this call are reported as modified; images that were
            // already working copies are not passed to the listener.
            WTHashSet modifiedImage = new WTHashSet();
            authoringDocuments = targetToSource.wtKeySet().persistableIterator(EPMDocument.class, true);
            while (authoringDocuments.hasNext())
            {
                EPMDocument targetDoc = (EPMDocument) authoringDocuments.next();
                if (checkedOutImages.contains(targetDoc) == true)
                {
                    modifiedImage.add(targetDoc);
                }
            }

            if (!modifiedImage.isEmpty())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Images marked as modified : " + modifiedImage);
                }
                EPMCacheTransactionListener.getTransactionListener().toUpdateNew(modifiedImage);
            }
            
            // Committing and then clearing the reference is what tells the finally block that no
            // rollback is needed.
            transaction.commit(); // Save to DB
            transaction = null;
        }
        finally
        {
            // Any exception before commit, whether a validation conflict from this loop or a
            // persistence error, leaves the transaction set, so the work is rolled back and the
            // exception propagates to the caller.
            if (transaction != null)
            {
                transaction.rollback();
            }
        }

        if (logger.isTraceEnabled())
        {
            logger.trace("Leaving buildImages with result = " + result);
        }

        return result;
    }

    /**
     * True only when the map holds a non-empty annotation collection for the link; a missing key
     * or an empty collection both count as not annotated.
     */
    private static boolean isAnnotated(EPMMemberLink link,
            WTKeyedMap m_EPMStructureAnnotationAnnotatableLink_Annotation) throws WTException
    {
        WTCollection wtCollectionOfAnnotations = (WTCollection) m_EPMStructureAnnotationAnnotatableLink_Annotation
                .get(link);
        if ((wtCollectionOfAnnotations == null) || wtCollectionOfAnnotations.size() <= 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    // collect the attribute values of the supplied holder by definition name
    private static Map<String, AbstractValueView> getAttributeValues(IBAHolder holder) throws WTException
    {
        // what values in this holder?
        HashMap<String, AbstractValueView> attributeValueMapping = new HashMap<String, AbstractValueView>();

        // Values are keyed by their definition name, so for a multi-valued attribute the last
        // value in the array replaces earlier ones; a null array yields an empty map. The
        // container must already be loaded, which refreshAttributeContainer ensures in
        // buildImages.
        DefaultAttributeContainer attributeContainer = (DefaultAttributeContainer) holder
                .getAttributeContainer();

        AbstractValueView[] attributeValues = attributeContainer.getAttributeValues();
        if (attributeValues != null)
        {
            for (int i = 0; i < attributeValues.length; i++)
            {
                AbstractValueView attributeValue = attributeValues[i];

                attributeValueMapping.put(attributeValue.getDefinition().getName(),
                        attributeValue);
            }
        }

        return attributeValueMapping;

    }

    /**
     * All annotations on the reused links are aborted in one call first, then each link is
     * evaluated again: persistent links follow the same rule as an unannotated matched link, and
     * links not yet persisted are made fixed, given the source quantity and placement, and
     * annotated ADD.
     */
    private static void abortAnnotationAndReuseLink(WTKeyedHashMap reusingLinkKeys,
            Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> annotations, WTCollection constraintLinks,
            WTValuedHashMap constrainedLinks) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("aborting annotations on links : " + reusingLinkKeys.wtKeySet());
        }
        // Aborting must precede the re-evaluation, so the new UPDATE or ADD annotation queued
        // below does not sit alongside the old one.
        EPMAnnotationHelper.service.abortAnnotation(reusingLinkKeys.wtKeySet());

        Iterator corrKeys = reusingLinkKeys.wtKeySet().persistableIterator();
        while (corrKeys.hasNext())
        {
            EPMMemberLink corrKey = (EPMMemberLink) corrKeys.next();
            // The array was stored in buildImages with the source member link at index 0 and the
            // source child document at index 1.
            Object[] corrDetail = (Object[]) reusingLinkKeys.get(corrKey);
            EPMMemberLink sourceMemberLink = (EPMMemberLink) corrDetail[0];
            EPMDocument sourceChildDoc = (EPMDocument) corrDetail[1];

            if (logger.isDebugEnabled())
            {
                logger.debug(
                        "targetMemberLink  = " + corrKey + " sourceMemberLink = " + sourceMemberLink
                                + " sourceChildDoc = " + sourceChildDoc);
            }

            EPMMemberLink targetMemberLink = corrKey;

            // A persistent link was loaded from the image structure, so it can be updated in
            // place; a non-persistent one was created earlier in this call.
            if (PersistenceHelper.isPersistent(targetMemberLink) == true)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("targetMemberLink is persisted link");
                }

                boolean transformChanged = hasTransformChanged(sourceMemberLink, targetMemberLink);


                if (logger.isDebugEnabled())
                {
                    logger.debug("fixed = " + targetMemberLink.isFixed() + " hasTransformChanged = "
                            + transformChanged);
                }
                // Not fixed with a changed placement becomes constrained; fixed with a changed
                // placement is updated and annotated UPDATE_PACKAGED whatever
                // updateTargetMemberLink returns; an unchanged placement is saved only when a
                // property changed.
                if (targetMemberLink.isFixed() != true && transformChanged)
                {
                    constrainedLinks.put(targetMemberLink, sourceMemberLink);
                }
                else
                {
                    if (transformChanged)
                    {
                        updateTargetMemberLink(sourceMemberLink, targetMemberLink, false);
                        addUpdateAnnotation(annotations, targetMemberLink);
                    }
                    else
                    {
                        if (updateTargetMemberLink(sourceMemberLink, targetMemberLink, false))
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("updating targetMemberLink");
                            }
                            constraintLinks.add(targetMemberLink);
                        }
                    }
                }
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("targetMemberLink is non persisted link");
                }

                try
                {
                    // Setting fixed first matters because updateTargetMemberLink writes the
                    // placement only on fixed links; the quantity is copied here since
                    // updateTargetMemberLink never copies quantity.
                    targetMemberLink.setFixed(true);
                    targetMemberLink.setQuantity(sourceMemberLink.getQuantity());

                    updateTargetMemberLink(sourceMemberLink, targetMemberLink, false);
                    addAddAnnotation(annotations, targetMemberLink);
                }
                catch (WTPropertyVetoException exception)
                {
                    throw new WTException(exception);
                }
            }

        }
    }

    /**
     * A null link is ignored; the set per type means a link queued twice for removal is annotated
     * only once.
     */
    private static void addRemoveAnnotation(EPMMemberLink linkToBeRemoved,
            Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> annotations) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("removing link " + linkToBeRemoved);
        }

        // The REMOVE bucket is created on first use and shared by all later removals in the same
        // build.
        if (linkToBeRemoved != null)
        {
            EPMStructureAnnotationType eMStructureAnnotationType = EPMStructureAnnotationType
                    .toEPMStructureAnnotationType("REMOVE");

            Collection<EPMMemberLink> annotationContent = annotations.get(eMStructureAnnotationType);

            if (annotationContent == null)
            {
                annotationContent = new HashSet<EPMMemberLink>();
                annotations.put(eMStructureAnnotationType, annotationContent);
            }
            annotationContent.add(linkToBeRemoved);
        }
    }

    /**
     * Queues the link under UPDATE_PACKAGED; the set per type ignores duplicates, so reaching this
     * twice for one link adds one entry.
     */
    private static void addUpdateAnnotation(Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> annotations,
            EPMMemberLink newMemberLink) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("adding UPDATE_PACKAGED annotation on memberlink " + newMemberLink);
        }

        EPMStructureAnnotationType eMStructureAnnotationType = EPMStructureAnnotationType
                .toEPMStructureAnnotationType("UPDATE_PACKAGED");

        Collection<EPMMemberLink> annotationContent = annotations.get(eMStructureAnnotationType);

        if (annotationContent == null)
        {
            annotationContent = new HashSet<EPMMemberLink>();
            annotations.put(eMStructureAnnotationType, annotationContent);
        }
        annotationContent.add(newMemberLink);
    }

    /**
     * A link with a transform is queued as ADD_PACKAGED, one without as ADD_UNPLACED; the chosen
     * name is looked up as an annotation type and the link is added to that type's set.
     */
    private static void addAddAnnotation(Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> annotations,
            EPMMemberLink newMemberLink) throws WTException
    {
        Object[] args;
        if (newMemberLink.hasTransform())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("adding ADD_PACKAGED annotation on memberlink " + newMemberLink);
            }

            args = new Object[]
            { "ADD_PACKAGED" };
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("adding ADD_UNPLACED annotation on memberlink " + newMemberLink);
            }
            args = new Object[]
            { "ADD_UNPLACED" };
        }

        EPMStructureAnnotationType eMStructureAnnotationType = EPMStructureAnnotationType
                .toEPMStructureAnnotationType((String) args[0]);

        Collection<EPMMemberLink> annotationContent = annotations.get(eMStructureAnnotationType);

        if (annotationContent == null)
        {
            annotationContent = new HashSet<EPMMemberLink>();
            annotations.put(eMStructureAnnotationType, annotationContent);
        }
        annotationContent.add(newMemberLink);
    }

    /**
     * Creates the image-side link from the image parent to the image master: required flag,
     * quantity and a non-empty name are copied from the source link, the as-stored child name
     * comes from the image master's CAD name, and the link is made fixed and placed.
     */
    private static EPMMemberLink createTargetMemberLink(EPMDocument targetParent,
            EPMDocumentMaster replacedMasterOrObject, EPMMemberLink sourceMemberLink) throws WTException
    {

        if (logger.isTraceEnabled())
        {
            logger.trace("Entering createTargetMemberLink with parent = " + targetParent
                    + ", child = " + replacedMasterOrObject + "  sourceMemberLink " + sourceMemberLink);
        }

        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("required = " + sourceMemberLink.isRequired());
                logger.debug("CADName = " + replacedMasterOrObject.getCADName());
                logger.debug("fixed = " + sourceMemberLink.isFixed());
                logger.debug("Quantity = " + sourceMemberLink.getQuantity());
                logger.debug("name = " + sourceMemberLink.getName());
                logger.debug("hasTransform = " + sourceMemberLink.hasTransform());
                logger.debug("UniqueNDId = " + sourceMemberLink.getUniqueNDId());
                logger.debug("idGroupKey = " + sourceMemberLink.getIDGroup());
            }

            // create member link with copying properties from the source member link
            EPMMemberLink replacedMemberLink = EPMMemberLink.newEPMMemberLink(targetParent,
                    replacedMasterOrObject);

            // Only the required flag is copied here; the source link's fixed flag is ignored
            // because the new link is always made fixed.
            replacedMemberLink.setRequired(sourceMemberLink.isRequired());
            replacedMemberLink.setAsStoredChildName(replacedMasterOrObject.getCADName());

            // the new link is always fixed and placed with the source link's transform
            replacedMemberLink.setFixed(true);
            replacedMemberLink.setQuantity(sourceMemberLink.getQuantity());

            // A null or empty source name leaves the new link's name unset.
            String sourceLinkName = sourceMemberLink.getName();
            if (sourceLinkName != null && !sourceLinkName.isEmpty())
            {
                replacedMemberLink.setName(sourceLinkName);
            }

            // in case of no transform set default matrix as transform
            Matrix4d matrixToSet;
            // The source placement is copied, or the identity matrix when the source link has no
            // transform; for example an unplaced source child ends up at the image parent's
            // origin.
            if (sourceMemberLink.hasTransform())
            {
                Transform sourceTransform = sourceMemberLink.getTransform();
                matrixToSet = sourceTransform.toMatrix4d();
            }
            else
            {
                matrixToSet = DEFAULT_MATRIX_4D;
            }

            // A fresh Transform is built from the matrix rather than reusing the source link's
            // Transform object on the target link.
            Transform transform = new Transform();
            transform.setTransform(matrixToSet);
            replacedMemberLink.setTransform(transform);
            replacedMemberLink.setPlaced(true);

            // copy UniqueNDId and ID group from the source link
            try
            {
                // Copying the unique ND id is what lets a later build match this link to the same
                // source link in matchLinks; the id group is copied only when the source has one.
                replacedMemberLink.setUniqueNDId(sourceMemberLink.getUniqueNDId());

                if (sourceMemberLink.getIDGroupReference() != null)
                {
                    replacedMemberLink.setIDGroupReference(sourceMemberLink.getIDGroupReference());
                }
            }
            catch (WTPropertyVetoException wtpve)
            {
                // Only the message of a veto from these two setters is kept; the outer catch wraps
                // vetoes from the other setters whole.
                String propertyName = wtpve.getMessage();
                throw new WTException(propertyName);
            }

            if (logger.isTraceEnabled())
            {
                logger.trace("Leaving createTargetMemberLink with targetMemberLink = " + replacedMemberLink);
            }
            return replacedMemberLink;
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);
        }

    }

    /**
     * Returns true when the required flag, the name or the placement changed. A differing quantity
     * is never copied: it only adds a warning naming both used masters and does not set
     * isModified. The placement is written only when ignorePlacement is false, the target is fixed
     * and hasTransformChanged reports a difference.
     */
    private static boolean updateTargetMemberLink(EPMMemberLink sourceMemberLink, EPMMemberLink targetMemberLink,
            boolean ignorePlacement) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Entering updateTargetMemberLink with  sourceMemberLink " + sourceMemberLink
                    + " and targetMemberLink = " + targetMemberLink);
        }

        boolean isModified = false;
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("fixed = " + sourceMemberLink.isFixed());
                logger.debug("Quantity = " + sourceMemberLink.getQuantity());
                logger.debug("name = " + sourceMemberLink.getName());
                logger.debug("hasTransform = " + sourceMemberLink.hasTransform());
                logger.debug("UniqueNDId = " + sourceMemberLink.getUniqueNDId());
                logger.debug("idGroupKey = " + sourceMemberLink.getIDGroup());
            }

            // check if required changed from source
            if (sourceMemberLink.isRequired() != targetMemberLink.isRequired())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("required = " + sourceMemberLink.isRequired());
                }
                targetMemberLink.setRequired(sourceMemberLink.isRequired());
                isModified = true;
            }

            // check if Quantity for both members differ
            if (!(sourceMemberLink.getQuantity().equals(targetMemberLink.getQuantity())))
            {
                // The warning is attached to both used masters, so both objects carry the quantity
                // message for the user.
                WTArrayList objects = new WTArrayList();

                objects.add(sourceMemberLink.getUses());
                objects.add(targetMemberLink.getUses());

                Object[] objectArray = new Object[]
                { IdentityFactory.getDisplayIdentifier(sourceMemberLink.getUses()),
                        IdentityFactory.getDisplayIdentifier(targetMemberLink.getUses()) };
                WTMessage message = new WTMessage(EPMRESOURCE, "351", objectArray);
                MessageServerHelper.addWarningMessage(message, objects);
                if (logger.isDebugEnabled())
                {
                    logger.debug(
                            "Quantity change ignored. source Quantity = " + sourceMemberLink.getQuantity()
                                    + "target Quantity = " + targetMemberLink.getQuantity());
                }
            }

            // set name of member link if required
            String sourceLinkName = sourceMemberLink.getName();
            // A non-null source name replaces a different target name; for example source "bolt_1"
            // against target null sets "bolt_1" and reports a change.
            if (sourceLinkName != null)
            {
                if (!sourceLinkName.equals(targetMemberLink.getName()))
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("name changed source name  = " + sourceLinkName + "target name  = "
                                + targetMemberLink.getName());
                    }
                    targetMemberLink.setName(sourceLinkName);
                    isModified = true;
                }
            }
            else
            {
                // A null source name clears a non-null target name, so the image link never keeps
                // a name the source link dropped.
                if (targetMemberLink.getName() != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("name changed source name  = " + sourceLinkName + "target name  = "
                                + targetMemberLink.getName());
                    }
                    targetMemberLink.setName(sourceLinkName);
                    isModified = true;
                }
            }

            // set transform if changed
            if (logger.isDebugEnabled())
            {
                logger.debug("nignorePlacement  = " + ignorePlacement);
            }
            // updateConstrainedLinks passes true here, which keeps the old placement on links
            // whose placement could not be updated.
            if (ignorePlacement == false)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("ignorePlacement  = " + ignorePlacement);
                }
                boolean hasTransformChanged = hasTransformChanged(sourceMemberLink, targetMemberLink);
                if (logger.isDebugEnabled())
                {
                    logger.debug("fixed  = " + targetMemberLink.isFixed() + " hasTransformChanged = "
                            + hasTransformChanged);
                }
                // Links that are not fixed never get a new placement here; buildImages routes
                // those to constrainedLinks instead.
                if (targetMemberLink.isFixed() == true && hasTransformChanged)
                {
                    // placement is only updated on fixed links
                    Matrix4d matrixToSet;
                    if (sourceMemberLink.hasTransform())
                    {
                        Transform sourceTransform = sourceMemberLink.getTransform();
                        matrixToSet = sourceTransform.toMatrix4d();
                    }
                    else
                    {
                        matrixToSet = DEFAULT_MATRIX_4D;
                    }

                    Transform transform = new Transform();
                    transform.setTransform(matrixToSet);
                    targetMemberLink.setTransform(transform);
                    targetMemberLink.setPlaced(true);
                    isModified = true;
                }
            }

            if (logger.isTraceEnabled())
            {
                logger.trace("Leaving updateTargetMemberLink with modified = " + isModified);
            }

            return isModified;
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);

        }
    }

    /**
     * Both sides fall back to the identity matrix when they have no transform, so two links
     * without transforms compare equal, and a source link without a transform equals a target link
     * placed at identity.
     */
    private static boolean hasTransformChanged(EPMMemberLink sourceMemberLink, EPMMemberLink targetMemberLink)
            throws WTException
    {
        // check if transformation changed
        boolean targetHasTransform = targetMemberLink.hasTransform();
        // Example: a source at identity against a target translated by (0, 0, 0.5) differs by 0.5
        // in one element, above EPSILON, so the result is true.
        Matrix4d sourceMatrix;
        if (sourceMemberLink.hasTransform())
        {
            sourceMatrix = sourceMemberLink.getTransform().toMatrix4d();
        }
        else
        {
            sourceMatrix = DEFAULT_MATRIX_4D;
        }

        Transform targetTransform = null;
        if (targetHasTransform)
        {
            targetTransform = targetMemberLink.getTransform();
        }

        // Starts from identity so that a target without a transform needs no separate branch in
        // the comparison.
        Matrix4d targetMatrix = DEFAULT_MATRIX_4D;
        if (targetTransform != null)
        {
            targetMatrix = targetTransform.toMatrix4d();
        }

        // A target link without a transform is compared as the identity matrix.
        if (!sourceMatrix.epsilonEquals(targetMatrix, EPSILON))
        {
            // epsilonEquals checks every element of the two matrices against EPSILON, so even a
            // small rotation that shifts one element beyond 1e-6 counts as a change.
            return true;
        }
        return false;
    }

    private static void refreshAttributeContainer(WTCollection toRefresh) throws WTException
    {
        // An empty collection returns immediately, skipping the sub-collection and refresh service
        // call.
        if (toRefresh.size() == 0)
        {
            return;
        }

        // try to refresh attribute containers
        try
        {
            // Only IBA holders are considered, and among them only those whose attribute container
            // is still null are passed to the refresh service.
            WTCollection toProcess = toRefresh.subCollection(IBAHolder.class);
            WTCollection missingContainers = new WTHashSet();
            Iterator iba = toProcess.persistableIterator();
            while (iba.hasNext())
            {
                IBAHolder holder = (IBAHolder) iba.next();
                if (holder.getAttributeContainer() == null)
                {
                    missingContainers.connect((Persistable) holder, toProcess);
                }
            }
            if (missingContainers.size() > 0)
            {
                // RemoteException from the refresh service is wrapped so callers see WTException
                // only.
                IBAValueHelper.service.refreshAttributeContainer(missingContainers);
            }
        }
        catch (RemoteException rEx)
        {
            throw new WTException(rEx);
        }
    }

    /**
     * Returns the first image master the filter yields for the child, or null when the filter
     * returns null or an empty list.
     */
    private static EPMDocumentMaster getImage(ImageFilter filter, EPMDocument sourceChildDoc)
            throws WTException
    {
        EPMDocumentMaster targetChildDocMaster = null;

        WTList imagesForSource = filter.getImageMasters(sourceChildDoc);

        if (logger.isDebugEnabled())
        {
            logger.debug("source = " + sourceChildDoc + " imagesForSource = " + imagesForSource);
        }
        if (imagesForSource != null)
        {
            if (!imagesForSource.isEmpty())
            {
                targetChildDocMaster = (EPMDocumentMaster) imagesForSource
                        .getPersistable(0);
            }
        }

        return targetChildDocMaster;
    }

    /**
     * Never returns null: a null or empty result from the filter becomes an empty list, so callers
     * can test isEmpty directly.
     */
    private static WTList getImages(ImageFilter filter, EPMDocument sourceChildDoc)
            throws WTException
    {
        WTList imagesForSource = filter.getImageMasters(sourceChildDoc);

        if (logger.isDebugEnabled())
        {
            logger.debug("imagesForSource = " + imagesForSource);
        }
        if (imagesForSource != null)
        {
            if (!imagesForSource.isEmpty())
            {
                return imagesForSource;
            }
        }
        return new WTArrayList();
    }

    /**
     * Each parent is checked for a stored resolution of the no-image conflict type; a parent
     * resolved to skip is left out, and the conflict is thrown only if at least one parent lacks
     * that resolution.
     */
    private static void validateToContinueWithOutImages(final ImageFilter filter,
            WTKeyedHashMap parenttoUnreplacedChilds) throws WTException
    {

        if (parenttoUnreplacedChilds.isEmpty() == false)
        {

            WTHashSet replacedChilds = new WTHashSet();
            WTHashSet parentDocWithUnreplacedChilds = new WTHashSet();

            Iterator docItr = parenttoUnreplacedChilds.wtKeySet().persistableIterator(EPMDocument.class,
                    true);
            while (docItr.hasNext())
            {
                EPMDocument doc = (EPMDocument) docItr.next();

                boolean abortAutoResolve = false;
                // The resolution is read per parent document, so skipping one parent does not
                // waive the conflict for another.
                EPMResolutionType policy = (EPMResolutionType) ConflictServerHelper.getResolution(doc,
                        EPMConflictType.NO_IMAGE_FOR_CAD_AUTHORED_DOC_FOUND);
                if (policy != null && (policy.equals(EPMResolutionType.SKIP_DOCUMENT_AND_CONTINUE)))
                {
                    abortAutoResolve = true;
                }

                if (abortAutoResolve == false) // user has not chosen to skip for this document
                {
                    WTCollection childs = (WTCollection) parenttoUnreplacedChilds.get(doc);
                    replacedChilds.addAll(childs);
                    parentDocWithUnreplacedChilds.add(doc);
                }

            }

            // Despite its name, replacedChilds holds the children without an image of every
            // unresolved parent; all are listed in one message with the authoring application,
            // when the filter provides one.
            if (parentDocWithUnreplacedChilds.isEmpty() == false)
            {
                EPMAuthoringAppType eMAuthoringAppType = null;
                if (filter instanceof WorkspaceImageFilter)
                {
                    eMAuthoringAppType = ((WorkspaceImageFilter) filter).getAuthApp();
                }

                // possible resolutions
                EPMResolutionType[] resolutions = new EPMResolutionType[]
                { (EPMResolutionType.SKIP_DOCUMENT_AND_CONTINUE) };

                // description describing the conflict
                Object[] oarray = new Object[]
                { (eMAuthoringAppType != null ? IdentityFactory.getDisplayIdentifier(eMAuthoringAppType) : ""),
                        new LocalizableMessageCollection(Arrays.asList(
                                IdentityFactory.getDisplayIdentifiers(replacedChilds))) };
                // The conflict offers a single resolution, skipping the document and continuing,
                // which is also its default; once chosen, the next call passes this check for that
                // parent.
                WTMessage description = new WTMessage(EPMRESOURCE, "335", oarray);

                ConflictElement conflict = new ConflictElement(
                        EPMConflictType.NO_IMAGE_FOR_CAD_AUTHORED_DOC_FOUND, resolutions,
                        EPMResolutionType.SKIP_DOCUMENT_AND_CONTINUE, parentDocWithUnreplacedChilds,
                        description);

                throw new ConflictException(new ConflictElement[]
                { conflict });
            }
        }
    }

    /**
     * Runs in two passes: the first collects a conflict for each constrained link whose parent
     * lacks the continue resolution and throws them all together; only when none are collected
     * does the second pass update every link without its placement.
     */
    private static void updateConstrainedLinks(WTValuedHashMap updateLinks, WTHashSet constraintLinks)
            throws WTException
    {
        ArrayList constraintErrors = new ArrayList();

        // A parent with two constrained links yields two conflict elements, one per link, each
        // naming the used master and the parent.
        Iterator targetMemLinkItr = updateLinks.wtKeySet().persistableIterator();
        while (targetMemLinkItr.hasNext())
        {
            EPMMemberLink link = (EPMMemberLink) targetMemLinkItr.next();
            EPMMemberLink sourceLinkForThisTarget = (EPMMemberLink) updateLinks.getPersistable(link);

            // collect a conflict unless the user chose to continue without updating placement
            checkForUpdatingLinkWitoutUpdatingPalcement(link.getUsedBy(),
                    (EPMDocumentMaster) link.getUses(), constraintErrors);
        }

        // throw constraint exception if required
        if (constraintErrors.isEmpty() == false)
        {
            // Thrown before any link is changed, so a partly updated set of constrained links
            // never reaches the save in buildImages.
            throw new ConflictException(
                    (ConflictElement[]) constraintErrors.toArray(new ConflictElement[0]));
        }

        targetMemLinkItr = updateLinks.wtKeySet().persistableIterator();
        while (targetMemLinkItr.hasNext())
        {
            // update the link without updating placement
            EPMMemberLink link = (EPMMemberLink) targetMemLinkItr.next();
            EPMMemberLink sourceLinkForThisTarget = (EPMMemberLink) updateLinks.getPersistable(link);
            // ignorePlacement true keeps the target placement as it is while the required flag and
            // name still follow the source; links that changed join constraintLinks for saving.
            if (updateTargetMemberLink(sourceLinkForThisTarget, link, true))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("updating targetMemberLink wihout updating placement");
                }
                constraintLinks.add(link);
            }

        }

    }

    /**
     * Returns true when the parent carries the continue-without-updating-placement resolution;
     * otherwise it appends a conflict offering that resolution as its only choice and default, and
     * returns false.
     */
    private static boolean checkForUpdatingLinkWitoutUpdatingPalcement(EPMDocument usedBy, EPMDocumentMaster uses,
            ArrayList<ConflictElement> constraintErrors) throws WTException
    {
        boolean addErrorConflict = true;
        EPMResolutionType policy = (EPMResolutionType) ConflictServerHelper.getResolution(usedBy,
                EPMConflictType.UNABLE_TO_UPDATE_PLACEMENT);
        if (policy != null && (policy.equals(EPMResolutionType.CONTINUE_WITHOUT_UPDATING_PLACEMENT)))
        {
            addErrorConflict = false;
        }

        if (addErrorConflict == true) // user has not specified
        {
            Object[] oarray = new Object[]
            { new LocalizableMessageCollection(Arrays.asList(
                    new LocalizableMessage[]
                    { IdentityFactory.getDisplayIdentifier(uses) })),
                    new LocalizableMessageCollection(Arrays.asList(
                            new LocalizableMessage[]
                            { IdentityFactory.getDisplayIdentifier(usedBy) })) };

            WTMessage description = new WTMessage(EPMRESOURCE, "348", oarray);

            // possible resolutions
            EPMResolutionType[] resolutions = new EPMResolutionType[]
            { (EPMResolutionType.CONTINUE_WITHOUT_UPDATING_PLACEMENT) };

            // The affected object of the conflict is the parent document, which is where the
            // resolution is looked up on the next attempt.
            ConflictElement conflict = new ConflictElement(EPMConflictType.UNABLE_TO_UPDATE_PLACEMENT, // the
                                                                                                      // type
                    resolutions, // the possible resolutions
                    EPMResolutionType.CONTINUE_WITHOUT_UPDATING_PLACEMENT, // the
                                                                           // default
                                                                           // resolution
                    description, // the description
                    usedBy); // the affected document

            constraintErrors.add(conflict);
            return false;
        }

        return true;
    }

    /**
     * Gathers every link of every target parent into one set so all their annotations are fetched
     * in a single navigation.
     */
    private static WTKeyedMap getTargetStructureAnnotations(WTKeyedMap targetRoleB2Links)
            throws WTException
    {

        WTHashSet targets = new WTHashSet();
        Iterator targetDocs = targetRoleB2Links.wtKeySet().persistableIterator(EPMDocument.class, true);
        while (targetDocs.hasNext())
        {
            EPMDocument targetDoc = (EPMDocument) targetDocs.next();
            WTHashSet targetLinks = (WTHashSet) targetRoleB2Links.get(targetDoc);
            targets.addAll(targetLinks);
        }

        return getStructureAnnotations(targets);
    }

    /**
     * Navigates from each link to its annotations and returns link to annotation collection; links
     * without annotations have no entry, which isAnnotated treats as not annotated.
     */
    private static WTKeyedMap getStructureAnnotations(WTCollection targets) throws WTException
    {
        WTKeyedMap m_EPMStructureAnnotationAnnotatableLink_Annotation = (WTKeyedMap) EPMSrvStructureHelper.service
                .navigate(targets, EPMStructureAnnotationAnnotatableLink.class,
                        "annotation", null,
                        new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));
        return m_EPMStructureAnnotationAnnotatableLink_Annotation;
    }

    /**
     * Expands the links of all images and sources in one query, resolves the child masters used by
     * source links to iterations, and splits the links into source-parent and target-parent maps.
     * Masters the given spec cannot resolve are resolved again with a workspace-derived spec.
     */
    private static WTKeyedMap[] getMemberLinks(EPMWorkspace eMWorkspace, WTValuedMap targetToSourceMap,
            ConfigSpec configSpec) throws WTException
    {
        // Images and sources are expanded together; a document that is both a key and a value will
        // land in the target map, since target membership is tested first below.
        WTCollection roots = new WTHashSet();
        roots.addAll(targetToSourceMap.wtKeySet());
        roots.addAll(targetToSourceMap.wtValues());

        WTHashSet linksForAllRoots = (WTHashSet) EPMSrvStructureHelper.service.expand(roots,
                EPMMemberLink.class, "uses", null, new NavigateCollectors.LinksObjects(new WTHashSet()));

        // The role A references of all links are connected to the root objects, so getUsedBy on
        // these links returns the already loaded documents.
        WTArrayList vector = new WTArrayList();
        Iterator linksItr = linksForAllRoots.persistableIterator();
        while (linksItr.hasNext())
        {
            EPMMemberLink link = (EPMMemberLink) linksItr.next();
            vector.add(link.getRoleAObjectRef());
        }

        // connect all objects but don't deflate(retrieve)
        roots.connectAll(vector, false);

        // Only children used by source parents are resolved; image children are compared by master
        // and need no iteration.
        WTHashSet candidates4FilteringBySpec = new WTHashSet();
        Iterator targetDocItr = linksForAllRoots.persistableIterator();
        while (targetDocItr.hasNext())
        {
            EPMMemberLink link = (EPMMemberLink) targetDocItr.next();
            if (targetToSourceMap.wtValues().contains(link.getUsedBy()) == true)
                candidates4FilteringBySpec.add(link.getUses());
        }

        QueryResult final_qr = new QueryResult();
        boolean oldVal2 = false;
        // setAccessEnforced returns the previous setting, which is kept in oldVal2 and restored in
        // finally, so an exception during filtering never leaves enforcement turned off.
        oldVal2 = SessionServerHelper.manager.setAccessEnforced(oldVal2);
        QueryResult linkedChildMasters;
        try
        {
            QueryResult childMasters = new QueryResult();
            childMasters.getObjectVectorIfc().getVector()
                    .addAll(candidates4FilteringBySpec.persistableCollection());

            // Resolves the candidate masters to the iterations selected by the caller's config
            // spec; masters with no match are simply absent from the result.
            linkedChildMasters = ConfigHelper.service.filteredIterationsOf(childMasters,
                    configSpec);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(oldVal2);
        }

        WTValuedHashMap childMastersLastIterationDocs = new WTValuedHashMap();
        // Keyed by master; if the spec yields several iterations of one master, the last one
        // returned wins.
        while (linkedChildMasters.hasMoreElements() == true)
        {
            EPMDocument authAppDoc = (EPMDocument) linkedChildMasters.nextElement();
            childMastersLastIterationDocs.put((EPMDocumentMaster) authAppDoc.getMaster(),
                    authAppDoc);
        }

        // Removes every master the spec resolved, through the iterator, so only unresolved masters
        // remain for the fallback query.
        targetDocItr = candidates4FilteringBySpec.persistableIterator();
        while (targetDocItr.hasNext())
        {
            EPMDocumentMaster element = (EPMDocumentMaster) targetDocItr.next();
            if (childMastersLastIterationDocs.containsKey(element) == true)
                targetDocItr.remove();
        }

        // masters not resolved by the given spec are resolved by the workspace context
        if (candidates4FilteringBySpec.isEmpty() == false)
        {
            // Access enforcement is turned off and restored around the fallback query in the same
            // way as around the first.
            final_qr = new QueryResult();
            oldVal2 = false;
            oldVal2 = SessionServerHelper.manager.setAccessEnforced(oldVal2);
            try
            {
                QueryResult childMasters = new QueryResult();
                childMasters.getObjectVectorIfc().getVector()
                        .addAll(candidates4FilteringBySpec.persistableCollection());

                Object wsCont=null;
                WTContainerRef docCon = WTContainerRef.newWTContainerRef(eMWorkspace.getContainer());
                // A project container gets a sandbox config spec built from it; any other
                // container gets the latest config spec.
                if (EPMContainerHelper.isProject(docCon)) {
                  try
                  {

                      wsCont = (ConfigSpec) SandboxConfigSpec
                              .newSandboxConfigSpec(docCon, true, true, null);
                  }
                  catch (WTPropertyVetoException exception)
                  {
                      throw new WTException(exception);
                  }
                }else {
                    wsCont = new LatestConfigSpec();
                }
                linkedChildMasters = ConfigHelper.service.filteredIterationsOf(childMasters,
                        (ConfigSpec) wsCont);
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(oldVal2);
            }

            // Fallback results are added to the same map, so index 2 of the returned array covers
            // masters from both queries.
            while (linkedChildMasters.hasMoreElements() == true)
            {
                EPMDocument authAppDoc = (EPMDocument) linkedChildMasters.nextElement();
                childMastersLastIterationDocs.put((EPMDocumentMaster) authAppDoc.getMaster(),
                        authAppDoc);
            }
        }

        // Each link is assigned to its parent: to the target map when the parent is an image, to
        // the source map when it is a source, and dropped otherwise.
        WTKeyedHashMap roleA2SourceLinks = new WTKeyedHashMap();
        WTKeyedHashMap roleA2TargetLinks = new WTKeyedHashMap();

        linksItr = linksForAllRoots.persistableIterator();

        while (linksItr.hasNext())
        {
            EPMMemberLink eMemberLink = (EPMMemberLink) linksItr.next();
            EPMDocument parent = (EPMDocument) eMemberLink.getUsedBy();

            if (targetToSourceMap.wtKeySet().contains(
                    (EPMDocument) eMemberLink.getUsedBy()))
            {
                WTHashSet linksPerParent = (WTHashSet) roleA2TargetLinks
                        .get(parent);
                if (linksPerParent == null)
                {
                    linksPerParent = new WTHashSet();
                    roleA2TargetLinks.put(parent, linksPerParent);
                }
                linksPerParent.add(eMemberLink);
            }
            else if (targetToSourceMap.wtValues().contains(
                    (EPMDocument) eMemberLink.getUsedBy()))
            {
                WTHashSet linksPerParent = (WTHashSet) roleA2SourceLinks
                        .get(parent);
                if (linksPerParent == null)
                {
                    linksPerParent = new WTHashSet();
                    roleA2SourceLinks.put(parent, linksPerParent);
                }
                linksPerParent.add(eMemberLink);
            }

        }

        // Order matters to buildImages, which casts index 0 as source links, index 1 as target
        // links and index 2 as master-to-iteration map.
        return new WTKeyedMap[]
        { roleA2SourceLinks, roleA2TargetLinks, childMastersLastIterationDocs };
    }

    /**
     * Checks out only images that are neither checked out already nor in a personal cabinet, and
     * returns original image to working copy; with nothing to check out it returns an empty map,
     * so buildImages replaces no keys.
     */
    private static WTValuedMap checkOutImages(WTCollection authoringDocs, EPMWorkspace workspace)
            throws WTException
    {
        WTHashSet imagesToCheckout = new WTHashSet();
        Iterator authDocItr = authoringDocs.persistableIterator();
        while (authDocItr.hasNext())
        {
            EPMDocument image = (EPMDocument) authDocItr.next();
            if (WorkInProgressHelper.isCheckedOut(image) == false
                    && FolderHelper.inPersonalCabinet((CabinetBased) image) == false)
            {
                imagesToCheckout.add(image);
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("imagesToCheckout = " + imagesToCheckout);
        }
        if (imagesToCheckout.isEmpty() == false)
        {
            return EPMWorkspaceHelper.manager.checkout(workspace, imagesToCheckout);
        }
        else
        {
            return new WTValuedHashMap();
        }
    }

    private static void validateSourcesAndImages(WTValuedMap targetToSourceMap, EPMWorkspace workspace)
            throws WTException
    {
        // Images and sources are validated separately by the same validator; each result maps a
        // validation category to the offending objects.
        BuildObjectsValidator validator = new BuildObjectsValidator();
        Map<BuildValidationType, WTSet> targetValidationSets = validator.validateBuildObjects(
                targetToSourceMap.wtKeySet(), workspace);

        Map<BuildValidationType, WTSet> sourceValidationSets = validator.validateBuildObjects(
                targetToSourceMap.wtValues(), workspace);

        // Errors from all checks are gathered before anything is thrown, so one non-overrideable
        // exception reports every problem at once.
        Collection errorCollection = new ArrayList();
        errorCollection.addAll(validateImages(targetToSourceMap.wtKeySet(), targetValidationSets, workspace));
        errorCollection.addAll(validateSources(targetToSourceMap.wtValues(), sourceValidationSets, workspace));

        /*
         * validate that targets have newer iterations than sources if the target has been built before
         */
        WTKeyedHashMap target2Histories = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(
                targetToSourceMap.wtKeySet(), EPMDerivedRepHistory.class, "builtBy", null,
                new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));

        // An image counts as out of order when its history shows a previous source of the same
        // master on the same branch with a later iteration than the current source; for example
        // built from A.3 and now asked to build from A.2.
        WTHashSet outOfOrderTargets = new WTHashSet();
        WTCollection previousSources;
        Iterator authoringDocs = targetToSourceMap.wtKeySet().persistableIterator(EPMDocument.class, true);
        while (authoringDocs.hasNext())
        {
            EPMDocument targetDoc = (EPMDocument) authoringDocs.next();
            EPMDocument sourceDoc = (EPMDocument) targetToSourceMap.getPersistable(targetDoc);
            previousSources = (WTSet) target2Histories.get(targetDoc);

            // Images never built before have no history and skip this check.
            if (previousSources != null)
            {
                WTCollection previousBuiltBy = new WTHashSet();
                Iterator preSrcItr = previousSources.persistableIterator();
                while (preSrcItr.hasNext())
                {
                    EPMDerivedRepHistory derivedRepHistory = (EPMDerivedRepHistory) preSrcItr.next();
                    previousBuiltBy.add(derivedRepHistory.getBuiltBy());
                }

                // Only the first history whose source shares the master with the current source is
                // compared; the break stops at it whether or not it was out of order.
                if (!previousBuiltBy.isEmpty())
                {
                    previousSources = previousBuiltBy;
                    Iterator it = previousSources.persistableIterator();
                    while (it.hasNext())
                    {
                        EPMDocument previousSource = (EPMDocument) it.next();
                        if (PersistenceHelper.isEquivalent(previousSource.getMaster(),
                                sourceDoc.getMaster()))
                        {
                            // Branches must be equal for the comparison to count; a source on
                            // another branch never makes the image out of order.
                            if ((VersionControlHelper.getBranchIdentifier(sourceDoc) == VersionControlHelper
                                    .getBranchIdentifier(previousSource) && sourceDoc
                                    .getIterationIdentifier().getSeries().lessThan(
                                            previousSource.getIterationIdentifier().getSeries())))
                            {
                                outOfOrderTargets.add(targetDoc);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // new source out of order
        if (outOfOrderTargets.size() > 0)
        {
            // All out-of-order images are reported in one error element naming every one of them.
            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(
                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(outOfOrderTargets))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "346", objectArray);
            errorCollection.add(new EPMErrorElement(outOfOrderTargets, message));
        }


        // Create a hash set to be used in the Endpoints collector
        WTHashSet targetSet = new WTHashSet(targetToSourceMap.wtKeySet().size() + 1, 2);
        // This set, sized one above the number of images, is the start set for the build rule
        // expansion below.
        targetSet.addAll(targetToSourceMap.wtKeySet());

        /*
         * validate that build rule exists and is linked to correct source
         */
        WTKeyedHashMap target2Sources = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(targetSet,
                EPMDerivedRepRule.class, "buildSource", null,
                new NavigateCollectors.Endpoints(
                        new WTKeyedHashMap(targetToSourceMap.wtKeySet().size() + 1, 2), false));

        // An image is unlinked when it has no build rule at all or when none of its rules leads to
        // the source it is paired with.
        WTHashSet unlinkedTargets = new WTHashSet();

        authoringDocs = targetToSourceMap.wtKeySet().persistableIterator(EPMDocument.class, true);
        while (authoringDocs.hasNext())
        {
            EPMDocument targetDoc = (EPMDocument) authoringDocs.next();
            EPMDocument sourceDoc = (EPMDocument) targetToSourceMap.getPersistable(targetDoc);
            WTSet sources = (WTSet) target2Sources.get(targetDoc);

            // A null entry means no rule exists; contains tests the paired source against every
            // source reached through the rules.
            if (sources == null || !sources.contains(sourceDoc))
            {
                unlinkedTargets.add(targetDoc);
            }
        }

        // targets without a build rule to the given source
        if (unlinkedTargets.size() > 0)
        {
            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(Arrays.asList(IdentityFactory.getDisplayIdentifiers(unlinkedTargets))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "347", objectArray);
            errorCollection.add(new EPMErrorElement(unlinkedTargets, message));
        }

        // Only non-overrideable errors are collected here, so any entry ends the call before the
        // transaction in buildImages begins.
        if (errorCollection.isEmpty() == false)
        {
            EPMNonOverrideableConflictException ex = new EPMNonOverrideableConflictException(errorCollection);
            throw ex;
        }
    }

    /**
     * Turns the validator's image categories into error elements; the first five categories are
     * read without a null check, so the validator's map must hold an entry for each, while the two
     * context categories may be missing.
     */
    private static Collection validateImages(WTCollection authoringDocs,
            Map<BuildValidationType, WTSet> targetValidationSets, EPMWorkspace workspace) throws WTException
    {
        Collection errorCollection = new ArrayList();

        // Images checked out in another workspace, checked out without a working copy, or new and
        // not in this workspace are reported together in one error element.
        WTCollection imagesCheckedOutInOtherWorkspaces = targetValidationSets
                .get(BuildValidationType.CHECKED_OUT_NOT_IN_CURR_WS).subCollection(
                        EPMDocument.class);

        WTCollection imagesCheckedOutWithNoWorkcopy = targetValidationSets
                .get(BuildValidationType.CHECKED_OUT_NO_WRKNG_COPY).subCollection(EPMDocument.class);


        WTCollection imagesNewNotInCurrWs = targetValidationSets
                .get(BuildValidationType.NEW_NOT_IN_CURR_WS).subCollection(EPMDocument.class);

        if (imagesCheckedOutInOtherWorkspaces.isEmpty() == false
                || imagesCheckedOutWithNoWorkcopy.isEmpty() == false
                || imagesNewNotInCurrWs.isEmpty() == false)
        {
            // error
            WTHashSet allInvalidImages = new WTHashSet();
            allInvalidImages.addAll(imagesCheckedOutInOtherWorkspaces);
            allInvalidImages.addAll(imagesCheckedOutWithNoWorkcopy);
            allInvalidImages.addAll(imagesNewNotInCurrWs);

            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(
                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(allInvalidImages))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "337", objectArray);
            errorCollection.add(new EPMErrorElement(allInvalidImages, message));
        }

        // get images which are not latest iteration of not mapped series
        WTCollection images2Update = targetValidationSets.get(BuildValidationType.NON_LATEST_ITERATIONS)
                .subCollection(EPMDocument.class);

        // Images that are not the latest iteration are reported in their own error element.
        if (images2Update.isEmpty() == false)
        {
            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(
                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(images2Update))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "338", objectArray);
            errorCollection.add(new EPMErrorElement(images2Update, message));

        }

        // Check for "Family table Restrictions"
        WTCollection selectedFamilyMembers = targetValidationSets
                .get(BuildValidationType.FAMILY_TABLE_MEMBERS).subCollection(EPMDocument.class);
        // Family table members cannot be selected as images and are reported in their own error
        // element.
        if (selectedFamilyMembers.isEmpty() == false)
        {
            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(
                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(selectedFamilyMembers))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "339", objectArray);
            errorCollection.add(new EPMErrorElement(selectedFamilyMembers, message));
        }

        // check writeable
        WTCollection invalidWriteableImages = targetValidationSets
                .get(BuildValidationType.MODIFY_PERMISSION_DENIED).subCollection(EPMDocument.class);
        // Images the validator flagged for missing modify permission are reported in their own
        // error element.
        if (invalidWriteableImages.isEmpty() == false)
        {
            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(
                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(invalidWriteableImages))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "340", objectArray);
            errorCollection.add(new EPMErrorElement(invalidWriteableImages, message));
        }

        // context restrictions
        WTCollection contextViolation = targetValidationSets.get(BuildValidationType.PDM_CONTEXT_VIOLATED);
        // A PDM context violation is reported first; the project context category is consulted
        // only when no PDM violation is present, so at most one context error is added.
        if (contextViolation != null && contextViolation.isEmpty() != true)
        {
            Object[] objectArray = new Object[]
            {
                    new LocalizableMessageCollection(
                            Arrays.asList(IdentityFactory.getDisplayIdentifiers(contextViolation))),
                    IdentityFactory.getDisplayIdentifier(workspace) };
            WTMessage message = new WTMessage(EPMRESOURCE, "341", objectArray);
            errorCollection.add(new EPMErrorElement(contextViolation, message));
        }
        else
        {
            contextViolation = targetValidationSets.get(BuildValidationType.PROJECT_CONTEXT_VIOLATED);
            if (contextViolation != null && contextViolation.isEmpty() != true)
            {
                Object[] objectArray = new Object[]
                {
                        new LocalizableMessageCollection(
                                Arrays.asList(IdentityFactory.getDisplayIdentifiers(contextViolation))),
                        IdentityFactory.getDisplayIdentifier(workspace) };
                WTMessage message = new WTMessage(EPMRESOURCE, "341", objectArray);
                errorCollection.add(new EPMErrorElement(contextViolation, message));
            }
        }

        return errorCollection;
    }

    /**
     * Same idea for sources, with extra rules: every source must be checked in or in a state the
     * validator accounts for, its authoring application must match the one required below, and it
     * must be readable.
     */
    private static Collection validateSources(WTCollection authoringDocs,
            Map<BuildValidationType, WTSet> sourceValidationSets, EPMWorkspace workspace) throws WTException
    {
        Collection errorCollection = new ArrayList();

        // check if sources have been checked out from other editing workspace
        WTCollection imagesCheckedOutInOtherWorkspaces = sourceValidationSets
                .get(BuildValidationType.CHECKED_OUT_NOT_IN_CURR_WS).subCollection(
                        EPMDocument.class);

        WTCollection imagesCheckedOutWithNoWorkcopy = sourceValidationSets
                .get(BuildValidationType.CHECKED_OUT_NO_WRKNG_COPY).subCollection(
                        EPMDocument.class);

        WTCollection imagesNewNotInCurrWs = sourceValidationSets.get(BuildValidationType.NEW_NOT_IN_CURR_WS)
                .subCollection(EPMDocument.class);

        WTCollection imagesNewNotInCurrWSNtInWC = sourceValidationSets
                .get(BuildValidationType.NEW_IN_CURRENT_WORKSPACE).subCollection(
                        EPMDocument.class);

        // remaining should be checked in
        // find also sources which could not be used at all
        WTHashSet checkedInSources = new WTHashSet(authoringDocs);
        // What remains after removing the four validator categories should be checked in; any of
        // them still checked out is added to failedSources.
        checkedInSources.removeAll(imagesCheckedOutInOtherWorkspaces);
        checkedInSources.removeAll(imagesCheckedOutWithNoWorkcopy);
        checkedInSources.removeAll(imagesNewNotInCurrWs);
        checkedInSources.removeAll(imagesNewNotInCurrWSNtInWC);

        WTHashSet failedSources = new WTHashSet();
        // A source checked out outside the validator's categories fails, because building reads
        // the stored source, not a working copy.
        Iterator checkedInSourceItr = checkedInSources.persistableIterator();
        while (checkedInSourceItr.hasNext())
        {
            EPMDocument doc = (EPMDocument) checkedInSourceItr.next();
            if (WorkInProgressHelper.isCheckedOut(doc) == true)
            {
                failedSources.add(doc);
            }
        }

        // The four categories and the failed checked-in sources are combined into one error
        // element naming them all.
        if (imagesCheckedOutInOtherWorkspaces.isEmpty() == false
                || imagesCheckedOutWithNoWorkcopy.isEmpty() == false
                || imagesNewNotInCurrWs.isEmpty() == false
                || imagesNewNotInCurrWSNtInWC.isEmpty() == false || failedSources.isEmpty() == false)
        {
            // error
            WTHashSet allInvalidImages = new WTHashSet();
            allInvalidImages.addAll(imagesCheckedOutInOtherWorkspaces);
            allInvalidImages.addAll(imagesCheckedOutWithNoWorkcopy);
            allInvalidImages.addAll(imagesNewNotInCurrWs);
            allInvalidImages.addAll(imagesNewNotInCurrWSNtInWC);
            allInvalidImages.addAll(failedSources);

            if (allInvalidImages.isEmpty() == false)
            {
                Object[] objectArray = new Object[]
                { new LocalizableMessageCollection(
                        Arrays.asList(IdentityFactory.getDisplayIdentifiers(allInvalidImages))) };
                WTMessage message = new WTMessage(EPMRESOURCE, "342", objectArray);
                errorCollection.add(new EPMErrorElement(allInvalidImages, message));
            }
        }

        // check if sources are authored by windchill
        WTHashSet nonWindchillSourceSet = new WTHashSet();

        // Each source is compared against the authoring application type looked up by name, and
        // any source with a different one is reported.
        Iterator sourceDocItr = authoringDocs.persistableIterator();
        while (sourceDocItr.hasNext())
        {
            EPMDocument rep = (EPMDocument) sourceDocItr.next();
            if (rep.getAuthoringApplication().equals(
                    EPMAuthoringAppType.toEPMAuthoringAppType("WINDCHILL")) == false)
            {
                nonWindchillSourceSet.add(rep);
            }
        }

        if (nonWindchillSourceSet.isEmpty() != true)
        {
            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(
                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(nonWindchillSourceSet))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "343", objectArray);
            errorCollection.add(new EPMErrorElement(nonWindchillSourceSet, message));
        }

        // Check for "Family table Restrictions" for sources
        WTCollection selectedFamilyMembers = sourceValidationSets
                .get(BuildValidationType.FAMILY_TABLE_MEMBERS).subCollection(EPMDocument.class);
        // Family table members are rejected as sources too, with their own message key.
        if (selectedFamilyMembers.isEmpty() == false)
        {
            Object[] objectArray = new Object[]
            { new LocalizableMessageCollection(
                    Arrays.asList(IdentityFactory.getDisplayIdentifiers(selectedFamilyMembers))) };
            WTMessage message = new WTMessage(EPMRESOURCE, "344", objectArray);
            errorCollection.add(new EPMErrorElement(selectedFamilyMembers, message));
        }

        // check read access on all sources
        AccessControlHelper.manager.checkAccess(authoringDocs, AccessPermission.READ);

        // context restrictions
        WTCollection contextViolation = sourceValidationSets.get(BuildValidationType.PDM_CONTEXT_VIOLATED);
        // As for images, a PDM context violation takes precedence and the project context category
        // is checked only without one.
        if (contextViolation != null && contextViolation.isEmpty() != true)
        {
            Object[] objectArray = new Object[]
            {
                    new LocalizableMessageCollection(
                            Arrays.asList(IdentityFactory.getDisplayIdentifiers(contextViolation))),
                    IdentityFactory.getDisplayIdentifier(workspace) };
            WTMessage message = new WTMessage(EPMRESOURCE, "345", objectArray);
            errorCollection.add(new EPMErrorElement(contextViolation, message));

        }
        else
        {
            contextViolation = sourceValidationSets.get(BuildValidationType.PROJECT_CONTEXT_VIOLATED);
            if (contextViolation != null && contextViolation.isEmpty() != true)
            {
                Object[] objectArray = new Object[]
                {
                        new LocalizableMessageCollection(
                                Arrays.asList(IdentityFactory.getDisplayIdentifiers(contextViolation))),
                        IdentityFactory.getDisplayIdentifier(workspace) };
                WTMessage message = new WTMessage(EPMRESOURCE, "345", objectArray);
                errorCollection.add(new EPMErrorElement(contextViolation, message));
            }
        }

        return errorCollection;
    }

    /**
     * Collects the resolved iteration of every child used by a source link and passes the whole
     * set to the filter in one call; the returned value is not used, and children whose master was
     * not resolved are left out.
     */
    private static void getAllImages(final WTKeyedMap roleA2SourceLinks,
            final WTValuedMap childMastersLastIterationDocs, final ImageFilter imageFilter)
            throws WTException
    {
        WTHashSet temp = new WTHashSet();
        Iterator sourceDocItr = roleA2SourceLinks.wtKeySet().persistableIterator(EPMDocument.class, true);
        while (sourceDocItr.hasNext())
        {
            EPMDocument element = (EPMDocument) sourceDocItr.next();
            WTHashSet children = (WTHashSet) roleA2SourceLinks.get(element);
            Iterator childItr = children.persistableIterator();
            while (childItr.hasNext())
            {
                EPMMemberLink childLink = (EPMMemberLink) childItr.next();
                // A master missing from the resolved map gives no iteration, so it is skipped
                // rather than passed to the filter.
                EPMDocument persistable = (EPMDocument) childMastersLastIterationDocs.getPersistable(childLink
                        .getUses());
                if (persistable != null)
                    temp.add(persistable);
            }
        }

        imageFilter.getImageMasters(temp);
    }


    /**
     * Pairs source and target links by unique ND id under each image parent and its source; keys
     * of source2Target are treated as image parents and values as their sources. Parents where
     * either side has no links produce no pairs.
     */
    private static WTValuedMap matchLinks(final WTKeyedMap m_EPMDocument_EPMMemberLinks_Source,
            final WTKeyedMap m_EPMDocument_EPMMemberLinks_Target, final WTValuedMap source2Target,
            final WTValuedMap childMastersLastIterationDocs, final WTKeyedMap m_EPMStructureAnnotationAnnotatableLink_Annotation,
            final ImageFilter imageFilter) throws WTException

    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Entering matchLinks");
        }

        WTValuedHashMap result = new WTValuedHashMap();

        // get corresponding target documents
        Iterator authoringDocs = source2Target.wtKeySet().persistableIterator(EPMDocument.class,
                true);
        while (authoringDocs.hasNext())
        {
            EPMDocument tDoc = (EPMDocument) authoringDocs.next();
            EPMDocument sDoc = (EPMDocument) source2Target.getPersistable(tDoc);
            WTHashSet childLinksSource = (WTHashSet) m_EPMDocument_EPMMemberLinks_Source.get(sDoc);
            if (childLinksSource != null)
            {
                WTHashSet childLinkTarget = (WTHashSet) m_EPMDocument_EPMMemberLinks_Target.get(tDoc);
                if (childLinkTarget != null)
                {

                    // Example: source links with ids n1 and n2 against target links with ids n2
                    // and n3 produce only the n2 pair; n1 later gets a new link and n3 a REMOVE
                    // annotation.
                    Map<String, EPMMemberLink> key_to_tLinks = new HashMap<String, EPMMemberLink>();
                    Iterator tLinkIter = childLinkTarget.persistableIterator();
                    while (tLinkIter.hasNext())
                    {
                        EPMMemberLink childLink = (EPMMemberLink) tLinkIter.next();
                        // When two target links share an id, the first one the iterator returns is
                        // kept and the other is never matched.
                        EPMMemberLink existingTrg = key_to_tLinks.get(childLink.getUniqueNDId());
                        if (existingTrg == null)
                        {
                            key_to_tLinks.put(childLink.getUniqueNDId(), childLink);
                        }
                        else
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("should not happen...");
                            }
                        }
                    }

                    Iterator sLinkIter = childLinksSource.persistableIterator();
                    while (sLinkIter.hasNext())
                    {
                        EPMMemberLink sLink = (EPMMemberLink) sLinkIter.next();
                        // A source link without an equal id among the target links is absent from
                        // the result.
                        EPMMemberLink cLink = key_to_tLinks.get(sLink.getUniqueNDId());
                        if (cLink != null)
                        {
                            result.put(sLink, cLink);
                        }
                    }
                }
            }
        }

        if (logger.isTraceEnabled())
        {
            logger.trace("Leaving matchLinks with result =" + result);
        }
        return result;
    }

    /**
     * Builds source parent to (child iteration to image masters already used by the image parent)
     * in two passes. Matched links whose target uses an image of the child give a one-element
     * list; each remaining child gets every image of it that the image parent uses anywhere.
     */
    private static WTKeyedMap getImagesFromStructure(WTKeyedMap m_EPMDocument_EPMMemberLinks_Source,
            WTKeyedMap m_EPMDocument_EPMMemberLinks_Target, WTValuedMap source2Target,
            WTValuedMap childMastersLastIterationDocs, WTKeyedMap m_EPMStructureAnnotationAnnotatableLink_Annotation,
            WTValuedMap matchingLinks, final ImageFilter imageFilter) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Entering getImagesFromStructure");
        }

        // Inner maps are created only for parents with at least one child that has an image in the
        // image structure.
        WTKeyedHashMap result = new WTKeyedHashMap(); // image structure -- parent -- child --
                                                      // image

        // get corresponding target documents
        Iterator authoringDocs = source2Target.wtKeySet().persistableIterator(EPMDocument.class,
                true);
        while (authoringDocs.hasNext())
        {
            EPMDocument tDoc = (EPMDocument) authoringDocs.next();
            EPMDocument sDoc = (EPMDocument) source2Target.getPersistable(tDoc);
            WTHashSet childLinksSource = (WTHashSet) m_EPMDocument_EPMMemberLinks_Source.get(sDoc);
            if (childLinksSource != null)
            {
                // Tracks children already handled, so a child used by several source links gets
                // one entry and the second pass skips children settled by a matched link.
                WTHashSet alreadyProcessedChilds = new WTHashSet();

                // memberlink structure for matched links
                Iterator sMemberLinkItr = childLinksSource.persistableIterator();
                while (sMemberLinkItr.hasNext())
                {
                    EPMMemberLink sMLink = (EPMMemberLink) sMemberLinkItr.next();
                    EPMMemberLink tLink = (EPMMemberLink) matchingLinks.getPersistable(sMLink);
                    if (tLink != null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("mathcing link found : sourceLink = " + sMLink + " targetLink = "
                                    + tLink);
                        }
                        EPMDocumentMaster childMaster = (EPMDocumentMaster) sMLink.getUses();

                        EPMDocument childToFilter = (EPMDocument) childMastersLastIterationDocs
                                .getPersistable(childMaster);
                        if (childToFilter != null)
                        {
                            WTList images = imageFilter.getImageMasters(childToFilter);
                            // The matched target link counts only when it uses one of the child's
                            // images; otherwise the child stays open for the second pass.
                            if (images.contains(tLink.getUses()))
                            {
                                alreadyProcessedChilds.add(childMaster);

                                WTKeyedHashMap childImages = (WTKeyedHashMap) result.get(sDoc);
                                if (childImages == null)
                                {
                                    childImages = new WTKeyedHashMap();
                                    result.put(sDoc, childImages);
                                }
                                WTArrayList imageList = new WTArrayList();
                                childImages.put(childToFilter, imageList);
                                imageList.add(tLink.getUses());
                            }
                            else
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug(
                                            "image used in image structure is not image of child in source structure..");
                                }
                            }
                        }
                    }
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("processedSourceChild = " + alreadyProcessedChilds);
                }

                // Despite its name, sourceStructureChilds holds the masters used by the image
                // parent's links, the pool the second pass intersects with the child's images.
                WTHashSet sourceStructureChilds = new WTHashSet();
                WTHashSet targetChildLinks = (WTHashSet) m_EPMDocument_EPMMemberLinks_Target.get(tDoc);
                if (targetChildLinks != null)
                {
                    Iterator tarChildLinkItr = targetChildLinks.persistableIterator();
                    while (tarChildLinkItr.hasNext())
                    {
                        EPMMemberLink childLink = (EPMMemberLink) tarChildLinkItr.next();
                        sourceStructureChilds.add(childLink.getUses());
                    }
                }

                sMemberLinkItr = childLinksSource.persistableIterator();
                while (sMemberLinkItr.hasNext())
                {
                    EPMMemberLink sLink = (EPMMemberLink) sMemberLinkItr.next();
                    EPMDocumentMaster childMaster = (EPMDocumentMaster) sLink.getUses();
                    // Children already settled by a matched link are skipped so their single-image
                    // entry is not overwritten.
                    if (alreadyProcessedChilds.contains(childMaster))
                        continue;

                    EPMDocument childToFilter = (EPMDocument) childMastersLastIterationDocs
                            .getPersistable(childMaster);
                    // Children with no resolved iteration are skipped, as are children the filter
                    // returns no images for.
                    if (childToFilter != null)
                    {
                        alreadyProcessedChilds.add(childMaster);

                        WTList imagesForChild = imageFilter.getImageMasters(childToFilter);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("imagesForChild = " + imagesForChild);
                        }
                        if (imagesForChild != null)
                        {
                            if (!imagesForChild.isEmpty())
                            {
                                WTArrayList imagesInStructureForChilds = new WTArrayList();
                                for (int i = 0; i < imagesForChild.size(); i++)
                                {
                                    EPMDocumentMaster child = (EPMDocumentMaster) imagesForChild
                                            .getPersistable(i);
                                    // Example: a child with images I1 and I2 where the image
                                    // parent uses I2 and X gives the list [I2]; with no overlap
                                    // the child gets no entry.
                                    if (sourceStructureChilds.contains(child))
                                        imagesInStructureForChilds.add(child);
                                }

                                if (imagesInStructureForChilds.isEmpty() == false)
                                {
                                    // memberlink structure for matched links
                                    WTKeyedHashMap childImages = (WTKeyedHashMap) result.get(sDoc);
                                    if (childImages == null)
                                    {
                                        childImages = new WTKeyedHashMap();
                                        result.put(sDoc, childImages);
                                    }
                                    childImages.put(childToFilter, imagesInStructureForChilds);
                                }

                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("source = " + sDoc + " child = " + childToFilter
                                            + " imagesInStructure = " + imagesInStructureForChilds);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (logger.isTraceEnabled())
        {
            logger.trace("Leaving getImagesFromStructure with result = " + result);
        }

        return result;
    }

    /**
     * <p>Returns, for each source parent, those children whose images are already used in the target structure,
     * together with the masters of those images.</p>
     * 
     * @throws WTException
     */
    public static WTKeyedMap getImagesFromStructure(WTCollection sources, WTCollection targets,
            WTValuedMap target2Source, WTValuedMap childMastersLastIterationDocs, ImageFilter imageFilter)
            throws WTException
    {
        // Source links are grouped by their role A reference, so the parent keys here are
        // references and not the documents used as keys in buildImages.
        WTKeyedHashMap sourceStructureAsMap = new WTKeyedHashMap(); // parent -- set<links>
        Iterator sourceItr = sources.persistableIterator();
        while (sourceItr.hasNext())
        {
            EPMMemberLink sLink = (EPMMemberLink) sourceItr.next();
            WTHashSet links = (WTHashSet) sourceStructureAsMap.get(sLink.getRoleAObjectRef());
            if (links == null)
            {
                links = new WTHashSet();
                sourceStructureAsMap.put(sLink.getRoleAObjectRef(), links);
            }
            links.add(sLink);
        }

        // Target links are grouped the same way, by the role A reference of each link.
        WTKeyedHashMap targetStructureAsMap = new WTKeyedHashMap(); // parent -- set<links>
        Iterator targetItr = targets.persistableIterator();
        while (targetItr.hasNext())
        {
            EPMMemberLink tLink = (EPMMemberLink) targetItr.next();
            WTHashSet links = (WTHashSet) targetStructureAsMap.get(tLink.getRoleAObjectRef());
            if (links == null)
            {
                links = new WTHashSet();
                targetStructureAsMap.put(tLink.getRoleAObjectRef(), links);
            }
            links.add(tLink);
        }

        // Annotations of the target links are fetched so the call matches the private overload's
        // parameter list.
        WTKeyedMap m_EPMStructureAnnotationAnnotatableLink_Annotation = getStructureAnnotations(targets);

        // Same id matching as in buildImages, applied to the grouped collections; target2Source
        // must pair the same kind of keys as the grouped maps for any pair to be found.
        WTValuedMap matchingLinks = matchLinks(sourceStructureAsMap, targetStructureAsMap,
                target2Source, childMastersLastIterationDocs, m_EPMStructureAnnotationAnnotatableLink_Annotation,
                imageFilter);

        // Returns the same nested shape as in buildImages: parent key to (child iteration to image
        // masters already used by the matching image parent).
        return getImagesFromStructure(sourceStructureAsMap, targetStructureAsMap, target2Source,
                childMastersLastIterationDocs, m_EPMStructureAnnotationAnnotatableLink_Annotation, matchingLinks,
                imageFilter);
    }

}
