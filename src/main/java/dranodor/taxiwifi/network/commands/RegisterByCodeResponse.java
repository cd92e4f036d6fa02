/*
 * Registration reply whose ERROR code getStatus turns into a localized message.
 */
package dranodor.taxiwifi.network.commands;

import android.content.Context;

import dranodor.taxiwifi.R;

public class RegisterByCodeResponse extends CtMessage
{
	private static final long serialVersionUID = -6706991796555510525L;
	public int ERROR;

	/**
	 * Uses the ERROR argument, which shadows the field, so pass the code explicitly; codes 0 to 3
	 * map to their own strings.
	 */
	public String getStatus(Context context, int ERROR)
	{
		String errorRetCode;
		
		switch (ERROR)
		{
			case 0:
				errorRetCode = context.getString(R.string.reg_by_code_ec_00);
				break;
			case 1:
				errorRetCode = context.getString(R.string.reg_by_code_ec_01);
				break;
			case 2:
				errorRetCode = context.getString(R.string.reg_by_code_ec_02);
				break;
			case 3:
				errorRetCode = context.getString(R.string.reg_by_code_ec_03);
				break;
			default:
				// Unknown codes are prefixed, so 9 gives "9 - " plus the reg_by_code_ec_xx text.
				errorRetCode = ERROR + " - " + context.getString(R.string.reg_by_code_ec_xx);
				break;
		}

		return errorRetCode;
	}
}
