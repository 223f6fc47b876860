package wt.content;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.container.batch.AddAssertion;
import wt.container.batch.Assertion;
import wt.container.batch.RemoveAssertion;
import wt.container.batch.ReplaceAssertion;
import wt.container.batch.TransactionContainer;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.util.SortedEnumeration;
import wt.util.WTException;

/**
 * Server-side content service: prepares HTTP upload and download operations, waits for their
 * status, reads a holder's content and applies batched add, replace and remove assertions.
 */
public class StandardContentService extends StandardManager implements ContentServiceSvr, ContentService, Serializable
{
    private static Logger logger = LogR.getLogger("wt.content");

    private static boolean USE_PRIMARY = true;

    private static Vector SERVER_FORMAT_NAMES = null;

    private static Hashtable FORMAT_NAME_MAP = null;

    private static Hashtable DATA_FORMAT_MAP = new Hashtable();

    
    public HttpContentOperation prepareForDownload(ContentHolder contentHolder, Vector contents )
		 throws wt.util.WTException, PropertyVetoException
	{
                Transaction tx = new Transaction();
                HttpContentOperation opv = null;

                try 
		{
		    logger.debug("ContentService:prepareForDownload entering");
                       /*
                         * Create HttpContentOperation
                         */
                        HttpContentOperation hco = HttpContentOperation.newHttpContentOperation();
                        OwnershipHelper.service.takeOwnership(hco);
                        hco.setOperationStatus(HttpOperationStatus.READY);
                        hco.setOperation(HttpOperationType.DOWNLOAD);
                        // Ownership and status are set on the new operation before the transaction
                        // starts; only the saves run inside it.
                        tx.start();
                        opv = (HttpContentOperation)PersistenceHelper.manager.save(hco);

                        /*
                         * Create OpLink to represent link to ContentHolder
                         */
                        OpLink link = OpLink.newOpLink(contentHolder,opv);
                        OpLink opl = (OpLink)PersistenceHelper.manager.save(link);
			logger.debug("ContentService:prepareForUpload 4");
                        Vector statusV = new Vector();

                        // Loop throught contents to build all needed HttpOperationItems for this HttpContentOperation
                        if (contents != null)
                        {
                            for (Enumeration e = contents.elements(); e.hasMoreElements();)
                            {
				logger.debug("ContentService: prepareForUpload adding content to upload");
				ContentItem tmpContent = (ContentItem) e.nextElement();
				AccessPermission permission;
				boolean hasAccess;

				// Primary and secondary content needs download access, other content only read access
				if ((tmpContent.getRole().equals(ContentRoleType.PRIMARY)) || (tmpContent.getRole().equals(ContentRoleType.SECONDARY))) {
					ContentHolder accessHolder = ContentHelper.getContentHolderForAccessCheck(contentHolder);
					permission = AccessPermission.DOWNLOAD;
					hasAccess = AccessControlHelper.manager.hasAccess(accessHolder, permission);
		                }
				else {
					permission = AccessPermission.READ;
					hasAccess = AccessControlHelper.manager.hasAccess(contentHolder, permission);
		                }

			        if ( ! hasAccess )
			        {
                        		AccessControlServerHelper.manager.logNotAuthorized((AccessControlled)contentHolder, SessionMgr.getPrincipal(), permission);
		                	// Thrown inside the transaction, so the operation, its link and any
		                	// items saved so far are rolled back together.
		                	throw new NotAuthorizedException(null, "wt.content.contentResource", "65", (Object[]) null);
			        }

                                HttpOperationItem hoi = HttpOperationItem.newHttpOperationItem(tmpContent, opv);
                                hoi.setItemStatus(HttpOperationStatus.READY);
                                HttpOperationItem reth = (HttpOperationItem)PersistenceHelper.manager.save(hoi);
                                statusV.addElement(reth);
                            }
			}

                        tx.commit();
                        // Clearing the reference after commit keeps the finally block from rolling
                        // back a committed transaction.
                        tx = null;
 
                        // Filled after commit; the status vector is set on the returned object
                        // only.
                        opv.setStatusV(statusV);

		        logger.debug("ContentService:prepareForDownload returning");
                        return opv;
		}
		finally 
		{
			if ( tx != null ) {
				tx.rollback();
			}
		}

	}


