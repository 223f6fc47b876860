package wt.team;

@SuppressWarnings("serial")
public class TeamCategory extends _TeamCategory {

	protected TeamCategory() {}
}
