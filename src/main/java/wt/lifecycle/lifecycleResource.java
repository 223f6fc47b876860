package wt.lifecycle;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.lifecycle.lifecycleResource")
public final class lifecycleResource extends WTListResourceBundle {

    @RBEntry("The life cycle of \"{0}\" can not be set: it is already stored.")
    public static final String LIFE_CYCLE_ALREADY_PERSISTENT = "127";

    @RBEntry("The life cycle template \"{0}\" was not found.")
    public static final String TEMPLATE_NOT_FOUND = "TEMPLATE_NOT_FOUND";

    @RBEntry("\"{0}\" has no life cycle.")
    public static final String NO_LIFE_CYCLE = "NO_LIFE_CYCLE";

    @RBEntry("The state \"{0}\" is not a state of the life cycle \"{1}\".")
    public static final String STATE_NOT_IN_LIFE_CYCLE = "STATE_NOT_IN_LIFE_CYCLE";

    @RBEntry("Links of a life cycle template can only be added or removed, not replaced.")
    public static final String REPLACE_LINK_NOT_SUPPORTED = "17";

    @RBEntry("This object is not part of a life cycle template; it can not be changed with this transaction.")
    public static final String NOT_A_TEMPLATE_OBJECT = "18";

    @RBEntry("This link is not part of a life cycle template; it can not be changed with this transaction.")
    public static final String NOT_A_TEMPLATE_LINK = "19";

    @RBEntry("The access control specification is linked to more than one phase template.")
    public static final String ACL_SPEC_LINKED_TWICE = "24";

    @RBEntry("The criterion is linked to more than one phase template.")
    public static final String CRITERION_LINKED_TWICE = "26";

    @RBEntry("The criterion is not linked to a phase template.")
    public static final String CRITERION_NOT_LINKED = "27";

    @RBEntry("The phase template belongs to more than one life cycle template.")
    public static final String PHASE_IN_TWO_TEMPLATES = "28";

    @RBEntry("The phase template does not belong to a life cycle template.")
    public static final String PHASE_IN_NO_TEMPLATE = "29";

    @RBEntry("The phase template has more than one predecessor.")
    public static final String PHASE_TWO_PREDECESSORS = "30";

    @RBEntry("The predecessor of the phase template is not valid.")
    public static final String INVALID_PREDECESSOR = "31";

    @RBEntry("The successor of the phase template is not valid.")
    public static final String INVALID_SUCCESSOR = "32";

    @RBEntry("The phase template is not the final phase and has no successor.")
    public static final String MISSING_SUCCESSOR = "33";

    @RBEntry("A life cycle template can not be removed with this transaction.")
    public static final String REMOVE_TEMPLATE_NOT_SUPPORTED = "38";

    @RBEntry("No value was given for \"{0}\".")
    public static final String VALUE_MISSING = "59";

    @RBEntry("The value of \"{0}\" can not be blank.")
    public static final String VALUE_BLANK = "61";

    @RBEntry("\"{0}\" is not a role; it is ignored.")
    public static final String ROLE_IGNORED = "63";

    @RBEntry("No value was given for \"{0}\"; \"{1}\" is used.")
    public static final String DEFAULT_USED = "64";

    @RBEntry("A value for \"{0}\" is required.")
    public static final String BOOLEAN_MISSING = "65";

    @RBEntry("No folder location was given; the life cycle template is stored in \"{0}\".")
    public static final String DEFAULT_FOLDER = "67";

    @RBEntry("The folder \"{0}\" was not found.")
    public static final String FOLDER_NOT_FOUND = "70";

    @RBEntry("{0} failed.")
    public static final String LOAD_FAILED = "71";

    @RBEntry("There is no phase template to end.")
    public static final String NO_CURRENT_PHASE = "72";

    @RBEntry("The previous phase template has not been ended.")
    public static final String PHASE_NOT_ENDED = "78";

    @RBEntry("There is no life cycle template for the phase template.")
    public static final String NO_CURRENT_TEMPLATE = "79";

    @RBEntry("A phase template end must follow a phase template begin.")
    public static final String PHASE_END_WITHOUT_BEGIN = "82";

