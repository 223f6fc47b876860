package wt.navigation;

public interface UpdatePathTag extends NavigationTag {
}
