/*
 * Turns Java objects into JsonValue trees by reflection. toJsonValue is the entry point: null
 * becomes nil, a String, Long, Integer or Boolean becomes a scalar, and anything else goes to
 * encode. encode picks a branch from the class and generic type: a JsonValue passes through,
 * parameterized maps and lists, arrays, JsonClass types, anonymous classes, or any other class.
 * Elements and values recurse through toJsonValue, and fields go through readField and
 * encodeField. Every failure is raised as JsonValueException.
 */
package app.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.common.Preconditions;

public class JsonMapper
{
	public static JsonValue encode(Class<?> c, Type t, Object object) throws JsonValueException
	{
		JsonValue result;
		// An existing JsonValue is returned as is, so ready-built trees can be nested inside maps,
		// lists and fields.
		if (c.equals(JsonValue.class))
		{
			result = (JsonValue) object;
		}
		else if (t instanceof ParameterizedType)
		{
			ParameterizedType parameterizedType = (ParameterizedType) t;
			Type rawType = parameterizedType.getRawType();
			
			if (Map.class.isAssignableFrom((Class<?>) rawType))
			{
				result = new JsonValue(JsonType.object);
				Type[] typeArguments = parameterizedType.getActualTypeArguments();
				// Keys must be String, long or int, unless erased, as in a map met as a list element or
				// map value. Keys become strings, so 7 becomes "7".
				Preconditions.checkJsonWithDetail(typeArguments.length == 2, "notSupported", c.getName());
				
				Preconditions.checkJsonWithDetail
				(
					typeArguments[0] instanceof TypeVariable ||
					typeArguments[0].equals(String.class) || 
					typeArguments[0].equals(Long.TYPE) ||
					typeArguments[0].equals(Long.class) ||
					typeArguments[0].equals(Integer.TYPE) ||
					typeArguments[0].equals(Integer.class),
					"keyNotSupported", 
					typeArguments[0].getClass().getName()
				);
				
				Map map = (Map) object;
				for (Object entry : map.entrySet())
				{
					Map.Entry kv = (Map.Entry) entry;
					// Each value is encoded by its own runtime class through toJsonValue, not by
					// the declared type argument; a null value becomes nil.
					JsonValue value = toJsonValue(kv.getValue());
					
					// String concatenation turns a null key into the string "null".
					String key = "" + kv.getKey();
					result.put(key, value);
				}
			}
			else if (List.class.isAssignableFrom((Class<?>) rawType))
			{
				// Elements are appended in iteration order, each encoded by its runtime class.
				result = new JsonValue(JsonType.array);
				List list = (List) object;
				for (Object value : list)
				{
					JsonValue jsonValue = toJsonValue(value);
					result.append(jsonValue);
				}
			}
			else
			{
				throw new JsonValueException("notSupported", c.getName());
			}
		}
		else if (c.isArray())
		{
			result = new JsonValue(JsonType.array);
			int len = Array.getLength(object);
			for (int i = 0; i < len; i ++)
			{
				Object value = Array.get(object, i);
				JsonValue jsonValue = toJsonValue(value);
				result.append(jsonValue);
			}
		}
		else if (c.isAnnotationPresent(JsonClass.class))
		{
			result = new JsonValue(JsonType.object);

			// Only fields declared on c itself are read, not inherited ones, even though JsonClass
			// itself is inherited by subclasses.
			Field[] fields = c.getDeclaredFields();
			for (Field field : fields)
			{
				boolean isSynthetic = field.isSynthetic();
				boolean isJsonField = field.isAnnotationPresent(JsonField.class);

				// Fields without JsonField are skipped. So are synthetic ones, such as an inner
				// class's reference to its enclosing instance.
				if (isSynthetic || !isJsonField) continue;

				field.setAccessible(true);
				Object value = readField(object, field);
				encodeField(result, field, value);
			}
		}
		else if (c.isAnonymousClass())
		{
			// Anonymous classes need no annotation: every declared non-synthetic field is written,
			// whatever its modifiers. Skipping synthetic fields drops the captured outer instance
			// and captured locals.
			result = new JsonValue(JsonType.object);

			Field[] fields = c.getDeclaredFields();
			for (Field field : fields)
			{
				boolean isSynthetic = field.isSynthetic();
				
				if (isSynthetic) continue;
				
				field.setAccessible(true);
				Object value = readField(object, field);
				encodeField(result, field, value);
			}			
		}
		else
		{
			result = new JsonValue(JsonType.object);

			Field[] fields = c.getDeclaredFields();
			for (Field field : fields)
			{
				boolean isSynthetic = field.isSynthetic();
				
				if (isSynthetic) continue;
				
				// A Field fresh from getDeclaredFields reports not accessible, so this branch
				// reads only public fields of member classes. For a top-level class without
				// JsonClass every field is skipped and the result is an empty object.
				if (!field.isAccessible())
				{
					boolean isPublic = Modifier.isPublic(field.getModifiers());
					if (!c.isMemberClass() || !isPublic)
					{
						continue;
					}
					field.setAccessible(true);
				}
				Object value = readField(object, field);
				encodeField(result, field, value);
			}		
		}
		return result;
	}
	
