package wt.facade.cli;

public interface Parser {

	CommandOption[] parse(String[] args, Command command) throws CommandValidationException;
}
