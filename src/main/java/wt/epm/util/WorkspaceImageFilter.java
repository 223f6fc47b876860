/*
 * Finds, for EPM source documents in one workspace, the EPM documents that act as their images for
 * a single authoring application, and caches the results per source. A source of that application
 * is its own image. Other sources are navigated through structure links, stripped of unreadable
 * images and of images new in another workspace, then reduced to one preferred iteration per
 * master. That iteration comes from the workspace checkpoint baseline, else the workspace config
 * spec, else the newest navigated iteration, and each stage removes settled masters from a shared
 * map. cacheImages pushes a caller's preferred image to the front of both caches.
 */
package wt.epm.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.WorkspaceConfigSpec;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.BaselineConfigSpec;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

/**
 * No method here removes a key from either cache, so results stay for the instance's lifetime; the
 * public methods that touch the caches are synchronized, so these plain maps are only read and
 * changed under the instance lock.
 */
public class WorkspaceImageFilter implements ImageFilter {

  private static EPMLogger logger = EPMLogger.getLogger(WorkspaceImageFilter.class);

  /**
   * Supplies the checkpoint baseline, the doc config spec and the new-object validation that
   * decide which image iterations are allowed.
   */
  private EPMWorkspace workspace;
  /**
   * A source with this authoring application is returned as its own image, and image masters of
   * any other application are dropped before an iteration is chosen.
   */
  private EPMAuthoringAppType authApp;
  /**
   * Maps a source document to its ordered image list; filled by getImages and cacheImages and kept
   * apart from the master cache, which only cacheImages fills alongside it.
   */
  private WTKeyedMap srcToImages = new WTKeyedHashMap();
  /**
   * Maps a source document to its ordered image masters; filled by getImageMasters,
   * navigateImageMasters and cachePrefferedImageMaster.
   */
  private WTKeyedMap srcToImageMasters = new WTKeyedHashMap();
  /**
   * Its NEW_NOT_IN_CURR_WS result marks the images that filterImages discards.
   */
  private BuildObjectsValidator epmBov = new BuildObjectsValidator();

  public WorkspaceImageFilter( EPMWorkspace workspace, EPMAuthoringAppType authApp ) {
    this.workspace = workspace;
    this.authApp = authApp;
  }

  public EPMAuthoringAppType getAuthApp() {
    return authApp;
  }

  public EPMWorkspace getWorkspace() {
    return workspace;
  }

