/*
 * Acceptance reply whose ERROR code getStatus maps to a localized message.
 */
package dranodor.taxiwifi.network.commands;

import android.content.Context;

import dranodor.taxiwifi.R;

public class RegisterByCodeAcceptResponse extends CtMessage
{
	private static final long serialVersionUID = -7338605004402750760L;
	public int ERROR;
	
	/**
	 * Switches on the ERROR argument, not the field, so callers must pass the code; 0, 1 and 3
	 * have their own texts, and everything else gets reg_confirm_by_code_ec_xx without the number.
	 */
	public String getStatus(Context context, int ERROR)
	{
		String errorRetCode;
		
		switch (ERROR)
		{
			case 0:
				errorRetCode = context.getString(R.string.reg_confirm_by_code_ec_00);
				break;
			case 1:
				errorRetCode = context.getString(R.string.reg_confirm_by_code_ec_01);
				break;
			case 3:
				errorRetCode = context.getString(R.string.reg_confirm_by_code_ec_03);
				break;
			default:
				errorRetCode = context.getString(R.string.reg_confirm_by_code_ec_xx);
				break;
		}

		return errorRetCode;
	}
}
