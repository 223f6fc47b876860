package wt.team;

public class TeamDistributionList extends Team {

    static final long serialVersionUID = 1;
}
