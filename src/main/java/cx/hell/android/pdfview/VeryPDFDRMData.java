/*
 * Mutable holder for one document's DRM options and for the login dialog's state. Every field is
 * public and starts empty or zero. A fresh instance therefore reads as an unprotected document:
 * the plain-document test expects FileID to stay empty when no option lines exist.
 */
package cx.hell.android.pdfview;

public class VeryPDFDRMData 
{
	// Options read from the document or from the DRM server
	public boolean IsNeedInternet = false;
	public String SerialNo = "";
	/**
	 * Holds decoded text: the tests write hex("DOC-1") into the file and expect DOC-1 here.
	 */
	public String FileID = "";
	public String FileName = "";
	/**
	 * The tests write Documents.fileKey("open-123") here and expect strOpenPassword to become
	 * open-123 after a right login.
	 */
	public String FileUKey = "";
	public String FileOKey = "";
	public String OnlineServer = "";
	public String LogonID_01 = "";
	public String Password_01 = "";
	public String LogonID_02 = "";
	public String Password_02 = "";
	public String LogonID_03 = "";
	public String Password_03 = "";
	public String LogonID_04 = "";
	public String Password_04 = "";
	public String LogonID_05 = "";
	public String Password_05 = "";
	public int ExpireAfterViews = 0;
	public int IsUseExpireAfterDate = 0;
	public int ExpireAfterDate = 0;
	public int ExpiryLimitTime = 0;
	public int ExpirePrintCount = 0;
	public int RemainOpenCount = 0;
	public int RemainPrintCount = 0;
	/**
	 * Integer options come from decimal option lines such as DenyPrint:1, not from hex.
	 */
	public int DenyPrint = 0;
	public int DenyClipCopy = 0;
	public int DenySave = 0;
	public int DenySaveAs = 0;
	public int SetIdleTime = 0;
	public int CloseAfterSeconds = 0;
	/**
	 * The tests expect a value of 2 to end the flow after the second wrong login, and a value of 0
	 * still to let a right first login through.
	 */
	public int SetInvalidPWCount = 3; // login tries allowed
	public int IsReceiveLogByEMail = 0;
	public String TitleOfMessage = "";
	public String DescriptionOfMessage = "";
	public String TitleOfError = "";
	public String DescriptionOfError = "";
	public String LimitDiskID = "";
	public String LimitIP = "";
	public String LimitUSBDriveID = "";
	public String SourceFile = "";
	public String TargetFile = "";
	public int ErrorCode = 0;
	/**
	 * Taken from the server's answer; the online test expects a value of 1 with a wrong login to
	 * finish the activity.
	 */
	public int CloseApplication = 0;

	// State of the login dialog
	public String LoginName = "";
	public String LoginPwd = "";
	public String OldLoginName = "";
	public String OldLoginPwd = "";
	/**
	 * Flags describing how the login dialog or a yes/no message box was left.
	 */
	public boolean bIsForgotPasswordClicked = false;
	public boolean bIsCancelButtonClicked = false;
	public boolean bReturnMessageBoxYesNo = false;
}
