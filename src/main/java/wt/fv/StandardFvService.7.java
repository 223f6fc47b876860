package wt.fv;
import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.Site;
import wt.pom.Transaction;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
* FvService provides <br>
* the storage and retrieval of FvHost, FvMount, FvVault objects in wnc, <br>
* retriving host, vaults,folders,files in the host specified and in specified site
* adding host and vault to site
*/
public class StandardFvService extends wt.services.StandardManager implements wt.fv.FvService, wt.fv.FvServiceSvr, Serializable {

	/**
	 * One surrogate is shared by all instances.
	 */
	private static FvSurrogate surrogate = new FvSurrogate();
	private static final Logger logger;
	
	@Override
	public Enumeration getAllHosts(Site site) throws WTException {
		QueryResult qr = new QueryResult();
		// A site not yet persisted gets an empty result without a query.
		if (PersistenceHelper.isPersistent(site)) {
			qr = PersistenceHelper.manager.navigate(site, "host", SiteHostLink.class);
		}
		return qr;
	}
	
	/**
	 * @return the Vector of local FvVaults of the requested site.
	 */
	@Override
	public java.util.Vector getLocalVaults(Site currSite) throws WTException {

		Enumeration enumv = surrogate.doGetVaultsOfType(currSite, FvVault.class.getName());
		Vector returnVec = new Vector();
		while (enumv.hasMoreElements()) {
			returnVec.addElement(enumv.nextElement());
		}
		return returnVec;
	}
	
	@Override
	public java.util.Vector getAllFolders(Site site, Vault vault) throws WTException {

		return surrogate.doGetFolders(site, vault);
	}
	
	/**
	 * Sets the host's site under a lock inside one transaction.
	 */
	@Override
	public FvHost addHostToSite(Site site, FvHost host) throws WTException {
		Transaction ta = new Transaction();
		FvHost fvh = null;
		try {
			ta.start();
			// Locking before restore means the copy that gets modified is read while the row is
			// held.
			PersistenceServerHelper.manager.lock(host);
			fvh = (FvHost) PersistenceServerHelper.manager.restore(host);		
			fvh.setSiteReference(ObjectReference.newObjectReference(site));
			PersistenceServerHelper.manager.update(fvh);
			ta.commit();
			// Clearing ta tells the finally block the commit succeeded; any exception before this
			// leaves ta set, so the work is rolled back.
			ta = null;
		} catch( WTPropertyVetoException wtpve){
			throw new WTException( wtpve );
		}
		finally {
			if (ta != null) {
				ta.rollback();
			}
		}
			// Returns the restored and updated copy, not the argument.
			return fvh;
	}
	

	@Override
	public Vault addVaultToSite(Site site, Vault vault) throws WTException {		
		// Both arguments are replaced by their restored copies, so the site is set on the restored
		// vault.
		site = (Site) PersistenceServerHelper.manager.restore(site);
		vault = (Vault) PersistenceServerHelper.manager.restore(vault);
		try {
			vault.setSite(site);
			// save returns the persisted object, which is what the caller receives.
			vault = (Vault) PersistenceHelper.manager.save(vault);			
		} catch (WTPropertyVetoException e) {
			throw new WTException( e );
		}
		return vault;
	}
	
	@Override
	public Enumeration getLocalFolders(Site currSite, Vault vault) throws WTException {
		// Same folders as getAllFolders, returned as an Enumeration.
		return surrogate.doGetFolders(currSite, vault).elements();
	}

