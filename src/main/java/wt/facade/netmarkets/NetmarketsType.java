package wt.facade.netmarkets;

public enum NetmarketsType {
	object, project, forum, folder
}
