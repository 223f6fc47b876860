package wt.facade.cli;

public interface CommandPrinter {

	void printUsage();

	void printUsage(boolean showExample);
}
