/*
 * Serializable base of the request and response messages; request constructors set CMD, and IMEI
 * is never set here.
 */
package dranodor.taxiwifi.network.commands;

import java.io.Serializable;

@SuppressWarnings("unused")
public class CtMessage implements Serializable
{
	private static final long serialVersionUID = 2899910764497449970L;
	public int    CMD;
	public String IMEI;
}
