package wt.team;

import java.util.ArrayList;
import java.util.Arrays;

import wt.project.Role;

public class WfRoleHelper {

    public static ArrayList getRoleList() {
        return new ArrayList(Arrays.asList(Role.getRoleSet()));
    }
}
