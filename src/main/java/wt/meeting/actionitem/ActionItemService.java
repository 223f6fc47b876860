package wt.meeting.actionitem;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTStringMap;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * Service contract for action items, marked as a remote interface. Lookups return arrays of
 * ActionItem or DiscreteActionItem, and failures surface as WTException.
 */
@RemoteInterface
public interface ActionItemService
  
{
  /**
   * Get all ActionItems accessible to the current user.
   * @return ActionItems that the current user has access to.
   */
  public ActionItem[] getActionItems() throws WTException;

  /**
   * Get all ActionItems assigned to the user.
   * @return ActionItems assigned to the specified user.
   */
  public ActionItem[] getActionItems(WTUser user) throws WTException;

  /**
   * Get all ActionItems that belong to a source of action item.
   * @param source the source of the action items.
   * @return ActionItems that belong to the specified source.
   */
  public ActionItem[] getActionItems(SourceOfActionItem source) throws WTException;
  
  /**
   * Sends notifications about the action item to the given recipients.
   * @param event The action item the notifications are about.
   * @param actionType The kind of action that is notified.
   * @param container The container for the action item.
   * @param recipients The users that will receive this notification.
   */
  public void sendActionItemNotifications(ActionItem event, int actionType, WTContainer container, WTUser[] recipients) throws WTException;
  
  /**
   * Create a DiscreteActionItem object.
   * @param info the information of the action item.
   * @return action item object.
   */
  public DiscreteActionItem createDiscreteActionItem(DiscreteActionItemInfo info) throws WTException;
  
  /**
   * Overload that takes the item object itself instead of a DiscreteActionItemInfo.
   */
  public DiscreteActionItem createDiscreteActionItem(DiscreteActionItem discreteActionItem) throws WTException;
  
  /**
   * Overload without the ignoreChangeCodeCheck flag.
   */
  public DiscreteActionItem updateDiscreteActionItem(DiscreteActionItem discreteActionItem) throws WTException;
  
  /**
   * Takes and returns a DiscreteActionItem, like create and update.
   */
  public DiscreteActionItem resolveDiscreteActionItem(DiscreteActionItem discreteActionItem) throws WTException;
  
  /**
   * Unlike the other write methods, this returns nothing.
   */
  public void deleteDiscreteActionItem(DiscreteActionItem actionItem) throws WTException;
  
  /**
   * Check to see if an action item has a subscription
   * @param actionItem the action item
   * @param user the subscriber
   * @param event the event to notify on
   * @return true, if the user is subscribed to the action item
   * @throws WTException
   */
  public boolean isSubscribed(DiscreteActionItem actionItem, WTPrincipal user, String event) throws WTException;
  /**
   * Subscription check keyed by event name and the item's oid string. No principal is passed here,
   * unlike the overload above.
   */
  public boolean isSubscribed(String event, String oid) throws WTException;
  
  /**
   * Subscribe to an action item
   * @param actionItem the action item
   * @param user the subscriber
   * @param itemsToSendNotificationTo the notifications to subscribe to
   * @throws WTException
   */
  public void addSubscriptions(DiscreteActionItem actionItem, WTPrincipal user, HashMap<String, WTStringMap> itemsToSendNotificationTo) throws WTException;

  /**
   * Counterpart of addSubscriptions that takes the same map shape of event names to WTStringMap.
   */
  public void removeSubscriptions(DiscreteActionItem actionItem, WTPrincipal user, HashMap<String, WTStringMap> itemsToSendNotificationTo) throws WTException;

  
  /**
   * Check whether you can resolve an action item
   * @param actionItem the action item
   * @return true, if you can resolve this action item
   * @throws WTException
   */
  public boolean isResolveAllowed(DiscreteActionItem actionItem) throws WTException;
  /**
   * Same check as above, with the item given by its oid string.
   */
  public boolean isResolveAllowed(String oid) throws WTException;
  
  /**
   * Lookup scoped to one workspace container, with no user filter.
   */
  public ActionItem[] getActionItems(WTContainer workspace) throws WTException;

  /**
   * count and workspaceOids are object types, so null can be passed; this contract does not state
   * how null is treated.
   */
  public ActionItem[] getActionItems(WTUser user, Integer count, String workspaceOids) throws WTException;
  
  /**
   * Takes the item's ObjectIdentifier and the time of the overdue event rather than the item
   * itself.
   */
  public void processOverdueNotification(ObjectIdentifier actionItemOid, Timestamp eventTimeStamp) throws WTException;
  
  /**
   * ignoreURLInANRequest is passed through to creation; its effect is not stated in this contract.
   */
  public DiscreteActionItem createDiscreteActionItem(
      DiscreteActionItem action, boolean ignoreURLInANRequest) throws WTException;
  
  	/**
     * Updates the action item. The ignoreChangeCodeCheck flag tells whether only changes
     * related to the change code should be considered for updating the action item and
     * sending change notifications.
     */
    public DiscreteActionItem updateDiscreteActionItem(
        DiscreteActionItem action, boolean ignoreChangeCodeCheck) throws WTException;
    
