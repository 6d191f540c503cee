package app.json;

import app.download.ActionException;

/**
 * action carries the error code, such as "wrongType" or "keyNotFound", which ApiRequest reports as
 * stat.
 */
public class JsonValueException extends ActionException
{
	public JsonValueException(String action, String detail)
	{
		super(action, detail);
	}
	
	public JsonValueException(String action, Exception e)
	{
		super(action, e);
	}
}
