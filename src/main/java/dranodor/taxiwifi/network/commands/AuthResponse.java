/*
 * Response to the auth request, carrying server fields, a company list and a fail code that
 * getFailStatus turns into a localized message.
 */
package dranodor.taxiwifi.network.commands;

import android.content.Context;

import dranodor.taxiwifi.R;

@SuppressWarnings("unused")
public class AuthResponse extends CtMessage
{
	private static final long serialVersionUID = 2122902775008930649L;
	public static final int EC_OK   = 0;
	public static final int EC_DTMF = 1;
	public static final int EC_FAIL = 2;

	public String DTMF;
	public String CVER;
	public String ANDROID_VER;
	public String APPLE_VER;
	public String MCC;
	public int    SSID;
	public int    AEC;
	public int    AEC_FAIL_CODE;

	/**
	 * Looks up AEC_FAIL_CODE in the context's string resources; codes 0 to 5 and 666 each have
	 * their own text.
	 */
	public String getFailStatus(Context context)
	{
		String errorRetCode;

		switch (AEC_FAIL_CODE)
		{
			case 0:
				errorRetCode = context.getString(R.string.aec_err_00);
				break;
			case 1:
				errorRetCode = context.getString(R.string.aec_err_01);
				break;
			case 2:
				errorRetCode = context.getString(R.string.aec_err_02);
				break;
			case 3:
				errorRetCode = context.getString(R.string.aec_err_03);
				break;
			case 4:
				errorRetCode = context.getString(R.string.aec_err_04);
				break;
			case 5:
				errorRetCode = context.getString(R.string.aec_err_05);
				break;	
			case 666:
				errorRetCode = context.getString(R.string.aec_err_666);
				break;
			default:
				// Unknown codes keep the number visible: a code of 42 yields "42 - " followed by
				// the aec_err_xx text.
				errorRetCode = this.AEC_FAIL_CODE + " - " + context.getString(R.string.aec_err_xx);
				break;
		}

		return errorRetCode;
	}
	public Cmps[]  CMPS;
}