    @RBEntry("\"{0}\" is not a class a life cycle template can be written for; wt.fc.WTObject is used.")
    public static final String CLASS_NOT_SUPPORTED = "140";

    @RBEntry("The life cycle template \"{0}\" was loaded as a new iteration.")
    public static final String TEMPLATE_ITERATED = "168";

    @RBEntry("An access control entry must be inside a phase template.")
    public static final String ACL_OUTSIDE_PHASE = "172";

    @RBEntry("The life cycle template \"{0}\" is checked out; it was not loaded.")
    public static final String TEMPLATE_CHECKED_OUT = "174";

    @RBEntry("The phase \"{0}\" is already in the life cycle template.")
    public static final String PHASE_STATE_TWICE = "175";

    @RBEntry("The {0} \"{1}\" of the life cycle template \"{2}\" was not loaded.")
    public static final String ITEM_NOT_LOADED = "209";

    @RBEntry("The {0} was not loaded.")
    public static final String NOT_LOADED = "210";

    @RBEntry("A disabled life cycle template can not be exported.")
    public static final String DISABLED_TEMPLATE_NOT_EXPORTED = "224";

    @RBEntry("The life cycle template was not found in its context.")
    public static final String TEMPLATE_NOT_IN_CONTEXT = "225";

    @RBEntry("A life cycle template of this name already exists in the context.")
    public static final String TEMPLATE_MASTER_EXISTS = "226";

    @RBEntry("The life cycle template \"{0}\" is checked out by {1}.")
    public static final String LIFE_CYCLE_CHECKED_OUT_MSG = "LIFE_CYCLE_CHECKED_OUT_MSG";

    @RBEntry("The information can not be displayed.")
    public static final String HISTORY_NOT_DISPLAYED = "39";

    @RBEntry("The wt.lifecycle properties could not be read.")
    public static final String PROPERTIES_NOT_READ = "40";

    @RBEntry("Approve")
    public static final String VOTE_APPROVE = "41";

    @RBEntry("Reject")
    public static final String VOTE_REJECT = "42";

    @RBEntry("Yes")
    public static final String CRITERION_SATISFIED = "43";

    @RBEntry("No")
    public static final String CRITERION_NOT_SATISFIED = "44";

    @RBEntry("Approve")
    public static final String PDM_VOTE_APPROVE = "144";

    @RBEntry("Reject")
    public static final String PDM_VOTE_REJECT = "145";

    @RBEntry("Life Cycle History")
    public static final String HISTORY_LINK = "153";

    @RBEntry(", ")
    public static final String STATE_SEPARATOR = "154";

    @RBEntry("<B>")
    public static final String CURRENT_STATE_BEGIN = "155";

    @RBEntry("</B>")
    public static final String CURRENT_STATE_END = "156";

    @RBEntry("<B>")
    public static final String LABEL_BEGIN = "157";

    @RBEntry(":</B> ")
    public static final String LABEL_END = "158";

    @RBEntry(" (")
    public static final String STATE_NOT_IN_TEMPLATE_BEGIN = "161";

    @RBEntry(" is not a state of this life cycle)")
    public static final String STATE_NOT_IN_TEMPLATE_END = "162";

    @RBEntry("<BR>")
    public static final String TEMPLATE_PART_END = "163";

    @RBEntry("<BR>")
    public static final String STATES_PART_END = "164";

    @RBEntry("Yes")
    public static final String AT_GATE = "165";

    @RBEntry("No")
    public static final String NOT_AT_GATE = "166";

    @RBEntry("Augment Roles")
    public static final String AUGMENT_ROLES = "188";

    @RBEntry("Life Cycle")
    public static final String LIFE_CYCLE_LABEL = "208";

    @RBEntry("State")
    public static final String STATE_DISPLAY_NAME = "LifeCycleState.state.DisplayName";

    @RBEntry("At Gate")
    public static final String AT_GATE_DISPLAY_NAME = "LifeCycleManaged.lifeCycleAtGate.DisplayName";

    @RBEntry("Enter Phase")
    public static final String ENTER_PHASE = "Enter_Phase";

    @RBEntry("Set State")
    public static final String SET_STATE = "Set_State";

    @RBEntry("Reassign")
    public static final String REASSIGN = "Reassign";
}
