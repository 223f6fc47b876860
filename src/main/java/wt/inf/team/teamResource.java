package wt.inf.team;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.team.teamResource")
public final class teamResource extends WTListResourceBundle {

    @RBEntry("The context team name cannot be empty. Enter a context team name and try again.")
    public static final String INVALID_CONTAINER_TEAM_NAME = "0";

    @RBEntry("The administrative domain of this context team is not valid. Select a valid administrative domain and try again.")
    public static final String INVALID_CONTAINER_TEAM_DOMAIN = "1";

    @RBEntry("The required group \"{0}\" was not found. Contact your administrator to correct the error.")
    public static final String GROUP_NOT_FOUND = "2";

    @RBEntry("The \"{0}\" role must have at least one participant for the context: \"{1}\".")
    public static final String MANAGER_REQUIRED = "3";

    @RBEntry("The context team cannot be set because the object {0} is already persistent.")
    public static final String CANT_SET_CT_WHEN_PERSISTENT = "4";

    @RBEntry("Copy of:")
    public static final String COPY_OF = "5";

    @RBEntry("LoadContextTeam: an error was detected in {0}; check the method server log.")
    public static final String LOAD_EXCEPTION = "6";

    @RBEntry("The {0} state is not valid for inactivating a project.")
    public static final String INVALID_INACTIVATE_STATE = "7";

    @RBEntry("The role name {0} is not valid. A role name cannot contain any of these characters: {1}")
    public static final String INVALID_CHARACTERS_IN_ROLE_NAME = "8";

    @RBEntry("The LDAP tree of this context is broken. Contact your administrator to correct the problem.")
    public static final String LDAP_CONFIGURATION_ERROR = "9";

    @RBEntry("Warning: this group was created for the system; modifying or deleting it will have unpredictable results in the system.")
    public static final String DO_NOT_MODIFY = "10";

    @RBEntry("The user {0} cannot be replaced because there are checked out objects in the context {1}.")
    public static final String CO_OBJECTS = "11";

    @RBEntry("The user {0} cannot be removed because there are checked out objects in the context {1}.")
    public static final String CO_OBJECTS_REMOVE = "80";

    @RBEntry("The user {0} cannot be removed because they are an active member of {1} of these contexts.")
    public static final String CANT_REMOVE_USER = "81";

    @RBEntry("All Members")
    public static final String PRIVATE_CONSTANT_0 = "MEMBERS";

    @RBEntry("Team Members")
    public static final String PRIVATE_CONSTANT_1 = "teamMembers";

    @RBEntry("Guest")
    public static final String PRIVATE_CONSTANT_2 = "GUEST";

    @RBEntry("Invited")
    public static final String PRIVATE_CONSTANT_3 = "INVITED";

    @RBEntry("The 'Require Confirmation' attribute cannot be set; {0} is already persistent.")
    public static final String CANT_SET_REQ_CONFIRM_WHEN_PERSISTENT = "12";

    @RBEntry("The 'Send Invitations' attribute cannot be set; {0} is already persistent.")
    public static final String CANT_SET_SEND_INVITE_WHEN_PERSISTENT = "13";

    @RBEntry("The 'Users Can Configure Access' attribute cannot be set; {0} is already persistent.")
    public static final String CANT_SET_CONFIG_ACCESS_WHEN_PERSISTENT = "14";

    @RBEntry("None")
    public static final String INVITE_NONE = "31";

    @RBEntry("yyyy/MM/dd,  z")
    public static final String INVITE_DATE_FORMAT = "32";

    @RBEntry("{0} has invited you to {1} {2}.")
    public static final String INVITE_CONTAINER_MESSAGE = "33";

    @RBEntry("Before joining, you must register through the page {0} to {1}.")
    public static final String INVITE_REGISTER_MESSAGE = "34";

    @RBEntry("Register")
    public static final String INVITE_REGISTER = "35";

    @RBEntry("Invitation - {0}")
    public static final String INVITATION_SUBJECT = "36";

    @RBEntry("Replacement Invitation - {0}")
    public static final String INVITATION_REPLACEUSER_SUBJECT = "37";

    @RBEntry("Join {0}")
    public static final String INVITE_JOIN_CONTAINER = "38";

    @RBEntry("Invitation")
    public static final String INVITE_TITLE = "39";

