/*
 * Splits text into lines and wraps each line in an AttributedString that carries a copy of the
 * given attributes, with full justification as the default. The static doGetOutline separately
 * lays out one AttributedString with an identity-transform render context and returns its glyph
 * outline as a path.
 */
package com.syvofen.image_lib.shape;

import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

public class TextShape {
	String seperators = "\n";

	public TextShape(String text, Attributes attributes) {
		String line_seperator = System.getProperty("line.separator",
				seperators);

		// Each character of the separator is its own delimiter, and adjacent delimiters yield no
		// token, so blank lines are dropped.
		StringTokenizer tokenizer = new StringTokenizer(text, line_seperator);
		int line_count = tokenizer.countTokens();
		String[] lines = new String[line_count];
		// Split text into separate lines
		for (int loop = 0; loop < line_count; loop++) {
			lines[loop] = tokenizer.nextToken();
		}
		// Convert lines into AttributedStrings
		AttributedString attr_strings[] = new AttributedString[line_count];

		// Fall back to full justification if the attribute is absent
		Map attr_map = new HashMap(attributes);
		if (attr_map.get(TextAttribute.JUSTIFICATION) == null) {
			attr_map.put(TextAttribute.JUSTIFICATION,
					TextAttribute.JUSTIFICATION_FULL);
		}

		for (int loop = 0; loop < line_count; loop++) {
			attr_strings[loop] = new AttributedString(lines[loop],
					attr_map);
		}
	}

	public static Shape doGetOutline(AttributedString attributed_string) {
		TextLayout t = new TextLayout(attributed_string.getIterator(),
				new FontRenderContext(new AffineTransform(), true, true));

		// A null transform leaves the outline in layout coordinates, with the origin at the start
		// of the baseline.
		return new GeneralPath(t.getOutline(null));
	}

}
