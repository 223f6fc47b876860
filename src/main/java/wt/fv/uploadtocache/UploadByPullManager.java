package wt.fv.uploadtocache;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.content.HolderToContent;
import wt.content.Streamed;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.Vault;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.StandardInterSvrComService;
import wt.jmx.core.NamedThreadFactory;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ObjectIS;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ReceiverHelper;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransparentInbox;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

public class UploadByPullManager
{
    private static UploadByPullCache uploadByPullCache = null;

    private static ThreadPoolExecutor threadPoolExecutor;

    private static final ThreadFactory THREAD_FACTORY = new NamedThreadFactory(UploadByPullManager.class.getName(), true);

    private static int UPLOAD_THREADS;

    private static int RETRY_PULL_ATTEMPTS;

    private static int RETRY_PULL_WAIT;

    private static UploadByPullManager uploadByPullManager = null;

    static
    {
        WTProperties props;
        try
        {
            props = WTProperties.getServerProperties();
            UPLOAD_THREADS = props.getProperty("wt.fv.uploadtocache.uploadThreads", 3);
            RETRY_PULL_ATTEMPTS = props.getProperty("wt.fv.uploadtocache.retryPullAttempts", 3);
            RETRY_PULL_WAIT = props.getProperty("wt.fv.uploadtocache.retryPullWait", 60);
            threadPoolExecutor = new ThreadPoolExecutor(UPLOAD_THREADS, UPLOAD_THREADS, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY);
            UploadByPullManager.createUploadByPullManagerInstance();
            createUploadByPullCache();
        }
        catch (IOException exc)
        {
            try
            {
                LogHelper.devExc(exc, exc.getLocalizedMessage());
            }
            catch (WTException e)
            {
                e.printStackTrace();
            }
        }
    }

    private UploadByPullManager()
    {

    }

    private static synchronized void createUploadByPullManagerInstance()
    {
        if (uploadByPullManager == null)
        {
            uploadByPullManager = new UploadByPullManager();
        }
    }

    public static UploadByPullManager getInstance()
    {
        if (uploadByPullManager == null)
        {
            createUploadByPullManagerInstance();
        }
        return uploadByPullManager;
    }

    private static UploadByPullCache getUploadByPullCache()
    {
        if (uploadByPullCache == null)
        {
            createUploadByPullCache();
        }
        return uploadByPullCache;
    }

    private static synchronized void createUploadByPullCache()
    {
        if (uploadByPullCache == null)
        {
            try
            {
                uploadByPullCache = new UploadByPullCache();
            }
            catch (RemoteException re)
            {
                throw new MethodServerException("Unable to create UploadByPull cache", re);
            }
        }
    }

    public static void notifyUploadStatus(HTTPRequest req, HTTPResponse rsp) throws WTException
    {
        Properties p = req.splitQueryString();

        String remoteFsUrl = p.getProperty("remotefsurl");
        LogHelper.devLog("notifyUploadStatus;For replica Site [" + remoteFsUrl + "]");

        try
        {
            String transactionId = p.getProperty("transactionId");

            Object[] retVals = validateUploadStatusRequest(remoteFsUrl, transactionId);
            LogHelper.devLog("Returned from validateUploadStatusRequest, retVals = " + retVals[0]);

            BuildStatus buildStatus = (BuildStatus) retVals[0];

            if (buildStatus != null)
            {
                setUploadStatus(new Long(Long.parseLong(transactionId)), buildStatus);
            }
        }
        catch (Exception ex)
        {
            LogHelper.logExc(ex, "");

            throw new WTException(ex);
        }
        catch (Error err)
        {
            LogHelper.devLog(err.toString());
            throw err;
        }
    }

