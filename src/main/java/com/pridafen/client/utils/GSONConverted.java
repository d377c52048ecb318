/*
 * Turns a JSON string into a requested type, or into a List of it, with LocalDate values read and
 * written through a pattern the caller supplies. Each call strips literal escape text, picks the
 * target Type, and builds a new Gson with the date adapters and the field filter from
 * attributesExcluded. Null or empty input returns null without parsing.
 */
package com.pridafen.client.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GSONConverted {

	private GSONConverted() {
		//utility class, not meant to be instantiated
	}
	
	/**
	 * With isBodyList true and a type Foo, the target becomes List<Foo>, so an array body turns
	 * into a list of Foo. The result is assigned to T unchecked, so the caller's T must match
	 * rawType.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T fromJson(String json, Type rawType, boolean isBodyList, String dateFormat) {
		
		T result = null;
		
		if(json != null && !json.isEmpty()) {
			// Removes the literal four-character text backslash-r-backslash-n, not real CR or LF
			// characters, so escaped line breaks inside JSON strings disappear from the decoded
			// values.
			json = StringUtils.remove(json, "\\r\\n");
			
			Type targetType;
			if(isBodyList) {
				targetType = TypeToken.getParameterized(List.class, rawType).getType();
			}else {
				targetType = TypeToken.getParameterized(rawType).getType();
			}
			
			Gson gson = new GsonBuilder()
					.setPrettyPrinting()
				    .serializeNulls()
				    .setExclusionStrategies(attributesExcluded())
				    .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (localDate, type, context) -> 
				    	new JsonPrimitive(localDate.format(DateTimeFormatter.ofPattern(dateFormat))))
				    .registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>) (jsonElement, type, context) -> 
				    	LocalDate.parse(jsonElement.getAsString(), DateTimeFormatter.ofPattern(dateFormat)))
			.create();

			 
			result = gson.fromJson(json, targetType);
		}
		
		return result;
	}
	
	// skips the equals/hashCode bookkeeping fields of generated model classes
	private static ExclusionStrategy attributesExcluded() {
		return new ExclusionStrategy() {
	        
			public boolean shouldSkipField(FieldAttributes field) {
	            boolean ret = false;
	            
	            // Matches by exact field name in any class, so a field with either name is never
	            // written or read.
	            if(field.getName().equals("__equalsCalc"))
	                ret = true;
	            
	            if(field.getName().equals("__hashCodeCalc"))
	                ret = true;
	            
	            return ret;
	        }
	        
	        public boolean shouldSkipClass(Class<?> clazz){
	            return false;
	        }
	    };
	}
}
