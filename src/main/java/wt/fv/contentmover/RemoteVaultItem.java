package wt.fv.contentmover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fv.FileFolder;
import wt.fv.FileNameUSNPool;
import wt.fv.FvFileCanNotBeStored;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.Vault;
import wt.fv.fvResource;
import wt.fv.master.ReplicatedItem;
import wt.intersvrcom.Site;
import wt.intersvrcom.URLAuthenticator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.transport.httptransport.HTTPPipeAdapter;

public class RemoteVaultItem implements Item {

    private static final Logger logger = ContentMover.getLogger();
    private static final String PIPE_PACKAGE = "wt.wrmf.transport.httptransport.";
    private static final String REPLICA_SERVICE = "wt.fv.replica.StandardReplicaService";

    private StoredItem sitem;
    private Vault vault;
    private long streamId;

    public RemoteVaultItem(StoredItem sitem)
	    throws WTException {
	if (sitem == null || !PersistenceHelper.isPersistent(sitem)) {
	    throw new WTException("Incorrect initialization - stored item must be already persisted");
	}
	this.sitem = sitem;
	this.vault = sitem.getFolder().getVault();
	this.streamId = sitem.getStreamId();
    }

    public RemoteVaultItem(StoredItem sitem, Vault vault)
	    throws WTException {
	if (sitem == null || vault == null) {
	    throw new WTException("incorrect call to constructor. i/p StoredItem and destinationVault must not null");
	}
	this.sitem = sitem;
	this.vault = vault;
	this.streamId = sitem.getStreamId();
    }

    public RemoteVaultItem(Vault vault, long streamId)
	    throws WTException {
	if (vault == null) {
	    throw new WTException("incorrect call to constructor. i/p destinationVault must not null");
	}
	this.vault = vault;
	this.streamId = streamId;
    }

    public InputStream retrieveStream()
	    throws WTException {
	String url = getURLOfContent(Boolean.FALSE);
	logger.debug("pulling content of " + this.sitem + " from " + url);
	try {
	    return new URL(url).openStream();
	} catch (IOException e) {
	    throw new WTException(e);
	}
    }

    public String getURLOfContent(Boolean useGZipPipeCompression)
	    throws WTException {
	if (this.sitem == null || !PersistenceHelper.isPersistent(this.sitem)) {
	    throw new WTException("Improper object initialization. Use this api only with a persisted stored item");
	}
	Site site = this.sitem.getFolder().getVault().getSite();
	String pipe = PIPE_PACKAGE + (useGZipPipeCompression.booleanValue() ? "GZIPHttpPipe" : "HttpPipe");
	String methodName = HTTPPipeAdapter.RECONN_SUPPORTED ? "performPullWithResumption" : "performPullIS";
	String url = site.getUrl() + "/" + pipe + "/" + methodName + "?itemId="
		+ PersistenceHelper.getObjectIdentifier(this.sitem).getStringValue() + "&mk=" + pipe;
	return URLAuthenticator.sign(url, site);
    }

    public StoredItem storeStream(InputStream targetStream)
	    throws WTException {
	FileFolder folder = StandardFvService.getActiveFolder(this.vault);
	if (folder == null) {
	    throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null);
	}
	StoredItem item = (this.sitem != null) ? this.sitem : ReplicatedItem.newReplicatedItem();
	Site site = this.vault.getSite();
	try {
	    item.setFolderReference(ObjectReference.newObjectReference(folder));
	    item.setStreamId(this.streamId);
	    item.setUniqueSequenceNumber(FileNameUSNPool.getUniqueSequenceNumberForTargetItem(-1L));

	    MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
	    desc.setTargetClass(REPLICA_SERVICE);
	    desc.setTargetMethod("storeStreamInFolder");
	    desc.setArgTypes(new String[] { "java.lang.Long", "java.lang.String" });
	    desc.setArgs(new Serializable[] { Long.valueOf(PersistenceHelper.getObjectIdentifier(folder).getId()), item.getName() });
	    PayloadShippingItem shipment = ShippingHelper.service.createPayloadShippingItem();
	    shipment.setDesc(desc);
	    shipment.setPayload(targetStream);
	    SiteAddress address = SiteAddress.newSiteAddress();
	    address.setAddress(site.getUrl());
	    TransportType transport = TransportType.newTransportType();
	    transport.setTransportType("HttpPipe");
	    InputStream reply = ShippingHelper.service.sendImmediateItem(shipment, address, transport);
	    item.setFileSize(readStoredSize(reply));
	} catch (WTPropertyVetoException e) {
	    throw new FvFileCanNotBeStored(e);
	}
	logger.debug("stream " + this.streamId + " stored in folder " + folder.getName() + " of site " + site.getName());
	this.sitem = (StoredItem) PersistenceHelper.manager.save(item);
	return this.sitem;
    }

    private static long readStoredSize(InputStream reply)
	    throws WTException {
	try (BufferedReader reader = new BufferedReader(new InputStreamReader(reply, "UTF-8"))) {
	    String line = reader.readLine();
	    if (line == null) {
		throw new WTException("no reply from the vault site");
	    }
	    return Long.parseLong(line.trim());
	} catch (IOException | NumberFormatException e) {
	    throw new WTException(e);
	}
    }
}
