package wt.fv;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaVault;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This standard implementation of FvService provides implementation for classes and 
 * services that provide and maintain the vault hierarchy in filesystem.
 * 
 */
public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable
{

	private static final Vector<String> fileSeperators;
	private static final Logger logger;
	private static final Object object;
	
	@Override
	public Collection getRootFolders(Vault vault) throws WTException {
		QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
		// RootFolder is the first class and the only one selected, so each row holds it at index
		// 0. The Vault class only serves the join.
		int classListIndex = qs.appendClassList(RootFolder.class, true);
		int vaultClassIndex = qs.appendClassList(Vault.class, false);
		qs.appendWhere(new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=",
									PersistenceHelper.getObjectIdentifier(vault).getId()) , vaultClassIndex);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(RootFolder.class, "vaultReference.key.id", Vault.class, "thePersistInfo.theObjectIdentifier.id"),
									classListIndex, vaultClassIndex);
		// Ascending seqNumber order is the order in which root folders are returned.
		qs.appendOrderBy(new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false),qs.getFromClause().getPosition(RootFolder.class));
		logger.debug("getRootFolders: Query="+qs);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		ArrayList rootFolderList = new ArrayList();
		while (qr.hasMoreElements()) {
			Object[] array = (Object []) qr.nextElement();
			RootFolder rc = (RootFolder)array[0];
			rootFolderList.add(rc);
		}
		return rootFolderList;
	}

	@Override
	public RootMount mountRootFolder(FvHost fvHost, RootFolder rootFolder,
			String absoluteHostPath, boolean managedRootFolder)
			throws WTException {
		return mountRootFolder(fvHost, rootFolder, absoluteHostPath, managedRootFolder, false);
	}
	
	public RootMount mountRootFolder(FvHost fvHost, RootFolder rootFolder,
			String absoluteHostPath, boolean managedRootFolder, boolean inWTClient)
			throws WTException {
		RootMount newRootMount = null;
		FvProperties.getInfoLogger().info("Mounting root folder " + rootFolder.getName() + " on " + fvHost.getHostName());
		// Cluster nodes are mounted only through their default node; only the inWTClient path may
		// target a node directly.
		if(FvClusterServerHelper.isClusterNode(fvHost) && !inWTClient)
		{
			throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
		}
		Transaction tx = new Transaction();
		
		try {
			validateMountPath(absoluteHostPath);
			tx.start();
			// The root folder and host are locked before the mount row is created, so concurrent
			// mounts of the pair are serialized.
			PersistenceServerHelper.manager.lock(rootFolder);
			PersistenceServerHelper.manager.lock(fvHost);
			
			Vault vault = rootFolder.getVault();
			
			RootMount rootMount = RootMount.newRootMount(fvHost, rootFolder);
			rootMount.setPath(absoluteHostPath);
			rootMount.setLocal(managedRootFolder);
			validateRootMount(rootMount);
			newRootMount = (RootMount) PersistenceHelper.manager.save(rootMount);
			
			// A mount on the default node is copied to every cluster host with the same path and
			// local flag. The copies are saved in one batch inside the same transaction.
			if(FvClusterServerHelper.isDefaultNode(fvHost))
			{
				WTCollection hosts = FvClusterServerHelper.getAllClusterHosts(fvHost.getSiteReference().getObjectId());
				if(hosts.size() > 0)
				{
					Iterator hostIterator = hosts.persistableIterator();
					WTHashSet clusterMounts = new WTHashSet();
					while(hostIterator.hasNext())
					{
						FvHost childHost = (FvHost)hostIterator.next();
						PersistenceServerHelper.manager.lock(childHost);
						rootMount = RootMount.newRootMount(childHost, rootFolder);
						rootMount.setPath(absoluteHostPath);
						rootMount.setLocal(managedRootFolder);
						validateRootMount(rootMount);
						clusterMounts.add(rootMount);
					}
					PersistenceHelper.manager.save(clusterMounts);
				} else 
				{
					// The default node's own mount is still saved when no cluster hosts are found.
					logger.error("No hosts in cluster !!!,most probably all are standalone  ");
				}
			}
				
			//validate the host
			FvMountStatus hostStatus = null;
			
			// A missing context flag counts as false, so validation runs unless a caller set it
			// explicitly.
			MethodContext currentMethodServerContext = MethodContext.getContext();
			Boolean skipMountValdationAtStartup = (Boolean)currentMethodServerContext.get("skipMountValdationAtStartup");
			skipMountValdationAtStartup = (skipMountValdationAtStartup  == null) ? Boolean.FALSE : (Boolean) currentMethodServerContext.get("skipMountValdationAtStartup");
			if (!skipMountValdationAtStartup)
			{
				try{
					// Any failure during validation is reported as UNKNOWN. Any status other than
					// VALID aborts, and the rollback also removes the mounts saved above.
					hostStatus = validateRootMount(rootFolder, newRootMount);
				}catch(WTException e)
				{
					throw new WTException("wt.fv.fvResource", invalidMountKey(FvMountStatus.UNKNOWN), null);
				}
				if(!hostStatus.equals(FvMountStatus.VALID))
				{
					throw new WTException("wt.fv.fvResource", invalidMountKey(hostStatus), null);
				}
			}
			else
				logger.debug("In StandardFvService.mountRootFolder : "
						+ "Skipping mount validation as value of " 							
						+ "SKIP_MOUNT_VALIDATION_AT_STARTUP" 
						+ " is " + skipMountValdationAtStartup);
			//create new mount to ff
			QueryResult qs = PersistenceHelper.manager.navigate(rootFolder, "fileFolder", RootFolderFileFolderLink.class);
			// The auto folder is only created once the root folder has no file folders and every
			// non-default host of the site has a mount to it. The default node's host and mount
			// are left out of both counts.
			if (qs.size() == 0){
				int childMountCount=0;
				Enumeration e = getAllHosts((fvHost).getSite());
				while(e.hasMoreElements())
				{
					FvHost tmphost=(FvHost)e.nextElement();
					if(FvClusterServerHelper.isDefaultNode(tmphost))
						continue;
					childMountCount++;
				}
				Vector v = getMountsToRootFolder(rootFolder);
				for(int i=0;i<v.size();i++)
				{
					RootMount tmphost=(RootMount)v.get(i);
					if(FvClusterServerHelper.isDefaultNode(tmphost.getHost()))
						v.remove(tmphost);
				}
				if(childMountCount==v.size() )
				{
				      // automatically create a folder with root folder name
				    if (vault.getSite().isLocalMaster()){
					try {
						addLocalAutoFolder(rootFolder);
					} catch(WTException e0){
						throw new WTException("wt.fv.fvResource", "55", new Object[] {absoluteHostPath });						
					}
					} else {
						logger.debug("Broadcasting Config...");
						MasterHelper.service.broadcastConfig(vault.getSite());
						logger.debug("Broadcasting Config...Done.");
						try {
							addRemoteAutoFolder(vault, rootFolder);
						} catch(WTException e0){
							throw new WTException("wt.fv.fvResource", "50", new Object[] { rootFolder.getName(), absoluteHostPath });
						}
					}
				}
			}
			// This result was read before any auto folder was created, so only already existing
			// file folders are mounted here. Each is mounted at root path + separator + folder
			// name, e.g. "/v/rf" + "/" + "ff1".
			while(qs.hasMoreElements())
			{
				FileFolder fileFolder = (FileFolder) qs.nextElement();
				getFvService().mountFolder(fvHost, fileFolder, newRootMount.getPath() + File.separator + fileFolder.getName(), managedRootFolder,inWTClient);
			}
			// Clearing tx marks the commit, so the finally block rolls back only on failure.
			tx.commit();
			tx = null;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}  catch (WTException e) {
			logger.error(e.getLocalizedMessage());
			WTMessage wtm = new WTMessage("wt.fv.fvResource", "54", new Object[] {rootFolder.getName() });
			throw new WTException(e, wtm);
		}finally {
			if(tx != null) tx.rollback();
		}
		return newRootMount;
	}

    @Override
    public RootFolder createRootFolder(Vault vault, FvHost rootHost, String hostLocation)
            throws WTException
    {
		Site site = vault.getSite();
		// status 2: site is not online
		if(site.getStatus() == 2) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is not online");
			throw new WTException("wt.fv.fvResource", "38", new Object[] { site.getName() });			
		}		
		if(site.isReadOnly()) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is set to read only");
			throw new WTException("wt.fv.fvResource", "39", new Object[] { site.getName() });			
		}		
       
		Transaction trxn = new Transaction();
        try {
            // Creating and mounting share this transaction, so a failed mount also undoes the new
            // root folder.
            trxn.start();

            // create root folder object
            RootFolder rootFolder = FvHelper.service.createRootFolder(vault);	
            
            //mount root folder on host
            FvHelper.service.mountRootFolder(rootHost, rootFolder, hostLocation, false);
            
            trxn.commit();
            trxn = null;
            
            //update valid folders count
            int rootFolderCount = getValidFolderCountFromCache(vault);
            if (rootFolderCount != -1)
            	putValidFolderCountInCache(vault, rootFolderCount + 1);
            return rootFolder;
        }
        catch(WTException e)
        {
        	logger.error("Root Folder Creation failed. " +e.getLocalizedMessage(), e);
        	// Every failure surfaces as message 40; the detail goes only to the log.
        	throw new WTException("wt.fv.fvResource", "40", null);
        }
        finally {
            if(trxn != null)
                trxn.rollback();            
        }
    }
    
    @Override
    public RootFolder createRootFolder(Vault vault)
            throws WTException
    {
		Site site = vault.getSite();
		// status 2: site is not online
		if(site.getStatus() == 2) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is not online");
			throw new WTException("wt.fv.fvResource", "38", new Object[] { site.getName() });			
		}		
		if(site.isReadOnly()) {
			logger.error("Cannot add a new root folder. Site " + site.getName() + " is set to read only");
			throw new WTException("wt.fv.fvResource", "39", new Object[] { site.getName() });			
		}		

        boolean suffix = true;
        
        RootFolder rootFolder = RootFolder.newRootFolder();

        try {

            // A sequence number of -1 requests the next free number, and addRootFolder appends it
            // to this name.
            rootFolder.setName(vault.getName() + "_" + "RootFolder");
            rootFolder.setDomainRef(vault.getDomainRef());
            rootFolder.setSeqNumber(-1);
            rootFolder.setEnabled(true);
            rootFolder.setReadOnly(false);
            rootFolder = addRootFolder(vault, rootFolder, suffix);
        }
        catch(WTPropertyVetoException e)
        {logger.error(e.getLocalizedMessage(), e);}
        
        return rootFolder;
    }
    
	@Override
	public Vector getSiteRootMounts(Site site) throws WTException
	{
		Vector rootMounts = new Vector();
		QuerySpec qs = new QuerySpec();
		int mountClassIndex = qs.addClassList(RootMount.class, true);
		int fvClassIndex = qs.addClassList(FvHost.class, false);
		qs.appendWhere(new SearchCondition(FvHost.class, "siteReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(site).getId()), fvClassIndex, -1);
		qs.appendAnd();
		// The join uses the host side of the mount link. Every root mount on any host of the site
		// is returned, and the vector is empty if there are none.
		qs.appendWhere(new SearchCondition(FvHost.class, "thePersistInfo.theObjectIdentifier.id",
				RootMount.class, "roleAObjectRef.key.id"),
					fvClassIndex, mountClassIndex);

		QueryResult qr = PersistenceHelper.manager.find(qs);
		// collect the root mount from each result row

		while (qr.hasMoreElements()) {
			Object obj = qr.nextElement();
			Object[] objArr = (Object[])obj;
			rootMounts.addElement(objArr[mountClassIndex]);
		}
		qs=null;
		return rootMounts;
	}


	 @Override
	 public RootFolder addRootFolder(Vault vault, RootFolder rootFolder, boolean appendSuffix)
	            throws WTException
	    {
	        Transaction trxn;
	        
	        
	        int rfSequenceNumber = rootFolder.getSeqNumber();

	        trxn = new Transaction();
	        RootFolder myRootFolder = null;
	        try {

	            trxn.start();
	            
	            // The vault lock serializes concurrent adds on the same vault, so the collision
	            // scan and renumbering see a stable set of sequence numbers.
	            PersistenceServerHelper.manager.lock(vault);


	            // first determine if there will be conflicting sequence
	            // numbers

	            QuerySpec spec = new QuerySpec(RootFolder.class);

	            spec.appendWhere(new SearchCondition(RootFolder.class, "vaultReference.key.id", "=", PersistenceHelper
	                    .getObjectIdentifier(vault).getId()));
	            spec.appendAnd();
	            spec.appendWhere(new SearchCondition(RootFolder.class, "seqNumber", ">=", rootFolder
	                    .getSeqNumber()));
	            spec.appendOrderBy(new OrderBy(new ClassAttribute(RootFolder.class, "seqNumber"), false),spec.getFromClause().getPosition(RootFolder.class));
	            QueryResult result = PersistenceHelper.manager.find(spec);
	            logger.debug("addRootFolder: " + spec);
	            RootFolder rf;
	            int newsq = 0;
	            int maxRf = 0;
	            int v1 = rfSequenceNumber;
	            while (result.hasMoreElements()) {
	                rf = (RootFolder) result.nextElement();
	                maxRf = rf.getSeqNumber();

	                // Rows arrive in ascending seqNumber order, starting at the requested number.
	                // A folder holding the requested number is pushed up by one, and v1 follows it
	                // so the next folder is pushed too. For example, requesting 2 with existing 2,
	                // 3, 5 moves 2→3 and 3→4, and leaves 5 alone. A zero or negative request never
	                // shifts anything.
	                if (v1 > 0 && v1 == maxRf) {
	                    // Collision

	                    newsq = rf.getSeqNumber() + 1;
	                    rf.setSeqNumber(newsq);
	                    rf = (RootFolder) PersistenceHelper.manager.save(rf);
	                    v1 = newsq;
	                }
	            }

	            // A negative number asks for the next free slot: maxRf holds the last, and so
	            // highest, number read. With folders 1, 2, 4 the new folder gets 5; with none it
	            // gets 1.
	            if (rfSequenceNumber < 0) {
	                int nextSeqNbr = maxRf + 1;
	                rootFolder.setSeqNumber(nextSeqNbr);
	            }
	            try {

	                rootFolder.setVaultReference(ObjectReference.newObjectReference(vault));
	                
	                if (appendSuffix) {
	                    // The suffix uses the final sequence number. For example, "V_RootFolder"
	                    // placed at 4 becomes "V_RootFolder_4".
	                    rootFolder.setName(rootFolder.getName() + "_" + rootFolder.getSeqNumber());
	                }
	                else {
	                    rootFolder.setName(rootFolder.getName());
	                }
	            } catch (WTPropertyVetoException e) {
				logger.error(e.getLocalizedMessage(), e);	          
	            }
	            myRootFolder = (RootFolder) PersistenceHelper.manager.save(rootFolder);
	            
	            trxn.commit();
	            trxn = null;

	        } finally {
	            if (trxn != null) {
	                trxn.rollback();
	            }
	        }
	        return myRootFolder;
	    }

	

	@Override
	public Hashtable findAllContHolderClasses(Class domain) throws WTException {
		Hashtable contentHolderHierarchy = new Hashtable();
		//create this to support query class as null
		Vector contentHolderClasses = new Vector();
		// Only concrete descendants of ContentHolder are kept; a null domain accepts all of them.
		ClassInfo classInfo = WTIntrospector.getClassInfo("wt.content.ContentHolder");
		ClassInfo allDescendentContentHolderClasses[] = classInfo.getDescendentInfos();
		for(int i=0; i<allDescendentContentHolderClasses.length; i++) {
			ClassInfo interestingClassInfo = allDescendentContentHolderClasses[i];
			Class conHolderClsToCheck = interestingClassInfo.getConcreteClass();
			if(conHolderClsToCheck != null && (domain == null ||  domain.isAssignableFrom(conHolderClsToCheck) )) {
				addDescendent(contentHolderHierarchy, interestingClassInfo, conHolderClsToCheck);
				contentHolderClasses.add(conHolderClsToCheck.getName());
			}
		}
		// Under this key goes a flat list of every matching class name, next to the hierarchy
		// built by addDescendent.
		contentHolderHierarchy.put("wt.fc.WTObject", contentHolderClasses);
		return contentHolderHierarchy;
	}

	
	
	@Override
	public void updateRootMount(RootMount rootMount, String absoluteHostPath) throws WTPropertyVetoException, WTException {		
		RootFolder  rootFolder = rootMount.getRootFolder();	
		FvHost host = rootMount.getHost();
		if(FvClusterServerHelper.isClusterNode(host))
		{
			throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
		}
		
		boolean isClusteredSystem = FvClusterServerHelper.isDefaultNode(host);
		Transaction trx = new Transaction();
		try {
			
			// The path length is checked before the transaction starts, so nothing is locked or
			// written for a path that is too long.
			if(!InterSvrComHelper.isFilePathLengthValid(absoluteHostPath)){
                throw new WTException("wt.clients.filevault.filevaultResource", "526", null);
			}  
			trx.start();
			// Updating RootMount  attribute path 
			RootMount restoredMount;
			if(isClusteredSystem)
			{
				WTHashSet cluster = FvClusterServerHelper.getAllClusterMounts(host.getSite(), rootFolder);
				if(cluster.size() == 0)
					logger.error("Only updating default mount,no cluster nodes present");
				
				// The default mount is added to the cluster set, so all mounts get the new path in
				// one save. The mount to validate is then taken from the saved set.
				cluster.add(rootMount);
				Iterator i = cluster.persistableIterator();
				while(i.hasNext())
				{
					RootMount mount = (RootMount) i.next();
					mount.setPath(absoluteHostPath);
				}
				cluster = (WTHashSet) PersistenceHelper.manager.save(cluster);
				restoredMount = (RootMount) cluster.getReference(rootMount).getObject() ;
				
			} else
			{
				rootMount.setPath(absoluteHostPath);
				restoredMount = (RootMount) PersistenceHelper.manager.save(rootMount);
			}
		
			//validate the host		
			FvMountStatus hostStatus = null;
			try{
				hostStatus = validateRootMount(rootFolder,restoredMount);
			}catch(WTException e)
			{
				throw new WTException("wt.fv.fvResource", invalidMountKey(FvMountStatus.UNKNOWN), null);
			}
			if(!hostStatus.equals(FvMountStatus.VALID))
			{
				throw new WTException("wt.fv.fvResource", invalidMountKey(hostStatus), null);
			}
					
			//update all mounts for child file folders to root folder
			QueryResult qs = PersistenceHelper.manager.navigate(rootFolder, "fileFolder", RootFolderFileFolderLink.class);
			int qsSize = 0;			
			// With no result, qsSize stays 0 and the auto folder branch is used.
			if(qs != null)
				qsSize = qs.size();
			if (qsSize == 0){				
				int localMountCount=0;
				int totalMountCount=0;
				// Unlike mountRootFolder, this count includes the default host.
				Enumeration en = getAllHosts((host).getSite());
				while(en.hasMoreElements())
				{
					en.nextElement();	
					localMountCount=localMountCount+1;
				}
				Vector v = getMountsToRootFolder(rootFolder);
				totalMountCount=v.size();	
				try{
					if(localMountCount==totalMountCount )
					{
				      // automatically create a folder with root folder name
						Vault vault = rootFolder.getVault();
						if (vault.getSite().isLocalMaster()) {
							addLocalAutoFolder(rootFolder);
						} else if (vault instanceof ReplicaVault) {
							logger.debug("Broadcasting Config...");
							MasterHelper.service.broadcastConfig(vault.getSite());
							logger.debug("Broadcasting Config...Done.");
							addRemoteAutoFolder(vault, rootFolder);
						}
					}
				}catch (WTException e) {
					throw new WTException("wt.fv.fvResource", "55", new Object[] {absoluteHostPath });					
				}		
			}
		else {
				Enumeration e;
				e = qs;
				WTSet updatedMounts = new WTHashSet();
				Site localSite = InterSvrComHelper.service.getLocalSite();
				while(e.hasMoreElements())
				{
					FileFolder ff = (FileFolder)e.nextElement();
					WTHashSet mounts = null;
					if(FvClusterServerHelper.isDefaultNode(host))
					{
						mounts = FvClusterServerHelper.getAllClusterMounts(localSite,ff, true);
					} else
					{
						  FvMount mount = FvClusterServerHelper.getFvMount(ff, host);
						  if(mount != null)
						  {
						  mounts = new WTHashSet();
						  mounts.add(mount);
						  }
						  else
						  {
							logger.debug("No mount present for "+ff +" on host "+host);
						  }
					}
					if(mounts != null)
					{
						Iterator it = mounts.persistableIterator();
						while(it.hasNext())
						{
							FvMount fvm = (FvMount) it.next();
							String seperator = "\\";
							// The first entry of fileSeperators that occurs anywhere in the new
							// path is used, so list order matters. With no match the backslash
							// default stays.
							for(int idx = 0; idx < fileSeperators.size(); idx++){
					      		if(absoluteHostPath.lastIndexOf(fileSeperators.get(idx)) != -1)
					      		{
					      			seperator = fileSeperators.get(idx);
					      			break;
					      		}
					      	}	
					      	BackupedPath backupedPath;
					      	String folderName= ff.getName().toString();
					      	backupedPath = new BackupedPath(absoluteHostPath, folderName, seperator);
							String subfolderPath = backupedPath.getAbsolutePath();
	
							//update file folders mount path to its root folder.
							fvm.setPath(subfolderPath);
							// Mounts under the default node are marked VALID directly. The others
							// stay UNKNOWN until validateRelatedFvMounts checks them.
							if(FvClusterServerHelper.isDefaultNode(host))
								fvm.setStatus(FvMountStatus.VALID);
							else 
								fvm.setStatus(FvMountStatus.UNKNOWN);		      			      
							updatedMounts.add(fvm);
						}
					}
				}
				PersistenceHelper.manager.save(updatedMounts);				
				// validate child file folders now
				validateRelatedFvMounts(rootFolder);		      
			}
			trx.commit();
			trx = null;								
		} catch (WTException e) {				
			logger.error(e.getLocalizedMessage());
			WTMessage wtm = new WTMessage("wt.fv.fvResource", "51", new Object[] {rootFolder.getName() });
			throw new WTException(e, wtm);                       
		} finally {
			if(trx != null)
				trx.rollback();		
		}			
	}
	
	@Override
	public void unmountRootFolder(FvHost host, RootFolder folder) throws WTException {
		if(FvClusterServerHelper.isClusterNode(host))
		{
			throw new WTException("Invalid Operation. Cannot mount on individual node in a cluster");
		}
		Transaction trx = new Transaction();
		try {   
			trx.start();
			PersistenceServerHelper.manager.lock(folder);
			PersistenceServerHelper.manager.lock(host);			
			RootMount mount = getMountForRootFolder(folder, host);
			// Without a mount on this host nothing is removed, and the transaction is rolled back.
			if(mount == null)
				throw new WTException("wt.fv.fvResource", "10", null);
			// File folder mounts are removed before the root mount they sit under is deleted.
			Enumeration en = getFvService().getAllFoldersForRootFolder(folder);
			if(en != null)
			{
				Object obj;
				while(en.hasMoreElements())
				{
					obj = en.nextElement();
					unmountFolder(host, (FileFolder)obj);
				}
			}
			// For the default host, every cluster host is locked first. The cluster mounts and the
			// default mount are then deleted together.
			if(host.getHostType().equals(FvHostType.DEFAULT)){
				WTHashSet mounts = null;				
				Site site = InterSvrComHelper.service.getLocalSite();
				WTCollection hosts = FvClusterServerHelper.getAllClusterHosts(site.getPersistInfo().getObjectIdentifier());
				Iterator hostIterator = hosts.persistableIterator();
				while(hostIterator.hasNext()) {
					FvHost childHost = (FvHost)hostIterator.next();
					PersistenceServerHelper.manager.lock(childHost);
				}
				mounts = FvClusterServerHelper.getAllClusterMounts(site, folder);
				logger.info("Deleting mounts on cluster nodes " + mounts.size());
				mounts.add(mount);				
				PersistenceHelper.manager.delete(mounts);
			} else
			{
				PersistenceHelper.manager.delete(mount);
			}
			trx.commit();
			trx = null;
		} finally {
			if(trx != null)
				trx.rollback();
		}		
	}


	@Override
	public RootFolder updateRootFolder(RootFolder rootFolder, boolean enabled, boolean readOnly) throws WTException {

		logger.trace("In updateRootFolder " + rootFolder.getName());
		Transaction trx = new Transaction();
		try {   
			trx.start();
			
			// After the lock, the root folder is reloaded so the flags are set on the stored
			// state, not on the caller's copy.
			PersistenceServerHelper.manager.lock(rootFolder, FvProperties.REVAULTING_LOCK_TIME, 1);
			
			RootFolder restoredRootFolder = (RootFolder)PersistenceServerHelper.manager.restore(rootFolder);
						
			try{
				restoredRootFolder.setEnabled(enabled);
				restoredRootFolder.setReadOnly(readOnly);
			} catch(WTPropertyVetoException wtve){
				throw new WTException(wtve);
			}
			
			PersistenceHelper.manager.save(restoredRootFolder);
			logger.trace("Updating RootFolder [" + restoredRootFolder.getName() + "] " + "ReadOnly = " + readOnly + ", Enabled = " + enabled);
			trx.commit();
			trx = null;
			return restoredRootFolder;
			
		} finally {
			if(trx != null)
				trx.rollback();
		}		
	}	
}
