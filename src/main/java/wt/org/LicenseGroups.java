package wt.org;

import wt.access.AccessPermission;

public enum LicenseGroups {

    ROOT("License Groups", "License Groups", "Groups that record the licenses granted to principals", false, null, null, null),
    PLATFORM_STRUCTURES("Platform Structures License", "Platform Structures", "Principals licensed for platform structures", true, null, null, null);

    final String intName;
    final String name;
    final String desc;
    final boolean createExternal;
    private final AccessPermission[] grantPermissions;
    private final AccessPermission[] denyPermissions;
    private final AccessPermission[] absDenyPermissions;

    LicenseGroups(String intName, String name, String desc, boolean createExternal, AccessPermission[] grantPermissions,
            AccessPermission[] denyPermissions, AccessPermission[] absDenyPermissions) {
        this.intName = intName;
        this.name = name;
        this.desc = desc;
        this.createExternal = createExternal;
        this.grantPermissions = grantPermissions;
        this.denyPermissions = denyPermissions;
        this.absDenyPermissions = absDenyPermissions;
    }

    public AccessPermission[] getGrantPermissions() {
        return grantPermissions;
    }

    public AccessPermission[] getDenyPermissions() {
        return denyPermissions;
    }

    public AccessPermission[] getAbsDenyPermissions() {
        return absDenyPermissions;
    }
}