	public static JsonValue toJsonValue(Object object) throws JsonValueException
	{
		JsonValue result;
		if (object == null)
		{
			result = new JsonValue(JsonType.nil);
		}
		else
		{
			Class<?> c = object.getClass();
			// The generic superclass lets encode see collections as parameterized types; for other
			// classes it is usually a plain Class, and the checks on c decide.
			Type t = c.getGenericSuperclass();
			// getClass never returns a primitive type, so only the String, Long, Integer and
			// Boolean checks below can match here.
			if (isJsonScalar(c))				
			{
				if (c.equals(String.class))
				{
					result = new JsonValue((String)object);
				}
				else if (c.equals(Long.TYPE) || c.equals(Long.class))
				{
					result = new JsonValue((Long)object);
				}
				else if (c.equals(Integer.TYPE) || c.equals(Integer.class))
				{
					result = new JsonValue((Integer)object);
				}
				else if (c.equals(Boolean.TYPE) || c.equals(Boolean.class))
				{
					result = new JsonValue((Boolean)object);
				}
				else
				{
					throw new JsonValueException("notSupported", c.getName());
				}
			}
			else
			{
				result = encode(c, t, object);
			}
		}
		return result;
	}
	
	public static void encodeField(JsonValue jsonObject, Field field, Object value) throws JsonValueException
	{
		// The declared type, not the value's runtime class, chooses the path; the generic type
		// carries the field's type arguments, such as Map<String, Long>.
		Class<?> t = field.getType();
		Type ts = field.getGenericType();
		String key = field.getName();
		
		JsonValue result = null;
		// A nil result carries a null payload, and org.json's JSONObject.put with null removes the
		// key, so null fields are left out of the output.
		if (value == null)
		{
			result = new JsonValue(JsonType.nil);
		}
		else
		{
			// Scalars, including primitive fields that readField returned boxed, go straight into
			// the backing JSONObject. The method then returns early, skipping the wrapped put at
			// the end.
			if (isJsonScalar(t))
			{
				Preconditions.checkJson(jsonObject.type == JsonType.object, "wrongType");
				JSONObject json = (JSONObject) jsonObject.value;
				try
				{
					json.put(key, value);
					return;
				}
				catch (Exception e)
				{
					throw new JsonValueException("jsonError", e.getMessage());
				}
			}
			else
			{
				// Nested encoding follows the field's declared class rather than the class of the
				// value it holds.
				result = encode(t, ts, value);
			}
		}

		jsonObject.put(key, result);
	}
	
    /**
     * Reads a field by reflection and rewraps IllegalAccessException as accessDenied; for static
     * fields obj is ignored.
     */
    public static Object readField(Object obj, Field field) throws JsonValueException
    {
        Object result = null;
        try
        {
            result = field.get(obj);
        }
        catch (IllegalAccessException e)
        {
            throw new JsonValueException("accessDenied", e);
        }
        return result;
    }
	
	/**
	 * The primitive long, int and boolean types matter for encodeField, whose field types can be
	 * primitive; other numbers such as double are not scalars here.
	 */
	public static boolean isJsonScalar(Class<?> c)
	{
		boolean result;
		if (c.equals(String.class))
		{
			result = true;
		}
		else if (c.equals(Long.TYPE) || c.equals(Long.class))
		{
			result = true;
		}
		else if (c.equals(Integer.TYPE) || c.equals(Integer.class))
		{
			result = true;
		}
		else if (c.equals(Boolean.TYPE) || c.equals(Boolean.class))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

}
