/*
 * Defines the contract each federation action delegate implements, together with the shared action
 * names and the resource bundle name used in failure messages. A delegate carries out the request
 * in performAction and records failed objects in the response; handleError is the hook for error
 * handling.
 */
package wt.fedInfra;

import wt.util.WTException;

public interface FederationActionDelegate {
    /**
     * Target repository value meaning any repository; FederatedDelete accepts it without checking
     * for a local repository.
     */
    public static final String GENERIC_TARGET_REPOSITORY = "ANY";
    public static final String REQUEST_OWNERSHIP = "RequestOwnership";
    public static final String GRANT_OWNERSHIP = "GrantOwnership";
    public static final String ACCEPT_OWNERSHIP = "AcceptOwnership";
    public static final String RELEASE_OWNERSHIP = "ReleaseOwnership";
    public static final String ACQUIRE_OWNERSHIP = "AcquireOwnership";

    public static final String GRANT_RIGHT_TO_MODIFY = "GrantRightToModify";
    public static final String ACCEPT_RIGHT_TO_MODIFY = "AcceptRightToModify";

    public static final String REVOKE_OWNERSHIP = "RevokeOwnership";

    public static final String FEDERATION_DELETE = "FederatedDelete";
    public static final String REQUEST_FEDERATION_DELETE = "RequestFederatedDelete";

    public static final String UNDO_RIGHT_TO_MODIFY = "UndoRightToModify";
    public static final String RELEASE_RIGHT_TO_MODIFY = "ReleaseRightToModify";

    public static final String PRE_SEND_UPDATE = "PreSendUpdate";
    public static final String POST_SEND_UPDATE = "PostSendUpdate";
    public static final String PRE_UPDATE = "PreUpdate";
    public static final String POST_UPDATE = "PostUpdate";

    public static final String LOCATABLE_DELETE = "LocatableDelete";
    public static final String REQUEST_LOCATABLE_DELETE = "RequestLocatableDelete";
    /**
     * Resource bundle name passed to every federation exception raised by the delegates here.
     */
    public static final String FEDINFRA_RESOURCE = "wt.fedInfra.fedInfraResource";

    public static final String LOCATABLE_ABSENT = "LocatableAbsent";
    public static final String REQUEST_LOCATABLE_ABSENT = "RequestLocatableAbsent";

    public static final String REQUEST_BAC_LOCATABLE_DELETE = "RequestBACLocatableDelete";
    public static final String BAC_LOCATABLE_DELETE = "BACLocatableDelete";

    /**
     * Implementations here record failed packages in the response; some return normally after
     * recording, others rethrow.
     */
    public void performAction(FederationActionRequest federationActionRequest,
                              FederationActionResponse federationActionResponse) throws WTException;

    /**
     * Each implementation in this document leaves this method empty.
     */
    public void handleError(FederationActionRequest federationActionRequest,
                            FederationActionResponse federationActionResponse) throws WTException;

}
