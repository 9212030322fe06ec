package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.CellBoundsSpec;

/**
 * Math behind dragging cell boxes over a sheet image: screen-to-image coordinate mapping, edge/corner resize arithmetic, snapping and bounds
 * clamping. Rects are in image pixels with y-down (top-left origin).
 */
final class SheetCellDrag {

	private SheetCellDrag() {}

	/** Smallest allowed width/height for a resized cell, in image pixels. */
	static final int MIN_SIZE = 1;

	/** Which edge or corner of a cell box a resize drag grabbed. */
	enum Handle {
		N(true, false, false, false),
		S(false, true, false, false),
		E(false, false, true, false),
		W(false, false, false, true),
		NE(true, false, true, false),
		NW(true, false, false, true),
		SE(false, true, true, false),
		SW(false, true, false, true);

		final boolean north;
		final boolean south;
		final boolean east;
		final boolean west;

		Handle(boolean north, boolean south, boolean east, boolean west) {
			this.north = north;
			this.south = south;
			this.east = east;
			this.west = west;
		}
	}

	/** Translate {@code start} to the desired top-left corner, keeping its size, clamped inside the image. */
	static RawSheetEntries.Rect move(RawSheetEntries.Rect start,
			float desiredX, float desiredY, int imgWidth, int imgHeight) {
		// Max(0, ...) keeps the bound valid for a cell wider than the image, which then pins to 0.
		// For example, image width 100, cell width 30 and desiredX 90.4 give x 70.
		int x = clamp(Math.round(desiredX), 0, Math.max(0, imgWidth - start.width));
		int y = clamp(Math.round(desiredY), 0, Math.max(0, imgHeight - start.height));
		return new RawSheetEntries.Rect(x, y, start.width, start.height);
	}

	/**
	 * Resize {@code start} by dragging {@code handle} to the image-space point ({@code desiredX},{@code desiredY}). The pointed edge(s) follow the point
	 * (snapped), the opposite edge stays put. Each axis is clamped so the box never collapses below {@code MIN_SIZE} and never leaves the image.
	 */
	static RawSheetEntries.Rect resize(RawSheetEntries.Rect start, Handle handle,
			float desiredX, float desiredY, int imgWidth, int imgHeight) {
		int x = start.x;
		int y = start.y;
		int width = start.width;
		int height = start.height;
		if (handle.west) {
			int right = start.x + start.width;
			// The right edge stays fixed, and x stops MIN_SIZE short of it. For example, start x
			// 10 and width 20 give right 30, so desiredX 40 yields x 29 and width 1.
			x = clamp(Math.round(desiredX), 0, right - MIN_SIZE);
			width = right - x;
		} else if (handle.east) {
			// Width stays at least MIN_SIZE and never pushes the right edge past imgWidth.
			width = clamp(Math.round(desiredX) - start.x, MIN_SIZE, imgWidth - start.x);
		}
		// The vertical edge is handled independently of the horizontal one, so corner handles
		// change both axes.
		if (handle.north) {
			int bottom = start.y + start.height;
			y = clamp(Math.round(desiredY), 0, bottom - MIN_SIZE);
			height = bottom - y;
		} else if (handle.south) {
			height = clamp(Math.round(desiredY) - start.y, MIN_SIZE, imgHeight - start.y);
		}
		return new RawSheetEntries.Rect(x, y, width, height);
	}

	/** Normalized [0,1] form of {@code rect} against an image of the given pixel size. */
	static CellBoundsOverride.FractionalRect toFraction(RawSheetEntries.Rect rect,
			int imgWidth, int imgHeight) {
		return CellBoundsSpec.toFraction(rect.x, rect.y, rect.width, rect.height,
				imgWidth, imgHeight);
	}

	/**
	 * A new override with cell {@code index} set to {@code rect} and every other cell's entry copied from {@code existing} (which may be null = all
	 * defaults) up to {@code cellCount}.
	 */
	static CellBoundsOverride withCell(CellBoundsOverride existing, int index,
			CellBoundsOverride.FractionalRect rect, int cellCount) {
		CellBoundsOverride copy = new CellBoundsOverride();
		for (int i = 0; i < cellCount; i++) {
			// Null entries stand for cells left at their defaults.
			copy.cells.add(existing == null
					? null
					: existing.cell(i));
		}
		// index must be below cellCount, since only cellCount entries exist.
		copy.cells.set(index, rect);
		return copy;
	}

	/* ---------------- coordinate mapping ----------------
	 * The image is scaled uniformly to fit a pane and centered in it; these map between screen and image coordinates for that layout. */

	/** The fitted image within a pane: scale and draw origin, in screen pixels. */
	static final class Fit {

		final float scale;
		final float drawX;
		final float drawY;

		Fit(float scale, float drawX, float drawY) {
			this.scale = scale;
			this.drawX = drawX;
			this.drawY = drawY;
		}
	}

	static Fit fit(float paneX, float paneY, float paneW, float paneH, int texWidth, int texHeight) {
		// The smaller ratio fits the whole image, which is then centered on the other axis. For
		// example, a 400x300 pane and a 200x100 texture give scale 2, a draw size of 400x200 and
		// drawY of paneY + 50.
		float scale = Math.min(paneW / texWidth, paneH / texHeight);
		float drawW = texWidth * scale;
		float drawH = texHeight * scale;
		return new Fit(scale, paneX + (paneW - drawW) / 2f, paneY + (paneH - drawH) / 2f);
	}

	static float imageX(Fit fit, float screenX) {
		return (screenX - fit.drawX) / fit.scale;
	}

	static float imageY(Fit fit, float screenY, int texHeight) {
		// Screen y points up and image y points down, so the offset is flipped against texHeight.
		return texHeight - (screenY - fit.drawY) / fit.scale;
	}

	static float screenX(Fit fit, float imgX) {
		return fit.drawX + imgX * fit.scale;
	}

	static float screenY(Fit fit, float imgY, int texHeight) {
		return fit.drawY + (texHeight - imgY) * fit.scale;
	}

	/** {@code rect} mapped to {screenX, screenY, screenWidth, screenHeight}, with the bottom-left corner in y-up screen coordinates. */
	static float[] screenRect(Fit fit, RawSheetEntries.Rect rect, int texHeight) {
		return new float[] {
				screenX(fit, rect.x),
				screenY(fit, rect.y + rect.height, texHeight),
				rect.width * fit.scale,
				rect.height * fit.scale
		};
	}

	private static int clamp(int value, int lo, int hi) {
		// When hi is below lo, the result is always lo.
		int safeHi = Math.max(lo, hi);
		return Math.max(lo, Math.min(value, safeHi));
	}
}