  /**
   * Wraps the source in a one-element set and delegates to the batch form, so the same cache and
   * filtering rules apply; the batch form gives every source an entry, so the lookup finds a list.
   */
  @Override
  public synchronized WTList getImages( EPMDocument src ) throws WTException {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### started fetching images for a source : " + start + " ms");
    }
    WTList images = CollectionsHelper.EMPTY_LIST;
    WTCollection epmDocs = new WTHashSet();
    epmDocs.add(src);
    images = (WTList) getImages(epmDocs).get(src);
    long end = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### Time taken to fetch images for a sourc is  : " + (end - start) + " ms");
    }
    return CollectionsHelper.unmodifiableWTList(images);
  }

  /**
   * Serves each source from the image cache when it can, so only misses from another authoring
   * application reach navigation and filtering, which run once for the whole batch; each result is
   * stored in srcToImages and returned as a read-only view.
   */
  @Override
  public synchronized WTKeyedMap getImages( WTCollection srcs ) throws WTException {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### started fetching images for sources : " + start + " ms");
    }
    WTKeyedMap images = new WTKeyedHashMap();
    WTCollection uncachedSrcs = new WTHashSet();
    for (Iterator iter = srcs.persistableIterator(); iter.hasNext();) {
      EPMDocument src = (EPMDocument) iter.next();
      WTList srcImages = (WTList) srcToImages.get(src);
      if (srcImages != null) {
        images.put(src, CollectionsHelper.unmodifiableWTList(srcImages));
      } else if (src.getAuthoringApplication().equals(authApp)) {
        WTList docList = new WTArrayList();
        docList.add(src);
        srcToImages.put(src, docList);
        images.put(src, CollectionsHelper.unmodifiableWTList(docList));
      } else {
        uncachedSrcs.add(src);
      }
    }
    if (!uncachedSrcs.isEmpty()) {
      // navigateImages gives each source a possibly empty list of readable images, and
      // filterImages turns it into one preferred iteration per image master, with the newest
      // master first.
      WTKeyedMap unFilteredImages = navigateImages(uncachedSrcs);
      WTKeyedMap filteredImages = filterImages(unFilteredImages);
      if (logger.isTraceEnabled()) {
        logger.trace("Images for sources after filtering  : " + filteredImages);
      }
      for (Iterator iter = uncachedSrcs.persistableIterator(); iter.hasNext();) {
        EPMDocument src = (EPMDocument) iter.next();
        WTList filteredSrcImages = (WTList) filteredImages.get(src);
        // An empty filtered list is cached too, so a source with no image is not navigated again.
        srcToImages.put(src, filteredSrcImages);
        images.put(src, CollectionsHelper.unmodifiableWTList(filteredSrcImages));
      }
    }
    long end = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### Time taken to fetch images for a sourc is  : " + (end - start) + " ms");
    }
    return CollectionsHelper.unmodifiableWTKeyedMap(images);
  }

  /**
   * Uses the same single-source delegation as getImages, against the master cache.
   */
  @Override
  public synchronized WTList getImageMasters( EPMDocument src ) throws WTException {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### started fetching image masters for a source : " + start + " ms");
    }
    WTList imageMasters = CollectionsHelper.EMPTY_LIST;
    WTCollection epmDocs = new WTHashSet();
    epmDocs.add(src);
    imageMasters = (WTList) getImageMasters(epmDocs).get(src);
    long end = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### Time taken to fetch image masters for a sourc is  : " + (end - start) + " ms");
    }
    return CollectionsHelper.unmodifiableWTList(imageMasters);
  }

  /**
   * Mirrors the batch getImages but caches and returns image masters; misses go through
   * navigateImageMasters, which caches them itself, so only its result is merged here.
   */
  @Override
  public synchronized WTKeyedMap getImageMasters( WTCollection srcs ) throws WTException {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### started fetching images for sources : " + start + " ms");
    }
    WTKeyedMap imageMasters = new WTKeyedHashMap();
    WTCollection uncachedSrcs = new WTHashSet();
    for (Iterator iter = srcs.persistableIterator(); iter.hasNext();) {
      EPMDocument src = (EPMDocument) iter.next();
      WTList cachedImageMasters = (WTList) srcToImageMasters.get(src);
      if (cachedImageMasters != null) {
        imageMasters.put(src, CollectionsHelper.unmodifiableWTList(cachedImageMasters));
      } else if (src.getAuthoringApplication().equals(authApp)) {
        WTList docList = new WTArrayList();
        // The source's own master stands for it, matching the [src] image list that getImages
        // builds.
        docList.add(src.getMaster());
        srcToImageMasters.put(src, docList);
        imageMasters.put(src, CollectionsHelper.unmodifiableWTList(docList));
      } else {
        uncachedSrcs.add(src);
      }
    }
    if (!uncachedSrcs.isEmpty()) {
      imageMasters.putAll(navigateImageMasters(uncachedSrcs));
    }
    long end = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### Time taken to fetch images masters for sources is  : " + (end - start) + " ms");
    }
    return CollectionsHelper.unmodifiableWTKeyedMap(imageMasters);
  }

  /**
   * Records a caller's preferred image for each source: it moves to the front of the cached image
   * list, replacing an image of the same master, and its master moves to the front of the master
   * cache. For example, a cached [A2, B1] with preferred A3 of master A becomes [A3, B1], and a
   * source with no entry gets [A3].
   */
  public synchronized void cacheImages( WTValuedMap srcToPrefferedImage ) throws WTException {
    for (Iterator e = srcToPrefferedImage.entrySet().iterator(); e.hasNext();) {
      WTValuedMap.WTValuedEntry wtValuedEntry = (WTValuedMap.WTValuedEntry) e.next();
      EPMDocument src = (EPMDocument) wtValuedEntry.getKeyAsPersistable();
      EPMDocument prefferedImage = (EPMDocument) wtValuedEntry.getValueAsPersistable();
      WTList srcImages = (WTList) srcToImages.get(src);
      if (logger.isTraceEnabled()) {
        logger.trace("source : " + src + " images before caching : " + srcImages);
      }
      if (srcImages != null) {
        Iterator iter = srcImages.persistableIterator();
        while (iter.hasNext()) {
          EPMDocument image = (EPMDocument) iter.next();
          // Stops at the first image of the same master, so one earlier iteration is replaced;
          // lists built by filterImages hold at most one image per master.
          if (prefferedImage.getMaster().equals(image.getMaster())) {
            iter.remove();
            break;
          }
        }
        srcImages.add(0, prefferedImage);
      } else {
        srcImages = new WTArrayList();
        srcImages.add(prefferedImage);
        srcToImages.put(src, srcImages);
      }
      if (logger.isTraceEnabled()) {
        logger.trace("source : " + src + " images after caching : " + srcImages);
      }
      cachePrefferedImageMaster(src, (EPMDocumentMaster) prefferedImage.getMaster());
    }
  }

  /**
   * Does the same front insertion as cacheImages, on masters: an equal master is removed first so
   * it appears once, e.g. [M1, M2] with preferred M2 becomes [M2, M1].
   */
  private void cachePrefferedImageMaster( EPMDocument src, EPMDocumentMaster prefferedImage ) throws WTException {
    WTList imageMasters = (WTList) srcToImageMasters.get(src);
    if (logger.isTraceEnabled()) {
      logger.trace("source : " + src + " image masters before caching : " + imageMasters);
    }
    if (imageMasters != null) {
      Iterator iter = imageMasters.persistableIterator();
      while (iter.hasNext()) {
        EPMDocumentMaster image = (EPMDocumentMaster) iter.next();
        if (prefferedImage.equals(image)) {
          iter.remove();
          break;
        }
      }
      imageMasters.add(0, prefferedImage);
    } else {
      imageMasters = new WTArrayList();
      imageMasters.add(prefferedImage);
      srcToImageMasters.put(src, imageMasters);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("source : " + src + " images masters after caching : " + imageMasters);
    }
  }

  /**
   * Returns, per source, one preferred iteration for every image master that still has one,
   * ordered by master creation time with the newest first. The choice is made once per master over
   * all sources together, so two sources sharing a master get the same iteration.
   */
  private WTKeyedMap filterImages( WTKeyedMap imageDocs ) throws WTException {
    WTKeyedMap filteredSrcImages = new WTKeyedHashMap();
    WTKeyedMap masters = new WTKeyedHashMap();
    WTList allImages = new WTArrayList();
    for (Iterator iter = imageDocs.wtKeySet().persistableIterator(); iter.hasNext();) {
      EPMDocument source = (EPMDocument) iter.next();
      WTList docs = (WTList) imageDocs.get(source);
      // A set, so several iterations of one master count once for this source; the iterations
      // themselves all go into allImages for the per-master choice.
      WTSet srcMasterSet = new WTHashSet();
      for (Iterator iterator = docs.persistableIterator(); iterator.hasNext();) {
        EPMDocument image = (EPMDocument) iterator.next();
        srcMasterSet.add(image.getMaster());
        allImages.add(image);
      }
      masters.put(source, srcMasterSet);
    }
    // Images that the validator reports as new and not in this workspace are taken out of the
    // pool; only the EPMDocument members of that set are used.
    WTCollection invalidImages = ((WTSet) epmBov.validateNewObjects(allImages, workspace).get(BuildValidationType.NEW_NOT_IN_CURR_WS)).subCollection(EPMDocument.class);
    if (logger.isTraceEnabled()) {
      logger.trace("Invalid images, as new in some other workspace " + invalidImages);
    }
    allImages.removeAll(invalidImages);

    // Groups the surviving iterations by master; these lists are the candidates that each
    // preference stage checks against.
    Map imagesPerMaster = new HashMap();
    for (Iterator iter = allImages.persistableIterator(); iter.hasNext();) {
      EPMDocument image = (EPMDocument) iter.next();
      EPMDocumentMaster imagePerMaster = (EPMDocumentMaster) image.getMaster();
      if (!imagesPerMaster.containsKey(imagePerMaster)) {
        List docsPerMaster = new ArrayList();
        docsPerMaster.add(image);
        imagesPerMaster.put(imagePerMaster, docsPerMaster);
      } else {
        ((List) imagesPerMaster.get(imagePerMaster)).add(image);
      }
    }
    // A master left out of the returned map, such as one of another authoring application, gets no
    // image, and the loop below skips it.
    Map prefferedImagePerMaster = getPrefferedImagePerMaster(imagesPerMaster);

    for (Iterator iter = masters.wtKeySet().persistableIterator(); iter.hasNext();) {
      EPMDocument src = (EPMDocument) iter.next();
      WTSet srcMasters = (WTSet) masters.get(src);
      List docs = new ArrayList();
      Iterator masterIter = srcMasters.persistableIterator();
      while (masterIter.hasNext()) {
        // A master whose iterations were all rejected, or that was settled in the workspace with
        // an incompatible iteration, has no preferred image and is left out of this source's list.
        EPMDocument preferredImage = (EPMDocument) prefferedImagePerMaster.get((EPMDocumentMaster) masterIter.next());
        if (preferredImage != null) {
          docs.add(preferredImage);
        }
      }
      if (logger.isTraceEnabled()) {
        logger.trace("Preffered Images before sorting : " + docs);
      }
      sortImagesByMasterCreateTimeStamp(docs);
      if (logger.isTraceEnabled()) {
        logger.trace("Preffered Images after sorting : " + docs);
      }
      filteredSrcImages.put(src, new WTArrayList(docs));
    }
    return filteredSrcImages;
  }

  /**
   * Runs three stages in order of preference over one shared map. Each stage removes the masters
   * it settles from imagesPerMaster through the key set view, so a later stage only sees the
   * masters left over, and putAll never overwrites an earlier choice.
   */
  private Map<EPMDocumentMaster, EPMDocument> getPrefferedImagePerMaster( Map<EPMDocumentMaster, List<EPMDocument>> imagesPerMaster ) throws WTException {
    for (Iterator iter = imagesPerMaster.keySet().iterator(); iter.hasNext();) {
      EPMDocumentMaster master = (EPMDocumentMaster) iter.next();
      if (!master.getAuthoringApplication().equals(authApp)) {
        iter.remove();
        if (logger.isTraceEnabled()) {
          logger.trace("Invalid EPM Document, as authoring application is not same as that of cached Image Filter instance : " + master);
        }
      }
    }
    Map prefferedImagePerMaster = getIterationFromWorkspace(imagesPerMaster);
    // Skipped when every master is already settled, which saves a config spec query.
    if (!imagesPerMaster.isEmpty()) {
      Map commonspaceMastersIterations = getIterationFromCommonspace(imagesPerMaster);
      prefferedImagePerMaster.putAll(commonspaceMastersIterations);
    }
    if (!imagesPerMaster.isEmpty()) {
      Map latestCompatibleIteration = getLatestCompatibleIteration(imagesPerMaster);
      prefferedImagePerMaster.putAll(latestCompatibleIteration);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Preffered Image per master : " + prefferedImagePerMaster);
    }
    return prefferedImagePerMaster;
  }

  /**
   * Selects the iteration each master has in the baseline of the workspace's associated checkpoint
   * and keeps it only if it is among the navigated candidates. Removing through keySet removes the
   * entries from imagesPerMaster itself, which is how the later stages learn which masters remain.
   */
  private Map<EPMDocumentMaster, EPMDocument> getIterationFromWorkspace( Map<EPMDocumentMaster, List<EPMDocument>> imagesPerMaster ) throws WTException {
    Map workspaceIterations = new HashMap();
    try {
      Collection masters = imagesPerMaster.keySet();            
      EPMDocConfigSpec docConfigSpec = EPMDocConfigSpec.newEPMDocConfigSpec(BaselineConfigSpec.newBaselineConfigSpec(EPMBaselineHelper.service.getAssociatedCheckpoint(workspace)));
      Map configSpecIterations = getDocUsingConfigSpec(masters, docConfigSpec);
      if (logger.isTraceEnabled()) {
        logger.trace("Checking if workspace iterations are compatible images for source." + configSpecIterations);
      }
      workspaceIterations = checkForCompatibleImage(configSpecIterations, imagesPerMaster);      
      // masters with any iteration in the workspace are settled here, compatible or not
      masters.removeAll(configSpecIterations.keySet());
    } catch (WTPropertyVetoException e) {
      // A veto raised while building the config spec is rethrown as the WTException this method
      // declares.
      logger.error("", e);
      throw new WTException(e);
    }
    return workspaceIterations;
  }

  /**
   * Second stage, which uses the workspace's own doc config spec. Unlike the checkpoint stage, it
   * removes only masters whose selected iteration is a candidate, so a master with a rejected
   * iteration still falls through to the latest-iteration stage.
   */
  private Map<EPMDocumentMaster, EPMDocument> getIterationFromCommonspace( Map<EPMDocumentMaster, List<EPMDocument>> imagesPerMaster ) throws WTException {
    Collection masters = imagesPerMaster.keySet();
    ConfigSpec configSpec = new WorkspaceConfigSpec(workspace, workspace.getDocConfigSpec());
    Map commonspaceIterations = getDocUsingConfigSpec(masters, configSpec);
    if (logger.isTraceEnabled()) {
      logger.trace("Checking if commonspace iterations are compatible images for source." + commonspaceIterations);
    }
    commonspaceIterations = checkForCompatibleImage(commonspaceIterations, imagesPerMaster);    
    masters.removeAll(commonspaceIterations.keySet());
    return commonspaceIterations;
  }

  /**
   * Last stage: each remaining master takes its most recently created candidate. A list is never
   * empty, because a master gets a list only when an image is added to it. For example, candidates
   * created at 10:00 and 11:00 give the 11:00 iteration.
   */
  private Map<EPMDocumentMaster, EPMDocument> getLatestCompatibleIteration( Map<EPMDocumentMaster, List<EPMDocument>> imagesPerMaster ) throws WTException {
    Map masterToLatestImage = new HashMap();
    for (Iterator iter = imagesPerMaster.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      EPMDocumentMaster master = (EPMDocumentMaster) entry.getKey();
      List images = (List) entry.getValue();
      // Sorts the candidate list in place, so the caller's grouped list ends up ordered newest
      // first.
      sortImagesByIterCreateTimeStamp(images);
      EPMDocument preferredImage = (EPMDocument) images.get(0);
      masterToLatestImage.put(master, preferredImage);
      if (logger.isTraceEnabled()) {
        logger.trace("Master " + master + " latest Compatible Image : " + preferredImage + " all compatible Images : " + images);
      }
    }
    return masterToLatestImage;
  }

  /**
   * Keeps a selected iteration only if it is one of the master's navigated candidates, meaning it
   * passed the read check and the workspace validation; otherwise the master is absent from the
   * result.
   */
  private Map<EPMDocumentMaster, EPMDocument> checkForCompatibleImage( Map<EPMDocumentMaster, EPMDocument> masterToImages, 
  Map<EPMDocumentMaster, List<EPMDocument>> imagesPerMaster ) {
    Map finalmasterToImages = new HashMap();
    for (Iterator iter = masterToImages.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      EPMDocumentMaster master = (EPMDocumentMaster) entry.getKey();
      EPMDocument preferredImage = (EPMDocument) entry.getValue();
      List allImages = imagesPerMaster.get(master);
      if (logger.isTraceEnabled()) {
        logger.trace("Master " + master + " Preffered Image : " + preferredImage + " compatible Images : " + allImages);
      }
      if (allImages.contains(preferredImage)) {
        finalmasterToImages.put(master, preferredImage);
      }
    }
    return finalmasterToImages;
  }

  /**
   * Asks the configuration service which iteration the spec selects for each master and indexes
   * the answer by master. A master for which the spec selects nothing is absent, and if several
   * iterations come back for one master, the last one read wins.
   */
  private Map<EPMDocumentMaster, EPMDocument> getDocUsingConfigSpec( Collection<EPMDocumentMaster> masters, ConfigSpec configSpec ) throws WTException {
    ObjectVector masterVector = new ObjectVector();
    for (Iterator iter = masters.iterator(); iter.hasNext();) {
      EPMDocumentMaster master = (EPMDocumentMaster) iter.next();
      masterVector.addElement(master);
    }
    // filteredIterationsOf takes the masters as a QueryResult, hence the copy into an
    // ObjectVector.
    QueryResult qr = new QueryResult(masterVector);
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### started fetching iterations from masters : " + start + " ms");
    }
    qr = ConfigHelper.service.filteredIterationsOf(qr, configSpec);
    long end = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### Time taken to fetch iterations using config spec is : " + (end - start) + " ms");
    }
    Map masterToDoc = new HashMap();
    while (qr.hasMoreElements()) {
      EPMDocument doc = (EPMDocument) qr.nextElement();
      masterToDoc.put(doc.getMaster(), doc);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Iterations fetched using config spec : " + masterToDoc);
    }
    return masterToDoc;
  }

  /**
   * Orders masters by creation stamp with the newest first, because t2 is compared to t1; of two
   * masters made on different days, the later one comes first.
   */
  private void sortMastersByCreateTimeStamp( List<EPMDocumentMaster> docs ) {
    Collections.sort(docs, new Comparator<EPMDocumentMaster>() {

      @Override
      public int compare( EPMDocumentMaster m1, EPMDocumentMaster m2 ) {
        Timestamp t1 = PersistenceHelper.getCreateStamp(m1);
        Timestamp t2 = PersistenceHelper.getCreateStamp(m2);
        return t2.compareTo(t1);
      }
    });
  }

  /**
   * Uses the same newest-first order but keys it on each image's master creation stamp, so a
   * source's image list follows the age of the master, not of the iteration.
   */
  private void sortImagesByMasterCreateTimeStamp( List<EPMDocument> docs ) {
    Collections.sort(docs, new Comparator<EPMDocument>() {

      @Override
      public int compare( EPMDocument doc1, EPMDocument doc2 ) {
        Timestamp t1 = PersistenceHelper.getCreateStamp(doc1.getMaster());
        Timestamp t2 = PersistenceHelper.getCreateStamp(doc2.getMaster());
        return t2.compareTo(t1);
      }
    });
  }

  /**
   * Orders newest first by the iteration's own creation stamp, which makes index 0 the latest
   * iteration in getLatestCompatibleIteration.
   */
  private void sortImagesByIterCreateTimeStamp( List<EPMDocument> docs ) {
    Collections.sort(docs, new Comparator<EPMDocument>() {

      @Override
      public int compare( EPMDocument doc1, EPMDocument doc2 ) {
        Timestamp t1 = PersistenceHelper.getCreateStamp(doc1);
        Timestamp t2 = PersistenceHelper.getCreateStamp(doc2);
        return t2.compareTo(t1);
      }
    });
  }
  
  /**
   * Collects, per source, the images reachable through structure links, then drops those the
   * session user cannot read. Every source in srcs gets a list in the result, empty when nothing
   * readable is found.
   */
  @SuppressWarnings("unchecked")
  private WTKeyedMap navigateImages( WTCollection srcs ) throws WTException {
    long start = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### started navigating images for sources : " + start + " ms");
    }
    WTKeyedMap imageToSrcs = new WTKeyedHashMap();
    WTHashSet allImages = new WTHashSet();
    if(!srcs.isEmpty()){
    	// Access enforcement is switched off so navigation sees every image, and it is restored in
    	// finally even if the service throws; read rights are applied afterwards in one batch.
    	boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    	try {
    		// The result is keyed by document, and each value is a collection of image sets, which
    		// are flattened into allImages for the access check.
    		imageToSrcs = EPMStructureHelper.service.getImages(srcs, true, true);    		
    		for (Iterator iter = imageToSrcs.wtKeySet().persistableIterator(EPMDocument.class, true); iter.hasNext();) {
    			EPMDocument doc = (EPMDocument) iter.next();
    			Collection images = (Collection) imageToSrcs.get(doc);
    			if (images != null) {
    				for (Iterator iterator = images.iterator(); iterator.hasNext();) {
    					WTCollection imageSet = (WTCollection) iterator.next();
    					allImages.addAll(imageSet);    					
    				}
    			}
    		}
    	} finally {
    		SessionServerHelper.manager.setAccessEnforced(isEnforced);    	
    	}
    }
    if (!allImages.isEmpty()) {
      // filterObjects returns the readable objects, so starting from all images and removing each
      // returned one leaves the unreadable ones.
      QueryResult qr = AccessControlHelper.manager.filterObjects(EPMHelper.toQueryResult(allImages), AccessPermission.READ);
      WTHashSet invalidImages = new WTHashSet();
      invalidImages.addAll(allImages);
      if (qr.size() != 0) {
        while (qr.hasMoreElements()) {
          Object obj = qr.nextElement();
          invalidImages.remove(obj);
        }
      }
      if (!invalidImages.isEmpty()) {
        for (Iterator iter = imageToSrcs.wtKeySet().persistableIterator(EPMDocument.class, true); iter.hasNext();) {
          EPMDocument doc = (EPMDocument) iter.next();
          Collection images = (Collection) imageToSrcs.get(doc);
          if (images != null) {
            for (Iterator iterator = images.iterator(); iterator.hasNext();) {
              WTCollection imageSet = (WTCollection) iterator.next();
              imageSet.removeAll(invalidImages);
              // Image sets emptied by the removal are dropped, and a document whose collection
              // becomes empty is removed from the map, so the later lookup yields null and the
              // source gets an empty list.
              if (imageSet.isEmpty()) {
                iterator.remove();
              }
            }
            if (images.isEmpty()) {
              iter.remove();
            }
          }
        }
      }
    }
    long end = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("###PERF### Time taken to navigate images for sources is  : " + (end - start) + " ms");
    }
    WTKeyedMap imageDocs = new WTKeyedHashMap();
    // Iterates the requested sources rather than the map keys, so a source with no readable image
    // still gets an empty list.
    for (Iterator iter = srcs.persistableIterator(); iter.hasNext();) {
      EPMDocument src = (EPMDocument) iter.next();      
      Collection images = (Collection) imageToSrcs.get(src);
      WTList imgs = new WTArrayList();
      if (images != null) {
        for (Iterator iterator = images.iterator(); iterator.hasNext();) {
          WTCollection imageSet = (WTCollection) iterator.next();
          imgs.addAll(imageSet);
        }
      }
      imageDocs.put(src, imgs);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Navigated Images for sources(Unfiltered) : " + imageDocs);
    }
    return imageDocs;
  }

  /**
   * Builds each source's image masters straight from the navigated images, without filterImages:
   * every master with a readable image is kept once, ordered newest master first, and cached in
   * srcToImageMasters before a read-only view is returned.
   */
  private WTKeyedMap navigateImageMasters( WTCollection srcs ) throws WTException {
    WTKeyedMap imageMasters = new WTKeyedHashMap();
    WTKeyedMap imageDocs = navigateImages(srcs);
    for (Iterator iter = imageDocs.wtKeySet().persistableIterator(); iter.hasNext();) {
      EPMDocument source = (EPMDocument) iter.next();
      WTList docs = (WTArrayList) imageDocs.get(source);
      Set docMasters = new HashSet();
      for (Iterator iterator = docs.persistableIterator(); iterator.hasNext();) {
        EPMDocument image = (EPMDocument) iterator.next();
        EPMDocumentMaster imageMaster = (EPMDocumentMaster) image.getMaster();
        docMasters.add(imageMaster);
      }
      List masterArray = new ArrayList(docMasters);
      sortMastersByCreateTimeStamp(masterArray);
      WTArrayList wtMasterArray = new WTArrayList(masterArray);
      srcToImageMasters.put(source, wtMasterArray);
      imageMasters.put(source, CollectionsHelper.unmodifiableWTList(wtMasterArray));
    }
    return imageMasters;
  }
}
