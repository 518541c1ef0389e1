/*
 * Converts between JSON text and objects through one static ObjectMapper, configured at class load
 * to ignore unknown properties, allow empty beans and omit nulls. fromJson and toJson each set the
 * mapper's field visibility before using it, DEFAULT for reading and ANY for writing. They are
 * synchronized on the class so that setting holds for the whole call. toMap works on org.json
 * objects instead of the mapper.
 */
package com.velnebex.guidemaster.io.remote.promise.callback;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	private static ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS"));
		// no need to fail when getting unknown properties
		mapper.setDeserializationConfig(mapper.getDeserializationConfig().without(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES));
		// no need to fail when serializing empty bean
		mapper.setSerializationConfig(mapper.getSerializationConfig().without(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS));
		// Null fields produce no key, so an object whose only non-null field is id = 5 serializes
		// as {"id":5}.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);   
	}

	public static synchronized Object fromJson(String json, Class<?> valueType) throws JsonException {
		try {
			mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.DEFAULT);
			return mapper.readValue(json, valueType);
		} catch (Exception e) {
			// Only the message is kept; the cause and its stack are not attached.
			throw new JsonException(e.getMessage());
		}
	}

	public static synchronized Object fromJson(String json, TypeReference typeValueRef) throws JsonException {
		try {
			mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.DEFAULT);
			return mapper.readValue(json, typeValueRef);
		} catch (Exception e) {
		    e.printStackTrace();
			throw new JsonException(e.getMessage());
		}
	}

	public static synchronized String toJson(Object obj) throws Exception {
		// ANY also exposes non-public fields, and it stays set until a fromJson call resets it.
		mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
		String result = mapper.writeValueAsString(obj);
		return result;
	}

	public static HashMap<String, String> toMap(JSONObject jsonObj) {
		HashMap<String, String> keyValue = new HashMap<String, String>();
		for (@SuppressWarnings("unchecked")
		Iterator<String> iterator = jsonObj.keys(); iterator.hasNext();) {
			String key;
			String value;
			try {
				// A key whose getString throws JSONException is left out, and the loop moves on to
				// the next key.
				key = iterator.next();
				value = jsonObj.getString(key);
				keyValue.put(key, value);
			} catch (JSONException e) {
			}
		}
		return keyValue;
	}

	public static void preload(TypeReference typeValueRef) {
		try {
		    // Any parse error is ignored; no lock is taken and visibility is left unchanged.
		    mapper.readValue("{}", typeValueRef);
		} catch (Exception e) {
		}
	}

}
