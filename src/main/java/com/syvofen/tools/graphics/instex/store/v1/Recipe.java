/*
 * Converts a recipe of comment, size, seed and layer list to and from JSON text. fromJson parses
 * with Json.parse and copies each known top-level key only when its value has the expected type.
 * It builds layers through layerFromMap and checks the size limits last. toJson writes the four
 * scalar fields and then each layer through layerToJson. Both layer helpers walk Layer's public
 * fields by reflection and use the field names as JSON keys, so a layer written by toJson reads
 * back through fromJson.
 */
package com.syvofen.tools.graphics.instex.store.v1;

import com.syvofen.tools.graphics.instex.utils.Json;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Recipe
{
	/**
	 * Only fromJson enforces these limits; the constructors and public fields accept any value.
	 */
	public static final int MAX_LAYERS = 256;
	public static final int MAX_DIMENSION = 8192;

	public String comment = "InSTex Recipe";
	public int width = 256;
	public int height = 256;
	public int seed = 0;
	public List<Layer> layers = new ArrayList<>();

	public Recipe()
	{
	}

	public Recipe(String comment, int width, int height)
	{
		this.comment = comment;
		this.width = width;
		this.height = height;
	}

	@SuppressWarnings("unchecked")
	public static Recipe fromJson(String json)
	{
		Object root;
		try
		{
			root = Json.parse(json);
		}
		catch (RuntimeException ex)
		{
			throw new IllegalArgumentException("Invalid recipe: " + ex.getMessage(), ex);
		}
		// A top-level array or scalar is rejected here; parse failures were already rethrown as
		// IllegalArgumentException.
		if (!(root instanceof Map))
		{
			throw new IllegalArgumentException("Invalid recipe: must be a JSON object");
		}
		Map<String, Object> map = (Map<String, Object>)root;
		Recipe recipe = new Recipe();
		// A missing or mistyped key keeps its default, so "width": "512" leaves width at 256.
		if (map.get("comment") instanceof String)
		{
			recipe.comment = (String)map.get("comment");
		}
		if (map.get("width") instanceof Number)
		{
			// intValue truncates, so 300.7 becomes 300.
			recipe.width = ((Number)map.get("width")).intValue();
		}
		if (map.get("height") instanceof Number)
		{
			recipe.height = ((Number)map.get("height")).intValue();
		}
		if (map.get("seed") instanceof Number)
		{
			recipe.seed = ((Number)map.get("seed")).intValue();
		}
		Object layers = map.get("layers");
		if (layers instanceof List)
		{
			List<?> layerList = (List<?>)layers;
			// The limit counts every element, including the non-object ones that the loop below
			// skips.
			if (layerList.size() > MAX_LAYERS)
			{
				throw new IllegalArgumentException("Invalid recipe: layer count " + layerList.size() +
					" exceeds limit of " + MAX_LAYERS);
			}
			for (Object element : layerList)
			{
				if (element instanceof Map)
				{
					recipe.layers.add(layerFromMap((Map<String, Object>)element));
				}
			}
		}
		// This runs after defaults apply, so leaving out width passes with 256, while 0 or 9000
		// fails.
		if (recipe.width < 1 || recipe.width > MAX_DIMENSION)
		{
			throw new IllegalArgumentException("Invalid recipe: width " + recipe.width +
				" out of range [1, " + MAX_DIMENSION + "]");
		}
		if (recipe.height < 1 || recipe.height > MAX_DIMENSION)
		{
			throw new IllegalArgumentException("Invalid recipe: height " + recipe.height +
				" out of range [1, " + MAX_DIMENSION + "]");
		}
		return recipe;
	}

	private static Layer layerFromMap(Map<String, Object> map)
	{
		Layer layer = new Layer();
		for (Field field : Layer.class.getFields())
		{
			Object value = map.get(field.getName());
			if (value == null)
			{
				continue;
			}
			try
			{
				Class<?> fieldType = field.getType();
				// A value of the wrong type is skipped without error, e.g. "fill": 1 leaves fill
				// null.
				if (fieldType == Integer.class && value instanceof Number)
				{
					field.set(layer, ((Number)value).intValue());
				}
				else if (fieldType == Boolean.class && value instanceof Boolean)
				{
					field.set(layer, (Boolean)value);
				}
				else if (fieldType == String.class && value instanceof String)
				{
					field.set(layer, (String)value);
				}
			}
			catch (IllegalAccessException ex)
			{
				throw new IllegalStateException("Unable to set recipe field " + field.getName(), ex);
			}
		}
		return layer;
	}

	public String toJson()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("{\n");
		builder.append("  \"comment\": ").append(Json.quote(comment)).append(",\n");
		builder.append("  \"width\": ").append(width).append(",\n");
		builder.append("  \"height\": ").append(height).append(",\n");
		builder.append("  \"seed\": ").append(seed).append(",\n");
		builder.append("  \"layers\": [");
		for (int i = 0; i < layers.size(); i++)
		{
			// The comma goes before every layer except the first, so none trails the last one.
			builder.append(i == 0 ? "\n" : ",\n");
			builder.append("    ").append(layerToJson(layers.get(i)));
		}
		// An empty list closes on the same line, giving "[]".
		builder.append(layers.isEmpty() ? "]\n" : "\n  ]\n");
		builder.append("}\n");
		return builder.toString();
	}

	private static String layerToJson(Layer layer)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		boolean empty = true;
		for (Field field : Layer.class.getFields())
		{
			Object value;
			try
			{
				value = field.get(layer);
			}
			catch (IllegalAccessException ex)
			{
				throw new IllegalStateException("Unable to read recipe field " + field.getName(), ex);
			}
			// Null fields are left out, so a fresh Layer prints as {}.
			if (value == null)
			{
				continue;
			}
			if (!empty)
			{
				builder.append(", ");
			}
			empty = false;
			builder.append(Json.quote(field.getName())).append(": ");
			if (value instanceof String)
			{
				builder.append(Json.quote((String)value));
			}
			else
			{
				// Integer and Boolean print through toString, which gives JSON numbers and true or
				// false.
				builder.append(value);
			}
		}
		builder.append("}");
		return builder.toString();
	}
}
