/*
 * Drives OpenFileActivity under Robolectric and answers its modal dialogs from a queue. start
 * resets the shared static state, queues the answers and runs the activity setup inside answering.
 * Before each action, answering posts one look to the main looper. The dialog's nested message
 * loop runs that look, and the look answers the latest dialog and posts the next one. Every
 * dialog, answer and toast is appended to shown in order. Because this state is static and the
 * looper stops idling once a flow ends it, each test class holds a single flow.
 */
package cx.hell.android.pdfview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: opens a document in OpenFileActivity under Robolectric, as a VIEW intent does,
 * prints every dialog and toast, and answers the dialogs in turn:
 *   mvn -q test -Dtest=OpenDocument -Ddoc=FILE -Danswers=login:NAME:PASSWORD,ok
 * Answers: login:NAME:PASSWORD, forgot:NAME, cancel (the login dialog); ok, yes, no (a message box).
 * A dialog with no answer left is left by Cancel, YES or OK.
 * The tests open documents and answer dialogs through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDocument
{
	/**
	 * Transcript of the flow: "[dialog] TITLE[: MESSAGE]", "[toast] TEXT" and "> ANSWER" lines,
	 * compared whole by the tests.
	 */
	static final List<String> shown = new ArrayList<String>();
	static final ArrayDeque<String> answers = new ArrayDeque<String>();
	/**
	 * Set by start and used by close, so close needs a start first.
	 */
	static ActivityController<OpenFileActivity> controller;
	/**
	 * Count of toasts already in shown, compared against ShadowToast's running count so that no
	 * toast is recorded twice.
	 */
	static int toastsSeen = 0;
	/**
	 * True while a look is queued, so that at most one look is pending at a time.
	 */
	static boolean lookPosted = false;

	@Test
	public void open()
	{
		String doc = System.getProperty("doc");
		if( doc == null )
			throw new IllegalArgumentException("Give the document with -Ddoc=FILE");
		// Splitting an empty string would give one empty answer, which fails the answer check, so
		// no answers are passed instead.
		String given = System.getProperty("answers", "");

		OpenFileActivity activity = start(new File(doc), given.isEmpty() ? new String[0] : given.split(","));
		System.out.println("strPDFFileName: " + VeryPDFGlobalData.strPDFFileName + " (" + new File(VeryPDFGlobalData.strPDFFileName).length() + " bytes)");
		System.out.println("FileID: " + VeryPDFGlobalData.gPDFDRMData.FileID);
		System.out.println("strOpenPassword: " + VeryPDFGlobalData.strOpenPassword);
		System.out.println("DenyPrint: " + VeryPDFGlobalData.VeryPDF_IsCurrentFileDenyPrint());
		System.out.println("DenyClipCopy: " + VeryPDFGlobalData.VeryPDF_IsCurrentFileDenyClipCopy());
		System.out.println("PrintAble: " + printable());
		System.out.println("finished: " + activity.isFinishing());
		close();
		if( !answers.isEmpty() )
			System.out.println("answers not used: " + answers);
	}

	/** Starts OpenFileActivity with a VIEW intent for the file; the answers go to the dialogs that it shows. */
	static OpenFileActivity start(File doc, String... given)
	{
		for( String answer : given )
		{
			// Checked before anything starts: "login:NAME" with only one colon, or any other word,
			// is refused.
			if( !answer.matches("login:.*:.*|forgot:.*|cancel|ok|yes|no") )
				throw new IllegalArgumentException("Unknown answer: " + answer);
		}
		// Clicks that end a dialog throw out of its loop, so uncaught looper exceptions must not
		// fail the run.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		// Clearing this state keeps a previous flow's transcript, toasts and pending look from
		// leaking into this one.
		shown.clear();
		answers.clear();
		toastsSeen = 0;
		lookPosted = false;
		answers.addAll(Arrays.asList(given));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc));
		controller = Robolectric.buildActivity(OpenFileActivity.class, intent);
		// setup runs the create, start and resume steps; dialogs shown during onCreate are
		// answered by the looks posted around it.
		answering(new Runnable() { public void run() { controller.setup(); } });
		return controller.get();
	}

	static boolean printable()
	{
		// A one-element array carries the result out of the anonymous Runnable.
		final boolean[] result = new boolean[1];
		answering(new Runnable() { public void run() { result[0] = VeryPDFGlobalData.VeryPDF_SendMessage_IsFilePrintAble(); } });
		return result[0];
	}

	static void close()
	{
		answering(new Runnable() { public void run() { controller.pause().stop().destroy(); } });
	}

	/** Runs the action while the dialogs that it shows are answered. */
	static void answering(Runnable action)
	{
		// Posted before the action, so that a dialog loop started by the action finds a look
		// waiting.
		post();
		action.run();
		// Collects toasts shown outside any dialog loop.
		seeToasts();
	}

	// The dialogs' loops run the posted look; once one has ended the main looper, Robolectric lets it idle no more.
	private static void post()
	{
		if( lookPosted )
			return;
		lookPosted = true;
		// lookPosted is cleared before answering, so the post inside answerDialog can queue the
		// next look.
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { lookPosted = false; answerDialog(); } });
	}

	private static void seeToasts()
	{
		while( toastsSeen < ShadowToast.shownToastCount() )
		{
			toastsSeen++;
			see("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void see(String line)
	{
		shown.add(line);
		System.out.println(line);
	}

	// Runs inside the dialog's own message loop; a click that ends the dialog throws out of that loop,
	// so the next look is posted before a button of the login dialog is clicked, and after a message box's.
	private static void answerDialog()
	{
		// Toasts go in first, so that a toast raised before the current dialog comes before it in
		// shown.
		seeToasts();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no open dialog the look ends without posting another; the next answering call posts
		// again.
		if( dialog == null || !dialog.isShowing() )
			return;

		if( dialog instanceof AlertDialog )
		{
			see("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			AlertDialog box = (AlertDialog) dialog;
			// When no answer is left, the positive button's text, lowercased, becomes the answer:
			// an "OK" button gives "> ok".
			String answer = nextAnswer(box.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().toLowerCase());
			// Only "no" picks the negative button; any other answer, including a login answer,
			// clicks the positive one.
			box.getButton(answer.equals("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			post();
			return;
		}

		// Any dialog that is not an AlertDialog is treated as the login dialog, with the
		// txtUsername, txtPassword and button views.
		see("[dialog] " + shadowOf(dialog).getTitle());
		// The limit of 3 keeps colons inside the password: "login:a:b:c" gives name a and password
		// b:c, and "forgot:x" gives no password part.
		String[] answer = nextAnswer("cancel").split(":", 3);
		// ok, yes and no given to a login dialog, and an empty queue, all fall back to Cancel.
		int button = R.id.btnCancel;
		if( answer[0].equals("login") || answer[0].equals("forgot") )
		{
			((EditText) dialog.findViewById(R.id.txtUsername)).setText(answer.length > 1 ? answer[1] : "");
			((EditText) dialog.findViewById(R.id.txtPassword)).setText(answer.length > 2 ? answer[2] : "");
			button = answer[0].equals("login") ? R.id.btnLogin : R.id.btnForgetPassword;
		}
		// The next look is posted before the click, because a click that ends the dialog throws
		// before any later line would run.
		post();
		dialog.findViewById(button).performClick();
	}

	private static String nextAnswer(String whenNoneLeft)
	{
		// The default is recorded in shown as well, so the transcript shows every click.
		String answer = answers.isEmpty() ? whenNoneLeft : answers.poll();
		see("> " + answer);
		return answer;
	}
}
