package com.pelmevan.viaduct.createpackage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import org.eclipse.datatools.connectivity.internal.security.DefaultCipherProvider;

/**
 * Decrypts the studio's ServerProfiles.dat, which Eclipse DTP encrypts with its default cipher,
 * into the plain DataTools.ServerProfiles XML that ConvertVPKG reads.
 */
public class ConvertCPProfilesToXML {

	/**
	 * Writes the decrypted content of datFile to xmlFile. Nothing is written when datFile does not
	 * exist.
	 * 
	 * @param datFile
	 *            encrypted connection profile repository of the workspace
	 * @param xmlFile
	 *            plain XML file to write
	 */
	public void decryptConnectorProfiles(String datFile, String xmlFile) throws IOException, GeneralSecurityException {
		File file = new File(datFile);
		if (!file.exists())
			return;
		// Outside a running Eclipse the plug-in cannot hand out its key resource, so it is taken
		// from the DTP jar on the class path.
		DefaultCipherProvider cipherProvider = new DefaultCipherProvider() {
			protected URL getKeyResource() {
				return DefaultCipherProvider.class.getResource("cpkey");
			}
		};
		byte[] xml = cipherProvider.createDecryptionCipher().doFinal(Files.readAllBytes(file.toPath()));
		Files.write(Paths.get(xmlFile), xml);
	}
}