    /** {@inheritDoc} */
    public HttpContentOperation waitForStatus(HttpContentOperation hcop) 
            throws PropertyVetoException, ContentException, InterruptedException, WTException
    {
        if (hcop.getOperation().equals(HttpOperationType.UPLOAD))
        {
            HttpContentOperation completeHcop = uploadWait(hcop);
            logger.debug("DEBUG: waitForStatus status = " + completeHcop.getOperationStatus().toString());
            // Precedence makes this "null OR (not COMPLETE and not CANCEL and not FAILED)", so any
            // status outside the three final ones is reported as UNKNOWN.
            if ((completeHcop.getOperationStatus() == null) ||
                (! (completeHcop.getOperationStatus().equals(HttpOperationStatus.COMPLETE))) &&
                (! (completeHcop.getOperationStatus().equals(HttpOperationStatus.CANCEL))) &&
                (! (completeHcop.getOperationStatus().equals(HttpOperationStatus.FAILED))))
                completeHcop.setOperationStatus(HttpOperationStatus.UNKNOWN);
            // The persisted operation is deleted below, so the caller gets a fresh, unsaved
            // operation that only carries the final status and the UPLOAD type.
            HttpContentOperation retHcop = HttpContentOperation.newHttpContentOperation();
            retHcop.setOperationStatus(completeHcop.getOperationStatus());
            retHcop.setOperation(HttpOperationType.UPLOAD);
            PersistenceHelper.manager.delete(completeHcop);
            logger.debug("DEBUG: waitForStatus returning with status = " + completeHcop.getOperationStatus().toString());
            return retHcop;
        }
	
        // Only UPLOAD operations can be waited on here; any other type raises this error.
        throw new ContentException("wt.content.contentResource", "3", null);
    }

    /** {@inheritDoc} */
    public HttpOperationItem waitForStatus(HttpOperationItem hoip) 
            throws PropertyVetoException, ContentException, InterruptedException, WTException
    {
        HttpOperationItem completeHoip = downloadWait(hoip);
        logger.debug("DEBUG: waitForStatus status = " + completeHoip.getItemStatus().toString());
        if ((completeHoip.getItemStatus() == null) ||
            (! (completeHoip.getItemStatus().equals(HttpOperationStatus.COMPLETE)))  &&
            (! (completeHoip.getItemStatus().equals(HttpOperationStatus.CANCEL)))  &&
            (! (completeHoip.getItemStatus().equals(HttpOperationStatus.FAILED)) ))
            completeHoip.setItemStatus(HttpOperationStatus.UNKNOWN);

        /*
	 * Get parent HttpOperation
	 */
        HttpContentOperation completeHco = completeHoip.getHttpContentOperation();
        // Unsaved item with no content and no operation; it only carries the status back, because
        // the persisted item is deleted next.
        HttpOperationItem retHoip = HttpOperationItem.newHttpOperationItem(null, null);
        retHoip.setItemStatus(completeHoip.getItemStatus());
        PersistenceHelper.manager.delete(completeHoip);

        /*
         * Get HttpContentOperation referenced by completeHoip
         */
        HttpContentOperation testHco = getHttpContentOperationStatuses(completeHco);

        /*
	 * If there are no more statuses remove the HCO too
         */
	List statusList = ContentHelper.getStatusList(testHco);
	int il = statusList.size();

	// The parent operation is deleted only when this was its last item; otherwise it stays for the
	// remaining waits.
	if ( il == 0 )
	{
	   PersistenceHelper.manager.delete(testHco);
	}

        logger.debug("DEBUG: waitForStatus returning with status = " + completeHoip.getItemStatus().toString());
        return retHoip;
    }

