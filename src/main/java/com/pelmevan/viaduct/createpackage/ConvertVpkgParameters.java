package com.pelmevan.viaduct.createpackage;

import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.Group;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;

/***
 * Configure the user provided parameters into the Commands.
 * 
 */
public class ConvertVpkgParameters {

	/**
	 * Trigger that indicates an argument name is being added.
	 */
	private static final String TRIGGER_PREFIX = "--";

	/**
	 * Configuration's command name.
	 */
	public static final String COMMAND_NAME = "createpackage";

	/**
	 * Optional source option.
	 */
	private static final String SOURCE = "source";

	/**
	 * Mandatory destination option.
	 */
	private static final String DESTINATION = "destination";

	/**
	 * Optional proces name option.
	 */
	private static final String PROCESS_NAME = "process";

	/**
	 * Optional profile name option.
	 */
	private static final String PROFILE_NAME = "runtimeprofile";

	/**
	 * Optional file repository option.
	 */
	private static final String FILE_REPOSITORY = "filerepository";

	/**
	 * local source path of the studio
	 */
	private String source;
	/**
	 * local destination path for generation the package info.
	 */
	private String destination;
	/**
	 * processName that want to convert from pc
	 */
	private String processName;
	/**
	 * vpkg configuration profile name
	 */
	private String profileName;
	/**
	 * viaduct file repository where the connectors and listeners connection profile information was stored.
	 */
	private String fileRepo;

	/**
	 * builds the createpackage command with given acceptable parameters
	 * 
	 * @param commandLine
	 *            {@link CommandLine} builds the parameters into (parser) command line for creating the package.
	 */
	public ConvertVpkgParameters(CommandLine commandLine) {

		// Values are looked up by trigger text, e.g. "source" becomes "--source". This must match
		// the long names in createCommand. An option that was not given yields null.
		this.source = (String) commandLine.getValue(getOptionTrigger(SOURCE));
		this.destination = (String) commandLine.getValue(getOptionTrigger(DESTINATION));
		this.processName = (String) commandLine.getValue(getOptionTrigger(PROCESS_NAME));
		this.profileName = (String) commandLine.getValue(getOptionTrigger(PROFILE_NAME));
		this.fileRepo = (String) commandLine.getValue(getOptionTrigger(FILE_REPOSITORY));

	}

	/***
	 * <p>
	 * Method responsible for add the createpackage command with the incoming user provided parameters.
	 * </p>
	 * 
	 * @return command {@link Option} command added with all given and allowed user provided parameters
	 * 
	 */
	public static Option createCommand() {

		// The same three builders are reused for every option, so each chain sets its own name,
		// description, required flag and argument.
		DefaultOptionBuilder obuilder = new DefaultOptionBuilder();
		ArgumentBuilder abuilder = new ArgumentBuilder();
		GroupBuilder gbuilder = new GroupBuilder();

		// source and destination take exactly one value.
		Option source = obuilder.withLongName(SOURCE).withDescription("local studio workspace path").withRequired(false).withArgument(abuilder.withName(SOURCE).withMinimum(1)
				.withMaximum(1).create()).create();

		// destination is the only required child, so createpackage without it fails to parse.
		Option destination = obuilder.withLongName(DESTINATION).withDescription("local destination path").withRequired(true).withArgument(abuilder.withName(DESTINATION).withMinimum(1)
				.withMaximum(1).create()).create();

		// process, runtimeprofile and filerepository accept zero or one value, so the trigger may
		// appear alone.
		Option processName = obuilder.withLongName(PROCESS_NAME).withDescription("process name").withRequired(false).withArgument(abuilder.withName(PROCESS_NAME).withMinimum(0)
				.withMaximum(1).create()).create();

		Option profileName = obuilder.withLongName(PROFILE_NAME).withDescription("deployment profile name of the process").withRequired(false).withArgument(abuilder.withName(PROFILE_NAME)
				.withMinimum(0).withMaximum(1).create()).create();

		Option fileRepo = obuilder.withLongName(FILE_REPOSITORY).withDescription("listener and connector connection profile repository file").withRequired(false).withArgument(abuilder
				.withName(FILE_REPOSITORY).withMinimum(0).withMaximum(1).create()).create();

		Group children = gbuilder.withOption(source).withOption(destination).withOption(processName).withOption(profileName).withOption(fileRepo).create();

		// Putting the options in a child group means they are only accepted after the
		// createpackage trigger.
		return obuilder.withLongName(COMMAND_NAME).withDescription("create viaduct deployable package file in local system").withChildren(children).create();
	}

	/**
	 * Get the trigger value
	 * 
	 * @return return the command trigger value
	 */
	private String getOptionTrigger(String optionName) {
		// e.g. "destination" gives "--destination".
		return ConvertVpkgParameters.TRIGGER_PREFIX + optionName;
	}

	/**
	 * Return source value
	 * @return {@link String} return studio workspace local path
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Return destination value
	 * @return {@link String} return local storage path for resource file
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Return Process name value
	 * @return {@link String} return ProcessName for wich package is to be created.
	 */
	public String getProcessName() {
		return processName;
	}

	/**
	 * Return Profile name value
	 * @return {@link String} return deployment profile name created for this processName
	 */
	public String getProfileName() {
		return profileName;
	}

	/**
	 * Return file repository value
	 * @return {@link String} return file repository of viaduct Listener/Connector client
	 */
	public String getFileRepo() {
		return fileRepo;
	}

}
