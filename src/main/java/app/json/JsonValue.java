/*
 * Tagged wrapper around org.json data: type says how to read value, which is a JSONObject, a
 * JSONArray, a boxed number, a String, a Boolean or null. JsonMapper builds trees with the typed
 * constructors, put and append. Readers use getValue and the get and opt helpers, each of which
 * checks the tag through Preconditions before casting and reports a mismatch as wrongType.
 */
package app.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.Preconditions;

public class JsonValue
{
	/**
	 * Both fields are public and can be changed directly, so callers must keep the tag and the
	 * payload consistent for the casts below.
	 */
	public JsonType type;
	public Object value;
	
	public JsonValue(JsonType type)
	{
		// Containers start empty and number starts at Integer 0; bool, nil and undefined keep a
		// null value.
		Object value = null;
		switch (type)
		{
		case object:
			value = new JSONObject();
			break;

		case array:
			value = new JSONArray();
			break;

		case number:
			value = 0;
			break;

		case string:
			value = "";
			break;

		default:
			break;
		}
		this.type = type;
		this.value = value;
	}
	
	public JsonValue()
	{
		this.type = JsonType.undefined;
		this.value = null;
	}
	
	/**
	 * Stores the pair unchecked; getValue uses it to wrap values already held by org.json.
	 */
	public JsonValue(JsonType type, Object value)
	{	
		this.type = type;
		this.value = value;	
	}
	
	public JsonValue(boolean value)
	{
		this.type = JsonType.bool;
		this.value = value;
	}
	
	public JsonValue(int value)
	{
		this.type = JsonType.number;
		this.value = value;
	}
	
	public JsonValue(long value)
	{
		this.type = JsonType.number;
		this.value = value;
	}
	
	public JsonValue(String value)
	{
		this.type = JsonType.string;
		this.value = value;
	}
	
	/**
	 * Any JsonValueException from getValue, such as wrongType or keyNotFound, falls back to the
	 * default, and so does a non-string value: on {"n":5}, optString("n", "x") gives "x".
	 */
	public String optString(String key, String defaultValue)
	{
		JsonValue v;
		try
		{
			v = getValue(key);
		}
		catch (JsonValueException e)
		{
			v = new JsonValue(defaultValue);
		}
		String result;
		if (v.type == JsonType.string)
		{
			result = (String) v.value;
		}
		else
		{
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Integer and Long both pass through Number.longValue. A failed lookup wraps the default as a
	 * number, so with default 0, {"n":5} gives 5 but {"n":"5"} gives 0.
	 */
	public long optLong(String key, int defaultValue)
	{
		JsonValue v;
		try
		{
			v = getValue(key);
		}
		catch (JsonValueException e)
		{
			v = new JsonValue(defaultValue);
		}
		long result;
		if (v.type == JsonType.number)
		{
			result = ((Number) v.value).longValue();
		}
		else
		{
			result = defaultValue;
		}
		return result;
	}
	
	public JsonValue getValue(String key) throws JsonValueException
	{
		Preconditions.checkJson(type == JsonType.object, "wrongType");
		JSONObject json = (JSONObject) value;
		Object subValue;
		try
		{
			// JSONObject.get throws JSONException for a missing key, which is reported as
			// keyNotFound.
			subValue = json.get(key);
			Preconditions.checkJson(subValue != null, "keyNotFound");
		}
		catch (JSONException e)
		{
			throw new JsonValueException("keyNotFound", e);
		}
		
		JsonValue result;
		if (subValue instanceof JSONObject)
		{
			result = new JsonValue(JsonType.object, subValue);
		}
		else if (subValue instanceof JSONArray)
		{
			result = new JsonValue(JsonType.array, subValue);
		}
		else if (subValue instanceof Integer)
		{
			result = new JsonValue(JsonType.number, (long)(Integer)subValue);
		}
		else if (subValue instanceof Long)
		{
			result = new JsonValue(JsonType.number, subValue);
		}
		else if (subValue instanceof String)
		{
			result = new JsonValue(JsonType.string, subValue);		
		}
		else if (subValue instanceof Boolean)
		{
			result = new JsonValue(JsonType.bool, subValue);	
		}
		else
		{
			throw new JsonValueException("notSupported", subValue.getClass().getName());	
		}

		return result;
	}	
	
	/**
	 * Only the payload is stored, not the wrapper, so the argument's type tag is lost; a nil
	 * argument passes null.
	 */
	public void put(String key, JsonValue value) throws JsonValueException
	{
		Preconditions.checkJson(type == JsonType.object, "wrongType");
		JSONObject json = (JSONObject) this.value;
		try
		{
			json.put(key, value.value);
		}
		catch (Exception e)
		{
			throw new JsonValueException("jsonError", e.getMessage());
		}
	}
	
	/**
	 * Appends the raw payload to the backing JSONArray; a nil argument appends null.
	 */
	public void append(JsonValue value) throws JsonValueException
	{
		Preconditions.checkJson(type == JsonType.array, "wrongType");
		JSONArray jsonArray = (JSONArray) this.value;
		try
		{
			jsonArray.put(value.value);
		}
		catch (Exception e)
		{
			throw new JsonValueException("jsonError", e.getMessage());
		}
	}
	
	public String getString(String key) throws JsonValueException
	{
		JsonValue value = getValue(key);
		Preconditions.checkJson(value.type == JsonType.string, "wrongType");
		return (String) value.value;
	}
	
	/**
	 * Strings print without quotes, so JsonValue("a") gives a, while object and array payloads
	 * print as JSON text.
	 */
	@Override
	public String toString()
	{
		String result = null;
		switch (type)
		{
			case array:
			case object:
			case number:
			case string:
			case bool:
				result = value.toString();
				break;
				
			case nil:
				result = "null";
				break;
				
			case undefined:
				result = "undefined";
				break;
		}
		
		return result;
	}
}
