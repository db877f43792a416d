/*
 * Checks the forgot-password button online. Without a username it only raises a toast. With one,
 * it shows the server's answer and returns to the login dialog, which is then left by cancel and
 * yes.
 */
package cx.hell.android.pdfview;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// One dialog flow a class: see OpenDocument.
@RunWith(RobolectricTestRunner.class)
public class OnlineForgotPasswordTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void forgotPasswordNeedsNameThenShowsServerAnswer() throws Exception
	{
		// The user line must exist on the server, or the password request gets the unknown-user
		// error instead.
		Documents.drmServer(folder.getRoot(), "SN-1 DOC-9 alice secret open-9 0 0 0");

		// "forgot:" leaves the username empty; "forgot:alice" also clears the password field
		// before the click.
		OpenDocument.start(Documents.onlinePdf(folder.getRoot()), "forgot:", "forgot:alice", "ok", "cancel", "yes");

		assertEquals(Arrays.asList(
			"[dialog] Login", "> forgot:", "[toast] Please enter Username and try again.",
			"[dialog] Login", "> forgot:alice",
			"[dialog] Password sent: The password of alice was sent to the document's owner.", "> ok",
			"[dialog] Login", "> cancel", "[dialog] Confirm: Are you sure to exit application?", "> yes"), OpenDocument.shown);
	}
}
