package com.syvofen.tools.graphics.instex.layer.draw;

import java.util.Random;

/**
 * Four-dimensional simplex noise on a seeded permutation table. Layers trace a circle in two of the
 * dimensions per image axis, so the noise tiles without seams.
 */
public class SimplexNoise4D {
	private static final double F4 = (Math.sqrt(5) - 1) / 4;
	private static final double G4 = (5 - Math.sqrt(5)) / 20;

	/**
	 * 0..255 shuffled by the seed and repeated once, so the same seed always gives the same table
	 * and lookups up to index 511 need no wrapping.
	 */
	public static int[] buildPerm(int seed) {
		int[] perm = new int[512];
		Random random = new Random(seed);
		for (int i = 0; i < 256; i++) {
			perm[i] = i;
		}
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = perm[i];
			perm[i] = perm[j];
			perm[j] = swap;
		}
		System.arraycopy(perm, 0, perm, 256, 256);
		return perm;
	}

	/**
	 * Noise at (x, y, z, w), roughly in -1..1.
	 */
	public static double noise4(int[] perm, double x, double y, double z, double w) {
		// Skew to the simplex grid and find the cell's origin corner.
		double s = (x + y + z + w) * F4;
		int i = (int) Math.floor(x + s);
		int j = (int) Math.floor(y + s);
		int k = (int) Math.floor(z + s);
		int l = (int) Math.floor(w + s);
		double t = (i + j + k + l) * G4;
		double[] d = { x - i + t, y - j + t, z - k + t, w - l + t };
		// Ranking the offsets orders the axes: the corners step first along the largest.
		int[] rank = new int[4];
		for (int a = 0; a < 4; a++) {
			for (int b = a + 1; b < 4; b++) {
				rank[d[a] > d[b] ? a : b]++;
			}
		}
		double sum = 0;
		int[] step = new int[4];
		for (int corner = 0; corner <= 4; corner++) {
			double[] c = new double[4];
			double falloff = 0.6;
			for (int a = 0; a < 4; a++) {
				step[a] = rank[a] >= 4 - corner ? 1 : 0;
				c[a] = d[a] - step[a] + corner * G4;
				falloff -= c[a] * c[a];
			}
			if (falloff > 0) {
				int hash = perm[(i + step[0] & 255) + perm[(j + step[1] & 255) + perm[(k + step[2] & 255) + perm[(l + step[3] & 255)]]]];
				falloff *= falloff;
				sum += falloff * falloff * doGradient(hash, c);
			}
		}
		return 27 * sum;
	}

	/**
	 * Dot product with one of the 32 gradients that have one zero and three +-1 components.
	 */
	private static double doGradient(int hash, double[] c) {
		int zero = (hash >> 3) & 3;
		double dot = 0;
		for (int a = 0, bit = 0; a < 4; a++) {
			if (a != zero) {
				dot += ((hash >> bit++) & 1) == 0 ? c[a] : -c[a];
			}
		}
		return dot;
	}
}
