package app.json;

import app.download.ActionException;

/**
 * The code is the error code, such as "wrongType" or "keyNotFound", which ApiRequest reports as
 * stat.
 */
public class JsonValueException extends ActionException
{
	public JsonValueException(String code, String detail)
	{
		super(code, detail);
	}
	
	public JsonValueException(String code, Exception e)
	{
		super(code, e);
	}
}
