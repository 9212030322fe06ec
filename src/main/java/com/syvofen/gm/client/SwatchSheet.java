package com.syvofen.gm.client;

import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.tools.graphics.instex.headless.InstexHeadless;
import com.syvofen.tools.graphics.instex.store.v1.Recipe;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Surface coverage grid for QA: every material across the wall / floor /
 * ceiling sector families (plus a per-sector-id example), at the defaults and
 * under a per-surface hue + roughness tweak.
 *
 * Every cell is tinted by its sector's palette colour
 * ({@link SectorPalette#colors()}) and rendered headlessly through
 * {@link InstexHeadless}. It shows which recipe each surface id resolves to,
 * not necessarily the exact in-game pixels.
 */
public final class SwatchSheet {

	/** Thumbnail edge length in pixels. */
	private static final int TILE = 128;
	private static final int PAD = 10;
	private static final int LABEL_H = 16;
	private static final int ROW_LABEL_W = 76;
	private static final int HEADER_H = 24;
	private static final Color BACKGROUND = new Color(30, 30, 34);
	private static final Color TEXT = Color.WHITE;

	/** Row order: the material enum's declaration order. */
	static final TextureFactory.Material[] MATERIALS = TextureFactory.Material.values();

	/** A grid column: a label, how a material maps to its surface id, and an
	 * optional per-surface tweak (hue shift + roughness) layered on the
	 * library defs. */
	record Column(String header, Function<TextureFactory.Material, String> key, SurfaceRecipe tweak) { }

	/** Per-sector-id showcase surface -- one distinctive sector id per material
	 * so the column shows different identities. */
	private static final Map<TextureFactory.Material, String> SECTOR_EXAMPLE = sectorExamples();

	private static Map<TextureFactory.Material, String> sectorExamples() {
		Map<TextureFactory.Material, String> m = new EnumMap<>(TextureFactory.Material.class);
		m.put(TextureFactory.Material.STONE, "wall:default");
		m.put(TextureFactory.Material.WOOD, "wall:inside");
		m.put(TextureFactory.Material.GRASS, "floor:field");
		m.put(TextureFactory.Material.LAVA, "wall:lava");
		m.put(TextureFactory.Material.ROCK, "floor:mountain");
		m.put(TextureFactory.Material.BRICK, "wall:city");
		m.put(TextureFactory.Material.WATER, "floor:water_swim");
		return m;
	}

	/** Four base columns plus two tweak columns: wall / floor / ceiling / sector
	 * example, then a per-surface hue shift and a per-surface roughness layer. */
	static final Column[] COLUMNS = {
		new Column("wall", m -> "wall:" + m.name().toLowerCase(), null),
		new Column("floor", m -> "floor:" + m.name().toLowerCase(), null),
		new Column("ceil", m -> "ceil:" + m.name().toLowerCase(), null),
		new Column("sector", SECTOR_EXAMPLE::get, null),
		new Column("hue+120", m -> "wall:" + m.name().toLowerCase(), new SurfaceRecipe(null, 120, 50, 50)),
		new Column("rough", m -> "wall:" + m.name().toLowerCase(), new SurfaceRecipe(null, 0, 90, 50))
	};

	private SwatchSheet() { }

	/** args[0] = PNG output path. Exits with status 2 on a missing path. */
	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args[0].isBlank()) {
			System.err.println("Usage: SwatchSheet <out.png>");
			System.exit(2);
		}
		BufferedImage sheet = render(new TextureFactory());
		ImageIO.write(sheet, "PNG", new File(args[0]));
		System.out.println("Wrote " + args[0] + " (" + sheet.getWidth() + "x" + sheet.getHeight()
			+ ", " + MATERIALS.length + "x" + COLUMNS.length + " grid)");
	}

	/** The whole sheet: dark background, a header band of column names, then
	 * one row per material with a patch and caption under each cell. */
	static BufferedImage render(TextureFactory factory) {
		int width = ROW_LABEL_W + COLUMNS.length * (TILE + PAD) + PAD;
		int height = HEADER_H + MATERIALS.length * (TILE + LABEL_H + PAD) + PAD;
		BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		g.setFont(g.getFont().deriveFont(Font.PLAIN, 11f));

		for (int c = 0; c < COLUMNS.length; c++) {
			int x = ROW_LABEL_W + c * (TILE + PAD) + PAD;
			g.setColor(TEXT);
			g.drawString(COLUMNS[c].header(), x, 16);
		}
		for (int r = 0; r < MATERIALS.length; r++) {
			TextureFactory.Material material = MATERIALS[r];
			int y = HEADER_H + r * (TILE + LABEL_H + PAD) + PAD;
			g.setColor(TEXT);
			g.drawString(material.name(), 4, y + TILE / 2);
			for (int c = 0; c < COLUMNS.length; c++) {
				Column col = COLUMNS[c];
				String key = col.key().apply(material);
				BufferedImage cell = renderCell(factory, key, col.tweak());
				int x = ROW_LABEL_W + c * (TILE + PAD) + PAD;
				g.drawImage(cell, x, y, null);
				g.setColor(TEXT);
				g.drawString(key, x, y + TILE + LABEL_H - 4);
			}
		}
		g.dispose();
		return sheet;
	}

	/** One cell as a thumbnail: the surface's recipe, with this sheet's
	 * per-surface {@code tweak}, realized through {@link InstexHeadless} and
	 * tinted by the owning sector's palette colour (grey when it has none). */
	static BufferedImage renderCell(TextureFactory factory, String key, SurfaceRecipe tweak) {
		com.badlogic.gdx.graphics.Color tint = SectorPalette.colors()
			.getOrDefault(sector(key), com.badlogic.gdx.graphics.Color.GRAY);
		int r = (int) (tint.r * 255f);
		int g = (int) (tint.g * 255f);
		int b = (int) (tint.b * 255f);
		Recipe recipe = factory.recipe(key, r, g, b, tweak);
		return InstexHeadless.renderToImage(recipe);
	}

	/** The palette family out of a surface id ("wall:inside" -> "inside"). */
	private static String sector(String key) {
		int i = key.indexOf(':');
		return i < 0 ? "" : key.substring(i + 1);
	}
}
