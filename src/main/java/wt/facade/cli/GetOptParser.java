package wt.facade.cli;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wt.util.WTMessage;

/**
 * Parser built on GNU getopt. Each option seen on the command line is marked present and gets its
 * argument stored. The returned array holds every defined option, whether or not it was present.
 */
public class GetOptParser implements Parser {
    /*Properties, Constants*/
    private static final String MESSAGE_RESOURCE = WncCMDRB.class.getName();

    /**
     * ************************** Parsing of the command line happens here
     * **************************
     */
    @Override
    public CommandOption[] parse(String[] argsPassed, Command selectedCommand) throws CommandValidationException {

        int ch;

        String error = "";

        // Null, rather than an empty array, is returned when there is no command or no arguments,
        // so callers must check for null.
        if (argsPassed == null || selectedCommand == null) {    //If no arguments or no command are given
            return null;                                        //Return nothing, because nothing to work on
        } else if(argsPassed.length <= 0)                       //If no arguments are given
            return null;

        List<String> errorList = new ArrayList<>();             //New list for errors
        boolean isInvalidOption = false;

        /*Hashmap with options for the selected command*/
        HashMap<String, CommandOption> options = selectedCommand.getDefinition().getOptions();

        //Initialization of LongOption array for further processing
        LongOpt[] longOptsArray = this.getLongOptArray(selectedCommand);

        //Initialize the Getopt class, with the proper information
        Getopt getopt = new Getopt(selectedCommand.getDefinition().getName(), argsPassed, selectedCommand.getDefinition().getCommandDefinition(), longOptsArray);
        // Stops getopt from printing its own messages; problems are reported through localized
        // CommandValidationExceptions instead.
        getopt.setOpterr(false);

        //While the current opt char not -1, do
        while ((ch = getopt.getopt()) != -1) {
            // Long options are built with the short-name character as their value, so "--name" and
            // "-n" reach this same lookup.
            CommandOption option = options.get(String.valueOf((char) ch));  //get opt from options hashmap

            if (option != null && !option.hasArg()) {                       //if option found, but no argument is needed
                // An argument on an option that takes none is rejected rather than ignored.
                String optarg = getopt.getOptarg();                         // OPTIONAL CHECK! Proof, if there is an argument given from getOpt
                if (optarg != null && !optarg.isEmpty()) {                  //If the given argument string is not null and not empty
                    throw new CommandValidationException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "OPTION_NOT_ACCEPT_ARGUMENT", new Object[]{(char) ch}));
                }
            }//If option found and have argument but don't require an argument must set the found argument as array
            else if (option != null && option.hasArg() && !option.isArgValueRequired()) {
                String optarg = getopt.getOptarg();                         //Get Argument from ongoing option parsing
                if (optarg != null && !optarg.isEmpty()) {
                    option.setArgValues(new String[]{optarg});              //and set argValue of current option to optarg
                }
            }//If the option has an argument whose value is required
            else if (option != null && option.hasArg() && option.isArgValueRequired()) {
                String optarg = getopt.getOptarg();                         //Get Argument from CurrentOption
                if (optarg == null) {
                    throw new CommandValidationException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "ARGUMENT_NOT_PROVIDED", new Object[]{(char) ch}));
                } else if (optarg != null && !optarg.isEmpty() && optarg.startsWith("-")) { //Argument given, but started with '-'
                    throw new CommandValidationException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "ARGUMENT_NOT_PROVIDED", new Object[]{(char) ch}));
                } else if (optarg != null && !optarg.isEmpty()) {
                    option.setArgValues(new String[]{optarg});              //Valid argument was given
                }
            } //If the option: required and no argument given
            else if (ch == ':') {
                throw new CommandValidationException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "ARGUMENT_IS_MISSING", new Object[]{(char) getopt.getOptopt()}));
            } //If an invalid option character was supplied
            else if (ch == '?') {
                isInvalidOption = true;
                errorList.add(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "INVALID_OPTION", new Object[]{(char) getopt.getOptopt()}));

            } else {
                throw new CommandValidationException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "INVALID_OPTION", new Object[]{(char) getopt.getOptopt()}));
            }

            // Every branch where option is null either throws or sets isInvalidOption, so option
            // is non-null here.
            if (!isInvalidOption) {
                option.setPresent(true);                //options marked as present for further usage
            }
            isInvalidOption = false;
        }
        // Messages are joined with no separator.
        if (!errorList.isEmpty()) {
            StringBuilder _error = new StringBuilder(); //Puts errors together as cause for the exception
            for (String string : errorList) {
                _error = _error.append(string);
            }
            throw new CommandValidationException(_error.toString());
        }
        //Returns the array of options
        return selectedCommand.getDefinition().getOptions().values().toArray(new CommandOption[0]);
    }

    /**
     * Builds one LongOpt per defined option. hasArgs stays 0 (no argument) unless the option takes
     * one. The first character of the short name is the value getopt returns, so an empty short
     * name throws.
     */
    private LongOpt[] getLongOptArray(Command command) {
        if (command == null) {
            return null;
        }
        LongOpt[] longOptsArray = new LongOpt[command.getDefinition().getOptions().size()];

        Iterator<CommandOption> iter = command.getDefinition().getOptions().values().iterator();
        int counter = 0;
        while (iter.hasNext()) {
            int hasArgs = 0;
            CommandOption option = iter.next();
            if (option.hasArg() && option.isArgValueRequired()) {
                hasArgs = LongOpt.REQUIRED_ARGUMENT;
            }
            if (option.hasArg() && !option.isArgValueRequired()) {
                hasArgs = LongOpt.OPTIONAL_ARGUMENT;
            }
            longOptsArray[counter++] = new LongOpt(option.getLongName(), hasArgs, null, option.getShortName().toCharArray()[0]);
        }

        return longOptsArray;
    }
}
