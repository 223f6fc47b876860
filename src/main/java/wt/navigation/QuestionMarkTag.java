package wt.navigation;

public class QuestionMarkTag implements NavigationTag {

	private static final long serialVersionUID = 1L;
}
