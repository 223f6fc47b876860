/*
 * String constants that name import operation kinds: new iterations beside existing ones, life
 * cycle updates, creation or update in public or personal contexts, federation, and BAC.
 */
package wt.ixb.actor.delegates;

public class IxbActorDelegatesHelper
{
    public static final String NEW_ITERAIION_WITH_EXISTING_ONE = "NewIterationWithExistingOne";
    public static final String UPDATE_LIFE_CYCLE = "UpdateLifeCycle";
    public static final String CREATE_IN_PUBLIC_CONTEXT = "CreateInPublicContext";
    public static final String UPDATE_IN_PUBLIC_CONTEXT = "UpdateInPublicContext";
    public static final String CREATE_IN_PERSONAL_CONTEXT = "CreateInPersonalContext";
    public static final String UPDATE_IN_PERSONAL_CONTEXT = "UpdateInPersonalContext";
    public static final String FEDERATION = "Federation";
    public static final String BAC = "BAC";
}
