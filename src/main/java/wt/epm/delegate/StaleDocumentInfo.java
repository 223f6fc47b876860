/*
 * Holds the data for re-registering a stale CAD document, split into contents that changed and
 * contents that did not. The constructor treats every registered content as modified and records
 * whether one of them has the primary role. It then builds the unmodified list from the document's
 * ApplicationData contents minus the modified ones. The existing primary is added to that list
 * only when the primary was not modified.
 */
package wt.epm.delegate;

import java.util.Iterator;
import java.util.List;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.epm.EPMDocument;
import wt.epm.util.EPMHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTException;

/**
 * Data structure to hold the information required to re-register an existing stale document.
 */
public class StaleDocumentInfo {

    public EPMDocument document;
    public WTList modifiedContents;
    public WTList unmodifiedContents;
    public boolean isPrimaryModified;
    public AbstractValueView[] modifiedIBAs;


    public StaleDocumentInfo( EPMDocument epmDocument, WTCollection registeredContents, AbstractValueView[] modifiedIBAs ) throws WTException {
        this.document = epmDocument;
        this.modifiedIBAs = modifiedIBAs;
        modifiedContents = new WTArrayList(registeredContents);
        // This must be set before initializeUnmodifiedContents runs, because that method reads it
        // to decide whether the existing primary belongs to the unmodified list.
        isPrimaryModified = (getPrimary(registeredContents) != null );
        initializeUnmodifiedContents();
    }


    private void initializeUnmodifiedContents() throws WTException {
        List allContent = EPMHelper.filterObjects(ContentHelper.getContentList(document), ApplicationData.class);
        // Any item that is also in the modified list is removed, so no content ends up in both
        // lists.
        allContent.removeAll(modifiedContents);
        //Add primary if it is not modified
        if ( !isPrimaryModified ) {
            ContentItem existingPrimary = ContentHelper.getPrimary(document);
            // The existing primary is added separately here, and only when it is ApplicationData,
            // which keeps the unmodified list to ApplicationData items.
            if( existingPrimary != null && existingPrimary instanceof ApplicationData) {
                allContent.add(existingPrimary);
            }
        }
        unmodifiedContents = new WTArrayList(allContent);
    }


    /**
     * Returns the first item with the PRIMARY role, or null if none has it. Every element is cast
     * to ApplicationData, so any other content type throws ClassCastException.
     */
    protected static ContentItem getPrimary(WTCollection contents) throws WTException {
        ApplicationData primaryContent = null;
        for ( Iterator iter = contents.persistableIterator(); iter.hasNext(); ) {
            ContentItem curItem = (ApplicationData) iter.next();
            if( ContentRoleType.PRIMARY.equals(curItem.getRole()) ) {
                primaryContent = (ApplicationData) curItem;
                break;
            }
        }
        return primaryContent;
    }
}
