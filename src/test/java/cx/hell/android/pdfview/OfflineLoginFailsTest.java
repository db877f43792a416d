/*
 * Checks the offline lockout. With SetInvalidPWCount 2, two failed logins lead to the failure
 * message and then to a finished activity, without an open key being handed on.
 */
package cx.hell.android.pdfview;

import static cx.hell.android.pdfview.Documents.hex;
import static cx.hell.android.pdfview.Documents.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// One dialog flow a class: see OpenDocument.
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginFailsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void tooManyWrongLoginsCloseTheDocument() throws Exception
	{
		File doc = Documents.pdf(folder.getRoot(), "offline.pdf", false,
			"%VeryPDFDRM_FileID:" + hex("DOC-1"),
			"%VeryPDFDRM_LogonID_01:" + login("alice"),
			"%VeryPDFDRM_Password_01:" + login("secret"),
			"%VeryPDFDRM_FileUKey:" + Documents.fileKey("open-123"),
			"%VeryPDFDRM_SetInvalidPWCount:2");

		// Both a wrong password and an unknown user count as a wrong login; the last ok answers
		// the failure message.
		OpenFileActivity activity = OpenDocument.start(doc, "login:alice:wrong", "ok", "login:bob:secret", "ok", "ok");

		String wrong = "[dialog] PDF Reader: Wrong username or password, please try again.";
		assertEquals(Arrays.asList(
			"[dialog] Login", "> login:alice:wrong", wrong, "> ok",
			"[dialog] Login", "> login:bob:secret", wrong, "> ok",
			"[dialog] PDF Reader: Failed to open this document.", "> ok"), OpenDocument.shown);
		// No open key is derived when the login never succeeds.
		assertEquals("", VeryPDFGlobalData.strOpenPassword);
		assertTrue(activity.isFinishing());
	}
}
