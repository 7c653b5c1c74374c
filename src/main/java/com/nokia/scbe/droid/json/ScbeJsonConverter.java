package com.nokia.scbe.droid.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

/**
 * Static helpers that turn objects into JSON for requests and JSON responses back into objects,
 * all through one shared Gson instance.
 */
public class ScbeJsonConverter {

	private static Gson gson = null;

	private static Gson getGson() {
		if (gson == null) {
		    gson = new GsonBuilder().
		    		excludeFieldsWithoutExposeAnnotation().
		    		create();
		}
		return gson;
	}
	
	/**
	 * Convert object to json string that can POST data to SCBE
	 */
	public static <T> String serialize(T object) {
		Gson gson = getGson();		
		return gson.toJson(object); 
	}
	
	/**
	 * Get single object from SCBE
	 * 
	 * See {@link #deserializeParamObject(InputStream, Class, Class)} 
	 * for generic types
	 */
	public static <T> T deserializeSimpleObject(InputStream istreamToDeser,
			Class<T> toObj) throws IOException {
		Gson gson = getGson();
		return gson.fromJson(readFully(istreamToDeser), toObj);
	}

	/**
	 * Same as {@link ScbeJsonConverter#deserializeSimpleObject(InputStream, Class)}
	 * but reads the json from a string
	 */
	public static <T> T deserializeSimpleObject(String strToDeser,
			Class<T> toObj) throws IOException {
		Gson gson = getGson();
		return gson.fromJson(strToDeser, toObj);
	}
	
	/**
	 * This is needed for Gson since it will loose Generic type information otherwise
	 * it would parse json as single model object and not array of model objects 
	 * 
	 * usage: deserializeParamObject(responseAsStr, HashMap.class, ImageType.class)
	 * 
	 * @param json to deserialize
	 * @param actual Java type of Object after json derserialize
	 */
	public static Object deserializeParamObject(String json, Type actual) throws IOException {
		Gson gson = getGson();
	    return gson.fromJson(json, actual);
	}
		
	/**
	 * See {@link #deserializeParamObject(InputStream, Class, Class)}
	 * for details
	 */
	public static Object deserializeParamObject(String json, Class<?> mainClass, 
							Class<?> genClass) throws Exception {
		// Builds a parameterized type from the two classes so the generic argument is not lost
		// during parsing.
		return deserializeParamObject(json, TypeToken.getParameterized(mainClass, genClass).getType());
	}
	
	/**
	 * 
	 * @param istreamToDeser like <code>InputStream inputStream = entity.getContent();</code>
	 * @param mainClass like java.util.HashMap.class 
	 * @param genClass like String.class
	 * @throws IOException when the stream cannot be read
	 * @throws Exception when there is GSon specific exception
	 */
	public static Object deserializeParamObject(InputStream istreamToDeser,
						Class<?> mainClass, Class<?> genClass)
						throws IOException, Exception {
		return deserializeParamObject(readFully(istreamToDeser), TypeToken.getParameterized(mainClass, genClass).getType());
		
	}
	
	
	/**
	 * Reads the whole stream into one string and always closes it, which also closes the caller's
	 * stream. Each line gets a "\n", so "a\nb" becomes "a\nb\n".
	 */
	private static String readFully(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			// A failure while closing is only printed, so text that was already read is still
			// returned.
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
}
