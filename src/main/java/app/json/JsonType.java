/*
 * Kinds of JsonValue; nil is JSON null, undefined is an unset value.
 */
package app.json;

public enum JsonType
{
	object,
	array,
	number,
	string,
	bool,
	nil,
	undefined	
}
