/*
 * Defines the GeneratePackage command, which reads the -u user name from the parsed options and
 * authenticates with it. It does not yet produce a package, so execute always returns null. The
 * inherited definition holds the parsed options, and the fields user and isFullExport cache values
 * read from it.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.facade.cli.AbstractCommand;
import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.OptionsAttribute;
import wt.method.RemoteAccess;

@CommandAttribute(name = "GeneratePackage", description = "GENERATE_PACKAGE_DESC", optionsAttribute = {
        @OptionsAttribute(longName = "help", shortName = "h", description = "HELP_OPTION_DESCRIPTION", hasArg = true, isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
        @OptionsAttribute(longName = "help", shortName = "h", description = "HELP_DESC", hasArg = false, isRequired = false, isArgValueRequired = false, rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(longName = "user", shortName = "u", description = "USER_NAME", hasArg = true, isRequired = true, isArgValueRequired = true, rbName = "wt.scm.client.SCMClientResource"),
        @OptionsAttribute(longName = "jobname", shortName = "j", description = "PACKAGE_NAME", hasArg = true, isRequired = true, isArgValueRequired = true, rbName = "wt.scm.client.SCMClientResource")
        })
public class SCMExportCommand extends AbstractCommand implements Serializable, RemoteAccess {
    
    private static final long serialVersionUID = 1L;

    private static CRLogger logger = CRLogger.getInstance();

    private static final String USER = "u";

    private static final String FULL_EXPORT = "f";

    private boolean isFullExport;

    private String user;

    public SCMExportCommand() {
        COMMAND_NAME = "GeneratePackage";
    }

    @Override
    public void prepareCommand(Object object) throws Exception {

    }

    @Override
    public Object execute() throws CommandException {
        // No value is ever assigned to result, so callers always receive null.
        Object result = null;
        // getUser stores its answer in the user field as well, and authenticate then receives that
        // same value.
        user = getUser();
        authenticate(user);
        return result;
    }
    
    // Overwrites user only when -u is present with at least one value. Otherwise it returns
    // whatever user already held, which is null on first use.
    private String getUser() {
        if (((CommandOption) definition.getOptions().get(USER)).isPresent() && ((CommandOption) definition.getOptions().get(USER)).getArgValues() != null
            && ((CommandOption) definition.getOptions().get(USER)).getArgValues().length > 0) {
            user = ((CommandOption) definition.getOptions().get(USER)).getArgValues()[0];
        }
        return user;
    }
    
    // Sets isFullExport to true exactly when the f option is present, and resets it to false
    // otherwise.
    private void setFullExportCommandParameter() {
        if (((CommandOption) definition.getOptions().get(FULL_EXPORT)).isPresent()) {
            isFullExport = true;
        }
        else {
            isFullExport = false;
        }
    }

    @Override
    public Logger getLogger() {
        return logger.getLogger();
    }

    @Override
    public void showOutput(Object output) {
    }

}
