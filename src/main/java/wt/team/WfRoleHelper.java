package wt.team;

import java.util.ArrayList;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import wt.project.Role;
import wt.util.WTContext;

public class WfRoleHelper {

    public static ArrayList getRoleList() {
        return new ArrayList(Arrays.asList(Role.getRoleSet()));
    }

    public static void sortRoleByDisplay(Vector roles) {
        Locale locale = WTContext.getContext().getLocale();
        Collator collator = Collator.getInstance(locale);
        roles.sort(Comparator.comparing(role -> ((Role) role).getDisplay(locale), collator));
    }

    public static void sortRoleByOrder(Vector roles) {
        roles.sort(Comparator.comparingInt(role -> ((Role) role).getOrder()));
    }
}
