package com.tordevia.viaduct.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * 
 * Util contains static methods that are used in project.
 */
public class Utils {
	
	public static String QuoteSTR = "\"";
	
	/**
	 * Copy vpkg studio Process to Resources folder of vpkg.
	 * 
	 * @param sourceProcess
	 * @param destinationProcess
	 * @throws IOException
	 */
	public static void copyProcessToDeployTemp(File sourceProcess, File destinationProcess) throws IOException {
		String srcProcesName = sourceProcess.toString();
		String wsMetadataFolder = srcProcesName.substring(srcProcesName.lastIndexOf(File.separator) + 1);
		
		// The folder name is the text after the last separator, e.g. "/ws/.metadata" gives
		// ".metadata". With no separator, -1 + 1 gives index 0, so the whole string is used.
		// Workspace ".metadata" and "templates" folders are skipped at any depth.
		if (!sourceProcess.exists() || ".metadata".equals(wsMetadataFolder) || "templates".equals(wsMetadataFolder) || new File(wsMetadataFolder).isFile())
			return;
		// Directories are rebuilt under the destination with the same relative names, and each
		// entry is copied recursively. A destination that already exists is reused, not cleared.
		if (sourceProcess.isDirectory()) {
			if (!destinationProcess.exists())
				destinationProcess.mkdir();
			String[] files = sourceProcess.list();
			for (String file : files) {
				File srcProcFile = new File(sourceProcess, file);
				File destProcFile = new File(destinationProcess, file);
				copyProcessToDeployTemp(srcProcFile, destProcFile);
			}
		} else {
			// REPLACE_EXISTING makes repeated runs overwrite files copied earlier instead of
			// failing.
			Files.copy(sourceProcess.toPath(), destinationProcess.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * write deploy command
	 * 
	 * @param contents
	 * @param vpkgFileName
	 * @param dsrFileName
	 * @param conProfilePropFileName
	 * @param instanceValue
	 * @return
	 */
	public static StringBuilder writeDeployScriptForLinux(StringBuilder contents, String vpkgFileName, String dsrFileName, String conProfilePropFileName, String instanceValue) {
		// Shell variant: credentials come from $VARS set by the bash header, and lines end with a
		// bare "\n". File names are wrapped in double quotes so a path with spaces stays one
		// argument, e.g. "a b.vpkg". instanceValue is left unquoted.
		contents.append(
				"java -jar vclu.jar  --deploy --jmx --username $UNAME --password $PASSWORD --address $ADDRESS --port $PORT --filename "+QuoteSTR+vpkgFileName+
						QuoteSTR+" --conprofilename "+QuoteSTR+dsrFileName+QuoteSTR+" --conprofilepropname "+QuoteSTR+conProfilePropFileName+
						QuoteSTR+" --maxinstances "+instanceValue)
				.append("\n");
		return contents;
	}
	
	/**
	 * write deploy command
	 * 
	 * @param contents
	 * @param vpkgFileName
	 * @param dsrFileName
	 * @param conProfilePropFileName
	 * @param instanceValue
	 * @return
	 */
	public static StringBuilder writeDeployScript(StringBuilder contents, String vpkgFileName, String dsrFileName, String conProfilePropFileName, String instanceValue) {
		// Batch variant of the same command, reading %VARS% set by updateHeaderContent. Keep the
		// option list in step with writeDeployScriptForLinux.
		contents.append(
				"java -jar vclu.jar  --deploy --jmx --username %UNAME% --password %PASSWORD% --address %ADDRESS% --port %PORT% --filename "+QuoteSTR+vpkgFileName+
						QuoteSTR+" --conprofilename "+QuoteSTR+dsrFileName+QuoteSTR+" --conprofilepropname "+QuoteSTR+conProfilePropFileName+
						QuoteSTR+" --maxinstances "+instanceValue)
				.append("\n\r");
		return contents;
	}

	/**
	 * write code for inputting UNAME, PASSWORD and ADDRESS values in runtime
	 * 
	 * @param contents
	 * @return
	 */
	public static StringBuilder updateHeaderContent(StringBuilder contents) {
		contents.append(":: Replace set variable to your environment.").append("\n\r");
		contents.append("@echo off").append("\n\r");
		contents.append("SETLOCAL").append("\n\r");

		contents.append("echo Enter the username to connect runtime:").append("\n\r");
		// set /p with an empty quoted prompt waits for a line after the echo above. The variable
		// stays unset if the user just presses Enter.
		contents.append("set /p UNAME=" + QuoteSTR+QuoteSTR).append("\n\r");

		contents.append("echo Enter the password to connect runtime:").append("\n\r");
		contents.append("set /p PASSWORD="+QuoteSTR+QuoteSTR).append("\n\r");

		// Either value being empty sets result=true. The block below then prints a message and ends
		// the script before any deploy line runs.
		contents.append("IF " + QuoteSTR+"%UNAME%"+QuoteSTR+"=="+QuoteSTR+QuoteSTR).append(" set result=true").append("\n");
		contents.append("IF " + QuoteSTR+"%PASSWORD%"+QuoteSTR+"=="+QuoteSTR+QuoteSTR).append(" set result=true").append("\n\r");
		contents.append("IF " + QuoteSTR+"%result%"+QuoteSTR+"=="+QuoteSTR+"true"+QuoteSTR).append(" (").append("\n\r");
	
		contents.append("echo The mandatory Username or Password parameters for Runtime is not available. Cannot proceed with process deployment").append("\n");
		contents.append("exit /b 1").append("\n");
		contents.append(" )").append("\n\r");

		// Fixed defaults that the header line invites the user to edit. The quotes become part of
		// the batch values.
		contents.append("set ADDRESS=\"localhost\"").append("\n\r");
		contents.append("set PORT=\"1617\"").append("\n\r");

		return contents;
	}

	/**
	 * Replace Header Content In ShellScript
	 * @param contents
	 * @return
	 */
	public static StringBuilder updateHeaderContentInShellScript(StringBuilder contents) {
		contents.append("#!/bin/bash").append("\n");
		contents.append("# Replace set variable to your environment.").append("\n");

		contents.append("echo \"Enter the username to connect runtime:\"").append("\n");
		contents.append("read UNAME").append("\n");

		contents.append("echo \"Enter the password to connect runtime:\"").append("\n");
		contents.append("read PASSWORD").append("\n");

		// test with quoted variables still works when the value is empty; unquoted, the empty
		// value would vanish and break the test expression.
		contents.append("if test \"$UNAME\" = \"\"").append("\n");
		contents.append("then").append("\n");
		contents.append("RESULT=\"true\"").append("\n");
		contents.append("fi").append("\n");

		contents.append("if test \"$PASSWORD\" = \"\"").append("\n");
		contents.append("then").append("\n");
		contents.append("RESULT=\"true\"").append("\n");
		contents.append("fi").append("\n");

		contents.append("if test \"$RESULT\" = \"true\"").append("\n");
		contents.append("then").append("\n");
		contents.append("echo \"The mandatory Username or Password parameters for Runtime is not available. Cannot proceed with process deployment\"").append("\n");
		contents.append("exit 1").append("\n");
		contents.append("fi").append("\n");

		// Same fixed defaults as the batch header, and they must match it.
		contents.append("ADDRESS=\"localhost\"").append("\n");
		contents.append("PORT=\"1617\"").append("\n");

		return contents;
	}

	/***
	 * <p>
	 * Method to check whether the given input is null or empty
	 * </p>
	 * 
	 * @param input
	 *            {@link String} incoming string input
	 * @return return {@link boolean} true if the incoming string is null or empty otherwise returns false
	 * 
	 */
	public static boolean isNullOrEmpty(String input) {
		// Only null or zero length count as empty; a string of spaces returns false.
		if (null == input || input.length() < 1) {
			return true;
		}
		return false;
	}

	/***
	 * <p>
	 * Method responsible for replace the input data text with required value
	 * </p>
	 * 
	 * @param input
	 *            {@link String} incoming string input value
	 * @param convertFrom
	 *            {@link String} Text present in the input string
	 * @param convertTo
	 *            {@link String} Text to be replaced to the input string
	 * @return value {@link String} return the replaced new input string
	 */
	public static String convert(String input, String convertFrom, String convertTo) {
		// String.replace is literal, not a regex, and replaces every occurrence. An empty
		// convertTo deletes matches. Null or empty input, or an empty convertFrom, returns input
		// unchanged.
		if (!isNullOrEmpty(input) && !isNullOrEmpty(convertFrom) && convertTo != null) {
			return input.replace(convertFrom, convertTo);
		}
		return input;
	}

	/***
	 * Delete the file, folder or project that contained in the path provided by the user.
	 * 
	 * @param tempFile
	 * @throws IOException
	 */
	public static void deleteFolder(File tempFile) throws IOException {

		if (tempFile.exists()) {
			// Reverse order lists children before their parents, so each directory is already
			// empty when its delete runs. Failed deletes are not reported.
			Path dir = Paths.get(tempFile.getPath());
			// used for get sorted else not able to delete the folder & files
			// noinspection ResultOfMethodCallIgnored
			try (Stream<Path> walk = Files.walk(dir)) {
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

}
