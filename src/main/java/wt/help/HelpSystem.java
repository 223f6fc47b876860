package wt.help;

public interface HelpSystem
{
	void showHelp(String context);
}
