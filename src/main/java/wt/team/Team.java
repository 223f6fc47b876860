package wt.team;

public class Team extends WTRoleHolder2 {

    static final long serialVersionUID = 1;

    String name;

    public String getName() {
        return name;
    }

    public String getIdentity() {
        return name;
    }
}