    @RBEntry("{0} Name:")
    public static final String INVITE_CONTAINER_NAME_LABEL = "40";

    @RBEntry("Start Date:")
    public static final String INVITE_START_DATE_LABEL = "41";

    @RBEntry("{0} Owner:")
    public static final String INVITE_CONTAINER_OWNER_LABEL = "42";

    @RBEntry("Estimated End Date:")
    public static final String INVITE_EST_END_DT_LABEL = "43";

    @RBEntry("Host {0}:")
    public static final String INVITE_HOST_CONTAINER_LABEL = "44";

    @RBEntry("Your Role:")
    public static final String INVITE_YOUR_ROLE_LABEL = "45";

    @RBEntry("{0} Description:")
    public static final String INVITE_CONTAINER_DESC_LABEL = "46";

    @RBEntry("{0} has invited you to replace {1} in {2} {3}.")
    public static final String INVITATION_REPLACEUSER_MESSAGE = "47";

    @RBEntry("Replacement Invitation")
    public static final String INVITE_REPLACEUSER_TITLE = "48";

    @RBEntry(" At {1}, {0} is used by life cycles. These uses must be removed before the delete can complete: {2}")
    public static final String DELETE_CT_IS_IN_USE = "49";

    @RBEntry(",")
    public static final String IDENTITY_STRING_DELIMITER = "50";

    @RBEntry("Users who participate in this context and perform this role. The group is updated automatically from the context membership.")
    public static final String DEFAULT_ROLE_GROUP_DESCRIPTION = "51";

    @RBEntry("Users who participate in this project and perform this role. The group is updated automatically from the container membership.")
    public static final String PROJECT_ROLE_GROUP_DESCRIPTION = "52";

    @RBEntry("Users who participate in this product and perform this role. The group is updated automatically from the container membership.")
    public static final String PRODUCT_ROLE_GROUP_DESCRIPTION = "53";

    @RBEntry("Users who participate in this library and perform this role. The group is updated automatically from the library membership.")
    public static final String LIBRARY_ROLE_GROUP_DESCRIPTION = "54";

    @RBEntry("Users from the named organization who participate in this context. The group is updated automatically from the context membership.")
    public static final String DEFAULT_ORG_GROUP_DESCRIPTION = "55";

    @RBEntry("Users from the named organization who participate in this project. The group is updated automatically from the project membership.")
    public static final String PROJECT_ORG_GROUP_DESCRIPTION = "56";

    @RBEntry("Users from the named organization who participate in this product. The group is updated automatically from the product membership.")
    public static final String PRODUCT_ORG_GROUP_DESCRIPTION = "57";

    @RBEntry("Users from the named organization who participate in this library. The group is updated automatically from the library membership.")
    public static final String LIBRARY_ORG_GROUP_DESCRIPTION = "58";

    @RBEntry("This group grants read access to this context without requiring membership. The group is updated automatically from the context membership.")
    public static final String DEFAULT_GUEST_GROUP_DESCRIPTION = "59";

    @RBEntry("This group grants read access to this project without requiring membership. The group is updated automatically from the project membership.")
    public static final String PROJECT_GUEST_GROUP_DESCRIPTION = "60";

    @RBEntry("This group grants read access to this product without requiring membership. The group is updated automatically from the product membership.")
    public static final String PRODUCT_GUEST_GROUP_DESCRIPTION = "61";

    @RBEntry("This group grants read access to this library without requiring membership. The group is updated automatically from the library membership.")
    public static final String LIBRARY_GUEST_GROUP_DESCRIPTION = "62";

    @RBEntry("This group grants read access without requiring membership. The group is managed through the team page.")
    public static final String TEAM_GUEST_GROUP_DESCRIPTION = "63";

    @RBEntry(" All users added to this context. The group is updated automatically from the context membership.")
    public static final String DEFAULT_USERS_GROUP_DESCRIPTION = "64";

    @RBEntry(" All users added to this project. The group is updated automatically from the project membership.")
    public static final String PROJECT_USERS_GROUP_DESCRIPTION = "65";

    @RBEntry(" All users added to this product. The group is updated automatically from the product membership.")
    public static final String PRODUCT_USERS_GROUP_DESCRIPTION = "66";

