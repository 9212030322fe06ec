// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.ai.ActivitySheetLayout;
import com.syvofen.gm.common.ai.AiAsset;
import com.syvofen.gm.common.ai.BaseSheetLayout;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.ImageAspectRatio;
import com.syvofen.gm.common.ai.SheetEditOp;
import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.protocol.AssetData;
import com.syvofen.gm.common.protocol.AssetOriginalData;
import com.syvofen.gm.common.protocol.TextureTemplateSync;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The builder side's memory for one stand-in server: texture templates, mutes, global default art,
 * cell bounds, and the images of the art service. That service (an outside image generator) is not rebuilt:
 * each request is approved with a plain placeholder of the kind's layout and the asked aspect
 * (one coloured shape per sheet cell on a flat background), which sheet edits then change.
 */
final class StubBuilder {

	private static final Map<StubServer, StubBuilder> ALL = new WeakHashMap<>();
	private static final Color BACKGROUND = new Color(0xE8E4DC);

	final Map<String, TextureTemplateSync> templates = new LinkedHashMap<>();
	final Map<String, Long> mutedUntil = new LinkedHashMap<>();
	final Map<String, String> globalDefaults = new LinkedHashMap<>();
	final Map<String, CellBoundsOverride> cellBounds = new LinkedHashMap<>();
	private final Map<String, BufferedImage> images = new LinkedHashMap<>();
	/** Ids differ between runs, so the client's disk cache never shows an older run's image. */
	private final String prefix = "stub-" + Long.toString(System.currentTimeMillis(), 36) + "-";
	private int next;

	static synchronized StubBuilder of(StubServer server) {
		return ALL.computeIfAbsent(server, k -> new StubBuilder());
	}

