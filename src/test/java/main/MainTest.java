/*
 * End-to-end tests that run the tool through Main.main against a workspace rebuilt in setUp for
 * each test, then inspect what lands in the destination folder. The fixture's ServerProfiles.dat
 * is encrypted with the same key-resource override that ConvertCPProfilesToXML decrypts with, so
 * the tool reads back the profile XML built here. run captures standard output for log assertions.
 * entries, find and read examine the .vpkg zips, the generated properties and XML files, and
 * deploy.sh and deploy.bat.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.datatools.connectivity.internal.security.DefaultCipherProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the tool through Main.main on a workspace with two processes, Orders (listeners and
 * connectors) and Billing (two connectors, DEV only, one of them in a file repository), a folder
 * that is not a process, and an encrypted ServerProfiles.dat.
 */
public class MainTest {

	/**
	 * Each test gets a fresh root that is deleted afterwards, so outputs and repo.xml never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File ws;
	/**
	 * Only a path and never created here, so a failed run can be shown to leave no destination
	 * folder behind.
	 */
	private File out;

	@Before
	public void setUp() throws Exception {
		ws = tmp.newFolder("ws");
		out = new File(tmp.getRoot(), "out");
		// In these prefs, each runtime profile has a listener list led by a comma and
		// activity,connector pairs ended by a bar. Orders uses L1 and C1 under DEV, and L1, L2, C1
		// and C2 under PROD.
		process("Orders", "deploy.profiles=,DEV,PROD\ndeploy.profiles.listeners.DEV=,L1\ndeploy.profiles.listeners.PROD=,L1,L2\n"
				+ "deploy.profiles.connector.DEV=act1,C1|\ndeploy.profiles.connector.PROD=act1,C1|act2,C2|\n");
		// Billing has only DEV and no listener lines, which the PROD runtime-profile test and the
		// null connection-profile case rely on.
		process("Billing", "deploy.profiles=,DEV\ndeploy.profiles.connector.DEV=act2,C2|act3,C3|\n");
		// Has no .process file or prefs, so the tool is expected to log it as an invalid process.
		new File(ws, "Notes").mkdir();
		// C3 is only in the file repository that the Repo profile names.
		File repo = new File(tmp.getRoot(), "repo.xml");
		// C3 is absent from the encrypted repository, so Billing can only package it by following
		// the Repo profile to this file.
		Files.write(repo.toPath(), ("<DataTools.ServerProfiles>" + profile("C3", "connector", "dir", "/out3") + "</DataTools.ServerProfiles>").getBytes(StandardCharsets.UTF_8));
		// L1 points at Shared through listener.profile.reference, which is how the expected
		// property Orders_L1.host=srv comes from Shared's host value.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DataTools.ServerProfiles version=\"1.0\">"
				+ profile("L1", "listener", "dir", "/in", "listener.profile.reference", "Shared") + profile("L2", "listener", "dir", "/in2")
				+ profile("C1", "connector", "dir", "/out") + profile("C2", "connector", "dir", "/out2")
				+ profile("Shared", "listener", "host", "srv") + "<profile name=\"Repo\" providerID=\"org.eclipse.datatools.connectivity.repository.file.connectionProfile\">"
				+ "<baseproperties><property name=\"org.eclipse.datatools.connectivity.repository.file.fileName\" value=\"" + repo.getPath() + "\"/></baseproperties></profile></DataTools.ServerProfiles>";
		File dat = new File(ws, ".metadata/.plugins/org.eclipse.datatools.connectivity/ServerProfiles.dat");
		dat.getParentFile().mkdirs();
		// Same override as in ConvertCPProfilesToXML, so the encryption cipher here pairs with the
		// decryption cipher the tool builds.
		DefaultCipherProvider cipherProvider = new DefaultCipherProvider() {
			protected URL getKeyResource() {
				return DefaultCipherProvider.class.getResource("cpkey");
			}
		};
		Files.write(dat.toPath(), cipherProvider.createEncryptionCipher().doFinal(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void createPackageBuildsVpkgPropertiesAndScripts() throws Exception {
		// No --process option is given, so every folder under the workspace is tried, including
		// Notes.
		String log = run("--createpackage", "--source", ws.getPath(), "--destination", out.getPath());

		assertTrue(log, log.contains("Invalid process : Notes"));
		List<String> entries = entries("Orders.vpkg");
		// filelist must be written as the last zip entry; the list is sorted only after this
		// check, so the content comparison ignores order.
		assertEquals("Orders/filelist", entries.get(entries.size() - 1));
		Collections.sort(entries);
		// Listener files carry the process-name prefix while connector files do not, and the
		// package holds the union of DEV and PROD.
		assertEquals(Arrays.asList("Orders/.settings/com.bf.product.process.prefs", "Orders/C1.fileconnector", "Orders/C2.fileconnector",
				"Orders/Orders.process", "Orders/Orders_L1.filelistener", "Orders/Orders_L2.filelistener", "Orders/filelist"), entries);
		String properties = read(find("Orders_", ".properties"));
		assertTrue(properties, properties.contains("#C1.dir=/out") && properties.contains("#Orders_L1.host=srv"));
		List<String> lines = Files.readAllLines(new File(out, "deploy.sh").toPath());
		// One vclu.jar line per package, here Orders and Billing.
		assertEquals(2, lines.stream().filter(l -> l.startsWith("java -jar vclu.jar")).count());
		assertTrue(lines.stream().anyMatch(l -> l.contains("--filename \"Billing.vpkg\"")));
		assertTrue(entries("Billing.vpkg").contains("Billing/C3.fileconnector"));
		assertTrue(read(new File(out, "deploy.bat")).contains("--filename \"Orders.vpkg\""));
		// Intermediate files the tool writes in the working directory must be gone after the run.
		assertFalse(new File(".deploytemp").exists() || new File("ServerProfiles.xml").exists());
	}

	@Test
	public void createPackageWithMissingSourceMakesNothing() {
		String log = run("--createpackage", "--source", new File(tmp.getRoot(), "none").getPath(), "--destination", out.getPath());

		assertTrue(log, log.contains("Invalid source path..."));
		assertFalse(out.exists());
	}

	@Test
	public void versionPrintsPomVersion() {
		assertTrue(run("--version").contains("Createpackage version \"1.0.0\""));
	}

	@Test
	public void connectionProfileXmlIsWrittenForProcessWithListeners() throws Exception {
		// Only Orders has listeners, so only it gets a connection-profile XML, and Billing's
		// script line carries the literal null.
		run("--createpackage", "--source", ws.getPath(), "--destination", out.getPath(), "--process", "Orders,Billing");

		File xml = find("Orders_", ".xml");
		NodeList profiles = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("profile");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < profiles.getLength(); i++) {
			Element profile = (Element) profiles.item(i);
			// In this fixture, names starting with L are exactly the listener profiles.
			String type = profile.getAttribute("name").startsWith("L") ? "listener" : "connector";
			assertEquals("com.bf.connectionprofile.file." + type + ".connectionProfile", profile.getAttribute("providerID"));
			names.add(profile.getAttribute("name"));
		}
		Collections.sort(names);
		assertEquals(Arrays.asList("C1", "C2", "L1", "L2"), names);
		assertTrue(read(xml).contains("<property name=\"dir\" value=\"/in2\"/>"));
		for (String script : new String[] { "deploy.sh", "deploy.bat" }) {
			String text = read(new File(out, script));
			assertTrue(text, text.contains("\"Orders.vpkg\" --conprofilename \"" + xml.getName() + "\""));
			assertTrue(text, text.contains("\"Billing.vpkg\" --conprofilename \"null\""));
		}
	}

	@Test
	public void runtimeProfileSkipsProcessWithoutItInEitherOrder() throws Exception {
		// Both orders are run so that skipping Billing is shown not to depend on its position.
		// Each pass writes to its own out folder.
		for (String order : new String[] { "Billing,Orders", "Orders,Billing" }) {
			out = new File(tmp.getRoot(), order);
			String log = run("--createpackage", "--source", ws.getPath(), "--destination", out.getPath(), "--process", order, "--runtimeprofile", "PROD");

			assertTrue(order, log.contains("Skipping this process due to invalid profilename : PROD"));
			assertFalse(order, new File(out, "Billing.vpkg").exists());
			try (ZipFile zip = new ZipFile(new File(out, "Orders.vpkg"))) {
				// The \A delimiter makes next() return the whole stream. The packaged prefs must
				// list only the chosen PROD profile.
				String prefs = new Scanner(zip.getInputStream(zip.getEntry("Orders/.settings/com.bf.product.process.prefs")), "UTF-8").useDelimiter("\\A").next();
				assertTrue(prefs, prefs.contains("deploy.profiles=,PROD"));
			}
		}
	}

	/**
	 * Creates the minimal process layout: Name/Name.process and
	 * Name/.settings/com.bf.product.process.prefs.
	 */
	private void process(String name, String prefs) throws Exception {
		File settings = new File(ws, name + "/.settings");
		settings.mkdirs();
		Files.write(new File(ws, name + "/" + name + ".process").toPath(), "<process/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(settings, "com.bf.product.process.prefs").toPath(), prefs.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * properties are name/value pairs; for example, "dir", "/out" yields one property element with
	 * name dir and value /out. An odd count throws at properties[i + 1].
	 */
	private static String profile(String name, String type, String... properties) {
		StringBuilder xml = new StringBuilder("<profile autoconnect=\"No\" desc=\"\" id=\"" + name + "\" name=\"" + name
				+ "\" providerID=\"com.bf.connectionprofile.file." + type + ".connectionProfile\"><baseproperties>");
		for (int i = 0; i < properties.length; i += 2) {
			xml.append("<property name=\"" + properties[i] + "\" value=\"" + properties[i + 1] + "\"/>");
		}
		return xml.append("</baseproperties></profile>").toString();
	}

	private String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush ensures every println reaches the buffer before it is read.
		System.setOut(new PrintStream(buffer, true));
		try {
			Main.main(args);
		} finally {
			// Restored in finally so that an exception from main does not leave System.out
			// redirected for later tests.
			System.setOut(stdout);
		}
		return buffer.toString();
	}

	private List<String> entries(String vpkg) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(out, vpkg))) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	private File find(String prefix, String suffix) {
		File[] files = out.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
		// The prefix and suffix must match exactly one output file, which is then the file
		// returned.
		assertEquals(1, files.length);
		return files[0];
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
