package com.syvofen.tools.graphics.instex.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Plain JSON values: objects become Maps, arrays Lists, numbers Numbers, and true/false Booleans.
 */
public class Json
{
	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

	/**
	 * Bad or trailing input throws IllegalArgumentException.
	 */
	public static Object parse(String json)
	{
		try
		{
			return MAPPER.readValue(json, Object.class);
		}
		catch (JsonProcessingException ex)
		{
			throw new IllegalArgumentException(ex.getOriginalMessage(), ex);
		}
	}

	/**
	 * The string as a JSON string literal, quotes and escapes included.
	 */
	public static String quote(String text)
	{
		try
		{
			return MAPPER.writeValueAsString(text);
		}
		catch (JsonProcessingException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