    private static Object[] validateUploadStatusRequest(String fsUrl, String transactionId) throws WTException
    {

        Site site = InterSvrComHelper.service.getSite(fsUrl);

        if (null == site)
        {
            LogHelper.devLog(" No site is present corresponding to the siteUrl " + fsUrl);
            throw new WTException("No site found for [" + fsUrl + "]");
        }

        try
        {
            MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
            desc.setTargetClass("wt.fv.uploadtocache.UploadByPullManager");
            desc.setTargetMethod("verifyUploadStatusRequest");
            String[] argTypes =
            {"java.lang.String", "java.lang.String"};
            desc.setArgTypes(argTypes);

            String thisFsUrl = StandardInterSvrComService.MASTER_URL;
            desc.setArgs(new Serializable[]{transactionId, thisFsUrl});

            ActionShippingItem sendItem = ShippingHelper.service.createActionShippingItem();
            sendItem.setDesc(desc);

            TransportType tt = TransportType.newTransportType();
            tt.setTransportType(null);
            SiteAddress dsa = SiteAddress.newSiteAddress();
            dsa.setAddress(site.getUrl());

            LogHelper.devLog("Sending config info to replica site [" + site + "]");
            LogHelper.devLog("Located at: " + fsUrl);

            InputStream is = ShippingHelper.service.sendImmediateItem(sendItem, dsa, tt, 1);

            ObjectInputStream ois = new ObjectInputStream(is);
            ois.readObject();
            ois = new ObjectInputStream(is);
            return (Object[]) (Object[]) ois.readObject();
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new WTException(cnfe);
        }
        catch (IOException ioe)
        {
            throw new WTException(ioe);
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);
        }
    }

    private static void initInbox() throws WTException
    {
        try
        {
            ReceiverHelper.service.createInbox(TransparentInbox.class, "ConfigInfo");
        }
        catch (WTDeliveryException wtde)
        {
            LogHelper.devLog("Inbox creation failed");
            throw new WTException("wt.fv.master.masterResource", "8", null);
        }
    }

    public static PayloadShippingItem verifyUploadStatusRequest(String transactionId, String thatFsUrl)
    {
        LogHelper.devLog("Inside verifyUploadStatusRequest");
        PayloadShippingItem sendItem = ShippingHelper.service.createPayloadShippingItem();
        Object payload = null;

        BuildStatus buildStatus = getUploadStatus(Long.parseLong(transactionId));
        if ((buildStatus != null) && (buildStatus.getUploadProgress() == 100))
        {
            getUploadByPullCache().remove(Long.parseLong(transactionId));
        }
        Object[] objArray =
        {buildStatus};

        payload = new ObjectIS(objArray);

        try
        {
            sendItem.setPayload((ObjectIS) payload);
        }
        catch (WTPropertyVetoException e)
        {
            LogHelper.logExc(e, "Property Veto Exception");
        }
        return sendItem;
    }

    public static void setUploadStatus(Long id, BuildStatus status)
    {
        setUploadStatus(id.longValue(), status, null);
    }

    public static void setUploadStatus(long id, BuildStatus status, String siteUrl)
    {
        if (siteUrl == null)
        {
            getUploadByPullCache().put(id, status);
        }
        else
        {
            boolean sendStatusToMaster = false;
            BuildStatus buildStatus = getUploadStatus(id, siteUrl);
            if (buildStatus != null)
            {
                int upc = buildStatus.getUploadProgress();
                if ((status.getUploadProgress() - upc) >= 10)
                {
                    sendStatusToMaster = true;
                }
            }
            else
            {
                getUploadByPullCache().put(id, status);
            }
            if (sendStatusToMaster)
            {
                getUploadByPullCache().put(id, status);
                final class CallerForUploadStatus extends Thread
                {
                    private Long transactionId = null;

                    private String currentMasterUrl = null;

                    public CallerForUploadStatus(Long transactionId, String currentMasterUrl)
                    {
                        this.transactionId = transactionId;
                        this.currentMasterUrl = currentMasterUrl;
                    }

                    public void run()
                    {
                        LogHelper.devLog("- In the run of CallerForUploadStatus - ");
                        String sClassName = "wt.fv.uploadtocache.UploadByPullManager";

                        String sURI = "notifyUploadStatus" + "?remotefsurl=" + StandardInterSvrComService.MASTER_URL;

                        String currMasterURLstr = currentMasterUrl + "/" + sClassName + "/" + sURI;

                        LogHelper.devLog("calling UploadByPullManager onto : " + currentMasterUrl);

                        LogHelper.devLog("For site " + StandardInterSvrComService.MASTER_URL);
                        HttpURLConnection uploadToClusterURLCon;
                        try
                        {
                            currMasterURLstr = currMasterURLstr + "&transactionId=" + this.transactionId;
                            URL currMasterURL = new URL(currMasterURLstr);
                            uploadToClusterURLCon = (HttpURLConnection) currMasterURL.openConnection();
                            int intResponseCode = uploadToClusterURLCon.getResponseCode();

                            if (intResponseCode == HttpURLConnection.HTTP_OK)
                            {
                                LogHelper
                                        .devLog("Response code was HTTP_OK, request for markFoldersReadOnlyOnMaster was successfully posted.");
                            }
                            else
                            {
                                LogHelper.devLog("Problem connecting to master site located at " + currMasterURL.toString());
                                LogHelper.devLog("Response code = " + intResponseCode);
                            }
                            uploadToClusterURLCon.disconnect();
                        }
                        catch (MalformedURLException mue)
                        {
                            LogHelper.logExc(mue, "Problem connecting to host. Message:[" + mue.toString() + "]");
                        }
                        catch (IOException ioe)
                        {
                            LogHelper.logExc(ioe, "Problem connecting to host. Message:[" + ioe.toString() + "]");
                        }
                        catch (Exception e)
                        {
                            LogHelper.logExc(e, "");
                        }
                    }

                }
                new CallerForUploadStatus(id, siteUrl).start();
            }
        }
    }

    public static BuildStatus getUploadStatus(long id)
    {
        return getUploadStatus(id, null);
    }

    public static BuildStatus getUploadStatus(long id, String siteUrl)
    {
        BuildStatus buildStatus = (BuildStatus) getUploadByPullCache().get(id);

        // not cached locally: look up the stored content for this stream id
        if (buildStatus == null && siteUrl == null)
        {
            buildStatus = new BuildStatus();
            buildStatus.setTransactionId(id);
            QueryResult qr = null;
            QuerySpec qs = null;
            Persistable objectsToFlush = null;
            try
            {
                qs = new QuerySpec();
                int adindex = qs.appendClassList(ApplicationData.class, false);
                int htcindex = qs.appendClassList(HolderToContent.class, false);
                int sindex = qs.appendClassList(Streamed.class, false);
                int chindex = qs.appendClassList(ContentHolder.class, true);
                qs.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class,
                        "roleBObjectRef.key.id"), new int[]
                {adindex, htcindex});
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id", Streamed.class,
                        "thePersistInfo.theObjectIdentifier.id"), new int[]
                {adindex, sindex});
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", ContentHolder.class,
                        "thePersistInfo.theObjectIdentifier.id"), new int[]
                {htcindex, chindex});
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(ApplicationData.class, "streamId", "=", id), new int[]
                {adindex, -1});

                LogHelper.devLog("qs = " + qs);
                qr = PersistenceHelper.manager.find((StatementSpec) qs);
                if (qr.hasMoreElements())
                {
                    buildStatus.setUploadStatus("Successful");
                    buildStatus.setUploadProgress(100);
                    objectsToFlush = (Persistable) ((Object[]) (Object[]) qr.nextElement())[0];
                    buildStatus.setBuildObjectReference(ObjectReference.newObjectReference(objectsToFlush).toString());
                }
                else
                {
                    buildStatus.setUploadStatus("Failed");
                    buildStatus.setMessage("BuildStatus not found for transaction id [" + id + "]");
                }
                setUploadStatus(new Long(id), buildStatus);
            }
            catch (WTException wte)
            {
                try
                {
                    LogHelper.devExc(wte, wte.getMessage());
                }
                catch (WTException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return buildStatus;
    }

    protected BuildStatus[] uploadInternal(Map uploadMap) throws WTException
    {
        ArrayList statuses = new ArrayList();
        Iterator it = uploadMap.keySet().iterator();
        int totalInfos = 0;

        while (it.hasNext())
        {
            ObjectReference contentHolder = (ObjectReference) it.next();
            UploadInfo infos[] = (UploadInfo[]) (uploadMap.get(contentHolder));
            totalInfos += infos.length;
        }

        CacheDescriptor cd = UploadToCacheHelper.service.getCacheDescriptor(totalInfos, true);

        long streamIds[] = cd.getStreamIds();
        long fileNames[] = cd.getFileNames();
        long folderId = cd.getFolderId();
        long vaultId = cd.getVaultId();
        int index = 0;
        it = uploadMap.keySet().iterator();

        while (it.hasNext())
        {
            ObjectReference contentHolder = (ObjectReference) it.next();
            UploadInfo infos[] = (UploadInfo[]) (uploadMap.get(contentHolder));
            for (int ii = 0; ii < infos.length; ii++)
            {
                UploadInfo info = infos[ii];
                long streamId = streamIds[index];
                long fileName = fileNames[index];
                // get the current caller
                MethodContext mc = MethodContext.getContext();
                UploadThread thread = new UploadThread(mc.getEffectivePrincipal(), mc.getSessionContext());
                thread.setData(contentHolder, streamId, vaultId, folderId, fileName, info);
                BuildStatus status = new BuildStatus();
                status.setTransactionId(streamId);
                status.setBuildObjectReference(contentHolder.toString());
                status.setUploadStatus("Pending");
                setUploadStatus(new Long(streamId), status);
                statuses.add(status);
                threadPoolExecutor.execute(thread);
                index++;
            }
        }
        return (BuildStatus[]) statuses.toArray(new BuildStatus[0]);

    }

    class UploadThread implements Runnable
    {
        private ObjectReference buildObject;

        private String pullURL;

        private long vaultID;

        private long folderID;

        private long fileName;

        private long fileSize;

        private long transactionId;

        private ApplicationData applicationData;

        private String user;

        private String password;

        // Section to capture method context

        private Object currentUser = null;

        private Object sessionContext = null;

        public UploadThread(Object currentUser, Object sessionContext)
        {
            fileSize = -1;
            this.currentUser = currentUser;
            this.sessionContext = sessionContext;
        }

        protected void setData(ObjectReference buildObject, long transactionId, long vaultID, long folderID, long fileName, UploadInfo info)
        {
            this.buildObject = buildObject;
            this.transactionId = transactionId;
            this.vaultID = vaultID;
            this.folderID = folderID;
            this.fileName = fileName;
            this.user = info.getUser();
            this.password = info.getPassword();
            this.applicationData = info.getApplicationData();
            this.pullURL = info.getPullURL();
            this.fileSize = info.getFileSize();
        }

        public void run()
        {
            long actualFolderID = -1;
            BuildStatus buildStatus = getUploadStatus(transactionId);
            if (buildStatus != null)
            {
                buildStatus.setUploadStatus("In_Progress");
            }
            else
            {
                buildStatus = new BuildStatus();
                buildStatus.setTransactionId(transactionId);
                buildStatus.setUploadStatus("In_Progress");
                buildStatus.setBuildObjectReference(buildObject.toString());
                setUploadStatus(new Long(transactionId), buildStatus);
            }
            // Run under the caller's principal and session context.
            MethodContext mc = null;
            try
            {
                mc = new MethodContext("", null);
                mc.setEffectivePrincipal(currentUser);
                mc.setSessionContext(sessionContext);

                Vault vault = getLocalVault(vaultID);

                Site site = vault.getSite();

                actualFolderID = -1;

                long resumptionState[] = new long[1];
                resumptionState[0] = 0;

                if (site.isLocalMaster())
                {

                    actualFolderID = DoUploadToCache_Server.storeContentInVaultOnMasterWithResumption(vault, folderID, fileName, transactionId, pullURL, fileSize, buildObject
                            .toString(), resumptionState, RETRY_PULL_ATTEMPTS, RETRY_PULL_WAIT, user, password);
                }
                else
                {
                    // the vault belongs to a replica site, so store the content there

                    MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
                    desc.setTargetClass("wt.fv.uploadtocache.DoUploadToCache_Server");
                    desc.setTargetMethod("storeContentInVaultOnReplicaWithResumption");

                    String masterUrl = StandardInterSvrComService.MASTER_URL;
                    String[] argTypes =
                    {Long.class.getName(), Long.class.getName(), Long.class.getName(), Long.class.getName(), String.class.getName(), Long.class.getName(),
                            String.class.getName(), Integer.class.getName(), Integer.class.getName(), String.class.getName()};

                    Serializable[] args =
                    {new Long(vaultID), new Long(folderID), new Long(fileName), new Long(transactionId), pullURL, new Long(fileSize), buildObject.toString(), new Integer(
                            RETRY_PULL_ATTEMPTS), new Integer(RETRY_PULL_WAIT), masterUrl};

                    String url = site.getUrl();

                    desc.setArgTypes(argTypes);
                    desc.setArgs(args);
                    ActionShippingItem sendItem = ShippingHelper.service.createActionShippingItem();
                    sendItem.setDesc(desc);

                    SiteAddress dsa = SiteAddress.newSiteAddress();
                    TransportType tt = TransportType.newTransportType();

                    dsa.setAddress(url);

                    tt.setTransportType(null);

                    InputStream is = ShippingHelper.service.sendImmediateItem(sendItem, dsa, tt, 1);

                    ObjectInputStream ois = new ObjectInputStream(is);

                    ois.readObject();

                    ois = new ObjectInputStream(is);

                    Object[] retVals = (Object[]) (Object[]) ois.readObject();

                    LogHelper.devLog("retVals[0] = " + retVals[0]);
                    LogHelper.devLog("retVals[1] = " + retVals[1]);

                    actualFolderID = ((Long) retVals[0]).longValue();
                    resumptionState[0] = ((Long) retVals[1]).longValue();

                }

                if (actualFolderID == -1)
                {
                    LogHelper.devLog("actualFolderID = " + actualFolderID);
                    buildStatus.setUploadStatus("Failed");
                    buildStatus.setMessage("Failed to upload in " + RETRY_PULL_ATTEMPTS + " attempts.");
                }
                else
                {
                    CachedContentDescriptor ccd = new CachedContentDescriptor(transactionId, actualFolderID, resumptionState[0], 0, new Long(transactionId).toString());
                    applicationData.setContentIdentity(new Long(transactionId).toString());

                    LogHelper.devLog("CCD = " + ccd.getContentIdentity());
                    LogHelper.devLog("AD = " + applicationData.getContentIdentity());

                    ContentHolder ch = (ContentHolder) buildObject.getObject();

                    ContentServerHelper.service.updateContent(ch, applicationData, ccd);

                    buildStatus.setUploadProgress(100);
                    buildStatus.setUploadStatus("Successful");
                }
            }
            catch (PropertyVetoException pve)
            {
                LogHelper.logExc(pve, pve.getMessage());
                buildStatus.setUploadStatus("Failed");
                buildStatus.setMessage(pve.getLocalizedMessage());
            }
            catch (WTException wte)
            {
                LogHelper.logExc(wte, wte.getMessage());
                buildStatus.setUploadStatus("Failed");
                buildStatus.setMessage(wte.getLocalizedMessage());
            }
            catch (Exception e)
            {
                LogHelper.logExc(e, e.getMessage());
                buildStatus.setUploadStatus("Failed");
                buildStatus.setMessage(e.getLocalizedMessage());
            }
            finally
            {
                setUploadStatus(new Long(transactionId), buildStatus);
                if (mc != null)
                {
                    mc.unregister();
                }
            }
        }

        private Vault getLocalVault(long vaultId) throws WTException
        {
            Class cl = Vault.class;
            QuerySpec qs = new QuerySpec(cl);
            qs.appendWhere(new SearchCondition(Vault.class, "thePersistInfo.theObjectIdentifier.id", "=", vaultId), new int[]
            {});
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.hasMoreElements() == false)
            {
                return null;
            }
            else
            {
                Vault vault = (Vault) qr.nextElement();

                return vault;
            }
        }

    }

}
