/*
 * Runtime-retained annotation giving a command class its name, description, options and composite
 * member names.
 */
package wt.facade.cli;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CommandAttribute {
	public String name();

	public String description();

	public String[] composite() default "";

	public OptionsAttribute[] optionsAttribute() default {};
}
