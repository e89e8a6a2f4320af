package main;

import com.pelmevan.viaduct.createpackage.ConvertVPKG;
import com.pelmevan.viaduct.createpackage.ConvertVpkgParameters;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.DisplaySetting;
import org.apache.commons.cli2.Group;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;
import org.apache.commons.cli2.commandline.Parser;
import org.apache.commons.cli2.util.HelpFormatter;

/**
 * Application trigger command information
 * Triggered command values
 * and generates the VPKG related information into output folder (output folder path is given by user).
 */
public class Main {
    static Option createPackage;
    static Option versionOption;
    private static String SHELL_COMMAND = "viaduct utility";
    /**
     * Trigger that indicates an argument name is being added.
     */
    private static final String TRIGGER_PREFIX = "--";

    /**
     * version option value
     */
    private static final String OPTION_VERSION = "version";

    /**
     * This method is entry point of vpkg app and builds the parameters into commands.
     * 
     * @param args
     *            user entered values.
     */
    public static void main(String[] args) {
        createPackage = ConvertVpkgParameters.createCommand();
        versionOption = createVersionCommand();

        DefaultOptionBuilder obuilder = new DefaultOptionBuilder();
        GroupBuilder gbuilder = new GroupBuilder();

        Option helpOption = obuilder.withLongName("help").withShortName("h").withDescription("print this message").create();

        // Order here is the order options appear in the usage text.
        Group options = gbuilder.withName("").withOption(helpOption).withOption(versionOption).withOption(createPackage).create();

        // A page width of 300 keeps the long option descriptions on single lines.
        HelpFormatter hf = new HelpFormatter(" ", " ", " ", 300);

        hf.setShellCommand(SHELL_COMMAND);
        hf.getFullUsageSettings().add(DisplaySetting.DISPLAY_GROUP_NAME);
        hf.getFullUsageSettings().add(DisplaySetting.DISPLAY_GROUP_EXPANDED);
        // Removing DISPLAY_PARENT_CHILDREN keeps createpackage's child options out of the one-line
        // usage summary.
        hf.getFullUsageSettings().remove(DisplaySetting.DISPLAY_PARENT_CHILDREN);

        Parser p = new Parser();
        p.setGroup(options);
        p.setHelpFormatter(hf);
        p.setHelpOption(helpOption);
        p.setHelpTrigger(TRIGGER_PREFIX + "help");

        // Returns null when parsing fails or help was requested, after printing help.
        CommandLine cl = p.parseAndHelp(args);

        if (cl == null) {
            // A negative status is reported as 255 by most shells.
            System.exit(-1);
        } else if (cl.hasOption(versionOption)) {
            processVersionCommand();
        } else if (cl.hasOption(createPackage)) {
            createPackageCommand(cl);
        }
    }

    /**
     * Runs the createpackage command with the parsed parameters.
     * 
     * @param commandLine
     *            parsed command line
     */
    private static void createPackageCommand(CommandLine commandLine) {
        // Checks again using the trigger text "--createpackage", which must equal COMMAND_NAME
        // with the prefix.
        if (commandLine.hasOption(TRIGGER_PREFIX + ConvertVpkgParameters.COMMAND_NAME)) {
            ConvertVpkgParameters params = new ConvertVpkgParameters(commandLine);

            try {
                ConvertVPKG convertVpkg = new ConvertVPKG(params);
                convertVpkg.createPackage();
            } catch (Exception e) {
                System.out.println("Error in createpackage [" + e.getMessage() + "]");
                e.printStackTrace();
            }
        }
    }

    /**
     * Create Version Option for CreatePackage
     * 
     * @return the option of version configured
     */
    private static Option createVersionCommand() {
        DefaultOptionBuilder defaultOptionBuilder = new DefaultOptionBuilder();
        return defaultOptionBuilder.withLongName(OPTION_VERSION).withShortName("v").withDescription("print the createpackage version information").create();
    }

    /**
     * Process Version Command
     */
    private static void processVersionCommand() {
        try {
            Properties props = new Properties();
            // Loads from the classpath root. A missing resource makes load throw, which the catch
            // prints.
            InputStream in = Main.class.getResourceAsStream("/version.txt");
            props.load(in);
            in.close();
            // Prints "null" if the file has no VERSION key.
            System.out.println("Createpackage version \"" + props.getProperty("VERSION") + "\"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
