package wt.facade.cli;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Use this annotation on top of your command class. shortName The short name of
 * the command option. longName - The long name for the given option
 * isRequired - If the command option is mandatory or not hasArg - If the option
 * accepts arguments isArgValueRequired - If the value of the specified argument
 * is required or not. description - A short description of the option.
 * rbName - The resource bundle name for localization support. mutexOptions -
 * Mutually exclusive command line options. Comma separated short names of the
 * command line options goes here.
 */
@Retention(value = RetentionPolicy.RUNTIME)
public @interface OptionsAttribute {
    /**
     * Runtime retention lets command classes be read reflectively.
     */
    String shortName();

    String longName();

    boolean isRequired();

    boolean hasArg();

    boolean isArgValueRequired();

    String description();

    String rbName();

    /**
     * Defaults to empty, meaning no exclusions; otherwise a comma-separated list of short names.
     */
    String mutexOptions() default "";
}
