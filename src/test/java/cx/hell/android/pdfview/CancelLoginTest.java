/*
 * Checks that Cancel in the login dialog of an offline-protected PDF first asks for confirmation.
 * Answering no brings the login dialog back. Answering yes finishes the activity.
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
public class CancelLoginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cancelAsksFirstThenLeaves() throws Exception
	{
		// A FileID plus a logon/password pair is enough to make the reader ask for a login.
		File doc = Documents.pdf(folder.getRoot(), "offline.pdf", false,
			"%VeryPDFDRM_FileID:" + hex("DOC-1"),
			"%VeryPDFDRM_LogonID_01:" + login("alice"),
			"%VeryPDFDRM_Password_01:" + login("secret"));

		// OpenDocument consumes the answers in order: each cancel goes to a login dialog, and each
		// no or yes goes to the confirmation box that follows it.
		OpenFileActivity activity = OpenDocument.start(doc, "cancel", "no", "cancel", "yes");

		String confirm = "[dialog] Confirm: Are you sure to exit application?";
		assertEquals(Arrays.asList(
			"[dialog] Login", "> cancel", confirm, "> no",
			"[dialog] Login", "> cancel", confirm, "> yes"), OpenDocument.shown);
		// Only the second cancel, confirmed with yes, ends the activity.
		assertTrue(activity.isFinishing());
	}
}
