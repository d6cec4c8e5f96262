/*
 * Learns a 256-color palette from packed three-byte pixels using 256 neurons, then answers
 * nearest-color lookups. buildColorMap runs the steps in order: learn trains on sampled pixels
 * scaled by 16, unbias scales back and gives each neuron its palette number, buildNetIndex sorts
 * by slot 1 and builds a lookup table, and getColorMap writes the palette. findNearest needs that
 * sort and table.
 */
package com.lordavia.gifmaker;

/**
 * Neural-network color quantizer producing a 256-color palette.
 */
class ColorQuantizer {

	private static final int ncycles = 100; // number of learning cycles
	/**
	 * alterSingle divides by initalpha, so alpha 1024 moves a neuron all the way to the sample.
	 * initradius 2048 >> radiusbiasshift 6 gives a starting neighborhood of 32.
	 */
	private static final int initalpha = 1024;
	private static final int initradius = 2048;
	private static final int radiusbiasshift = 6;
	private static final int radbias = 256;
	private static final int radiusFactor = 30;
	/**
	 * The sampling stride is 3 times the first of these primes that does not divide the pixel
	 * length. Images shorter than 3 * 503 bytes are read in order.
	 */
	private static final int prime1 = 499;
	private static final int prime2 = 491;
	private static final int prime3 = 487;
	private static final int prime4 = 503;
	private static final int minpicturebytes = 3 * prime4;

	protected int alphaFactor;
	/**
	 * Slots 0 to 2 hold channels in pixel byte order. Slot 3 holds the palette number once unbias
	 * has run.
	 */
	protected int[][] network;
	protected int[] netIndex = new int[256]; // for network lookup
	protected int[] netBias = new int[256]; // bias and freq arrays for learning
	protected int[] netFreq = new int[256];
	/**
	 * radPower[m] is the pull, out of 1 << 18, on a neuron m places from the winner.
	 */
	protected int[] radPower = new int[32]; // precomputed radpower for speed
	protected byte[] pixels;
	protected int pixelLength;
	protected int samplingFactor;

	public ColorQuantizer(byte[] pixels, int pixelLength, int samplingFactor) {
		this.pixels = pixels;
		this.pixelLength = pixelLength;
		this.samplingFactor = samplingFactor;
		network = new int[256][];
		for (int i = 0; i < 256; i++) {
			// black & grayscale
			network[i] = new int[4];
			int[] p = network[i];
			// Neuron i starts gray at i * 16 on the 16x scale, so neuron 255 sits at 4080.
			p[0] = p[1] = p[2] = (i << 12) / 256;
			netFreq[i] = 256;
			netBias[i] = 0;
		}
	}

	/**
	 * Searches outward both ways from netIndex[g], scoring by summed absolute channel differences.
	 * Slot 1 is sorted, so one direction stops once the slot 1 gap alone reaches the best score.
	 * 1000 is above the largest score of 765, so the first neuron checked always gives a result.
	 */
	public int findNearest(int r, int g, int b) {
		int i, j, bestd = 1000, best = -1;
		i = netIndex[g]; // index on g
		j = i - 1; // start at netIndex[g] and work outwards
		while ((i < 256) || (j >= 0)) {
			if (i < 256) {
				int[] p;
				int dist;
				p = network[i];
				dist = p[1] - g; // inx key
				if (dist >= bestd)
					i = 256; // stop iter
				else {
					i++;
					if (dist < 0)
						dist = -dist;
					int a = p[0] - r;
					if (a < 0)
						a = -a;
					dist += a;
					if (dist < bestd) {
						a = p[2] - b;
						if (a < 0)
							a = -a;
						dist += a;
						if (dist < bestd) {
							bestd = dist;
							// This is the palette number, which indexes getColorMap's output.
							best = p[3];
						}
					}
				}
			}
			if (j >= 0) {
				int[] p;
				int dist;
				p = network[j];
				dist = g - p[1]; // inx key - reverse dif
				if (dist >= bestd)
					j = -1; // stop iter
				else {
					j--;
					if (dist < 0)
						dist = -dist;
					int a = p[0] - r;
					if (a < 0)
						a = -a;
					dist += a;
					if (dist < bestd) {
						a = p[2] - b;
						if (a < 0)
							a = -a;
						dist += a;
						if (dist < bestd) {
							bestd = dist;
							best = p[3];
						}
					}
				}
			}
		}
		return (best);
	}