    @RBEntry(" All users added to this library. The group is updated automatically from the library membership.")
    public static final String LIBRARY_USERS_GROUP_DESCRIPTION = "67";

    @RBEntry("Users who see this context in their list of contexts. The group is updated automatically from the context membership.")
    public static final String DEFAULT_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "68";

    @RBEntry("Users who see this project in their list of projects. The group is updated automatically from the project membership.")
    public static final String PROJECT_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "69";

    @RBEntry("Users who see this product in their list of products. The group is updated automatically from the product membership.")
    public static final String PRODUCT_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "70";

    @RBEntry("Users who see this library in their list of libraries. The group is updated automatically from the library membership.")
    public static final String LIBRARY_MYPAGEQUERYABLE_GROUP_DESCRIPTION = "71";

    @RBEntry("All users in this context who have received an invitation. The group is updated automatically from the context membership.")
    public static final String DEFAULT_INVITED_GROUP_DESCRIPTION = "72";

    @RBEntry("All users in this project who have received an invitation. The group is updated automatically from the project membership.")
    public static final String PROJECT_INVITED_GROUP_DESCRIPTION = "73";

    @RBEntry("All users in this product who have received an invitation. The group is updated automatically from the product membership.")
    public static final String PRODUCT_INVITED_GROUP_DESCRIPTION = "74";

    @RBEntry("All users in this library who have received an invitation. The group is updated automatically from the library membership.")
    public static final String LIBRARY_INVITED_GROUP_DESCRIPTION = "75";

    @RBEntry("Users of other organizations cannot be added to the team.")
    public static final String WOD_CROSS_ORG_PARTICIPATION_PROHIBITED = "76";

    @RBEntry("The user of the supplier organization has been invited to another multi-tenant organization and cannot accept an invitation of this organization.")
    public static final String WOD_SUPPLIER_USER_IN_OTHER_ORG = "77";

    @RBEntry("Program")
    public static final String PROGRAM_SOFT_CONTAINER_NAME = "78";

    @RBEntry("{0} has invited you to the shared team {1}.")
    public static final String SHARED_TEAM_INVITE_MESSAGE = "79";

    @RBEntry("{0} has invited you to replace {1} in the shared team {2}.")
    public static final String SHARED_TEAM_INVITATION_REPLACEUSER_MESSAGE = "82";

    @RBEntry("The shared team cannot be deleted because other containers still use it.")
    public static final String SHARED_TEAM_IN_USE = "83";

    @RBEntry("A shared team named \"{0}\" already exists in the organization context \"{1}\".")
    public static final String SHARED_TEAM_ALREADY_EXISTS = "84";

    @RBEntry("The organization context path must be given with the -CONT_PATH command line argument: {0}")
    public static final String ORG_CONTAINER_REQUIRED = "85";

    @RBEntry("The \"{0}\" role cannot be deleted for the context \"{1}\".")
    public static final String MANAGER_ROLE_REQUIRED = "86";

    @RBEntry("All users added to this program. The group is updated automatically from the program membership.")
    public static final String PROGRAM_USERS_GROUP_DESCRIPTION = "87";

    @RBEntry("This group grants read access to the program to non-members. The group is updated automatically from the program membership.")
    public static final String PROGRAM_GUEST_GROUP_DESCRIPTION = "88";

    @RBEntry("All users in this program who have received an invitation. The group is updated automatically from the program membership.")
    public static final String PROGRAM_INVITED_GROUP_DESCRIPTION = "89";

    @RBEntry("The participants cannot be removed from the team because {0} has checked out objects in the context using the team.")
    public static final String CO_OBJECTS_REMOVE_MULTI_OBJECT = "90";

    @RBEntry("The role name {0} is not valid. A role name cannot contain two consecutive tilde characters.")
    public static final String MULTIPLE_CONSECUTIVE_TILDE_IN_ROLE_NAME = "91";

    @RBEntry("For the application contexts assigned to the shared team, this group grants read and download access.")
    public static final String DEFAULT_SHARED_TEAM_GUEST_GROUP_DESCRIPTION = "92";

    @RBEntry(" ATTENTION: Domain {0} cannot be deleted because there is a shared team or object available in the system associated with this domain.")
    public static final String DOMAIN_ASSOCIATED_WITH_SHARED_TEAM = "93";
}
