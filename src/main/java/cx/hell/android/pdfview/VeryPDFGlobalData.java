/*
 * Holds shared static state and helpers for opening protected PDF documents. It reads "%"-prefixed
 * option lines from the head or tail of a file and maps each key/value line into the shared
 * gPDFDRMData record. It then shows a login dialog, checks the credentials against a web service
 * or locally stored MD5 hashes, and applies display policies. DumpInfoFromFile is the entry point:
 * it resets gPDFDRMData, calls ReadOptionsFromFile (which feeds each option line to
 * LoadOptionsFromString), then MainShowLoginDialog and ExecutePolicies. Server replies arrive as
 * JSON, which ParseJson turns into "key:value" lines for the same LoadOptionsFromString parser, so
 * file options and server options share one code path. Dialogs block their caller by running a
 * nested Looper loop that the button handlers end, so mainActivity must be set before any dialog
 * is shown.
 */
package cx.hell.android.pdfview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class VeryPDFGlobalData 
{	
	/**
	 * Context for every dialog, toast and ExitProcess; it must be assigned before MessageBox,
	 * MessageBoxYesNo or the login dialog run, because they pass it straight to the dialog
	 * builders.
	 */
	public static OpenFileActivity mainActivity = null;
	/**
	 * Document open password; DumpInfoFromFile clears it, LoadOptionsFromString sets it from the
	 * FileUKey or FileKey option, and a failed login clears it again.
	 */
	public static String strOpenPassword = new String();
	public static String strPDFFileName = new String();
	public static FileInputStream fInputStream = null;
	/**
	 * Shared DRM state filled by option parsing and read by every policy check; DumpInfoFromFile
	 * replaces it with a fresh instance so values from a previously opened document never carry
	 * over.
	 */
	public static VeryPDFDRMData gPDFDRMData = new VeryPDFDRMData();
	    
    /**
     * All diagnostics in this class go through this debug-level log call with one fixed tag.
     */
    public static void VeryPDF_printf(String strMsg)
    {
      Log.d("VeryPDFGlobalData", strMsg);
    }
	
    /**
     * Runs a command, reads only its standard output line by line, and returns the lines with
     * every '=' and space removed, each followed by a newline; an output line "ID = 12" comes back
     * as "ID12\n". Any exception is printed and swallowed, so the caller gets whatever was
     * collected so far, possibly "".
     */
    public static String RunCmd(String strCmd)
    {
    	String strReturn = "";
    	
    	try 
    	{
    		Process pr = Runtime.getRuntime().exec(strCmd);

    		// Output is drained before waitFor, so the child cannot block on a full pipe while
    		// this thread waits for it to end.
    		BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));

    		String line=null;
    		while((line=input.readLine()) != null) 
    		{					
    			line = line.replace("=", "");
    			line = line.replace(" ", "");
    			strReturn += line;  
    			strReturn += "\n";  
    		}

    		pr.waitFor();
    		pr.destroy();
    	} 
    	catch(Exception e)
    	{
    		System.out.println(e.toString());
    		e.printStackTrace();
    	}
    	
    	return strReturn;
    }
    
    /**
     * Same as the single-string form, but the program and each argument are separate array
     * elements, so paths containing spaces or quotes reach the program as they are, without any
     * splitting into words.
     */
    private static String RunCmd(String[] aryCmd)
    {
    	String strReturn = "";
    	
    	try 
    	{
    		Process pr = Runtime.getRuntime().exec(aryCmd);

    		BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));

    		String line=null;
    		while((line=input.readLine()) != null) 
    		{					
    			line = line.replace("=", "");
    			line = line.replace(" ", "");
    			strReturn += line;  
    			strReturn += "\n";  
    		}

    		pr.waitFor();
    		pr.destroy();
    	} 
    	catch(Exception e)
    	{
    		System.out.println(e.toString());
    		e.printStackTrace();
    	}
    	
    	return strReturn;
    }
  
    /**
     * Convenience overload that resolves the location from the object's runtime class.
     */
    public static File getJarFile(Object obj) throws Exception{

    	return getJarFile(obj.getClass());

    }
    /**
     * Finds where the given class was loaded from by asking its class loader for the package
     * directory as a resource. A "jar:file:" URL is opaque, so the jar path is cut out of the
     * string up to and including ".jar"; a plain directory URL becomes a File directly. Returns
     * null for a jar URL with any other scheme, and a missing resource makes toString throw to the
     * caller.
     */
    public static File getJarFile(Class clz) throws Exception{
    	File jarFile = null;
    	String packageName = clz.getPackage().getName();
    	String current = packageName.replace(".", "/");
    	String urlPath = clz.getClassLoader().getResource(current).toString();
    	// Spaces are escaped because the URI constructor rejects a literal space.
    	urlPath = urlPath.replace(" ", "%20");
    	URI uri = new URI(urlPath);

    	// An opaque URI such as "jar:file:/a/b.jar!/pkg" has no path, which is how the jar case is
    	// told apart from a directory.
    	if (uri.getPath() == null) { //jar
    		urlPath = uri.toString();
    		if (urlPath.startsWith("jar:file:")) {
    			urlPath = urlPath.substring(urlPath.indexOf("file:/"));
    			// Keeps everything through the ".jar" suffix, found case-insensitively, and drops
    			// the "!/entry" part.
    			urlPath = urlPath.substring(0,urlPath.toLowerCase().indexOf(".jar")+4);
    			if (urlPath.startsWith("file://")) {
    				urlPath = "C:/"+urlPath.substring(urlPath.indexOf("file:/")+7);
    				urlPath = "/"+new URI(urlPath).getPath();
    			} else {
    				urlPath = new URI(urlPath).getPath();
    			}
    			jarFile = new File(urlPath);
    		}
    	} else {
    		jarFile = new File(uri);
    	}
    	return jarFile;
    }
    /**
     * Returns the directory that holds the location found for this class, which is where the
     * external converter programs are looked up. Any exception is printed and "" is returned, so
     * the converter paths then start at the root separator.
     */
    public static String getJarFolder(){
        File f;
		try {
			f = getJarFile(VeryPDFGlobalData.class);
		    String path = f.getAbsolutePath();
		    // Cuts at the last separator, so "/data/app/x.jar" gives "/data/app".
		    path = path.substring(0, path.lastIndexOf(File.separator));
			return path;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
    }
    
    /**
     * Shows the same modal box as the one-argument form, under the fixed application title.
     */
    public static void MessageBox(String message, int iconId)
    {
    	MessageBox(message, "VeryPDF Reader");
    }
    
    public static void MessageBox(String message)
    {
    	MessageBox(message, "VeryPDF Reader");
    }

    /**
     * Shows a modal OK box and does not return until OK is pressed. The key listener swallows BACK
     * and SOFT_LEFT, cancelling and outside touches are disabled, and Waiting keeps this thread in
     * a nested message loop that the OK handler ends.
     */
    public static void MessageBox(String infoMessage, String titleBar) 
    {  
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    	builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
    	{
    		@Override
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
    		{
    			// Returning true marks the key as handled, so these keys cannot dismiss the
    			// dialog.
    			if( keyCode == KeyEvent.KEYCODE_BACK )
    			{
    				return true;
    			}
    			else if( keyCode == KeyEvent.KEYCODE_SOFT_LEFT )
    			{
    				return true;
    			}

    			return false;
    		}
    	});
    	
    	builder.setTitle(titleBar);
    	builder.setMessage(infoMessage);
    	builder.setCancelable(false);
    	
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		Log.d("AlertDialog","Positive");
        		// Ends the nested loop started by Waiting, so MessageBox can return to its caller.
        		Looper.myLooper().quit();
        	}
        };
        
        builder.setPositiveButton("OK",okListener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        
        // Must come after show(), because the nested loop is what lets the dialog draw and receive
        // the click.
        Waiting();
    }     
    
    /**
     * Blocks the calling thread in Looper.loop() while still dispatching its messages, so the
     * dialogs stay responsive. A handler calling Looper.myLooper().quit() ends it, and any
     * RuntimeException leaving the loop is swallowed so control always returns to the caller.
     */
    public static void Waiting()
    {
    	try
		{
			Looper.loop();
		}
		catch(RuntimeException e2)
		{

		}    	
    }
    
    /**
     * Modal YES/NO question that returns true only for YES. The answer travels through the shared
     * bReturnMessageBoxYesNo field because the anonymous listeners cannot assign a local of this
     * method. The field is reset first, so a YES from an earlier call cannot leak into this one.
     */
    public static boolean MessageBoxYesNo(String infoMessage) 
    {  
    	gPDFDRMData.bReturnMessageBoxYesNo = false;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    	builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
    	{
    		@Override
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
    		{
    			if( keyCode == KeyEvent.KEYCODE_BACK )
    			{
    				return true;
    			}
    			else if( keyCode == KeyEvent.KEYCODE_SOFT_LEFT )
    			{
    				return true;
    			}

    			return false;
    		}
    	});
    	
    	builder.setTitle("Confirm");
    	builder.setMessage(infoMessage);
    	
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		// The field is set before dismiss and quit, so it is already in place when Waiting
        		// returns and the method reads it.
        		gPDFDRMData.bReturnMessageBoxYesNo = true;
            	dialog.dismiss();
            	Looper.myLooper().quit();
        	}
        };
        
        // do something when the NO button is clicked
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int which) 
          {
        	  gPDFDRMData.bReturnMessageBoxYesNo = false;
        	  dialog.dismiss();
          	  Looper.myLooper().quit();
          }
        };

        
        builder.setPositiveButton("YES",yesListener);
        builder.setNegativeButton("NO",noListener);

        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // Same blocking pattern as MessageBox: show the dialog, then wait in the nested loop until
        // a button quits it.
        alert.show();

        Waiting();

        return gPDFDRMData.bReturnMessageBoxYesNo;
    } 
    
    /**
     * Returns the last extension including its dot, lower-cased: "Scan.TIFF" gives ".tiff". A dot
     * at index 0 (".profile"), a trailing dot ("name.") or no dot at all gives "".
     */
    public static String getExtension(String strFileName) 
    {
    	String ext = "";
    	
    	int i = strFileName.lastIndexOf('.');
    	
    	if( i > 0 &&  i < strFileName.length() - 1 )
    	{
    		ext = strFileName.substring(i).toLowerCase();
    	}

    	return ext;
    }
    
    /**
     * Accepts .pdf and .vpdf directly, plus anything IsImageFile accepts, which through its last
     * branch includes the plain-text extensions. The decision rests on the extension alone, never
     * on the file contents.
     */
    public static boolean IsSupportedFormat(String strFileName)
    {
    	boolean result = false;
    	
      String strExt = getExtension(strFileName); 
      strExt = strExt.toLowerCase();
      
      VeryPDF_printf("FileName: " + strFileName + ", Ext:" + strExt);
      
      if( strExt != "" )
      {
        // The extension always starts with its single dot, so endsWith here behaves as an exact
        // match: ".pdfx" is not accepted.
        if( strExt.endsWith(".pdf") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".vpdf") )
        {
        	result = true;
        }
        else if( IsImageFile(strFileName) )
        {
        	result = true;
        }
      }

      return result;
    }
    
    /**
     * Recognises a fixed set of text and source extensions that RunCmd_Any2PDF sends to the text
     * converter. Because getExtension keeps only the final extension, "notes.txt.bak" is not
     * treated as text.
     */
    public static boolean IsPlainTextFormat(String strFileName)
    {
    	boolean result = false; 
    	
      String strExt = getExtension(strFileName); 
      strExt = strExt.toLowerCase();
      
      if( strExt != "" )
      {
        if( strExt.endsWith(".txt") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".ini") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".log") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".cpp") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".c") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".cs") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".vb") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".asp") )
        {
        	result = true;
        }
        else if( strExt.endsWith(".vbs") )
        {
        	result = true;
        }
      }

      return result;    	
    }

    /**
     * Returns true for the listed image extensions and, through the final branch, for every
     * plain-text extension as well. A caller that uses only this check therefore cannot tell text
     * files from images.
     */
    public static boolean IsImageFile(String strImageFile)
    {
    	boolean result = false;
    	
        String strExt = getExtension(strImageFile); 
        strExt = strExt.toLowerCase();
        
        VeryPDF_printf("ImageFile: " + strImageFile + ", Ext:" + strExt);    	
    	
        if( strExt != "" )
        {
          if( strExt.endsWith(".jpg") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".jpeg") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".tif") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".tiff") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".png") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".gif") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".bmp") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".jb2") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".eps") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".jp2") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".jpx") )
          {
          	result = true;
          }
          else if( strExt.endsWith(".pbm") )
          {
          	result = true;
          }
          else if( IsPlainTextFormat(strImageFile) )
          {
          	  result = true;
          }
        }
    	
    	return result;
    }    
    
    /**
     * Converts an image to PDF with the external "imgconv.lib" program found beside this class's
     * location, writing into a new temp file. The converted path is returned only when the output
     * exists, is a regular file and is non-empty. Otherwise, or if the temp file cannot be
     * created, the original image path comes back unchanged.
     */
    public static String RunCmd_Image2PDF(String strImageFile)
    {
    	String strFolder = getJarFolder();
    	
    	String strExe = strFolder + File.separator + "imgconv.lib";

    	String strOutFileName;
    	try
    	{
            // createTempFile creates an empty file, so the length check after conversion is what
            // tells success from failure.
            final File f = File.createTempFile("VeryPDF", ".pdf", null);
            strOutFileName = f.getAbsolutePath();
            // The temp output is removed when the VM exits, not when the document is closed.
            f.deleteOnExit();                    
            
            if( strOutFileName == "" )
            	return strImageFile;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return strImageFile;
    	}
    	
    	// The quoted command string is only logged; the program itself runs from the array form,
    	// which needs no quoting.
    	String strCmd = String.format("\"%s\" \"%s\" \"%s\"", strExe, strImageFile, strOutFileName);
    	
    	VeryPDF_printf("strCmd: " + strCmd);
    	
    	RunCmd(new String[] { strExe, strImageFile, strOutFileName });
    	
        File f = new File(strOutFileName);

        // A converter that fails or writes nothing leaves a zero-length temp file, which keeps the
        // input path as the result.
        if( f.exists() && !f.isDirectory() && f.length() > 0 )
        {
        	strImageFile = strOutFileName;	
        }
    	
    	return strImageFile;
    }
    
    /**
     * Text counterpart of RunCmd_Image2PDF, using "text2pdf.lib". When the temp file cannot be
     * made, strOutFileName stays "", the converter is skipped, and the text path is returned
     * unchanged.
     */
    public static String RunCmd_Text2PDF(String strTextFile)
    {
    	String strFolder = getJarFolder();
    	
    	String strExe = strFolder + File.separator + "text2pdf.lib";

    	String strOutFileName = "";
    	try
    	{
            final File f = File.createTempFile("VeryPDF", ".pdf", null);
            strOutFileName = f.getAbsolutePath();
            f.deleteOnExit();                    
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	if( strOutFileName != "" )
    	{
        	String strCmd = String.format("\"%s\" \"%s\" \"%s\"", strExe, strTextFile, strOutFileName);
        	
        	VeryPDF_printf("strCmd: " + strCmd);
        	
        	RunCmd(new String[] { strExe, strTextFile, strOutFileName });
        	
            File f = new File(strOutFileName);

            if( f.exists() && !f.isDirectory() && f.length() > 0 )
            {
            	strTextFile = strOutFileName;	
            }    		
    	}
    	
    	return strTextFile;
    }
    
    /**
     * Sends text files to the text converter and other image files to the image converter,
     * returning the resulting PDF, or the original file when conversion failed. Returns null only
     * when the file is neither kind, because strPDFFile then stays empty.
     */
    public static File RunCmd_Any2PDF(String strFileName)
    {
    	String strPDFFile = "";
    	// Text is tested first because IsImageFile also accepts text extensions; with the order
    	// swapped, text files would go to the image converter.
    	if( IsPlainTextFormat(strFileName) )
    	{
    		strPDFFile = RunCmd_Text2PDF(strFileName);
    	}
    	else if( IsImageFile(strFileName) )
    	{
    		strPDFFile = RunCmd_Image2PDF(strFileName);
    	}
    	
    	if( strPDFFile.length() == 0 )
	      return null;

    	return new File(strPDFFile);
    }
    
    /**
     * Rewrites a long option key into its short numbered form, so GetStringValueByKey can find an
     * option written either way; for example, a key ending in "_DenyPrint:" becomes one ending in
     * "_023:". Entries are tried in list order, and the first old key found anywhere in the text
     * is replaced. Text containing no known key is returned as it is.
     */
    public static String GetTextWithNewKey(String strTextLineWithOldKey)
    {
    	// Plain pair of old and new key text, kept local because only this table uses it.
    	class OldNewKeywords
    	{
    		OldNewKeywords(String strOldA, String strNewA)
    		{
    			strOld = strOldA;
    			strNew = strNewA;
    		}

    		String strOld;
    		String strNew;
    	};

    	ArrayList<OldNewKeywords> aryKeywords = new ArrayList<OldNewKeywords>();
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_IsNeedInternet", "VeryPDFDRM_000"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_SerialNo", "VeryPDFDRM_001"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_FileID", "VeryPDFDRM_002"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LoginName", "VeryPDFDRM_003"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LoginPwd", "VeryPDFDRM_004"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LogonID_01", "VeryPDFDRM_005"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_Password_01", "VeryPDFDRM_006"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LogonID_02", "VeryPDFDRM_007"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_Password_02", "VeryPDFDRM_008"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LogonID_03", "VeryPDFDRM_009"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_Password_03", "VeryPDFDRM_010"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LogonID_04", "VeryPDFDRM_011"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_Password_04", "VeryPDFDRM_012"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LogonID_05", "VeryPDFDRM_013"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_Password_05", "VeryPDFDRM_014"));
    	// This repeats an earlier old key, and the loop returns on the first hit, so this mapping
    	// is never applied; the same holds for the second SerialNo entry.
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_FileID", "VeryPDFDRM_015"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_FileUKey", "VeryPDFDRM_016"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_FileOKey", "VeryPDFDRM_017"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_FileName", "VeryPDFDRM_018"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_ExpireAfterViews", "VeryPDFDRM_019"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_IsUseExpireAfterDate", "VeryPDFDRM_020"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_ExpireAfterDate", "VeryPDFDRM_021"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_ExpirePrintCount", "VeryPDFDRM_022"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_DenyPrint", "VeryPDFDRM_023"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_DenyClipCopy", "VeryPDFDRM_024"));
    	// Order matters where one key is a prefix of another: "_DenySave" is a prefix of
    	// "_DenySaveAs", so the longer key must be tried first or "_DenySaveAs" text would become
    	// "_026As".
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_DenySaveAs", "VeryPDFDRM_025"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_DenySave", "VeryPDFDRM_026"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_SetIdleTime", "VeryPDFDRM_027"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_CloseAfterSeconds", "VeryPDFDRM_028"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_SetInvalidPWCount", "VeryPDFDRM_029"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_IsReceiveLogByEMail", "VeryPDFDRM_030"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_TitleOfMessage", "VeryPDFDRM_031"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_DescriptionOfMessage", "VeryPDFDRM_032"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_TitleOfError", "VeryPDFDRM_033"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_DescriptionOfError", "VeryPDFDRM_034"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_SerialNo", "VeryPDFDRM_035"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LimitDiskID", "VeryPDFDRM_036"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LimitIP", "VeryPDFDRM_037"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_LimitUSBDriveID", "VeryPDFDRM_038"));
    	aryKeywords.add(new OldNewKeywords("VeryPDFDRM_Server", "VeryPDFDRM_039"));

    	for( int i = 0; i < aryKeywords.size(); i++ )
    	{
    		// replaceAll treats the old key as a regular expression; these keys hold only letters,
    		// digits and underscores, so they match literally.
    		if( strTextLineWithOldKey.indexOf(aryKeywords.get(i).strOld) != -1 )
    			return strTextLineWithOldKey.replaceAll(aryKeywords.get(i).strOld, aryKeywords.get(i).strNew);
    	}

    	return strTextLineWithOldKey;
    }
 
    /**
     * Looks up a single key with no alternate spelling.
     */
    public static String GetStringValueByKey(String strTextLine, String strKey)
    {
    	return GetStringValueByKey(strTextLine, strKey, "");
    }
    
    /**
     * Returns the text after the first occurrence of a key in a line. It tries strKey, then the
     * alternate strKey2, then strKey rewritten to its numbered form by GetTextWithNewKey.
     * Everything after the key up to the end of the line is the value: for the line
     * "%X_DenyPrint:1" and the key "%X_DenyPrint:", the value is "1". An absent key or an empty
     * value gives "".
     */
    public static String GetStringValueByKey(String strTextLine, String strKey, String strKey2)
    {
    	String strValue = "";

    	if( strKey == "" && strKey2 == "" )
    		return strValue;

    	String strBackupKey = strKey;
    	int nPos = -1;

	    if (strKey.length() > 0)
	    {
	        nPos = strTextLine.indexOf(strKey);
	    }
    
	    // An empty primary key leaves nPos at -1, so only the alternate is searched.
	    if (nPos < 0)
	    { //Find alternate of key.
	        strKey = strKey2;
	        if (strKey.length() > 0)
	        {
	            nPos = strTextLine.indexOf(strKey);
	        }
	    }
    
    
	    if (nPos < 0)
	    { //Find alternate of new key to old key study.
	        // The rewrite always starts from the original primary key, because strKey may already
	        // hold the alternate.
	        strKey = GetTextWithNewKey(strBackupKey);
	        if (strKey.length() > 0)
	        {
	            nPos = strTextLine.indexOf(strKey);
	        }
	    }
    
	    if (nPos < 0)
	    {
	        return "";
	    }
    
	    // The key may match anywhere in the line, not only at its start, so a bare key such as
	    // "DenySave:" also finds text inside a longer prefixed key; LoadOptionsFromString orders
	    // its checks around this.
	    strValue = strTextLine.substring(nPos + strKey.length());

	    if (strValue.length() <= 0)
	    {
	        return "";
	    }
    
	    VeryPDF_printf("GetStringValueByKey(" + strKey + ")=[" + strValue + "]");

	    return strValue;
    }  
    
    /**
     * XORs each byte in place with the key's characters, repeated cyclically: with a
     * three-character key, byte 4 uses key index 4 % 3 = 1. Only the low eight bits of each char
     * affect the byte. An empty key makes the modulo divide by zero, which throws
     * ArithmeticException.
     */
    public static void xor_decrypt(String strKey, byte[] aryText)
    {
        int keyLength = strKey.length();  

        for ( int i = 0; i < aryText.length; i++ )  
        {  
        	char nChar = strKey.charAt(i%keyLength);
        	aryText[i] ^= nChar;
        }
    }
    
  /**
   * Turns pairs of hex digits into bytes, so "4a0F" gives {0x4A, 0x0F}. The length must be even,
   * because an odd length indexes past the string and throws. Character.digit yields -1 for a
   * non-hex character, and that -1 is folded into the byte as it is.
   */
  public static byte[] hexStringToByteArray(String s) 
  {
    int len = s.length();
    byte[] data = new byte[len / 2];
    
    for (int i = 0; i < len; i += 2) 
    {
        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                             + Character.digit(s.charAt(i+1), 16));
    }
    
    return data;
  }
  
  /**
   * Upper-case digit table used by byteArrayToHexString.
   */
  final protected static char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  /**
   * Inverse of hexStringToByteArray, producing upper-case text. The byte 0xAF is masked to 175,
   * then 175 / 16 = 10 gives 'A' and 175 % 16 = 15 gives 'F'. The mask keeps negative bytes from
   * indexing below zero.
   */
  public static String byteArrayToHexString( byte[] bytes )
  {
      char[] hexChars = new char[bytes.length * 2];
      for ( int j = 0; j < bytes.length; j++ ) 
      {
          int v = bytes[j] & 0xFF;
          hexChars[j*2] = hexArray[v/16];
          hexChars[j*2 + 1] = hexArray[v%16];
      }
      
      return new String(hexChars);
  }
  
  /**
   * Unwraps a stored key that has two hex layers. The option value is hex; those bytes are XORed
   * with a fixed key; the result is read as text that is itself hex; and that second layer is
   * turned into the final string. Both string conversions use the platform default charset. A
   * malformed or odd-length layer throws out of hexStringToByteArray, and nothing here catches it.
   */
  public static String DecryptPassword(String strPassword)
  {
      byte[] aryPwd = hexStringToByteArray(strPassword);

      xor_decrypt("VeryPDF", aryPwd);   

      strPassword = new String(aryPwd);
      aryPwd = hexStringToByteArray(strPassword);

      String strValue = new String(aryPwd);

      return strValue;
  }

  /**
   * Reports whether the text parses as a base-16 int: "7F" and "-1" pass, while "80000000" fails
   * because it overflows int.
   */
  private static boolean TestHex(String value)
  {
      boolean ret = false;
      try
      {
          Integer.parseInt(value, 16);
          ret = true;
      }
      catch (NumberFormatException e)
      {
          
      }
      return ret;
  }
  
  /**
   * Turns hex text into a UTF-8 string. On any failure, such as an odd length, the original hex
   * text is returned unchanged, so callers never see an exception.
   */
  public static String ConvertHex2Ansi(String strHex)
  {
	  try 
	  {
		  byte[] bytes = hexStringToByteArray(strHex);
		  strHex  = new String(bytes, "UTF-8"); 
	  }
	  catch (UnsupportedEncodingException ex) 
	  {
			ex.printStackTrace();
	  }		
	  catch(Exception ex)
	  {
			ex.printStackTrace();
	  }		

	  return strHex;
  }
  
  /**
   * Applies each line of the text to gPDFDRMData by testing known keys in a fixed order and
   * stopping at the first that yields a value, so one line sets at most one field. Prefixed keys
   * starting with "%" come from document lines, while bare keys such as "DenyPrint:" also arrive
   * from ParseJson. Each prefixed key is tested before its bare form, because the bare text
   * matches inside the prefixed one. Lines matching no key are ignored. A non-numeric value for an
   * integer field throws NumberFormatException to the caller.
   */
  public static boolean LoadOptionsFromString(String strOptions) 
  {

	// The -1 limit keeps trailing empty strings, which the empty-line check then skips; both "\n"
	// and "\r\n" line endings are split.
	String[] lines = strOptions.split("\\r?\\n", -1);

	for(int i = 0; i < lines.length; i++)
	{
		String strTextLine = lines[i];
	
	    if (strTextLine.length() <= 0)
	    	continue;

	    VeryPDF_printf("OptionLine=[" + strTextLine + "]");
		
	    // An empty result means the key is absent from this line, so the next key is tried.
	    String strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_CloseAfterSeconds:");
	    if (strValue != "")
	    {
	        gPDFDRMData.CloseAfterSeconds = Integer.parseInt(strValue);
	        continue;
	    }
	    
	    strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_DenyClipCopy:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenyClipCopy = Integer.parseInt(strValue);
	        continue;
	    }
	    
	    strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_DenyPrint:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenyPrint = Integer.parseInt(strValue);
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_DenySave:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenySave = Integer.parseInt(strValue);
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_DenySaveAs:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenySaveAs = Integer.parseInt(strValue);
	        continue;
	    }		

		strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_TitleOfMessage:");
	    if (strValue != "")
	    {
	    	// The prefixed title is hex-encoded UTF-8, while the bare "TitleOfMessage:" form below
	    	// is plain text.
	    	byte[] bytes = hexStringToByteArray(strValue);
	    	try 
	    	{
				strValue  = new String(bytes, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) 
			{
				ex.printStackTrace();
				return false;
			}	    	
	    	
	        // Turns the two-character sequence backslash-n into a real newline, undoing the
	        // escaping that ParseJson applies.
	        String strValue1 = strValue.replaceAll("\\\\n", "\n"); 
	        gPDFDRMData.TitleOfMessage = strValue1;
	        VeryPDF_printf("TitleOfMessage=[" + strValue1 + "]");	        
	        
	        continue;
	    }
	    
		strValue = GetStringValueByKey(strTextLine,"TitleOfMessage:");
	    if (strValue != "")
	    {
	        // Re-decodes the platform-encoded bytes as UTF-8, which leaves the text as it was
	        // whenever the platform charset is UTF-8.
	        byte[] byteText = strValue.getBytes();
	        
	        try 
	        {
	        	strValue  = new String(byteText, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) 
			{
				ex.printStackTrace();
				return false;
			}	    	
	    	
	        String strValue1 = strValue.replaceAll("\\\\n", "\n"); 
	        gPDFDRMData.TitleOfMessage = strValue1;
	        VeryPDF_printf("TitleOfMessage=[" + strValue1 + "]");	        
	        
	        continue;
	    }
	    
	    strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_DescriptionOfMessage:");
	    if (strValue != "")
	    {
	    	byte[] bytes = hexStringToByteArray(strValue);
	    	try 
	    	{
				strValue  = new String(bytes, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) 
			{
				ex.printStackTrace();
				return false;
			}	    	
	    	
	        // Real newlines are escaped first and then every escaped newline is turned back, so
	        // both forms end up as real newlines.
	        String strValue1 = strValue.replaceAll("\n", "\\\\n"); 
	        strValue1 = strValue1.replaceAll("\\\\n", "\n");
	        gPDFDRMData.DescriptionOfMessage = strValue1;
	        VeryPDF_printf("DescriptionOfMessage=[" + strValue1 + "]");	        
	        
	        continue;
	    }
	    
		strValue = GetStringValueByKey(strTextLine,"DescriptionOfMessage:");
	    if (strValue != "")
	    {
	        byte[] byteText = strValue.getBytes();
	        
	        try 
	        {
	        	strValue  = new String(byteText, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) 
			{
				ex.printStackTrace();
				return false;
			}	    	
	    	
	        String strValue1 = strValue.replaceAll("\n", "\\\\n"); 
	        strValue1 = strValue1.replaceAll("\\\\n", "\n");
	        gPDFDRMData.DescriptionOfMessage = strValue1;
	        VeryPDF_printf("DescriptionOfMessage=[" + strValue1 + "]");	        
	        
	        continue;
	    }
	    
		// The second argument lets a bare key in a server reply fill the same field.
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_ExpireAfterViews:", "ExpireAfterViews:");
	    if (strValue != "")
	    {
	        gPDFDRMData.ExpireAfterViews = Integer.parseInt(strValue);
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_ExpirePrintCount:", "ExpirePrintCount:");
	    if (strValue != "")
	    {
	        gPDFDRMData.ExpirePrintCount = Integer.parseInt(strValue);
	        continue;
	    }

		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_FileID:");
	    if (strValue != "")
	    {
	    	// FileID, FileName and SerialNo are stored hex-encoded and decoded here; a malformed
	    	// value is kept as its hex text.
	    	gPDFDRMData.FileID = ConvertHex2Ansi(strValue);
	        continue;
	    } 
	    
		// For the online marker line, FileID becomes the rest of the line with the marker put back
		// in front, which is what IsVeryPDFOnlineFile checks for.
		strValue= GetStringValueByKey(strTextLine,"%VERYPDF:");
	    if (strValue != "")
	    {
	    	gPDFDRMData.FileID = "VERYPDF:" + strValue;
	        continue;
	    }	    
	    
	    strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_FileName:");
	    if (strValue != "")
	    {
	    	gPDFDRMData.FileName = ConvertHex2Ansi(strValue);
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_FileOKey:");
	    if (strValue != "")
	    {
		    // The owner key is stored in the two-layer wrapped form that DecryptPassword unwraps.
		    gPDFDRMData.FileOKey = DecryptPassword(strValue);
		    VeryPDF_printf("FileOKey loaded");   
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_FileUKey:");
	    if (strValue != "")
	    {
		    // The unwrapped user key also becomes strOpenPassword.
		    gPDFDRMData.FileUKey = DecryptPassword(strValue);
	        VeryPDFGlobalData.strOpenPassword = gPDFDRMData.FileUKey;
		    VeryPDF_printf("FileUKey loaded");	        
	        continue;
	    }
	    
		// A bare "FileKey:" value is taken as it is, with no unwrapping, and also sets the open
		// password.
		strValue= GetStringValueByKey(strTextLine,"FileKey:");
	    if (strValue != "")
	    {
	        gPDFDRMData.FileUKey = strValue;
	        VeryPDFGlobalData.strOpenPassword = gPDFDRMData.FileUKey;
		    VeryPDF_printf("FileUKey loaded");	        
	        continue;
	    }	
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_IsNeedInternet:");
	    if (strValue != "")
	    {
	        // Any positive number turns online mode on; zero or a negative number turns it off.
	        gPDFDRMData.IsNeedInternet = Integer.parseInt(strValue) > 0;
	        continue;
	    }	 
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_IsReceiveLogByEMail:");
	    if (strValue != "")
	    {
	        gPDFDRMData.IsReceiveLogByEMail = Integer.parseInt(strValue);
	        continue;
	    }	    
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_IsUseExpireAfterDate:");
	    if (strValue != "")
	    {
	        gPDFDRMData.IsUseExpireAfterDate = Integer.parseInt(strValue);
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_LogonID_01:");
	    if (strValue != "")
	    {
	        gPDFDRMData.LogonID_01 = strValue;
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_Password_01:");
	    if (strValue != "")
	    {
	        gPDFDRMData.Password_01 = strValue;
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_LogonID_02:");
	    if (strValue != "")
	    {
	        gPDFDRMData.LogonID_02 = strValue;
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_Password_02:");
	    if (strValue != "")
	    {
	        gPDFDRMData.Password_02 = strValue;
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_LogonID_03:");
	    if (strValue != "")
	    {
	        gPDFDRMData.LogonID_03 = strValue;
	        continue;
	    }	   	    
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_Password_03:");
	    if (strValue != "")
	    {
	        gPDFDRMData.Password_03 = strValue;
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_LogonID_04:");
	    if (strValue != "")
	    {
	        gPDFDRMData.LogonID_04 = strValue;
	        continue;
	    }	   	    
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_Password_04:");
	    if (strValue != "")
	    {
	        gPDFDRMData.Password_04 = strValue;
	        continue;
	    }	    
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_LogonID_05:");
	    if (strValue != "")
	    {
	        gPDFDRMData.LogonID_05 = strValue;
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_Password_05:");
	    if (strValue != "")
	    {
	        gPDFDRMData.Password_05 = strValue;
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_SerialNo:");
	    if (strValue != "")
	    {
	        gPDFDRMData.SerialNo = ConvertHex2Ansi(strValue);
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_SetIdleTime:");
	    if (strValue != "")
	    {
	        gPDFDRMData.SetIdleTime = Integer.parseInt(strValue);
	        continue;
	    }
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_SetInvalidPWCount:", "SetInvalidPWCount:");
	    if (strValue != "")
	    {
	        gPDFDRMData.SetInvalidPWCount = Integer.parseInt(strValue);
	        continue;
	    }	    	    
	    
		// RemainOpenCount and several later fields have no prefixed form checked here, so any line
		// containing the bare key sets them.
		strValue= GetStringValueByKey(strTextLine,"RemainOpenCount:");
	    if (strValue != "")
	    {
	        gPDFDRMData.RemainOpenCount = Integer.parseInt(strValue);
	        continue;
	    }	    
	    
		strValue= GetStringValueByKey(strTextLine,"%VeryPDFDRM_ExpireAfterDate:");
	    if (strValue != "")
	    {
	        gPDFDRMData.ExpireAfterDate = Integer.parseInt(strValue);
	        continue;
	    }	 	    
	         
	    strValue= GetStringValueByKey(strTextLine, "%VeryPDFDRM_ExpiryLimitTime:");
	    if (strValue != "")
	    {
	    	gPDFDRMData.ExpiryLimitTime = Integer.parseInt(strValue);
	        continue;
	    }	        
	    
	    strValue= GetStringValueByKey(strTextLine, "%VeryPDFDRM_RemainPrintCount:");
	    if (strValue != "")
	    {
	    	gPDFDRMData.RemainPrintCount = Integer.parseInt(strValue);
	        continue;
	    }	
	    
	    strValue= GetStringValueByKey(strTextLine, "%VeryPDFDRM_LimitDiskID:");
	    if (strValue != "")
	    {
	    	gPDFDRMData.LimitDiskID = strValue;
	        continue;
	    }	    	
	    
	    strValue= GetStringValueByKey(strTextLine, "%VeryPDFDRM_LimitIP:");
	    if (strValue != "")
	    {
	    	gPDFDRMData.LimitIP = strValue;
	        continue;
	    }	    	
	    
	    strValue= GetStringValueByKey(strTextLine, "%VeryPDFDRM_LimitUSBDriveID:");
	    if (strValue != "")
	    {
	    	gPDFDRMData.LimitUSBDriveID = strValue;
	        continue;
	    }		    
	
		// Error title and description accept both the prefixed and the bare key, and unlike the
		// message fields, both forms are read as plain text rather than hex.
		strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_TitleOfError:","TitleOfError:");
	    if (strValue != "")
	    {
	        byte[] byteText = strValue.getBytes();
	        
	        try 
	        {
	        	strValue  = new String(byteText, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) 
			{
				ex.printStackTrace();
				return false;
			}	    	
	    	
	        String strValue1 = strValue.replaceAll("\\\\n", "\n"); 
	        gPDFDRMData.TitleOfError = strValue1;
	        VeryPDF_printf("TitleOfError=[" + strValue1 + "]");
	        continue;
	    }	    
	    
	    strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_DescriptionOfError:","DescriptionOfError:");
	    if (strValue != "")
	    {
	        byte[] byteText = strValue.getBytes();
	        
	        try 
	        {
	        	strValue  = new String(byteText, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) 
			{
				ex.printStackTrace();
				return false;
			}	    	
	    	
	        String strValue1 = strValue.replaceAll("\\\\n", "\n"); 
	        gPDFDRMData.DescriptionOfError = strValue1;
	        VeryPDF_printf("DescriptionOfError=[" + strValue1 + "]");
	        continue;
	    }		    
	    
	    strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_SourceFile:");
	    if (strValue != "")
	    {
	        gPDFDRMData.SourceFile = strValue;
	        continue;
	    }		    
	    
	    strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_TargetFile:");
	    if (strValue != "")
	    {
	        gPDFDRMData.TargetFile = strValue;
	        continue;
	    }	
	    
	    // ErrorCode decides success in ReadPoliciesFromWeb; a reply without this key leaves
	    // whatever value earlier parsing set.
	    strValue = GetStringValueByKey(strTextLine,"ErrorCode:");
	    if (strValue != "")
	    {
	        gPDFDRMData.ErrorCode = Integer.parseInt(strValue);
	        continue;
	    }	  
	    
	    // Bare forms of the permission keys; any line carrying the prefixed form has already been
	    // claimed by the earlier checks.
	    strValue = GetStringValueByKey(strTextLine,"DenyPrint:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenyPrint = Integer.parseInt(strValue);
	        continue;
	    }		        	    
	    
	    strValue = GetStringValueByKey(strTextLine,"DenyClipCopy:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenyClipCopy = Integer.parseInt(strValue);
	        continue;
	    }	

	    strValue = GetStringValueByKey(strTextLine,"DenySave:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenySave = Integer.parseInt(strValue);
	        continue;
	    }	    
	    
	    strValue = GetStringValueByKey(strTextLine,"DenySaveAs:");
	    if (strValue != "")
	    {
	        gPDFDRMData.DenySaveAs = Integer.parseInt(strValue);
	        continue;
	    }	    
	    
	    strValue = GetStringValueByKey(strTextLine,"SetIdleTime:");
	    if (strValue != "")
	    {
	        gPDFDRMData.SetIdleTime = Integer.parseInt(strValue);
	        continue;
	    }		  
	    
	    strValue = GetStringValueByKey(strTextLine,"CloseAfterSeconds:");
	    if (strValue != "")
	    {
	        gPDFDRMData.CloseAfterSeconds = Integer.parseInt(strValue);
	        continue;
	    }		  
	    
	    strValue = GetStringValueByKey(strTextLine,"CloseApplication:");
	    if (strValue != "")
	    {
	        gPDFDRMData.CloseApplication = Integer.parseInt(strValue);
	        continue;
	    }	
	    
	    // The server name is hex-encoded; ReadPoliciesFromWeb compares it to choose which host
	    // default and endpoint paths to use.
	    strValue = GetStringValueByKey(strTextLine,"%VeryPDFDRM_Server:");
	    if (strValue != "")
	    {
	        gPDFDRMData.OnlineServer = ConvertHex2Ansi(strValue);
	        VeryPDF_printf("OnlineServer=[" + gPDFDRMData.OnlineServer + "]");
	        
	        continue;
	    }
	}

    return true;
  }
      
  /**
   * Parses a JSON object and feeds each top-level entry to LoadOptionsFromString as one
   * "key:value" line, so {"ErrorCode":0,"DenyPrint":1} sets ErrorCode to 0 and DenyPrint to 1.
   * Returns false on any exception, including invalid JSON, a root that is not an object, or a
   * non-numeric value for an integer field. Entries processed before a failure stay applied.
   */
  public static boolean ParseJson(String strJson) 
  {
      try
      {
	      JSONParser parser = new JSONParser();
    	  
	      JSONObject jsonObject = (JSONObject) parser.parse(strJson);
	      Iterator it = jsonObject.keySet().iterator();
	      

	    	while (it.hasNext()) 
	    	{
	    		String strKey = (String) it.next();

	    		// Values go through string concatenation, so numbers appear as their decimal text
	    		// and a JSON null as "null".
	    		String strKeyValue = strKey + ":" + jsonObject.get(strKey);
	    		// Real newlines are escaped so that LoadOptionsFromString does not split one value
	    		// across lines; the title and description handlers turn them back into newlines.
	    		strKeyValue = strKeyValue.replaceAll("\n", "\\\\n");
	    		
	    		VeryPDF_printf("strKey=[" + strKey + "], value=[" + jsonObject.get(strKey) + "], strKeyValue=[" + strKeyValue + "]");
	    		LoadOptionsFromString(strKeyValue);
	    	}
	    	
    	  return true;
      } 
      catch (Exception ex) 
      {
    	  ex.printStackTrace();
      }
      
      return false;
  }    
  
  /**
   * Reads the leading run of lines that start with "%" and applies each one. Returns true when the
   * file was read, even if it held no options, and false when it cannot be opened or read.
   */
  public static boolean ReadOptionsFromFile2(String filename)  
  {  
	  boolean result = false;
	  String line=null;
	    
	  // try-with-resources closes the reader on every path.
	  try (BufferedReader br = new BufferedReader(  
        		  new FileReader(new File(filename))))
	  {  
          line = br.readLine();
          
          while(line!= null && line.startsWith("%"))
          {       	
        	  LoadOptionsFromString(line);
        	  line = br.readLine();
          }
          
          result = true;  
	  }	    
	    
	  catch (FileNotFoundException fe) 
	  {  
	    
	  } 
	  catch (UnsupportedEncodingException ue) 
	  {  
	
	  } 
	  catch (IOException e) 
	  {  
	     
	  }
	  
	  return result;
  }  

  /**
   * Collects options from the head of a PDF and, when needed, from its tail. It first walks the
   * leading lines that start with "%", such as a "%PDF-" header, applies only those with the DRM
   * option prefix, and stops at the first line without "%". It then scans on for prefixed lines,
   * first seeking to the last 4096 bytes when the head held none. Returns true when at least one
   * option line was applied.
   */
  public static boolean ReadOptionsFromFile(String strFileName, InputStream inputStream)
  {
	  boolean bRet = false;
	  
      try (RandomAccessFile pdfFile = new RandomAccessFile(strFileName, "r"))
      {
          // RandomAccessFile.readLine maps each byte to one char without charset decoding, so
          // non-ASCII bytes do not come back as UTF-8 characters; the hex-encoded fields avoid
          // this.
          String line = pdfFile.readLine();
          while(line != null)
          {       	
        	VeryPDF_printf("ReadOptionsFromFile: 111111113, line=" + line);

        	// Option lines sit among the leading comment lines, so the first line without "%" ends
        	// the head scan.
        	if( !line.startsWith("%") )
        	  break;
        	  
        	if( !line.startsWith("%VeryPDFDRM_") )
          	{
        		line = pdfFile.readLine();
        		continue;
          	}

        	VeryPDF_printf("[Begin] ReadOptionsFromFile: " + line);
            
        	LoadOptionsFromString(line);
        	line = pdfFile.readLine(); 
        	bRet = true;
          }
          
          VeryPDF_printf("ReadOptionsFromFile: bRet=" + bRet);
          
          // Without head options, only the tail is searched: a 10000-byte file is read from offset
          // 5904, and a file under 4096 bytes from offset 0. The first line read there may start
          // partway through a line.
          if( !bRet )
          {
        	  long nLength = pdfFile.length() - 4096;
              if (nLength < 0)
                  nLength = 0;
          
              pdfFile.seek(nLength);
              VeryPDF_printf("ReadOptionsFromFile: seek to: " + nLength);
          }
          
          // When head options were found there is no seek, so this loop scans the whole rest of
          // the file from where the head scan stopped.
          line = pdfFile.readLine(); 
          while(line != null)
          {       	
        	VeryPDF_printf("ReadOptionsFromFile: 2222222, line=" + line);
            
        	if( !line.startsWith("%VeryPDFDRM_") )
        	{
        		line = pdfFile.readLine(); 
          		continue;
        	}
          	
        	VeryPDF_printf("[End] ReadOptionsFromFile: " + line);

        	LoadOptionsFromString(line);
        	line = pdfFile.readLine(); 
        	bRet = true;
          }  
          
          VeryPDF_printf("ReadOptionsFromFile: Read file OK");
           
      }
      catch (FileNotFoundException fe) 
      {  
    	  System.out.println("[ERROR][FileNotFoundException] ReadOptionsFromFile");
      } 
      catch (IOException e) 
      {  
    	  System.out.println("[ERROR][IOException] ReadOptionsFromFile");
      }
      
      VeryPDF_printf("[Exit] ReadOptionsFromFile from " + strFileName + " file, bRet=" + bRet);
      
      return bRet;
  }  

  /**
   * Reader-based version of ReadOptionsFromFile with the same head-then-tail search, decoding
   * lines as UTF-8.
   */
  public static boolean ReadOptionsFromFile4(String strFileName)
  {
	  boolean bRet = false;
  	
  	  VeryPDF_printf("[Enter] ReadOptionsFromFile from " + strFileName + " file.");
	  
      try (FileInputStream fin = new FileInputStream(strFileName))
      {
          BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF8"));

          VeryPDF_printf("ReadOptionsFromFile: 111111111");
          
          // The size is taken before any reading, because the buffered reader will already have
          // consumed an unknown amount of the stream.
          long nLength = fin.getChannel().size();
          VeryPDF_printf("ReadOptionsFromFile: 111111112, FileLength=" + nLength);  
          
          String line = br.readLine();
          while(line != null)
          {       	
        	VeryPDF_printf("ReadOptionsFromFile: 111111113, line=" + line);

        	if( !line.startsWith("%") )
        	  break;
        	  
        	if( !line.startsWith("%VeryPDFDRM_") )
          	{
        		line = br.readLine();
        		continue;
          	}

        	VeryPDF_printf("[Begin] ReadOptionsFromFile: " + line);
            
        	LoadOptionsFromString(line);
        	line = br.readLine(); 
        	bRet = true;
          }
          
          VeryPDF_printf("ReadOptionsFromFile: bRet=" + bRet);
          
          if( !bRet )
          {
        	  nLength -= 4096;
              if (nLength < 0)
                  nLength = 0;
          
              fin.getChannel().position(nLength);
              // A new reader is needed after moving the channel, because the old one may still
              // hold bytes buffered from the head.
              br = new BufferedReader(new InputStreamReader(fin, "UTF8"));
              
              VeryPDF_printf("ReadOptionsFromFile: nLength=" + nLength);
          }
          
          line = br.readLine(); 
          while(line != null)
          {       	
        	VeryPDF_printf("ReadOptionsFromFile: 2222222, line=" + line);
          
        	if( !line.startsWith("%VeryPDFDRM_") )
        	{
        		line = br.readLine(); 
          		continue;
        	}
          	
        	VeryPDF_printf("[End] ReadOptionsFromFile: " + line);
        	
        	LoadOptionsFromString(line);
        	line = br.readLine(); 
        	bRet = true;
          }  
          
          VeryPDF_printf("ReadOptionsFromFile: Read file OK");
          
          br.close();
          
      }
      catch (FileNotFoundException fe) 
      {  
    	  System.out.println("[ERROR][FileNotFoundException] ReadOptionsFromFile");
      } 
      catch (IOException e) 
      {  
    	  System.out.println("[ERROR][IOException] ReadOptionsFromFile");
      }
      
      VeryPDF_printf("[Exit] ReadOptionsFromFile from " + strFileName + " file.");
      
      return bRet;
  }  
    
  /**
   * Stream form of ReadOptionsFromFile2: applies the leading "%" lines and returns true when the
   * stream was read, or false for a null stream or a read error. The reader is not closed, so the
   * stream stays owned by the caller.
   */
  public static boolean ReadOptionsFromFile3(InputStream inputStream) 
  {
	  boolean result = false;
	  
      if (inputStream == null) 
      {
    	    return result;
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
          
          
      try 
      {
    	  String str = reader.readLine();
    	  
          while ((str != null) && str.startsWith("%"))
          {
        	  LoadOptionsFromString(str);
        	  str = reader.readLine();
          }        

          return true;
      } 
      catch (IOException e) 
      {
    	  e.printStackTrace();
      }
      
      return result;
  }     
  
  /**
   * Thin alias for the two-argument MessageBox, blocking in the same way.
   */
  public static void infoBox(String infoMessage, String titleBar) 
  {  
	  MessageBox(infoMessage, titleBar);
  }     
  
  /**
   * True when FileID starts with the online marker that LoadOptionsFromString puts in front; such
   * files skip the local login dialog and the offline policy messages.
   */
  public static boolean IsVeryPDFOnlineFile()
  {
      if( gPDFDRMData.FileID.length() > 0 && gPDFDRMData.FileID.indexOf("VERYPDF:") == 0  )
      {
    	  return true;
      }
      
      return false;
  }  
  
  /**
   * Any non-empty FileID marks the document as protected, so online-marked files pass this test
   * too; the callers test IsVeryPDFOnlineFile first.
   */
  public static boolean IsVPDFFile()
  {
      if( gPDFDRMData.FileID.length() > 0  )
      {
    	  return true;
      }
      
      return false;
  }

  /**
   * Shows the document's message box only for protected files in offline mode, and only when both
   * title and description are non-empty; in online mode the messages come from ReadPoliciesFromWeb
   * instead.
   */
  public static void ExecutePolicies()
  {
      if (IsVeryPDFOnlineFile())
          return;

      if (!IsVPDFFile())
          return;

      if (gPDFDRMData.IsNeedInternet)
          return;

      if (gPDFDRMData.TitleOfMessage.length() > 0 && gPDFDRMData.DescriptionOfMessage.length() > 0)
      {
          infoBox(gPDFDRMData.DescriptionOfMessage, gPDFDRMData.TitleOfMessage);
      }
  }
  
  /**
   * Returns a new array of the same component type with min(old, new) leading elements copied.
   * Growing an int[3] to length 5 keeps the three values and adds two zeros; shrinking it to 2
   * drops the last value. A non-array argument throws IllegalArgumentException.
   */
  private static Object resizeArray (Object oldArray, int newSize) 
  {
      int oldSize = java.lang.reflect.Array.getLength(oldArray);
      Class elementType = oldArray.getClass ().getComponentType ();
      Object newArray = java.lang.reflect.Array.newInstance(elementType, newSize);
      int preserveLength = Math.min(oldSize, newSize);
      
      if (preserveLength > 0)
    	  System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
      return newArray; 
  }
  
  /**
   * Form-encodes the text as UTF-8, so a space becomes "+"; if UTF-8 is unsupported, the input is
   * returned unchanged.
   */
  public static String MyURLEncode(String strURL)
  {
      try 
      {
    	  strURL = URLEncoder.encode(strURL , "UTF-8");
      } 
      catch (UnsupportedEncodingException e) 
      {
          VeryPDF_printf("MyURLEncode: Error encoding parameter:" + e.getMessage());
      }
      
      return strURL;
  }
  
  /**
   * Fetches a URL through URLConnection and returns the body as lines, each ending in "\n". Any
   * IOException, including one raised for an HTTP error status, gives "", and a malformed URL also
   * returns "".
   */
  public static String WebPageToString2(String strURL)
  {
	  String strHttpResponse = "";
	  String inputLine;
	  
      try 
      {
    	  URL targetUrl = new URL(strURL);
    	  URLConnection conn = targetUrl.openConnection();
    	  
    	  try
  	      {
    		  conn.setUseCaches(false);
    		  conn.setDoInput(true);
    		  conn.setDoOutput(true);  

    		  BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

  	          while ((inputLine = in .readLine()) != null) 
              {
  		          strHttpResponse += inputLine;
  	              strHttpResponse += "\n";
  	          }
  	          in.close();
  	          System.out.println("HELLO");
  	      } 
  	      finally 
  	      {
  	          System.out.println("Failed to read web contents.");
  	      }		    	  
      } 
      catch (MalformedURLException e) 
      {
        e.printStackTrace();
      } 
      catch (IOException e) 
      {
        e.printStackTrace();
        System.out.println("Unavailable: " + e.getMessage());
        strHttpResponse = "";
      }

      return strHttpResponse;
  }
  
  /**
   * Alternate fetch through the Apache client. BasicResponseHandler throws for status codes of 300
   * and above, and that, like any other failure, is caught and gives "".
   */
  public static String WebPageToString(String strURL) 
  {
	  String response_str = "";
      
      try 
      {
    	  HttpClient client = new DefaultHttpClient();
          HttpGet request = new HttpGet(strURL);
          ResponseHandler < String > responseHandler = new BasicResponseHandler();
          response_str = client.execute(request, responseHandler);
      } 
      catch (Exception e) 
      {
          System.out.println("Some error occured.");
      }
      
      return response_str;
  }  
  
  /**
   * Returns the default time zone's current offset from UTC in whole hours, as text with its sign;
   * daylight saving counts, because the offset is taken at the current instant.
   */
  public static String getCurrentTimezoneOffset() 
  {

      TimeZone tz = TimeZone.getDefault();  
      Calendar cal = GregorianCalendar.getInstance(tz);
      int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

      // Whole hours only, e.g. -330 minutes gives "-5"
      String offset = String.format("%d",  Math.abs(offsetInMillis / 3600000));
      // The sign is added separately because the hours come from the absolute value, so an offset
      // of -30 minutes gives "-0".
      offset =  (offsetInMillis >= 0 ? "" : "-") + offset;

      return offset;
  }  
    
  /**
   * Calls one of four server actions (open, print, close, get password) and loads the JSON reply
   * into gPDFDRMData through ParseJson. It needs a non-empty LoginName, SerialNo and FileID, and
   * LoginPwd for every action except GetDocumentPassword. Errors and messages from the reply are
   * shown in blocking boxes. A network or parse failure shows an error box and returns false;
   * otherwise the result is true only when ErrorCode ends up 0.
   */
  public static boolean ReadPoliciesFromWeb(String strCode)
  {
      if (strCode.length() == 0)
          return false;

      if (gPDFDRMData.LoginName.length() == 0)
      {
          return false;
      }

      if (gPDFDRMData.SerialNo.length() == 0)
          return false;

      if (gPDFDRMData.FileID.length() == 0)
          return false;

      VeryPDF_printf("ReadPoliciesFromWeb, strCode=" + strCode);  
      
      // The message fields are cleared so that only text from this reply is shown, not text left
      // over from the file or an earlier call.
      gPDFDRMData.TitleOfMessage = "";
      gPDFDRMData.DescriptionOfMessage = "";
      gPDFDRMData.TitleOfError = "";
      gPDFDRMData.DescriptionOfError = "";
      String strTimeZone = getCurrentTimezoneOffset();
      // The "drm.server" system property overrides the default host for either server.
      String strHost = System.getProperty("drm.server", "http://203.0.113.10");

      String strOpenDocumentURL = "/prg/vPDF/sp_OpenDocument.asp";
      String strPrintDocumentURL = "/prg/vPDF/sp_PrintDocument.asp";
      String strCloseDocumentURL = "/prg/vPDF/sp_CloseDocument.asp";
      String strGetDocumentPasswordURL = "/prg/vPDF/sp_GetDocumentPassword.asp";

      // The Server option read from the file switches both the host default and the endpoint
      // paths.
      if (gPDFDRMData.OnlineServer.compareToIgnoreCase("VeryPDF") == 0)
      {
          strHost = System.getProperty("drm.server", "http://drm-online.example");
          strOpenDocumentURL = "/app/pdfdrm/OpenDocument.php";
          strPrintDocumentURL = "/app/pdfdrm/PrintDocument.php";
          strCloseDocumentURL = "/app/pdfdrm/CloseDocument.php";
          strGetDocumentPasswordURL = "/app/pdfdrm/GetDocumentPassword.php";
      }

      String strURL = new String();

      if (strCode == "OpenDocument")
      {
          if (gPDFDRMData.LoginPwd.length() == 0)
              return false;

          // The t parameter is a random value from 0 to 99 that varies the URL between calls; utc
          // carries the whole-hour offset and is sent only with the open action.
          strURL = strHost + strOpenDocumentURL + "?SN=" + gPDFDRMData.SerialNo + "&FI=" + gPDFDRMData.FileID
              + "&LI=" + MyURLEncode(gPDFDRMData.LoginName)
              + "&PW=" + MyURLEncode(gPDFDRMData.LoginPwd) + "&t=" + (int)(Math.random() * 100) + "&utc=" + strTimeZone;             
      }
      else if (strCode == "PrintDocument")
      {
          if (gPDFDRMData.LoginPwd.length() == 0)
              return false;

          strURL = strHost + strPrintDocumentURL + "?SN=" + gPDFDRMData.SerialNo + "&FI=" + gPDFDRMData.FileID
              + "&LI=" + MyURLEncode(gPDFDRMData.LoginName)
              + "&PW=" + MyURLEncode(gPDFDRMData.LoginPwd) + "&t=" + (int)(Math.random() * 100);
      }
      else if (strCode == "CloseDocument")
      {
          if (gPDFDRMData.LoginPwd.length() == 0)
              return false;

          strURL = strHost + strCloseDocumentURL + "?SN=" + gPDFDRMData.SerialNo + "&FI=" + gPDFDRMData.FileID
              + "&LI=" + MyURLEncode(gPDFDRMData.LoginName)
              + "&PW=" + MyURLEncode(gPDFDRMData.LoginPwd) + "&t=" + (int)(Math.random() * 100);
      }
      else if (strCode == "GetDocumentPassword")
      {
          // This action comes from the forgot-password button, which sets only LoginName, so no
          // password is sent.
          strURL = strHost + strGetDocumentPasswordURL + "?SN=" + gPDFDRMData.SerialNo + "&FI=" + gPDFDRMData.FileID
              + "&LI=" + MyURLEncode(gPDFDRMData.LoginName)
              + "&t=" + (int)(Math.random() * 100);
      }
    
      // The regex replaces the PW value up to the next "&", so the password never reaches the log.
      VeryPDF_printf("URL:\n" + strURL.replaceAll("&PW=[^&]*", "&PW=***"));
      // When no branch built a URL, strURL is empty, the fetch returns "", and the error path
      // below runs.
      String strHttpResponse = WebPageToString2(strURL);
      if (strHttpResponse.length() <= 0)
      {
          MessageBox("[Error] Failed to connect to server or get information from server.");
          return false;
      }
      VeryPDF_printf("HttpResponse:\n" + strHttpResponse);    
      if( ParseJson(strHttpResponse) == false )
      {
          MessageBox("[Error] Failed to parse JSON response object.");
          return false;
      }

      VeryPDF_printf("[OK] ParseJson finished...");

      // One reply can show both an error box and a message box; the message box appears only on
      // success.
      if ((gPDFDRMData.TitleOfError.length() > 0 && gPDFDRMData.DescriptionOfError.length() > 0))
      {
          infoBox(gPDFDRMData.DescriptionOfError, gPDFDRMData.TitleOfError);
      }

      if (gPDFDRMData.ErrorCode == 0
          && (gPDFDRMData.TitleOfMessage.length() > 0 && gPDFDRMData.DescriptionOfMessage.length() > 0))
      {
          infoBox(gPDFDRMData.DescriptionOfMessage, gPDFDRMData.TitleOfMessage);
      }

      if (gPDFDRMData.ErrorCode == 0)
          return true;

      return false;
  }  
  
  /**
   * Returns the print restriction set by the most recently parsed options or server reply.
   */
  public static int VeryPDF_IsCurrentFileDenyPrint()
  {
      return gPDFDRMData.DenyPrint; 
  }
	
  public static int VeryPDF_IsCurrentFileDenyClipCopy()
  {
      return gPDFDRMData.DenyClipCopy; 
  }
  
  /**
   * In online mode, asks the server for permission to print; offline documents are always
   * printable here, and DenyPrint is left to the caller.
   */
  public static boolean VeryPDF_SendMessage_IsFilePrintAble()
  {
      if (gPDFDRMData.IsNeedInternet == false)
      {
          VeryPDF_printf("[OK] VeryPDF_SendMessage_IsFilePrintAble return true at Offline mode...");
          return true;
      }

      return ReadPoliciesFromWeb("PrintDocument");
  }
   
  /**
   * In online mode, reports the close to the server; offline, it does nothing and returns true.
   */
  public static boolean VeryPDF_SendMessage_FileClose()
  {
      if (gPDFDRMData.IsNeedInternet == false)
      {
          VeryPDF_printf("[OK] VeryPDF_SendMessage_FileClose return true at Offline mode...");
          return true;
      }

      return ReadPoliciesFromWeb("CloseDocument");
  } 
  
  /**
   * False when all five logon IDs are empty or all five passwords are empty; one filled ID and one
   * filled password in different slots still count as valid.
   */
  public static boolean IsContainValidLoginInfo()
  {
	      if ((gPDFDRMData.LogonID_01.length() == 0 
	    		  && gPDFDRMData.LogonID_02.length() == 0
	    		  && gPDFDRMData.LogonID_03.length() == 0 
	    		  && gPDFDRMData.LogonID_04.length() == 0 
	    		  && gPDFDRMData.LogonID_05.length() == 0)
	         || (gPDFDRMData.Password_01.length() == 0 
	              && gPDFDRMData.Password_02.length() == 0 
	              && gPDFDRMData.Password_03.length() == 0
	              && gPDFDRMData.Password_04.length() == 0 
	              && gPDFDRMData.Password_05.length() == 0))
	      {
	          return false;
	      }
	
	      return true;
  }  
  
  /**
   * The login dialog is shown for protected documents without the online marker that are either in
   * online mode or hold at least some local credentials.
   */
  public static boolean ShouldShowLoginDialog()
  {
      if (IsVeryPDFOnlineFile())
          return false;

      if (!IsVPDFFile())
          return false;

      if (gPDFDRMData.IsNeedInternet)
          return true;

      if (IsContainValidLoginInfo())
          return true;

      return false;
  }  
  
  /**
   * Returns the MD5 digest of the text's default-charset bytes as 32 lower-case hex digits, or ""
   * when MD5 is unavailable.
   */
  public static String MD5(String input)
  {
      try 
      {
    	  MessageDigest md = MessageDigest.getInstance("MD5");
          byte[] array = md.digest(input.getBytes());
          StringBuffer sb = new StringBuffer();
          
          for (int i = 0; i < array.length; ++i) 
          {
              // OR-ing in 0x100 forces three hex digits so the substring keeps any leading zero:
              // the byte 0x0A becomes "10a" and then "0a".
              sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
          }
          
          return sb.toString();
      } 
      catch (NoSuchAlgorithmException e) 
      {
          VeryPDF_printf("[ERROR] MD5...");
      }
      
      return "";
  } 
  
  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
  /**
   * Hex-encodes the string's bytes in the named charset, in upper case. A null input throws
   * NullPointerException and an unknown charset throws UnsupportedEncodingException.
   */
  public static String hexadecimal(String input, String charsetName) throws UnsupportedEncodingException {
    if (input == null) {
       throw new NullPointerException();
    }
    
    return asHex(input.getBytes(charsetName));
  }

  /**
   * Splits each byte into its high and low four bits, so 0x3C gives "3C"; masking before the
   * unsigned shift keeps negative bytes in range.
   */
  public static String asHex(byte[] buf) 
  {
     char[] chars = new char[2 * buf.length];
     
     for (int i = 0; i < buf.length; ++i) 
     {
        chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
        chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
     }
     
     return new String(chars);
  }
  
  /**
   * Stores the entered credentials, then validates them online when online mode is on, falling
   * back to the local MD5 slots when that fails or when the document is offline. The strings are
   * hashed exactly as passed; from the login dialog they are the hex form of the UTF-8 text, so
   * the stored hashes must be of that form. An empty name or password returns false before any
   * state changes.
   */
  public static boolean CheckLoginPassword(String strUserName, String strPassword)
  {
      boolean bRet = false;
      if (strUserName.length() == 0)
          return false;

      if (strPassword.length() == 0)
          return false;

      gPDFDRMData.LoginName = strUserName;
      gPDFDRMData.LoginPwd = strPassword;

      if ( gPDFDRMData.IsNeedInternet )
      {
          VeryPDF_printf("Try to validate username/password from internet: " + strUserName);
          bRet = ReadPoliciesFromWeb("OpenDocument");
          
          if( bRet )
          {
           	  return true;                 	  
          }          
      }

      if (IsContainValidLoginInfo() )
      {
          VeryPDF_printf("ContainValidLoginInfo OK...");
          String strMD5UserName = MD5(strUserName);
          String strMD5Password = MD5(strPassword);

          VeryPDF_printf("strMD5UserName=" + strMD5UserName);
          
          // Slots are compared ignoring case, and an empty slot cannot equal a 32-character hash.
          if (strMD5UserName.compareToIgnoreCase(gPDFDRMData.LogonID_01) == 0
              && strMD5Password.compareToIgnoreCase(gPDFDRMData.Password_01) == 0)
          {
              return true;
          }
          
          if (strMD5UserName.compareToIgnoreCase(gPDFDRMData.LogonID_02) == 0
              && strMD5Password.compareToIgnoreCase(gPDFDRMData.Password_02) == 0)
          {
              return true;
          }
          
          if (strMD5UserName.compareToIgnoreCase(gPDFDRMData.LogonID_03) == 0
              && strMD5Password.compareToIgnoreCase(gPDFDRMData.Password_03) == 0)
          {
              return true;
          }
          
          if (strMD5UserName.compareToIgnoreCase(gPDFDRMData.LogonID_04) == 0
              && strMD5Password.compareToIgnoreCase(gPDFDRMData.Password_04) == 0)
          {
              return true;
          }
          
          if (strMD5UserName.compareToIgnoreCase(gPDFDRMData.LogonID_05) == 0
              && strMD5Password.compareToIgnoreCase(gPDFDRMData.Password_05) == 0)
          {
              return true;
          }
      }

      return false;
  }  
  
  /**
   * Runs the login loop for up to SetInvalidPWCount attempts. Returns true on success or when no
   * login is needed, and false when the user quits or the limit is reached, in which case the
   * activity is finished. The do-while always allows at least one attempt, even when the limit is
   * zero or negative.
   */
  public static boolean MainShowLoginDialog()
  {
      if (!ShouldShowLoginDialog())
          return true;           

      int nEnterPwdCount = 0;
      VeryPDF_printf("SetInvalidPWCount=" + gPDFDRMData.SetInvalidPWCount);
      do
      {
          int nRet = UI_ShowLoginDialog1();
          if (nRet == 8889) // Quit application
          {
              return false;
          }

          if (nRet == 1)
          {
              return true;
          }

          VeryPDF_printf("Wrong username or password: " + nEnterPwdCount + " of " + gPDFDRMData.SetInvalidPWCount + " times.");

          // In online mode with CloseApplication set to 1, a single wrong login closes the
          // document.
          if (gPDFDRMData.IsNeedInternet && gPDFDRMData.CloseApplication == 1)
          {
              ExitProcess();
              return false;
          }

          if (!gPDFDRMData.IsNeedInternet)
          {
              infoBox("Wrong username or password, please try again.", "PDF Reader");
          }

      } while (++nEnterPwdCount < gPDFDRMData.SetInvalidPWCount);

      // Leaving the loop without success always means the counter reached the limit: with a limit
      // of 3, the third failure raises it to 3, the loop ends, and this branch runs.
      if (nEnterPwdCount >= gPDFDRMData.SetInvalidPWCount)
      {
          infoBox("Failed to open this document.", "PDF Reader");
          ExitProcess();
          return false;
      }

      return true;
  }
  
  /**
   * Finishes the main activity; callers still return their own failure value afterwards.
   */
  public static void ExitProcess()
  {
  	 mainActivity.finish();
  }
  
  /**
   * Hex-encodes the UTF-8 bytes in upper case, so "ab" becomes "6162"; on failure the text is
   * returned unchanged.
   */
  public static String ConvertAnsiToUTF8AndHex(String strText)
  {
      try 
      {
    	  strText = hexadecimal(strText, "UTF-8");
      } 
      catch (UnsupportedEncodingException e) 
      {
          VeryPDF_printf("ConvertAnsiToUTF8AndHex error: " + strText);
      }
      
      return strText;
  }
  
  /**
   * Shows the dialog again for as long as it returns 8888 (exit declined, or forgot-password
   * handled), then maps the outcome to 1 for success, 8889 for quit and 0 for a rejected login.
   */
  public static int UI_ShowLoginDialog1()
  {
      int nRet = 0;

      do
      {
          nRet = UI_ShowLoginDialog2();
          if (nRet == 8889)
          {
              return 8889;
          }
      } while (nRet == 8888);

      if( nRet == 1 )
    	  return 1;

      return 0;
  }    
  
   /**
    * Shows the login dialog and blocks in Waiting until a button ends the nested loop, then acts
    * on which button was used. It returns 8889 when the user confirmed quitting, 8888 to show the
    * dialog again, 1 when CheckLoginPassword accepts the entry, and 0 when it rejects it.
    */
   public static int UI_ShowLoginDialog2()
   {
  	   // Touches and Back are consumed, so the only way out of the dialog is one of its three
  	   // buttons.
  	   final Dialog login = new Dialog(mainActivity){
  		  @Override
  		  public boolean onTouchEvent(MotionEvent event) {
  			  return false;
  		  }
  		  
  	      @Override
  	      public void onBackPressed() 
  	      {

  	      }
  	   }; 

  	   login.setContentView(R.layout.login_dialog);

  	   login.setTitle("Login");   

  	   // Both flags are reset before each showing, so a press from a previous showing cannot steer
  	   // this one.
  	   gPDFDRMData.bIsForgotPasswordClicked = false;
  	   gPDFDRMData.bIsCancelButtonClicked = false;

  	   // set the custom dialog components - text, image and button
  	   Button btnLogin = login.findViewById(R.id.btnLogin);
  	   Button btnCancel = login.findViewById(R.id.btnCancel);
  	   Button btnForgotPassword = login.findViewById(R.id.btnForgetPassword);
  	   final EditText txtUsername = login.findViewById(R.id.txtUsername);
  	   final EditText txtPassword = login.findViewById(R.id.txtPassword);
  	   
  	   // The fields are refilled with the last raw text entered, so a retry does not start blank.
  	   txtUsername.setText(gPDFDRMData.OldLoginName);
  	   txtPassword.setText(gPDFDRMData.OldLoginPwd);

  	   // if button is clicked, close the custom dialog
  	   btnLogin.setOnClickListener(new View.OnClickListener() {
  		   @Override
  		   public void onClick(View v) {
  			   if(txtUsername.getText().toString().trim().length() > 0 && txtPassword.getText().toString().trim().length() > 0 ) 
  			   {
  				   // The raw trimmed text is kept for refilling the dialog, while the hex-encoded
  				   // UTF-8 form is what CheckLoginPassword and the web calls use.
  				   gPDFDRMData.OldLoginName = txtUsername.getText().toString().trim();
  				   gPDFDRMData.OldLoginPwd = txtPassword.getText().toString().trim();
  				   
  				   gPDFDRMData.LoginName = ConvertAnsiToUTF8AndHex(txtUsername.getText().toString().trim());
  				   gPDFDRMData.LoginPwd = ConvertAnsiToUTF8AndHex(txtPassword.getText().toString().trim());
  				   login.dismiss();
  				   Looper.myLooper().quit();
  			   } 
  			   else
  			   {
  				   Toast.makeText(mainActivity, "Please enter Username and Password", Toast.LENGTH_LONG).show();
  			   }
  		   }
  	   });

  	   btnCancel.setOnClickListener(new View.OnClickListener() {
  		   @Override
  		   public void onClick(View v) {
  			   
  			   // Cancel saves the entered text for the next showing but clears the credentials.
  			   gPDFDRMData.OldLoginName = txtUsername.getText().toString().trim();
  			   gPDFDRMData.OldLoginPwd = txtPassword.getText().toString().trim();
  			   
  			   gPDFDRMData.bIsCancelButtonClicked = true;
  			   gPDFDRMData.LoginName = "";
  			   gPDFDRMData.LoginPwd = "";  			   
  		       login.dismiss();
  		       Looper.myLooper().quit();  	  		       
  		   }
  	   });  
  	   
  	   btnForgotPassword.setOnClickListener(new View.OnClickListener() {
  		   @Override
  		   public void onClick(View v) {
  			   
  			   
  			   if(txtUsername.getText().toString().trim().length() > 0) 
  			   {
  				 gPDFDRMData.OldLoginName = txtUsername.getText().toString().trim();
   				 gPDFDRMData.OldLoginPwd = txtPassword.getText().toString().trim();	  				 
	  			 gPDFDRMData.LoginName = ConvertAnsiToUTF8AndHex(txtUsername.getText().toString().trim());
			  	 gPDFDRMData.bIsForgotPasswordClicked = true;
	  		     login.dismiss();
	  		     Looper.myLooper().quit();    
			   }
  			   else
  			   {
  				   Toast.makeText(mainActivity, "Please enter Username and try again.", Toast.LENGTH_LONG).show();
  			   }

  		   }
  	   });  	   
  	   
  	   login.setCanceledOnTouchOutside(false);
  	   login.show();
  	   Waiting();
  	   
       if( gPDFDRMData.bIsCancelButtonClicked )
       {
           // Declining the exit question returns 8888, which makes UI_ShowLoginDialog1 show the
           // dialog again.
           boolean bResult = MessageBoxYesNo("Are you sure to exit application?");
           if (bResult)
           {
               ExitProcess();
               return 8889;
           }

           return 8888;
       }

       if( gPDFDRMData.bIsForgotPasswordClicked )
       {
           // The server reply is shown through the usual boxes, and the dialog reappears whatever
           // the result.
           ReadPoliciesFromWeb("GetDocumentPassword");
           return 8888;
       }

       VeryPDF_printf("userNameValue=" + gPDFDRMData.LoginName);
       boolean bRet = CheckLoginPassword(gPDFDRMData.LoginName, gPDFDRMData.LoginPwd);
       if (!bRet)
       {
           return 0;
       }
  	   
       return 1;
   }
   
   /**
    * Entry point for opening a document: it resets shared state, parses options only for .pdf and
    * .vpdf names, then runs the login and policy steps. Returns true only when options were found
    * and the login succeeded. A file without options, any other extension, or a failed login gives
    * false, and a failed login also clears the open password.
    */
   public static boolean DumpInfoFromFile(String strFileName, InputStream inputStream)
   {
	   boolean result = false;
	   
	   
	   // Allows every operation on the calling thread, network access included, because the web
	   // checks run synchronously from here.
	   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	   StrictMode.setThreadPolicy(policy);
	    
	   // A fresh record and an empty password ensure nothing from a previously opened document
	   // applies to this one.
	   gPDFDRMData = new VeryPDFDRMData();
	   strOpenPassword = "";
	   
       String strExt = getExtension(strFileName); 
       strExt = strExt.toLowerCase();
       
       VeryPDF_printf("DumpInfoFromFile: " + strFileName + ", Ext:" + strExt);
       
       if( strExt.endsWith(".pdf") || strExt.endsWith(".vpdf") )
       {
           VeryPDF_printf("DumpInfoFromFile: We will parse " + strFileName + " file.");
           
           if( ReadOptionsFromFile(strFileName, inputStream) )
           {
               if (!MainShowLoginDialog())
        	   {
                   strOpenPassword = "";
        	   }
               else
               {
                   // The user defined password determines via the login dialog. 
                   ExecutePolicies(); 
                  
                   result = true;
               }
           }       
       }
       
	   return result;
   }
     
}