	/**
	 * Pulls neurons within rad of winner i toward the sample, one above and one below per step,
	 * weighted radPower[1], radPower[2] and so on. lo and hi are exclusive bounds, clamped to -1
	 * and 256.
	 */
	protected void alterNeighbors(int rad, int i, int b, int g, int r) {
		int j, k, lo, hi, a, m;

		lo = i - rad;
		if (lo < -1)
			lo = -1;
		hi = i + rad;
		if (hi > 256)
			hi = 256;

		j = i + 1;
		k = i - 1;
		m = 1;
		while ((j < hi) || (k > lo)) {
			a = radPower[m++];
			if (j < hi) {
				int[] p = network[j++];
				try {
					// Example: rad 32 and alpha 1024 give radPower[1] = 1024 * 255, which moves
					// the neighbor about 255/256 of the way.
					p[0] -= (a * (p[0] - b)) / (1 << 18);
					p[1] -= (a * (p[1] - g)) / (1 << 18);
					p[2] -= (a * (p[2] - r)) / (1 << 18);
				} catch (Exception e) {
				}
			}
			if (k > lo) {
				int[] p = network[k--];
				try {
					p[0] -= (a * (p[0] - b)) / (1 << 18);
					p[1] -= (a * (p[1] - g)) / (1 << 18);
					p[2] -= (a * (p[2] - r)) / (1 << 18);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Inverts slot 3 and writes channels in palette-number order, so map entry n is the color
	 * findNearest calls n.
	 */
	public byte[] getColorMap() {
		byte[] map = new byte[3 * 256];
		int[] index = new int[256];
		for (int i = 0; i < 256; i++)
			index[network[i][3]] = i;
		int k = 0;
		for (int i = 0; i < 256; i++) {
			int j = index[i];
			map[k++] = (byte) (network[j][0]);
			map[k++] = (byte) (network[j][1]);
			map[k++] = (byte) (network[j][2]);
		}
		return map;
	}

	/**
	 * Tracks the plainly closest neuron k and the bias-adjusted winner. The winner is returned for
	 * training.
	 */
	protected int findWinner(int b, int g, int r) {
		
		int bestd = Integer.MAX_VALUE;
		int bestbiasd = Integer.MAX_VALUE;
		
		int k = -1;
		int winner = -1;
		int i;

		for (i = 0; i < 256; i++) {
			int[] n = network[i];
			int dist = n[0] - b;
			if (dist < 0)
				dist = -dist;
			int a = n[1] - g;
			if (a < 0)
				a = -a;
			dist += a;
			a = n[2] - r;
			if (a < 0)
				a = -a;
			dist += a;
			if (dist < bestd) {
				bestd = dist;
				k = i;
			}
			int biasdist = dist - ((netBias[i]) >> (12));
			if (biasdist < bestbiasd) {
				bestbiasd = biasdist;
				winner = i;
			}
			// Frequency decays by freq >> 10 and that amount goes into bias, so neurons that are
			// seldom closest gain an edge. At 256 the decay is 0; it starts at 1024, for example
			// after twelve +64 hits.
			int betafreq = (netFreq[i] >> (10));
			netFreq[i] -= betafreq;
			netBias[i] += (betafreq << (10));
		}
		// A bias drop of 65536 is 16 after >> 12, so it raises this neuron's biased distance by
		// about 16.
		netFreq[k] += 64;
		netBias[k] -= 65536;
		return (winner);
	}

	/**
	 * Selection sort by slot 1. All four slots are swapped, so palette numbers travel with their
	 * colors.
	 */
	public void buildNetIndex() {
		int i, j, smallpos, smallval;
		int[] p;
		int[] q;
		int previouscol, startpos;

		previouscol = 0;
		startpos = 0;
		for (i = 0; i < 256; i++) {
			p = network[i];
			smallpos = i;
			smallval = p[1]; // index on g
			// find smallest in i..255
			for (j = i + 1; j < 256; j++) {
				q = network[j];
				if (q[1] < smallval) {
					smallpos = j;
					smallval = q[1]; // index on g
				}
			}
			q = network[smallpos];
			// swap p (i) and q (smallpos) entries
			if (i != smallpos) {
				j = q[0];
				q[0] = p[0];
				p[0] = j;
				j = q[1];
				q[1] = p[1];
				p[1] = j;
				j = q[2];
				q[2] = p[2];
				p[2] = j;
				j = q[3];
				q[3] = p[3];
				p[3] = j;
			}
			// smallval entry is now in position i
			if (smallval != previouscol) {
				netIndex[previouscol] = (startpos + i) >> 1;
				for (j = previouscol + 1; j < smallval; j++)
					netIndex[j] = i;
				previouscol = smallval;
				startpos = i;
			}
		}
		// Values above the largest one present map to position 255.
		netIndex[previouscol] = (startpos + 255) >> 1;
		for (j = previouscol + 1; j < 256; j++)
			netIndex[j] = 255;
	}

	protected void alterSingle(int alpha, int i, int b, int g, int r) {
		// alter hit neuron
		int[] n = network[i];
		n[0] -= (alpha * (n[0] - b)) / (initalpha);
		n[1] -= (alpha * (n[1] - g)) / (initalpha);
		n[2] -= (alpha * (n[2] - r)) / (initalpha);
	}

	public void learn() {
		int i, j, b, g, r;
		int radius, rad, alpha, step, delta, samplepixels;
		byte[] p;
		int pix, lim;

		if (pixelLength < minpicturebytes)
			samplingFactor = 1;

		// Example: samplingFactor 10 gives alphaFactor 33, so alpha drops by about 3% per cycle.
		alphaFactor = 30 + ((samplingFactor - 1) / 3);
		p = pixels;
		lim = pixelLength;
		// delta is the number of samples per cycle. It is forced to at least 1 below so the modulo
		// never divides by zero.
		samplepixels = pixelLength / (3 * samplingFactor);
		delta = samplepixels / ncycles;
		alpha = initalpha;
		radius = initradius;

		rad = radius >> radiusbiasshift;
		// Example: rad 32 and alpha 1024 give radPower[0] = 1 << 18, the full pull, falling to
		// 1024 * 15 at i = 31.
		for (i = 0; i < rad; i++)
			radPower[i] = alpha * (((rad * rad - i * i) * radbias) / (rad * rad));

		if (pixelLength < minpicturebytes)
			step = 3;
		else if ((pixelLength % prime1) != 0)
			step = 3 * prime1;
		else {
			if ((pixelLength % prime2) != 0)
				step = 3 * prime2;
			else {
				if ((pixelLength % prime3) != 0)
					step = 3 * prime3;
				else
					step = 3 * prime4;
			}
		}

		i = 0;
		pix = 0;
		while (i < samplepixels) {
			// & 0xff turns the signed byte into 0..255 before scaling by 16.
			b = (p[pix + 0] & 0xff) << 4;
			g = (p[pix + 1] & 0xff) << 4;
			r = (p[pix + 2] & 0xff) << 4;
			j = findWinner(b, g, r);

			alterSingle(alpha, j, b, g, r);
			if (rad != 0)
				alterNeighbors(rad, j, b, g, r); // alter neighbours

			pix += step;
			if (pix >= lim)
				pix -= pixelLength;

			i++;
			if (delta == 0)
				delta = 1;
			if (i % delta == 0) {
				alpha -= alpha / alphaFactor;
				radius -= radius / radiusFactor;
				rad = radius >> radiusbiasshift;
				// A radius of 1 or less turns off neighbor updates.
				if (rad <= 1)
					rad = 0;
				for (j = 0; j < rad; j++)
					radPower[j] = alpha * (((rad * rad - j * j) * radbias) / (rad * rad));

			}
		}
	}

	public byte[] buildColorMap() {
		// unbias must assign palette numbers before the sort moves neurons, and getColorMap reads
		// those numbers.
		learn();
		unbias();
		buildNetIndex();
		return getColorMap();
	}

	public void unbias() {
		for (int i = 0; i < 256; i++) {
			// Undoes the 16x training scale.
			network[i][0] >>= 4;
			network[i][1] >>= 4;
			network[i][2] >>= 4;
			network[i][3] = i; // record color number
		}
	}

}