    /** {@inheritDoc} */
    public Vector getFormatNames()
            throws WTException
    {
        Vector retVector = null;

        // Format information is loaded on first use into static fields shared by all callers.
        if (SERVER_FORMAT_NAMES == null)
        {
            logger.debug("DEBUG: Vector server_format_names is null");
            cacheDataFormatInfo();
        }

        if (SERVER_FORMAT_NAMES != null)
        {
            // Callers get a copy, so changes to the returned vector do not touch the shared list;
            // null is returned if loading left the list unset.
            retVector = new Vector();
            retVector.addAll(SERVER_FORMAT_NAMES);
        }

        return retVector;
    }

    /** {@inheritDoc} */
    public ContentHolder getContents(ContentHolder holder) throws WTException, PropertyVetoException
    {
        logger.debug("DEBUG: getContents enter");
       
        // A holder already in this transaction's object cache skips the READ check; only a holder
        // not yet seen in the transaction is checked and, on denial, logged and rejected.
        boolean cacheHit = PersistentObjectManager.getTransactionManager().getEntryFromCache((ObjectIdentifier) PersistenceHelper.getObjectIdentifier(holder), null) != null;
       
        if (!cacheHit && !AccessControlHelper.manager.hasAccess((Object) holder, AccessPermission.READ))
        {
            AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) holder,
                                                               SessionMgr.getPrincipal(),
                                                               AccessPermission.READ);
            throw new NotAuthorizedException(null, "wt.content.contentResource", "19", (Object[]) null);
        }
        logger.debug("DEBUG: getContents enter 2");

        // Only a persistent holder is restored from the database; an unsaved holder is navigated
        // as given.
        if (PersistenceHelper.isPersistent((Persistable)holder))
            holder = (ContentHolder) PersistenceServerHelper.manager.restore((Persistable)holder);
        logger.debug("DEBUG: getContents querying for " + PersistenceHelper.getObjectIdentifier((Persistable)holder));

        QueryResult results = PersistenceHelper.manager.navigate((Persistable)holder, "theContentItem", HolderToContent.class, false);
        logger.debug("DEBUG: getContents done querying for content");

        Vector content_vector = new Vector();
        FormatContentHolder fc_holder = null;
        if (holder instanceof FormatContentHolder)
            fc_holder = (FormatContentHolder)holder;
        int size = results.size();
        
        while (results.hasMoreElements())
        {
            logger.debug("DEBUG: getContents in loop results.size( ) == " + results.size());
            // Loop through HolderToContent
            HolderToContent htc = (HolderToContent)results.nextElement();
            ContentItem current_content_item = htc.getContentItem();
            current_content_item.setHolderLink(htc);

            // Get the format name
            String formatName = getFormatName(current_content_item);
            current_content_item.getFormat().setFormatName(formatName);

            if (current_content_item instanceof Aggregate)
            {
                Aggregate app_data = (Aggregate)current_content_item;
                logger.debug("DEBUG: appData fileSize = " + String.valueOf(app_data.getFileName()));
                app_data = resolveAgg((Aggregate)app_data);
            }

            // Found another content item
            if (fc_holder != null)
            {
                logger.debug("DEBUG: for FormatContentHolder size = " + size);
                // Find the primary content...
                if (current_content_item.getRole().getDisplay().equals(ContentRoleType.PRIMARY.getDisplay()))
                {
                    logger.debug("DEBUG: FOUND PRIMARY FOR DOCUMENT!");
                    fc_holder.setPrimary(current_content_item);
                }
                // Try using the only non alternate as a primary
                else if ((size == 1) && (USE_PRIMARY == true))
                {
                    // Migrate existing REGULAR roles to the new PRIMARY role
                    if (current_content_item.getRole().getDisplay().equals(ContentRoleType.REGULAR.getDisplay()))
                    {
                        logger.debug("DEBUG: FOUND REGULAR - migrate to PRIMARY!");
                        // The role change is written to the database right away, so a read can
                        // update stored content items.
                        current_content_item.setRole(ContentRoleType.PRIMARY);
                        PersistenceServerHelper.manager.update(current_content_item, false);
                        logger.debug("DEBUG: FOUND REGULAR - finished migrate to PRIMARY!");
                        fc_holder.setPrimary(current_content_item);
                    }
                    else
                        content_vector.addElement(current_content_item);
                }
                else
                {
                    // Migrate existing REGULAR roles to the new SECONDARY role
                    if (current_content_item.getRole().getDisplay().equals(ContentRoleType.REGULAR.getDisplay()))
                    {
                        logger.debug("DEBUG: FOUND REGULAR - migrate to SECONDARY!");
                        current_content_item.setRole(ContentRoleType.SECONDARY);
                        PersistenceServerHelper.manager.update(current_content_item, false);
                        logger.debug("DEBUG: FOUND REGULAR - finished migrate to SECONDARY!");
                    }
                    content_vector.addElement(current_content_item);
                }
            }
            else
                content_vector.addElement(current_content_item);

            logger.debug("DEBUG: getContents - got another content " + current_content_item.getIdentity());
        }

        // sort the vector before returning
        IdentityCollationKeyFactory factory = new IdentityCollationKeyFactory();
        SortedEnumeration enumeration = new SortedEnumeration(content_vector.elements(), factory);
        Vector sorted_vector = new Vector();
        while(enumeration.hasMoreElements())
            sorted_vector.addElement(enumeration.nextElement());

        holder.setContentVector(sorted_vector);
        // Set even when no content was found, marking that the content vector has been loaded.
        holder.setHasContents(true);

        return holder;

    }


    /** {@inheritDoc} */
    public HttpContentOperation getHttpContentOperationStatuses(HttpContentOperation hco) throws WTException, PropertyVetoException
    {
        logger.debug("DEBUG: getContentHolder enter");
        logger.debug("DEBUG: getContents enter");

        // Collects every HttpOperationItem linked to this operation and sets format names on their
        // content items.
        QueryResult results = PersistenceHelper.manager.navigate((Persistable)hco, "theContentItem", HttpOperationItem.class, false);

        Vector status_vector = new Vector();

        while (results.hasMoreElements())
        {
            // Loop through HttpOperationItems
            HttpOperationItem hoi = (HttpOperationItem)results.nextElement();
            ContentItem current_content_item = hoi.getContentItem();
            if ( current_content_item == null ) {
		    System.out.println("DEBUG!!!!!!!!!!!!!!! getHttpContentOperationStatuses item = null");
	    }
            // Get the format name
            String formatName = getFormatName(current_content_item);
            current_content_item.getFormat().setFormatName(formatName);

            // Found another content item
            status_vector.addElement(hoi);
            logger.debug("DEBUG: getContents - got another content");

        }

        hco.setStatusV(status_vector);
        
        return hco;

    }

    /** {@inheritDoc} */
    public DataFormat getDataFormat(String oid)
            throws WTException
    {
        Object ret = null;
        logger.debug("DEBUG: ContentService.getDataFormat - checking cache for format " + oid);
        // Formats are cached by object id string in a static table; nothing in this class removes
        // entries, so a format is restored at most once per lookup race.
        ret = DATA_FORMAT_MAP.get(oid);

        if (ret == null)
        {
            logger.debug("DEBUG: ContentService.getDataFormat - querying db for format " + oid);
            ret = (Object) PersistenceServerHelper.manager.restore(new ObjectIdentifier(oid));
            DATA_FORMAT_MAP.put(oid, ret);
        }
        return (DataFormat)ret;
    }

    /** {@inheritDoc} */
    public DataFormat getFormatByName(String nm)
            throws WTException
    {
        DataFormatReference df_reference = null;
        logger.debug("DEBUG: ContentService.getFormatByName - checking cache for format " + nm);
        if (FORMAT_NAME_MAP == null)
            cacheDataFormatInfo();

        // An unknown name raises a ContentException carrying that name rather than returning null.
        df_reference = (DataFormatReference)FORMAT_NAME_MAP.get(nm);
        if (df_reference == null)
        {
            String[] input_str = new String[1];
            input_str[0] = nm;
            throw new ContentException("wt.content.contentResource", "1", input_str);
        }
        return df_reference.getDataFormat();
    }

    /** {@inheritDoc} */
    public QueryResult getDataFormats() throws WTException
    {
        Object ret = null;

        // Queries every DataFormat row each call, bypassing the name and id caches.
        QuerySpec qspec = new QuerySpec(DataFormat.class);
        return PersistenceServerHelper.manager.query(qspec);
    }

    /** {@inheritDoc} */
    public ContentHolder contentUpdate(ContentHolder holder, TransactionContainer fileAssertions )
            throws WTException, PropertyVetoException
    {
        // Assertions act on a fresh copy of the holder, not on the caller's possibly stale
        // instance.
        ContentHolder up_holder = (ContentHolder)PersistenceHelper.manager.refresh((Persistable)holder);
        Vector uploadables = new Vector();
        ContentHolder new_holder;
        Transaction tx = new Transaction();
        

        try 
	{
	        tx.start();

        	ModifyContentSummaryEvent mcse = ModifyContentSummaryEvent.getSummaryEvent();

	        // loop through assertions...
        	for (Enumeration e = fileAssertions.getAssertions(); e.hasMoreElements();)
	        {
        	    Assertion assertion = (Assertion)e.nextElement();
	            ContentItem content = (ContentItem)assertion.getTarget();
        	    
	            // Modify access is checked for each assertion before it is applied; a denial
	            // aborts the loop and the finally block rolls back every change made by earlier
	            // assertions.
	            checkModifyAccess(up_holder, content);


        	    if (assertion instanceof AddAssertion)
	            {
        	        logger.debug("DEBUG: ContentService.contentUpdate - processing add assertion");
                	// Added content with no role defaults to SECONDARY.
                	if (content.getRole() == null)
	                    content.setRole(ContentRoleType.SECONDARY);
                    
        	        if (content instanceof URLData)
	                {
                	    // Set personal for url type content
                	    ContentItem new_content;
	                    // URL content gets the session principal as both creator and modifier and
	                    // is stored and linked to the holder right away.
	                    WTPrincipal p = SessionMgr.getPrincipal();
        	            content.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(p));
                	    ((URLData)content).setModifiedBy(WTPrincipalReference.newWTPrincipalReference(p));
	                    setFormat(content);
        	            new_content = (ContentItem)PersistenceHelper.manager.store(content);
                	    HolderToContent rHtoC = HolderToContent.newHolderToContent(up_holder, new_content);
	                    HolderToContent new_hc = (HolderToContent)PersistenceHelper.manager.store(rHtoC);
        	            if (mcse != null)
                            {
	                        if ((up_holder instanceof Notifiable) && (new_content != null))
        	                    mcse.contribute((Notifiable)up_holder, ((URLData)new_content).getUrlLocation(), "ADD_CONTENT_ITEM");
                	    }
        	        }
	                else if (content instanceof ApplicationData)
                	{
	                    ApplicationData with_app_data = (ApplicationData) content;
        	            // Inside the add branch the AddAssertion test is always true, so every
        	            // added ApplicationData is queued for upload and its HTTP flag cleared,
        	            // whatever the flag was. This branch neither stores the item nor links it
        	            // to the holder.
        	            if ((with_app_data.isIntendedForHttpOp() || (assertion instanceof AddAssertion)))
                    	    {
		                   // upload...
                	           uploadables.addElement(with_app_data);
                        	   with_app_data.setIntendedForHttpOp(false);
	                    }
        	            if (mcse != null)
                	    {
	                        if ((up_holder instanceof Notifiable) && (content != null))
        	                    mcse.contribute((Notifiable)up_holder, ((ApplicationData)content).getFileName(), "ADD_CONTENT_ITEM");
	                    }
                	}
	            }
        	    else if (assertion instanceof ReplaceAssertion)
	            {

                	if (logger.isDebugEnabled())
        	        {
                	    if (content instanceof ApplicationData)
	                    {
        	                ApplicationData app_data_db = (ApplicationData) content;
                	        logger.debug("CONTENT_ITEM_DEBUG: contentUpdate(), ReplaceAssertion: after saving AppData: " +
                    	                "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(app_data_db) + " FileName = " + app_data_db.getFileName() + ", Streamed = " +
	                                ((app_data_db.getStreamData() == null) ? "null" : app_data_db.getStreamData().getObjectId().toString()) + ", ContentHolder = " +
        	                        PersistenceHelper.getObjectIdentifier(up_holder));
                	    }
	                }
                    	logger.debug("DEBUG: ContentService.contentUpdate - processing replace assertion");
	                if (content.getRole() == null)
        	            content.setRole(ContentRoleType.SECONDARY);

	                // A name on the attached format object wins; the item's own format name is
	                // used only when the format object or its name is missing. With neither, the
	                // format is left as is.
	                if ((content.getFormat() != null) && (content.getFormat().getFormatName() != null))
        	        {
        	            setFormat(content, content.getFormat().getFormatName());
                	}
	                else if (content.getFormatName() != null)
        	        {
                	    setFormat(content, content.getFormatName());
	                }

                	// Set the creator of the content
	                content.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(SessionMgr.getPrincipal()));

                	// Save the "replace" record on the persistence stream
	                HolderToContent old_hHtoC = content.getHolderLink();
                	ContentItem new_content = (ContentItem)PersistenceHelper.manager.save(content);
	                new_content.setHolderLink(old_hHtoC);

        	        if (logger.isDebugEnabled())
                	{
	                    if (new_content instanceof ApplicationData)
        	            {
                	        ApplicationData app_data_db = (ApplicationData) new_content;
                        	logger.debug("CONTENT_ITEM_DEBUG: contentUpdate(), ReplaceAssertion: after saving AppData: " +
	                                "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(app_data_db) + " FileName = " + app_data_db.getFileName() + ", Streamed = " +
        	                        ((app_data_db.getStreamData() == null) ? "null" : app_data_db.getStreamData().getObjectId().toString()) + ", ContentHolder = " +
                	                PersistenceHelper.getObjectIdentifier(up_holder));
	                    }
        	        }

                	// On replace, only items still flagged for an HTTP operation are queued,
                	// unlike the add branch.
                	if ((new_content instanceof ApplicationData) && ((ApplicationData)new_content).isIntendedForHttpOp())
	                {
				// upload...
        	                logger.debug("DEBUG: ContentService.contentUpdate - adding appData for upload");
                	        uploadables.addElement((ApplicationData)new_content);
	                }
        	        if (mcse != null)
                	{
	                    if ((up_holder instanceof Notifiable) && (new_content != null))
        	            {
                            	if (new_content instanceof ApplicationData)
	                        {
                	            mcse.contribute((Notifiable)up_holder, ((ApplicationData)new_content).getFileName(), "ADD_CONTENT_ITEM");
                    		}
	                        else if (new_content instanceof URLData)
        	                {
                    	            mcse.contribute((Notifiable)up_holder, ((URLData)new_content).getUrlLocation(), "ADD_CONTENT_ITEM");
	                        }
				else if (new_content instanceof ExternalStoredData)
                                {
                                    mcse.contribute((Notifiable)up_holder, ((ExternalStoredData)new_content).getExternalLocation(), "ADD_CONTENT_ITEM");
                                }
                	    }
                	}
	            }
        	    else if (assertion instanceof RemoveAssertion)
	            {
        	        logger.debug("DEBUG: ContentService.contentUpdate - processing delete assertion");
                	if (logger.isDebugEnabled())
	                {
        	            if (content instanceof ApplicationData)
                	    {
	                        ApplicationData app_data_db = (ApplicationData) content;
        	                logger.debug("CONTENT_ITEM_DEBUG: contentUpdate(), RemoveAssertion: removing AppData: " +
                	                "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(app_data_db) + " FileName = " + app_data_db.getFileName() + ", Streamed = " +
                        	        ((app_data_db.getStreamData() == null) ? "null" : app_data_db.getStreamData().getObjectId().toString()) + ", ContentHolder = " +
                                	PersistenceHelper.getObjectIdentifier(up_holder));
	                    }
        	        }

	                // Change events are contributed before the link is deleted, while the item
	                // still carries its file name or location.
	                if (mcse != null)
                	{
	                    if ((up_holder instanceof Notifiable) && (content != null))
        	            {
	                        if (content instanceof ApplicationData)
        	                {
                	            mcse.contribute((Notifiable)up_holder, ((ApplicationData)content).getFileName(), "REMOVE_CONTENT_ITEM");
	                        }
        	                else if (content instanceof URLData)
                	        {
	                            mcse.contribute((Notifiable)up_holder, ((URLData)content).getUrlLocation(), "REMOVE_CONTENT_ITEM");
        	                }
                	        else if (content instanceof ExternalStoredData)
	                        {
        	                    mcse.contribute((Notifiable)up_holder, ((ExternalStoredData)content).getExternalLocation(), "REMOVE_CONTENT_ITEM");
                	        }
        	            }
        	        }

                	// Only the holder-to-content link is deleted here; the content item itself is
                	// not deleted by this method.
                	HolderToContent htc = content.getHolderLink();

	                PersistenceHelper.manager.delete(htc);
        	    }
	        }


	        // The holder format is recomputed once, after all assertions, so it reflects the final
	        // set of content.
	        if (up_holder instanceof FormatContentHolder)
	        {
                	FormatContentHolder tmp = (FormatContentHolder)up_holder;
	                up_holder = updateHolderFormat(tmp);
        	}

	        tx.commit();
        	tx = null;
 
	        // Runs after commit, so a failure here, including a READ denial, leaves the committed
	        // changes in place.
	        new_holder = getContents(up_holder);
        	new_holder.setHttpVector(uploadables);

	}
	finally 
	{
		if ( tx != null ) {
			tx.rollback();
		}
	}

        return new_holder;
    }


    public ContentHolder contentUpdateUpload(ContentHolder holder, TransactionContainer fileAssertions )
            throws WTException, PropertyVetoException {
            // contentUpdate commits on its own, so if preparing the HTTP operation fails
            // afterwards the content changes remain committed.
            ContentHolder ret_holder = contentUpdate(holder, fileAssertions);
            Vector uploadables = ret_holder.getHttpVector();

            // An HTTP operation is created only when at least one ApplicationData was queued;
            // otherwise no operation is set on the holder.
            if ((uploadables != null) && (uploadables.size() != 0)) {
                HttpContentOperation retOp =
                    prepareForUpload(ret_holder, uploadables);
                ret_holder.setOperation(retOp);
            }
            return ret_holder;
    }
    public ContentHolder contentUpdateDownload(ContentHolder holder, TransactionContainer fileAssertions )
            throws WTException, PropertyVetoException {
            ContentHolder ret_holder = contentUpdate(holder, fileAssertions);
            Vector uploadables = ret_holder.getHttpVector();

            if ((uploadables != null) && (uploadables.size() != 0)) {
                HttpContentOperation retOp =
                    prepareForDownload(ret_holder, uploadables);
                ret_holder.setOperation(retOp);
            }
            return ret_holder;
    }

    /** {@inheritDoc} */
    public ApplicationData updateAppData(ContentHolder holder, ApplicationData data)
            throws WTException, PropertyVetoException
    {
        return updateAppData(holder, data, false);
    }

    /** {@inheritDoc} */
    public ContentItem getPrimary(FormatContentHolder holder)
            throws WTException, PropertyVetoException
    {
        // Loads the holder's contents first, so the primary is found from stored data and REGULAR
        // roles may be migrated on the way.
        return ContentHelper.getPrimary((FormatContentHolder)getContents((ContentHolder)holder));
    }

    /** {@inheritDoc} */
    public ContentHolder copyContent(ContentHolder source, ContentHolder target)
            throws wt.util.WTException, PropertyVetoException
    {
        return copyContent(source, target, true);
    }
}