    /**
     * Gets all the action items that are raised against the passed subject
     * 
     * @param subject
     * @return all the action items that are raised against the passed subject
     * @throws WTException
     */
    public ActionItem[] getActionItems(SubjectOfActionItem subject) throws WTException;
    
    /**
     * returns the WT Objects which are raising action item against this discrete action item
     * @param action
     * @return subject of action item
     * @throws WTException
     */
    public List getSubjectsOfActionItem(DiscreteActionItem action) throws WTException;
    /**
     * Description :This gets all the Action Items in the passed workspace for the
     *                   passed user based on different flags such as including
     *                   resolved, discussed overdue are to be included.
     * 
     * @param workspace -
     *            the passed workspace
     * @param user -
     *            user
     * @param includeResolved -
     *            includeResolved flag
     * @param includeDiscussed -
     *            includeDiscussed flag
     * @param includeOverdue -
     *            includeOverdue flag
     * @return Array of all Action Items
     * @exception WTException
     */

    public ActionItem[] getActionItems(WTContainer workspace,
        WTPrincipal user,
        boolean includeResolved,
        boolean includeDiscussed,
        boolean includeOverdue)
        throws WTException;

    
    
    /**
     * Description :This gets all the Action Items from the passed source
     *                   based on different flags such as including
     *                   resolved are to be included.
     * 
     * @param source -
     *            the source of Action Items
     * @param includeResolvedAssigments -
     *            includeResolved flag
     * @return Array of all Action Items
     * @exception WTException
     */

    public ActionItem[] getActionItems(SourceOfActionItem source, boolean includeResolvedAssigments)
        throws WTException;
    
   
    /**
     * Description :This gets all the Action Items from the passed subject
     *                   based on different flags such as including
     *                   resolved are to be included.
     * 
     * @param subject -
     *            the subject of Action Items
     * @param includeResolvedAssigments -
     *            includeResolved flag
     * @return Array of all Action Items
     * @exception WTException
     */
    public ActionItem[] getActionItems(SubjectOfActionItem subject, boolean includeResolvedAssigments)
        throws WTException;

    /**
     * Description :This gets all the Action Items in the passed workspace
     *                   based on different flags such as including
     *                   resolved are to be included.
     * 
     * @param workspace -
     *            the passed workspace
     * @param includeResolvedAssigments -
     *            includeResolved flag
     * @return Array of all Action Items
     * @exception WTException
     */

    public ActionItem[] getActionItems(WTContainer workspace, boolean includeResolvedAssigments)
        throws WTException;
    /**
     * Description :This gets all the discussed Action Items in the passed workspace
     * 
     * @param workspaceRef -
     *            the passed workspaceRef
     * @return Array of all the discussed Action Items
     * @exception WTException
     */

    public DiscreteActionItem[] getDiscussedActionItems(WTContainerRef workspaceRef)
        throws WTException;
    
    
    
    /**
     * Description :This gets all the discussed Action Items in the subject
     * 
     * @param actionItemSubject -
     *            the passed SubjectOfActionItem
     * @return Array of all the discussed Action Items
     * @exception WTException
     */

    public DiscreteActionItem[] getDiscussedActionItems(SubjectOfActionItem actionItemSubject)
        throws WTException;
    
    
    /**
     * Description :This gets all the discussed Action Items of the source
     * 
     * @param actionItemSource -
     *            the passed SourceOfActionItem
     * @return Array of all the discussed Action Items
     * @exception WTException
     */

    public DiscreteActionItem[] getDiscussedActionItems(SourceOfActionItem actionItemSource)
        throws WTException;
    
    
    /**
     * Description :This gets all the discussed Action Items
     * 
     * @param user -
     *            user
     * @return Array of  discussed Action Items
     * @exception WTException
     */

    public DiscreteActionItem[] getDiscussedActionItems(WTUser user)
        throws WTException;
    
    
    /**
     * Get the ActionItems of the workspace and user for the assignments table.
     * @return ActionItems matching the given flags.
     */
	public ActionItem[] getActionItemsForAssignmentsTable(
			WTContainer workspace,
			WTPrincipal user,
			Boolean includeResolved,
			Boolean includeDiscussed,
			Boolean includeOverdue,
			Boolean includeCompleted,
			Boolean showAllContainers,
			Object options) 
	throws WTException;


	/**
     * Get the ActionItems of the user for the assignments table.
     * @return ActionItems matching the given flags.
     */
	public ActionItem[] getUserActionItemsForAssignmentsTable(
			WTPrincipal user,
			Boolean includeResolved,
			Boolean includeDiscussed,
			Boolean includeOverdue,
			Boolean includeCompleted,
			boolean showAllContainers,
			Integer assignmentsCount,
			Object options) 
	throws WTException;

	/**
     * Replaces the action items of the user in the workspace.
     * @param workspace the workspace of the action items.
     * @param list references to the action items.
     * @param user the user whose action items are replaced.
     */
	public void replaceUserActionItems(WTContainer workspace, List<ObjectReference> list, WTUser user) throws WTException;

}
