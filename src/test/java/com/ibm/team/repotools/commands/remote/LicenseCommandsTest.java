/*
 * Exercises the license listing commands and the login paths the remote commands share: password,
 * credentials file, certificate key store, plus rejection of unknown command names. Outcomes are
 * read from exit codes and the captured console text, with each license's lines isolated by a
 * helper.
 */
package com.ibm.team.repotools.commands.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LicenseCommandsTest extends CommandTestSupport {
	/**
	 * Returns the slice of output from the given license's header to the next "License id: "
	 * header, or to the end when none follows; searching from start + 1 skips the header just
	 * found. The ID must appear in output.
	 */
	private String licenseBlock(String licenseId) {
		final int start = output.indexOf("License id: " + licenseId);
		final int end = output.indexOf("License id: ", start + 1);
		return output.substring(start, end == -1 ? output.length() : end);
	}

	@Test
	public void listLicensesPrintsTheLicenseTypes() {
		// With extraData and inDB the listing adds the stored-license count, storage lines and
		// fields such as Default, Active and Functional; the plain run below shows neither storage
		// lines nor Version.
		assertEquals(0, run("-listLicenses", "extraData=true", "inDB=true"));
		assertTrue(output, output.contains("Number of licenses stored in the database: 3"));
		assertTrue(output, output.contains("1) License id: com.ibm.team.rtc.developer\n"));
		assertTrue(licenseBlock("com.ibm.team.rtc.developer"), licenseBlock("com.ibm.team.rtc.developer").contains("The license is stored in the database.\n\tDefault: false\n\tActive: true"));
		assertTrue(licenseBlock("com.ibm.team.rtc.contributor").contains("Default: true"));
		assertTrue(licenseBlock("com.ibm.team.rtc.contributor").contains("Functional: false"));
		// an expired trial and a disabled license are not active
		assertTrue(licenseBlock("com.ibm.rqm.tester.trial").contains("Active: false"));
		assertTrue(licenseBlock("com.ibm.rdm.analyst").contains("Active: false"));
		// This license is listed but not stored in the database, so its block lacks the storage
		// line.
		assertFalse(licenseBlock("com.ibm.rdm.analyst").contains("stored in the database"));

		assertEquals(0, run("-listLicenses"));
		assertTrue(output.contains("Edition: Developer, variant: Floating"));
		assertFalse(output.contains("Version:"));
		assertFalse(output.contains("stored in the database"));
	}

	@Test
	public void listIssuedFloatingLicensesPrintsTheLeaseIssuedAtLogin() {
		assertEquals(0, run("-listIssuedFloatingLicenses"));
		assertTrue(output, output.contains("Number of issued floating licenses: 1"));
		// The lease comes from the login this command itself makes, so the time left is 59 or 60
		// minutes depending on elapsed time; (?s) lets .* span line breaks.
		assertTrue(output, output.matches("(?s).*License: Developer - Floating\nUser ID: ADMIN\nUser name: ADMIN\nExpires in: (59|60) minutes.*"));
	}

	@Test
	public void loginFailuresEndInTheCommandsMessage() {
		// Each login failure gives exit code 1 with its own message: wrong password, missing admin
		// permission, and, after the server is stopped, no connection.
		assertEquals(1, run("-listLicenses", "adminPassword=wrong"));
		assertTrue(output, output.contains("The user ID or password is not valid for the server \"" + server.getRepositoryURL() + "\"."));
		assertEquals(1, run("-listIssuedFloatingLicenses", "adminUserId=GUEST", "adminPassword=GUEST"));
		assertTrue(output, output.contains("The user \"GUEST\" does not have JazzAdmins permission on the server \"" + server.getRepositoryURL() + "\"."));
		server.stop();
		assertEquals(1, run("-listLicenses"));
		assertTrue(output, output.contains("Cannot connect to the server \"" + server.getRepositoryURL() + "\"."));
	}

	@Test
	public void credentialsFileComesBeforeTheParameters() throws Exception {
		final File credentials = file("admin.properties", "adminUserId=ADMIN", "adminPassword=ADMIN");
		// Values from the credentials file win over the wrong password given as a parameter, so
		// the login succeeds.
		assertEquals(0, run("-listLicenses", "credentialsFile=" + credentials, "adminPassword=wrong"));
		assertTrue(output, output.contains("License id: com.ibm.team.rtc.developer"));
		assertEquals(1, run("-listLicenses", "credentialsFile=" + new File(folder.getRoot(), "missing.properties")));
		assertTrue(output, output.contains("failed with an exception"));
	}

	@Test
	public void certificateLoginUsesTheCommonNameOfTheCertificate() throws Exception {
		final File keyStore = new File(folder.getRoot(), "admin.p12");
		// Generates a PKCS12 key store with the platform's keytool; its certificate's common name
		// is ADMIN, the user the certificate login should resolve to.
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "admin", "-keyalg", "RSA", "-dname", "CN=ADMIN, O=Example")
				.redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		// adminPassword serves here as the key store password.
		assertEquals(0, run("-listLicenses", "certificateFile=" + keyStore, "adminPassword=secret"));

		final File notAKeyStore = file("garbage.p12", "not a key store");
		assertEquals(1, run("-listLicenses", "certificateFile=" + notAKeyStore, "adminPassword=secret"));
		assertTrue(output, output.contains("The certificate or smart card is not valid"));
		assertTrue(Files.exists(keyStore.toPath()));
	}

	@Test
	public void anUnknownCommandIsReported() {
		// A misspelled name and abstractUser both give exit code 1; the message shows the name
		// without its leading dash.
		assertEquals(1, run("-listLicences"));
		assertTrue(output, output.contains("Unknown command: listLicences"));
		assertEquals(1, run("-abstractUser"));
		assertTrue(output, output.contains("Unknown command: abstractUser"));
	}
}
