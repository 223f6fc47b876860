package wt.facade.netmarkets;

public enum NetmarketsCommand {
	view, view_forum, discuss
}