	/**
	 * Returns every mount whose host belongs to the site, each with its folder and host filled in
	 * from the same query row.
	 */
	@Override
	public Vector getSiteMounts(Site site) throws WTException {
		Vector hostMounts = new Vector();
		QuerySpec qs = new QuerySpec();
		int fvmountIdx = qs.addClassList(FvMount.class, true);
		int idxFvHost = qs.addClassList(FvHost.class, true);
		int folderIdx = qs.addClassList(FileFolder.class, true);
		// roleB of FvMount is the host and roleA the folder, as the two joins below show.
		qs.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(site).getId()), idxFvHost, -1);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvHost.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class,
				"roleBObjectRef.key.id"), idxFvHost, fvmountIdx);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FileFolder.class, "thePersistInfo.theObjectIdentifier.id", FvMount.class,
				"roleAObjectRef.key.id"), folderIdx, fvmountIdx);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			// Each row is an array indexed by the positions addClassList returned.
			Object[] obs = (Object[]) qr.nextElement();
			FvMount fvm = (FvMount) obs[fvmountIdx];
			FvHost host = (FvHost) obs[idxFvHost];
			FileFolder dir = (FileFolder) obs[folderIdx];
			 try {
					// Filled from the joined row so callers need no further lookup per mount.
					fvm.setFolder(dir);
					fvm.setHost(host);
			} catch (WTPropertyVetoException e) {
				throw new WTException( e );
			}
			hostMounts.addElement(fvm);
		}
		qr = null;
		qs = null;
		return hostMounts;
	}
	
	/**
	 * The first element of queryInfo names the item class being processed; the updated queryInfo is
	 * appended as the last element of the returned Vector.
	 */
	@Override
	public Vector getAllRevaultableItems(Vault vault, Vector queryInfo, int maxItems) throws WTException, WTPropertyVetoException {
		// Resumable paging over content-holder classes. Element 0 of queryInfo holds
		// "class,offset" for the current phase, every later element is a holder class already
		// started, and the last one is the class in progress. The caller passes the returned
		// queryInfo back unchanged to continue where this call stopped.
		Vector allNeeded = findAllContHolderClasses(vault);
		// queryInfo must hold at least one String; an empty Vector makes elementAt(0) throw.
		String startingInfo = (String) queryInfo.elementAt(0);
		logger.debug("\n\n ====== ENTERING getAllRevaultableItems, startingInfo: " + startingInfo + "; allNeeded: " + allNeeded);
		Vector toBeProcessed = new Vector();
		// A resumed run first finishes the class that was in progress when the previous call ran
		// out of room.
		if (queryInfo.size() > 1) {
			toBeProcessed.addElement(queryInfo.lastElement());
		}
		for (int k = 0; k < allNeeded.size(); k++) {
			String holderClassName = (String) allNeeded.elementAt(k);
			// Skips classes already recorded in queryInfo, so each holder class is queued at most
			// once and finished classes are not read again.
			if (!queryInfo.contains(holderClassName) && (queryInfo.size() == 1 || queryInfo.size() > 1 && !holderClassName.equals(queryInfo.lastElement()))) {
				toBeProcessed.addElement(holderClassName);
			}
		}
		new QueryResult();
		logger.debug("ContentHolder classes for Vault: " + vault.getName() + ": toBeProcessed: " + toBeProcessed);
		Vector revaultableItems = new Vector();
		// With nothing collected yet this equals maxItems; a maxItems of zero or less skips the
		// loop and returns only queryInfo.
		int remaining = maxItems - revaultableItems.size();
		Enumeration enumeration = toBeProcessed.elements();
		while (enumeration.hasMoreElements() && remaining > 0) {
			String holderClassName = (String) enumeration.nextElement();
			// On the first visit to a class it is recorded and restarted at the StreamData phase
			// with offset 0. A resumed class is already in queryInfo, so its saved phase and
			// offset in element 0 are kept.
			if (!queryInfo.contains(holderClassName)) {
				queryInfo.addElement(holderClassName);
				queryInfo.setElementAt("wt.content.StreamData,0", 0);
			}
			Class holderClass;
			try {
				holderClass = Class.forName(holderClassName.trim());
			} catch (ClassNotFoundException e) {
				throw new WTException(e);
			}
			// Each class is read in two phases, StreamData before FvItem; a resumed class whose
			// element 0 already names FvItem goes straight to the second phase.
			if (((String) queryInfo.elementAt(0)).startsWith("wt.content.StreamData")) {
				getAllRevaultableItems(vault, holderClass, queryInfo, revaultableItems, "wt.content.StreamData", maxItems, remaining);
				// Example: maxItems 100 and 60 StreamData items found leaves 40, so the FvItem
				// phase starts at offset 0 and may add at most 40 more.
				remaining = maxItems - revaultableItems.size();
				// When the limit is hit during StreamData, element 0 is left as the helper set it
				// so the next call resumes that phase.
				if (remaining > 0) {
					queryInfo.setElementAt("wt.fv.FvItem,0", 0);
				}
			}
			if (remaining > 0) {
				getAllRevaultableItems(vault, holderClass, queryInfo, revaultableItems, "wt.fv.FvItem", maxItems, remaining);
				remaining = maxItems - revaultableItems.size();
			}
		}
		// The returned Vector is the items followed by queryInfo as its last element; callers must
		// strip it before using the items.
		revaultableItems.addElement(queryInfo);
		logger.debug(" ====== leaving getAllRevaultableItems...size of returned: " + revaultableItems + "; queryInfo: " + queryInfo);
		return revaultableItems;
	}

	@Override
	public String[] getFileLists(FvMount mount) throws WTException {
		String path = mount.getPath();
		File file = new File(path);
		// File.list can still return null if the directory cannot be read.
		if (file.exists() && file.isDirectory())
			return file.list();
		else {
			logger.error("The mount folder: \"" + file.getAbsolutePath() + "\" does not exist, or is not a directory.");
			// Resource key 44 takes the absolute path as its only argument.
			throw new WTException("wt.fv.fvResource", "44", new Object[] { file.getAbsolutePath() });
		}
	}

    /**
     * Returns the validator's result, 0 when there is nothing to validate, and -2 when validation
     * ran but a folder of a vault on the host's site has no mount on this host.
     */
    @Override
    public int validateRelatedFvMounts(FvHost fvHost, boolean userFullSearchFolder, boolean notify) throws WTException {
        int retVal = 0; 

        Object cxtList = null;
        QuerySpec qs;
        // Step 1: check if this is a default node
        if (FvClusterServerHelper.isDefaultNode(fvHost)) {
            // Step 1.1: Get all the nodes, with all the mounts.
            qs = FvClusterServerHelper.getSpecForAllClusterMounts(fvHost.getSite());
            // A default node with no cluster spec returns 0 before the missing-mount check runs.
            if (qs == null) {
                return retVal;
            }
        } else {
            // Step 1.2: Query to get all mounts only on the particular host being iterated over.
            qs = new QuerySpec(FvMount.class);
            SearchCondition sc = new SearchCondition(FvMount.class, "roleBObjectRef.key.id", "=", PersistenceHelper
                    .getObjectIdentifier(fvHost).getId());
            qs.appendWhere(sc);
        }
        // Step 2: Based on either specs set above, get all the mounts!!!
        QueryResult mountsToValidateQR = PersistenceHelper.manager.find(qs);

        // Stays 1 while every folder has a mount and becomes 0 once a missing pair is found; 0
        // later forces the result to -2.
        int sucess = 1;
		boolean mountExistencePassed = true;
		try {
			// checking for at least one mount from each folder.

			// The folder/host pairs of the host minus the pairs joined by an
			// existing mount give the folders that were not mounted on the host.

			CompoundQuerySpec qsMinus = new CompoundQuerySpec();
			// MINUS compares the selected columns, folder name and host name, so a pair counts as
			// mounted when any mount joins a folder and host with those same names.
			qsMinus.setSetOperator(SetOperator.MINUS);
			qsMinus.setAdvancedQueryEnabled(true);
			qsMinus.setIncludeNestedParantheses(true);

			QuerySpec fileFolderSubSpec = new QuerySpec();
			fileFolderSubSpec.setAdvancedQueryEnabled(true);

			//------------------------------- 1st part of the minus spec
			// Firstly subquery that grabs all filefolders and fvhosts
			boolean FALSE = false;
			int idxFileFolderSubSpec = fileFolderSubSpec.appendClassList(FileFolder.class, FALSE);
			int idxFvHostSubSpecA = fileFolderSubSpec.appendClassList(FvHost.class, FALSE);
			int idxSiteSubSpecA = fileFolderSubSpec.appendClassList(Site.class, FALSE);
			int idxVaultSubSpecA = fileFolderSubSpec.appendClassList(Vault.class, FALSE);

			// Slap the file folder names and FvHostNames
			fileFolderSubSpec.appendSelectAttribute("name", idxFileFolderSubSpec, false);
			fileFolderSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecA, false);

			/*
			 * Condition 1: FvHost.siteReference.key.id =
			 * Site.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc1FileFolderSubSpecA = new SearchCondition(FvHost.class, "siteReference.key.id",
			        Site.class, "thePersistInfo.theObjectIdentifier.id");
			fileFolderSubSpec.appendWhere(sc1FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, idxSiteSubSpecA });
			fileFolderSubSpec.appendAnd();
			
			/*
			 * Condition 2: FileFolder.vaultReference.key.id =
			 * Vault.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc2FileFolderSubSpecA = new SearchCondition(FileFolder.class, "vaultReference.key.id",
			        Vault.class, "thePersistInfo.theObjectIdentifier.id");
			fileFolderSubSpec.appendWhere(sc2FileFolderSubSpecA, new int[] { idxFileFolderSubSpec, idxVaultSubSpecA });
			fileFolderSubSpec.appendAnd();
			
			/*
			 * Condition 3: Vault.siteReference.key.id =
			 * Site.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc3FileFolderSubSpecA = new SearchCondition(Vault.class, "siteReference.key.id", Site.class,
			        "thePersistInfo.theObjectIdentifier.id");
			fileFolderSubSpec.appendWhere(sc3FileFolderSubSpecA, new int[] { idxVaultSubSpecA, idxSiteSubSpecA });
			fileFolderSubSpec.appendAnd();
			
			/*
			 * Condition 4: Restrict to the given FvHost.
			 */
			SearchCondition sc4FileFolderSubSpecA = new SearchCondition(FvHost.class,
			        "thePersistInfo.theObjectIdentifier.id",
			        "=", new Long(PersistenceHelper.getObjectIdentifier(fvHost).getId()));
			// -1 marks the constant side of the condition, which has no class in the spec.
			fileFolderSubSpec.appendWhere(sc4FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, -1 });

			//------------------------------- 2nd part of the minus spec

			QuerySpec mountSubSpec = new QuerySpec();
			mountSubSpec.setAdvancedQueryEnabled(true);

			int idxMountSubSpec = mountSubSpec.appendClassList(FvMount.class, FALSE);
			int idxFileFolderSubSpecB = mountSubSpec.appendClassList(FileFolder.class, FALSE);
			int idxFvHostSubSpecB = mountSubSpec.appendClassList(FvHost.class, FALSE);
			int idxSiteSubSpecB = mountSubSpec.appendClassList(Site.class, FALSE);
			int idxVaultSubSpecB = mountSubSpec.appendClassList(Vault.class, FALSE);

			// Slap the file folder names, and FvHostNames
			mountSubSpec.appendSelectAttribute("name", idxFileFolderSubSpecB, false);
			mountSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecB, false);

			/*
			 * Condition 1: FvMount.roleAObjectRef.key.id =
			 * FileFolder.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc1MountSubSpecB = new SearchCondition(FvMount.class, "roleAObjectRef.key.id",
			        FileFolder.class, "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc1MountSubSpecB, new int[] { idxMountSubSpec, idxFileFolderSubSpecB });
			mountSubSpec.appendAnd();

			/*
			 * Condition 2: FvMount.roleBObjectRef.key.id =
			 * FvHost.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc2MountSubSpecB = new SearchCondition(FvMount.class, "roleBObjectRef.key.id", FvHost.class,
			        "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc2MountSubSpecB, new int[] { idxMountSubSpec, idxFvHostSubSpecB });
			mountSubSpec.appendAnd();
			
			/*
			 * Condition 3: FileFolder.vaultReference.key.id =
			 * Vault.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc3MountSubSpecB = new SearchCondition(FileFolder.class, "vaultReference.key.id",
			        Vault.class, "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc3MountSubSpecB, new int[] { idxFileFolderSubSpecB, idxVaultSubSpecB });
			mountSubSpec.appendAnd();
			
			/*
			 * Condition 4: Vault.siteReference.key.id =
			 * Site.thePersistInfo.theObjectIdentifier.id
			 */
			SearchCondition sc4MountSubSpecB = new SearchCondition(Vault.class, "siteReference.key.id", Site.class,
			        "thePersistInfo.theObjectIdentifier.id");
			mountSubSpec.appendWhere(sc4MountSubSpecB, new int[] { idxVaultSubSpecB, idxSiteSubSpecB });
			mountSubSpec.appendAnd();
			
			/*
			 * Condition 5: Restrict to the given FvHost.
			 */
			SearchCondition sc5MountSubSpecB = new SearchCondition(FvHost.class,
			        "thePersistInfo.theObjectIdentifier.id",
			        "=", new Long(PersistenceHelper.getObjectIdentifier(fvHost).getId()));
			// Kept matching the first part's restriction so both sides of the MINUS cover the same
			// host.
			mountSubSpec.appendWhere(sc5MountSubSpecB, new int[] { idxFvHostSubSpecB, -1 });

			//------------------------------- Append the 2 subqueries to the
			// minus spec

			// the first subquery
			qsMinus.addComponent(fileFolderSubSpec);
			// the second subquery
			qsMinus.addComponent(mountSubSpec);

			QueryResult uncreatedMountsQR = PersistenceServerHelper.manager.query(qsMinus);

			if (uncreatedMountsQR != null) {
				while (uncreatedMountsQR.hasMoreElements()) {
					Object fileFolderWithNoMount[] = (Object[]) uncreatedMountsQR.nextElement();
					// Rows are expected as [folder name, host name], in the order of the two
					// appendSelectAttribute calls; rows of any other shape are ignored.
					if (fileFolderWithNoMount != null && fileFolderWithNoMount.length == 2) {
						// The header is logged only for the first missing pair; later pairs are
						// listed under it.
						if (mountExistencePassed) {
							sucess = 0;
							logger.error("Mount is not created corresponding to :: ");
						}
						mountExistencePassed = false;
						String fileFolderToWarnOn = (String) fileFolderWithNoMount[0];
						String fvHostToWarnOn = (String) fileFolderWithNoMount[1];
						logger.error("\t Folder : " + fileFolderToWarnOn + "& \t Host   : " + fvHostToWarnOn);
					}
				}
				if (mountExistencePassed == false)
					logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");

			}
		} catch (WTPropertyVetoException e) {
			logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }

		HashMap vaultsfilesToUpdate = getMountsForValidation(mountsToValidateQR, false);
        if (vaultsfilesToUpdate != null) {
            int num = getNumberOfMounts(vaultsfilesToUpdate);
            // No mounts to validate gives 0 even when folders lacking mounts were logged above.
            if (num <= 0 ) return retVal;
            try {
                retVal = FvMountValidator.validateFvMounts(vaultsfilesToUpdate, false);
            } catch (Exception ex) {
                throw new WTException(ex);
            }


            //check for exitence of mounts to validating...
            if (sucess == 0) {
                // The missing-mount result overrides whatever the validator returned.
                retVal = -2;
            }
		}
		return retVal;
	}
	
    /**
     * Validates only the given mount; a mount on the default node of a cluster is not checked and
     * yields 1.
     */
    @Override
    public int validateRelatedFvMounts(FvMount mount, boolean userFullSearchFolder, boolean notify) throws WTException {
        int retVal = 0;
        FvHost fvHost = mount.getHost();
        if (FvClusterServerHelper.isDefaultNode(fvHost)) {
            // Mounts on the default node of a cluster are not validated one by one.
            return 1;
        }

        HashMap vaultsfilesToUpdate = getMountsForValidation(mount);
        if (vaultsfilesToUpdate != null) {
            int num = getNumberOfMounts(vaultsfilesToUpdate);
            // Returns 0 when the map holds no mounts.
            if (num <= 0 ) return retVal;
            try {
                retVal = FvMountValidator.validateFvMounts(vaultsfilesToUpdate, false);
            } catch (Exception e) {
                throw new WTException(e);
            }
        }
        return retVal;
    }
    
    /**
     * Dispatches on the type of the first element only; the rest of the Vector is ignored. An
     * empty Vector makes firstElement throw NoSuchElementException.
     */
    @Override
    public int validateRelMounts(Vector objects, boolean userFullSearchFolder, boolean notify)
            throws WTException {
        Object o = objects.firstElement();
		
		// Calls go through the registered manager instance rather than this object.
		wt.fv.StandardFvService service = (wt.fv.StandardFvService) wt.services.ManagerServiceFactory.getDefault().getManager(
				wt.fv.StandardFvService.class);
		if (service != null) {
			if (o instanceof Vault)
				return service.validateRelatedFvMounts((Vault) o, userFullSearchFolder, notify);
			else if (o instanceof wt.fv.FvMount)
				return service.validateRelatedFvMounts((wt.fv.FvMount) o, userFullSearchFolder, notify);
			else if (o instanceof FileFolder)
				return service.validateRelatedFvMounts((FileFolder) o, userFullSearchFolder, notify);
			else if (o instanceof wt.fv.FvHost)
				return service.validateRelatedFvMounts((wt.fv.FvHost) o, userFullSearchFolder, notify);
			else if (o instanceof Site)
				return service.validateRelatedFvMounts((Site) o, userFullSearchFolder, notify);
		}
		
		// Returns -1 when no manager is registered or the first element is none of the five
		// handled types.
		return -1;
	}
    
    /**
     * Same missing-mount check as the host version but over every non-default host of the site,
     * then validates all mounts whose host is on the site; -2 again marks missing mounts.
     */
    @Override
    public int validateRelatedFvMounts(Site site, boolean userFullSearchFolder, boolean notify)
            throws WTException {
    	    	
        int retVal = 0;
        
        //check for existence of necessary mounts
        int status = 1;
        try {
            CompoundQuerySpec qsMinus = new CompoundQuerySpec();
            qsMinus.setSetOperator(SetOperator.MINUS);
            qsMinus.setAdvancedQueryEnabled(true);
            qsMinus.setIncludeNestedParantheses(true);

            QuerySpec fileFolderSubSpec = new QuerySpec();
            fileFolderSubSpec.setAdvancedQueryEnabled(true);

            //------------------------------- 1st part of the minus spec
            // Firstly subquery that grabs all filefolders and fvhosts
            boolean FALSE = false;
            int idxFileFolderSubSpec = fileFolderSubSpec.appendClassList(FileFolder.class, FALSE);
            int idxFvHostSubSpecA = fileFolderSubSpec.appendClassList(FvHost.class, FALSE);
            int idxSiteSubSpecA = fileFolderSubSpec.appendClassList(Site.class, FALSE);

            int idxVaultSubSpecA = fileFolderSubSpec.appendClassList(Vault.class, FALSE);

            // Slap the file folder names and FvHostNames
            fileFolderSubSpec.appendSelectAttribute("name", idxFileFolderSubSpec, false);
            fileFolderSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecA, false);

            /*
             * Condition 1: FvHost.siteReference.key.id =
             * Site.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc1FileFolderSubSpecA = new SearchCondition(FvHost.class, "siteReference.key.id",
                                                                Site.class, "thePersistInfo.theObjectIdentifier.id");
            fileFolderSubSpec.appendWhere(sc1FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, idxSiteSubSpecA });
            fileFolderSubSpec.appendAnd();

            /*
             * Condition 2: FileFolder.vaultReference.key.id =
             * Vault.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc2FileFolderSubSpecA = new SearchCondition(FileFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id");
            fileFolderSubSpec.appendWhere(sc2FileFolderSubSpecA, new int[] { idxFileFolderSubSpec, idxVaultSubSpecA });
            fileFolderSubSpec.appendAnd();

            /*
             * Condition 3: Vault.siteReference.key.id =
             * Site.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc3FileFolderSubSpecA = new SearchCondition(Vault.class, "siteReference.key.id", Site.class, "thePersistInfo.theObjectIdentifier.id");
            fileFolderSubSpec.appendWhere(sc3FileFolderSubSpecA, new int[] { idxVaultSubSpecA, idxSiteSubSpecA });
            fileFolderSubSpec.appendAnd();
            
            /*
             * Condition 4: Restrict to the given site.
             */
            SearchCondition sc4FileFolderSubSpecA = new SearchCondition(Site.class, "thePersistInfo.theObjectIdentifier.id", "=",
            new Long(PersistenceHelper.getObjectIdentifier(site).getId()));
            fileFolderSubSpec.appendWhere(sc4FileFolderSubSpecA, new int[] { idxSiteSubSpecA, -1 });
            fileFolderSubSpec.appendAnd();

            /*
             * Condition 5: To make sure that default node is not returned.
             */
            SearchCondition sc6FileFolderSubSpecA = new SearchCondition(FvHost.class, "hostType", "<>",
            FvHostType.DEFAULT);
            fileFolderSubSpec.appendWhere(sc6FileFolderSubSpecA, new int[] { idxFvHostSubSpecA, -1 });

            //------------------------------- 2nd part of the minus spec

            QuerySpec mountSubSpec = new QuerySpec();
            mountSubSpec.setAdvancedQueryEnabled(true);

            int idxMountSubSpec = mountSubSpec.appendClassList(FvMount.class, FALSE);
            int idxFileFolderSubSpecB = mountSubSpec.appendClassList(FileFolder.class, FALSE);
            int idxFvHostSubSpecB = mountSubSpec.appendClassList(FvHost.class, FALSE);
            int idxSiteSubSpecB = mountSubSpec.appendClassList(Site.class, FALSE);
            int idxVaultSubSpecB = mountSubSpec.appendClassList(Vault.class, FALSE);

            // Slap the file folder names, and FvHostNames
            mountSubSpec.appendSelectAttribute("name", idxFileFolderSubSpecB, false);
            mountSubSpec.appendSelectAttribute("hostName", idxFvHostSubSpecB, false);

            /*
             * Condition 1: FvMount.roleAObjectRef.key.id =
             * FileFolder.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc1MountSubSpecB = new SearchCondition(FvMount.class, "roleAObjectRef.key.id",
                                                                FileFolder.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc1MountSubSpecB, new int[] { idxMountSubSpec, idxFileFolderSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 2: FvMount.roleBObjectRef.key.id =
             * FvHost.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc2MountSubSpecB = new SearchCondition(FvMount.class, "roleBObjectRef.key.id",
                                                                FvHost.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc2MountSubSpecB, new int[] { idxMountSubSpec, idxFvHostSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 3: FileFolder.vaultReference.key.id =
             * Vault.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc3MountSubSpecB = new SearchCondition(FileFolder.class, "vaultReference.key.id",
                                                                Vault.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc3MountSubSpecB, new int[] { idxFileFolderSubSpecB, idxVaultSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 4: Vault.siteReference.key.id =
             * Site.thePersistInfo.theObjectIdentifier.id
             */
            SearchCondition sc4MountSubSpecB = new SearchCondition(Vault.class, "siteReference.key.id",
                                                                Site.class,
                                                                "thePersistInfo.theObjectIdentifier.id");
            mountSubSpec.appendWhere(sc4MountSubSpecB, new int[] { idxVaultSubSpecB, idxSiteSubSpecB });
            mountSubSpec.appendAnd();

            /*
             * Condition 5: Restrict to the given site.
             */
            SearchCondition sc5MountSubSpecB = new SearchCondition(Site.class,
                    "thePersistInfo.theObjectIdentifier.id", "=",
                    new Long(PersistenceHelper.getObjectIdentifier(site).getId()));
            mountSubSpec.appendWhere(sc5MountSubSpecB, new int[] { idxSiteSubSpecB, -1 });
            mountSubSpec.appendAnd();

            /*
             * Condition 6: To make sure that default node is not returned.
             */
            SearchCondition sc6MountSubSpecB = new SearchCondition(FvHost.class, "hostType", "<>",
            FvHostType.DEFAULT);
            // Must match condition 5 of the first part; if only this side filtered the default
            // node, its mounted folders would be reported as missing.
            mountSubSpec.appendWhere(sc6MountSubSpecB, new int[] { idxFvHostSubSpecB, -1 });

            //------------------------------- Append the 2 subqueries to the
            // minus spec

            // the first subquery
            qsMinus.addComponent(fileFolderSubSpec);
            // the second subquery
            qsMinus.addComponent(mountSubSpec);

            QueryResult uncreatedMountsQR = PersistenceServerHelper.manager.query(qsMinus);

            if (uncreatedMountsQR != null) {
                while (uncreatedMountsQR.hasMoreElements()) {
                    Object fileFolderWithNoMount[] = (Object[]) uncreatedMountsQR.nextElement();
                    if (fileFolderWithNoMount != null && fileFolderWithNoMount.length == 2) {
                        if (status == 1) {
                            status = 0;
                            logger.error("Mount is not created corresponding to :: ");
                        }
                        String fileFolderToWarnOn = (String) fileFolderWithNoMount[0];
                        String fvHostToWarnOn = (String) fileFolderWithNoMount[1];
                        logger.error("\t Folder :" + fileFolderToWarnOn + "& \t Host   :" + fvHostToWarnOn);
                    }
                }
                if (status == 0) {
                    logger.error("Create mount corresponding to above folder(s) and Host(s) to use them");
                }
            }
        } catch (WTPropertyVetoException e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new WTException(e);
        }
        
        
        //now validate the remaining mounts
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled( true);
        int fvmountIdx = qs.addClassList( FvMount.class, true);
		// FvHost is only joined on, not selected.
		int fvhostIdx = qs.addClassList( FvHost.class, false);
		
		qs.appendWhere( new SearchCondition( FvMount.class, "roleBObjectRef.key.id", FvHost.class, "thePersistInfo.theObjectIdentifier.id"),
			fvmountIdx, fvhostIdx);			
		qs.appendAnd();
		qs.appendWhere( new SearchCondition( FvHost.class, "siteReference.key.id", "=",
			PersistenceHelper.getObjectIdentifier(site).getId()), fvhostIdx, -1);
			
        QueryResult mountedFiles = PersistenceHelper.manager.find( qs);
        HashMap vaultsfilesToUpdate = getMountsForValidation(mountedFiles, true);
        if (vaultsfilesToUpdate != null) {
            int num = getNumberOfMounts(vaultsfilesToUpdate);
            // Returns 0 without validation when the site has no mounts, even if missing mounts
            // were logged.
            if (num <= 0 ) return retVal;
            try {
                retVal = FvMountValidator.validateFvMounts(vaultsfilesToUpdate, true);
            } catch (Exception e) {
                throw new WTException(e);
            }
            
            //check for existence of mounts
            if (status == 0) {
                retVal = -2;
            }
        }
        return retVal;
    }
    
}
