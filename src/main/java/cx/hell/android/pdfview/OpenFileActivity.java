/*
 * Opens the file named by the VIEW intent's data URI and keeps all its state in VeryPDFGlobalData
 * statics. If RunCmd_Any2PDF returns a File, that file's path replaces the given one. A
 * FileInputStream is then opened on the path, and the path and stream go to DumpInfoFromFile.
 * Destroying the activity sends the file-close message.
 */
package cx.hell.android.pdfview;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class OpenFileActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Set before the global calls below, so that they can reach this activity through
		// VeryPDFGlobalData.
		VeryPDFGlobalData.mainActivity = this;
		// The intent needs a data URI; for a file URI, getPath gives the local path that the tests
		// pass in.
		VeryPDFGlobalData.strPDFFileName = getIntent().getData().getPath();

		File pdfFile = VeryPDFGlobalData.RunCmd_Any2PDF(VeryPDFGlobalData.strPDFFileName);
		if( pdfFile != null )
		{
			VeryPDFGlobalData.strPDFFileName = pdfFile.getAbsolutePath();
		}

		try
		{
			VeryPDFGlobalData.fInputStream = new FileInputStream(VeryPDFGlobalData.strPDFFileName);
		}
		catch (FileNotFoundException e)
		{
			// On failure only a message is printed and fInputStream is not assigned here;
			// DumpInfoFromFile below still runs.
			VeryPDFGlobalData.VeryPDF_printf("OpenFileActivity: cannot open " + VeryPDFGlobalData.strPDFFileName);
		}

		VeryPDFGlobalData.DumpInfoFromFile(VeryPDFGlobalData.strPDFFileName, VeryPDFGlobalData.fInputStream);
	}

	@Override
	protected void onDestroy() 
	{
		// Sent before super.onDestroy; the online test expects this close to reach the server's
		// CloseDocument request.
		VeryPDFGlobalData.VeryPDF_SendMessage_FileClose();
		super.onDestroy();
	}
}
