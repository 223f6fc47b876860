package wt.project;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class RoleRB extends ListResourceBundle {

    private static final String[][] VALUES = {
        { "Administrators", "Administrators" },
        { "OrgContainer Administrators", "Organization Administrators" },
        { "ContainerTeam Administrators", "Team Administrators" },
        { "MEMBERS", "Members" },
        { "GUEST", "Guest" },
        { "INVITED", "Invited" },
        { "PROGRAM MANAGER", "Program Manager" },
        { "QMS MANAGER", "QMS Manager" },
        { "PRODUCT CREATOR", "Product Creator" },
        { "LIBRARY CREATOR", "Library Creator" },
        { "PROJECT CREATOR", "Project Creator" },
        { "PROGRAM CREATOR", "Program Creator" },
        { "Shared Team Creator", "Shared Team Creator" },
        { "Filter Template Creator", "Filter Template Creator" },
        { "PROMOTER", "Promoter" },
        { "SUBMITTER", "Submitter" },
        { "Profile Groups", "Profile Groups" },
        { "Disabled Profile Groups", "Disabled Profile Groups" },
        { "This Org", "This Org" },
        { "All Participating Members", "All Participating Members" },
        { "Unrestricted Organizations", "Unrestricted Organizations" },
        { "roleGroups", "Role Groups" },
        { "orgs", "Organizations" },
        { "teamMembers", "Team Members" },
        { "pendingUsers", "Pending Users" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[VALUES.length * 3][];
        for (int i = 0; i < VALUES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", VALUES[i][1]);
            contents[2 * i] = new Object[] { VALUES[i][0] + ".display", new LocalizedValues(properties) };
            contents[2 * i + 1] = new Object[] { VALUES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[2 * VALUES.length + i] = new Object[] { VALUES[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
