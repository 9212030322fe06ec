/*
 * Checks that Recipe survives a JSON round trip with quotes, newlines, tabs, backslashes,
 * non-ASCII text and a negative seed, and that reading drops wrongly typed values and non-object
 * layers.
 */
package com.syvofen.tools.graphics.instex.store.v1;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RecipeTest {

	@Test
	void textsAndNumbersSurviveTheJsonRoundTrip() {
		Recipe recipe = new Recipe("a \"quoted\"\nname \u00e9", 32, 16);
		recipe.seed = -7;
		Layer layer = new Layer();
		layer.type = "Text";
		layer.text = "back\\slash\ttab";
		layer.bold = true;
		layer.radius = 12;
		recipe.layers.add(layer);
		recipe.layers.add(new Layer());
		Recipe back = Recipe.fromJson(recipe.toJson());
		assertEquals(recipe.toJson(), back.toJson());
		assertEquals("back\\slash\ttab", back.layers.get(0).text);
		assertEquals(List.of(32, 16, -7), List.of(back.width, back.height, back.seed));
	}

	@Test
	void valuesOfTheWrongTypeAndNonObjectLayersAreLeftOut() {
		// The string radius and numeric bold become null, and the fractional count 4.9 is kept as
		// 4; the missing width reads as 256.
		Recipe back = Recipe.fromJson("{\"layers\": [{\"radius\": \"12\", \"bold\": 1, \"count\": 4.9}, 5, \"x\"]}");
		assertEquals(1, back.layers.size());
		assertNull(back.layers.get(0).radius);
		assertNull(back.layers.get(0).bold);
		assertEquals(4, back.layers.get(0).count);
		assertEquals(256, back.width);
	}
}