	/** Makes a placeholder for {@code kind} (an {@link AiAsset} kind) and returns it approved. */
	AiAsset generate(String kind, String ratio, String description) {
		int[] grid = grid(kind);
		ImageAspectRatio r = ImageAspectRatio.parse(ratio);
		double aspect = AiAsset.SKYBOX.equals(kind) ? 2 : r != null && r != ImageAspectRatio.AUTO ? r.numeric()
				: (double) grid[0] / grid[1];
		int w = aspect >= 1 ? 512 : (int) Math.round(512 * aspect), h = aspect >= 1 ? (int) Math.round(512 / aspect) : 512;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		float hue = (description.hashCode() & 0xffff) / 65536f;
		if (AiAsset.SKYBOX.equals(kind)) {
			for (int y = 0; y < h; y++) {
				g.setColor(Color.getHSBColor(hue, 0.5f, 0.35f + 0.6f * y / h));
				g.drawLine(0, y, w, y);
			}
		} else {
			g.setColor(BACKGROUND);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.getHSBColor(hue, 0.55f, 0.6f));
			int cw = w / grid[0], ch = h / grid[1];
			for (int i = 0; i < grid[0] * grid[1]; i++) {
				g.fillRoundRect(i % grid[0] * cw + cw / 4, i / grid[0] * ch + ch / 8, cw / 2, ch * 3 / 4, cw / 6, cw / 6);
			}
		}
		g.dispose();
		AiAsset asset = new AiAsset();
		asset.id = prefix + (++next) + "-" + kind;
		asset.kind = kind;
		asset.ratio = ratio;
		asset.builderText = description;
		asset.status = AiAsset.APPROVED;
		asset.placeholder = true;
		asset.moderationNote = "Placeholder art from the stand-in server (no image service here).";
		images.put(asset.id, img);
		return asset;
	}

	AssetData data(String assetId) {
		BufferedImage img = assetId == null ? null : images.get(assetId);
		return img == null ? AssetData.unavailable(assetId) : AssetData.of(assetId, "image/png", png(img), cellBounds.get(assetId));
	}

	AssetOriginalData original(String assetId) {
		BufferedImage img = assetId == null ? null : images.get(assetId);
		return img == null ? AssetOriginalData.unavailable(assetId) : AssetOriginalData.of(assetId, "image/png", png(img));
	}

	/** A new asset: {@code assetId}'s image with the re-key and erase ops applied; null for an unknown asset. */
	String edit(String assetId, List<SheetEditOp> ops) {
		BufferedImage src = assetId == null ? null : images.get(assetId);
		if (src == null) return null;
		BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		img.getGraphics().drawImage(src, 0, 0, null);
		for (SheetEditOp op : ops) {
			if (SheetEditOp.REKEY.equals(op.op)) {
				int tol = op.tolerance != null ? op.tolerance : SheetEditOp.DEFAULT_ERASE_TOLERANCE;
				for (String hex : op.keyColors) {
					int key = Integer.parseInt(hex.substring(1), 16);
					for (int y = 0; y < img.getHeight(); y++)
						for (int x = 0; x < img.getWidth(); x++)
							if (near(img.getRGB(x, y), key, tol)) img.setRGB(x, y, 0);
				}
			} else if (SheetEditOp.ERASE.equals(op.op)) {
				for (SheetEditOp.Point p : op.points) erase(img, p.x, p.y, op.eraseTolerance);
			}
		}
		String id = prefix + (++next) + "-edit";
		images.put(id, img);
		return id;
	}

	/** Clears the 4-connected region around (x, y) whose colours lie within {@code tol} of the seed's. */
	private static void erase(BufferedImage img, int x0, int y0, int tol) {
		if (x0 < 0 || y0 < 0 || x0 >= img.getWidth() || y0 >= img.getHeight()) return;
		int seed = img.getRGB(x0, y0);
		Deque<int[]> todo = new ArrayDeque<>();
		todo.push(new int[] {x0, y0});
		while (!todo.isEmpty()) {
			int[] p = todo.pop();
			if (p[0] < 0 || p[1] < 0 || p[0] >= img.getWidth() || p[1] >= img.getHeight()) continue;
			int argb = img.getRGB(p[0], p[1]);
			if (argb >>> 24 == 0 || !near(argb, seed, tol)) continue;
			img.setRGB(p[0], p[1], 0);
			todo.push(new int[] {p[0] + 1, p[1]});
			todo.push(new int[] {p[0] - 1, p[1]});
			todo.push(new int[] {p[0], p[1] + 1});
			todo.push(new int[] {p[0], p[1] - 1});
		}
	}

	private static boolean near(int argb, int rgb, int tol) {
		int dr = (argb >> 16 & 0xff) - (rgb >> 16 & 0xff), dg = (argb >> 8 & 0xff) - (rgb >> 8 & 0xff), db = (argb & 0xff) - (rgb & 0xff);
		return argb >>> 24 != 0 && dr * dr + dg * dg + db * db <= tol * tol;
	}

	/** Columns and rows of the kind's sheet layout; one cell for a single image. */
	private static int[] grid(String kind) {
		return switch (kind) {
			case AiAsset.SPRITESHEET -> new int[] {SpriteSheetLayout.COLUMNS, SpriteSheetLayout.ROWS};
			case AiAsset.ACTIVITYSHEET -> new int[] {ActivitySheetLayout.COLUMNS, ActivitySheetLayout.ROWS};
			case AiAsset.BASESHEET -> new int[] {BaseSheetLayout.COLUMNS, BaseSheetLayout.ROWS};
			default -> new int[] {1, 1};
		};
	}

	/** Share of opaque pixels in each cell of the kind's sheet, row by row. */
	List<Double> opaqueShare(String assetId, String kind) {
		int cols = grid(kind)[0], rows = grid(kind)[1];
		List<Double> out = new ArrayList<>();
		BufferedImage img = images.get(assetId);
		int cw = img.getWidth() / cols, ch = img.getHeight() / rows;
		for (int i = 0; i < cols * rows; i++) {
			int opaque = 0;
			for (int y = i / cols * ch; y < (i / cols + 1) * ch; y++)
				for (int x = i % cols * cw; x < (i % cols + 1) * cw; x++) if (img.getRGB(x, y) >>> 24 != 0) opaque++;
			out.add((double) opaque / (cw * ch));
		}
		return out;
	}

	private static String png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
