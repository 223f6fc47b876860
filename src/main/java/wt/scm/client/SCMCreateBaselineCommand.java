/*
 * Runs the createBaseline command: authenticates the caller from the parsed options, then calls
 * BACHelper.service.createSystemBaseline and prints a localized success or failure line from
 * SCMClientResource. The option annotation declares user, password and help. The inherited
 * definition holds the parsed values, which setParams and getUser read from it. Any failure is
 * printed on standard output and then rethrown as a CommandException.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.OptionsAttribute;
import wt.method.RemoteAccess;
import wt.util.WTMessage;

@CommandAttribute(description = "Create Baseline", name = "createBaseline", optionsAttribute = { 
        @OptionsAttribute(longName = "user", shortName = "u", description = "USER_NAME", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"), 
        @OptionsAttribute(longName = "password", shortName = "p", description = "USER_PWD", hasArg = true, isArgValueRequired = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", hasArg = false, isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB")})
public class SCMCreateBaselineCommand extends AbstractBACCommand implements RemoteAccess, Serializable {

    private static final long serialVersionUID = 1L;
    private transient CRLogger logger = CRLogger.getInstance();
    private static final String OPTION_USER = "u";
    private static final String OPTION_BASELINENAME = "n";
    private String baselineName;
    private String[] criteria = null;

    public SCMCreateBaselineCommand() {
        COMMAND_NAME = "createBaseline";
    }

    // Does nothing until definition is set. Once it is, it reads the baseline name option and
    // fixes criteria to a single entry naming the access policy rule class.
    public void setParams() throws ClassNotFoundException {
        if (definition != null) {
            baselineName = SCMClientHelper.getOptionValue(OPTION_BASELINENAME, definition);
            criteria = new String[1];
            criteria[0] = "wt.access.AccessPolicyRule";
        }
    }

    @Override
    public Object execute() throws CommandException {
        // Authentication comes first, so the baseline is never requested for an unauthenticated
        // caller. Any exception, including one from authenticate, lands in the catch below.
        try {
            SCMClientHelper.authenticate(definition);
            BACHelper.service.createSystemBaseline();
            System.out.println(new WTMessage(SCMClientResource.class.getName(), SCMClientResource.BASELINE_SUCCESS, null).toString());
        } 
        catch (Exception e) {
            System.out.println(new WTMessage(SCMClientResource.class.getName(), SCMClientResource.BASELINE_FAILURE, null).toString());
            // Only the localized message survives here, not the original exception or its stack
            // trace.
            throw new CommandException(e.getLocalizedMessage());
        }
        return true;
    }

    @Override
    public Logger getLogger() {
        return logger.getLogger();
    }

    @Override
    public void showOutput(Object output) {
    }

    @Override
    public void prepareCommand(Object object) throws Exception {

    }

    // Returns the first value given to -u when the option is present and has at least one value.
    // Otherwise it returns null.
    private String getUser() {
        String userName = null;
        if (((CommandOption) definition.getOptions().get(OPTION_USER)).isPresent() && ((CommandOption) definition.getOptions().get(OPTION_USER)).getArgValues() != null
            && ((CommandOption) definition.getOptions().get(OPTION_USER)).getArgValues().length > 0) {
            userName = ((CommandOption) definition.getOptions().get(OPTION_USER)).getArgValues()[0];
        }
        return userName;
    }

}
