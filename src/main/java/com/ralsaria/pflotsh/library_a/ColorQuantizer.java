/*
 * Reduces b,g,r pixel bytes to a 256-entry palette by training a network of neurons, then answers
 * nearest-colour lookups. buildColormap runs the steps in the order they need. First learn pulls
 * neurons toward sampled pixels in the ×16 scale. Then unbiasNetwork scales them back to 0..255
 * and stamps each neuron's row into slot 3. Then buildIndex sorts rows by green and fills
 * netIndex, and getColormap emits the colours by stamp. indexSearch relies on the sort and on
 * netIndex, so it must run after buildIndex; network, netBias, netFreq and radPower are mutable
 * state shared by all these calls.
 */
package com.ralsaria.pflotsh.library_a;

/**
 * Builds a 256-color palette with a self-organising network. Each neuron holds b,g,r scaled by 16,
 * plus its original index in [3]. Pixels are read 3 bytes at a time in b,g,r order, and byteCount
 * counts those bytes (lim, samplepixels).
 */
@SuppressWarnings("unused")
class ColorQuantizer {

    // four primes near 500, used for the sampling step
    private static final int prime1 = 499;
    private static final int prime2 = 491;
    private static final int prime3 = 487;
    private static final int prime4 = 503;
    /**
     * 1509 is 3 * 503, three bytes times the largest prime; smaller inputs are sampled pixel by
     * pixel.
     */
    private static final int minpicturebytes = 1509;

    // network training parameters
    private static final int ncycles = 100;
    private static final int netbiasshift = 4;
    private static final int intbiasshift = 16;
    private static final int gammashift = 10;
    private static final int betashift = 10;
    private static final int beta = 64;
    /**
     * Equals beta << gammashift (64 * 1024), the bias penalty contest gives each nearest neuron.
     */
    private static final int betagamma = 65536;
    private static final int radiusbiasshift = 6;
    private static final int initradius = 2048;
    private static final int radiusDecrement = 30;
    private static final int alphainitbias = 1024;
    private static final int initalpha = 1024;
    private static final int radbias = 256;
    /**
     * Equals initalpha * radbias (1024 * 256), so a neighbour whose radPower equals this value
     * moves the whole gap to the sample.
     */
    private static final int alpharadbias = 262144;

    protected int alphaDecrement;

    protected byte[] pixels; // image pixels array
    protected int byteCount;
    protected int sampleFactor; // sampling factor
    /**
     * Maps a green value 0..255 to a starting row in the green-sorted network; filled by
     * buildIndex.
     */
    protected int[] netIndex = new int[256];
    protected int[] netBias = new int[256];
    protected int[] netFreq = new int[256];
    /**
     * Strengths for neighbour distances below rad; 32 entries fit the initial radius 2048 >> 6.
     */
    protected int[] radPower = new int[32];
    protected int[][] network; // int[256][4] - the network itself

    public ColorQuantizer(byte[] pixels, int byteCount, int sampleFactor) {
        int i;
        int[] p;
        this.pixels = pixels;
        this.byteCount = byteCount;
        this.sampleFactor = sampleFactor;
        network = new int[256][];
        // set up network values
        for (i = 0; i < 256; i++) {
            network[i] = new int[4];
            p = network[i];
            // (i << 12) / 256 is i * 16, a gray ramp from 0 to 4080 in the ×16 scale; neuron 10
            // starts at 160 in all three channels.
            p[0] = p[1] = p[2] = (i << 12) / 256;
            netFreq[i] = 256;
            netBias[i] = 0;
        }
    }

    protected void alterNeighbours(int rad, int i, int b, int g, int r) {
        // lo and hi are exclusive bounds clamped to -1 and 256, so j and k only visit rows 0..255.
        int lo = i - rad;
        if (lo < -1) lo = -1;
        int hi = i + rad;
        if (hi > 256) hi = 256;
        int j = i + 1;
        int k = i - 1;
        int m = 1;
        // Rows at distance m on either side get the same strength radPower[m], which falls as m
        // grows. With rad 32 and alpha 1024, radPower[1] = 1024 * 255, so that neighbour moves
        // 255/256 of the way.
        while ((j < hi) || (k > lo)) {
            int a = radPower[m++];
            if (j < hi) {
                int[] p = this.network[j++];
                try {
                    p[0] -= a * (p[0] - b) / alpharadbias;
                    p[1] -= a * (p[1] - g) / alpharadbias;
                    p[2] -= a * (p[2] - r) / alpharadbias;
                } catch (Exception e) {
                }
            }
            if (k > lo) {
                int[] p = this.network[k--];
                try {
                    p[0] -= a * (p[0] - b) / alpharadbias;
                    p[1] -= a * (p[1] - g) / alpharadbias;
                    p[2] -= a * (p[2] - r) / alpharadbias;
                } catch (Exception e) {
                }
            }
        }
    }

    protected void alterSingle(int alpha, int i, int b, int g, int r) {
        int[] n = network[i];
        // Moves the winner by alpha/1024 of its gap to the sample: alpha 1024 jumps onto it, and
        // alpha 512 takes n[0]=100, b=200 to 150.
        n[0] -= (alpha * (n[0] - b)) / initalpha;
        n[1] -= (alpha * (n[1] - g)) / initalpha;
        n[2] -= (alpha * (n[2] - r)) / initalpha;
    }

    public byte[] getColormap() {
        int[] map = new int[768];
        int[] index = new int[256];
        // Slot 3 holds each neuron's pre-sort row, so index finds its current row and colours come
        // out in the same numbering indexSearch returns; values must already be 0..255 for the
        // byte cast.
        for (int i = 0; i < 256; i++)
            index[network[i][3]] = i;
        int k = 0;
        for (int i = 0; i < 256; i++) {
            int j = index[i];
            map[k++] = (network[j][0]);
            map[k++] = (network[j][1]);
            map[k++] = (network[j][2]);
        }
        byte[] colormap = new byte[768];
        for (int i = 0; i < 768; i++) {
            colormap[i] = ((byte) map[i]);
        }
        return colormap;
    }

    /**
     * Scores every neuron by Manhattan distance and by distance minus netBias >> 12, returning the
     * lowest biased score, which need not be the nearest. Each neuron's frequency decays by freq
     * >> 10, and that amount ×1024 is added to its bias. The nearest neuron gains 64 frequency and
     * loses 65536 bias, so frequent winners become less likely to be returned.
     */
    protected int contest(int b, int g, int r) {
        int bestd = Integer.MAX_VALUE;
        int bestbiasd = bestd;
        int bestpos = -1;
        int bestbiaspos = bestpos;
        for (int i = 0; i < 256; i++) {
            int[] n = network[i];
            int dist = n[0] - b;
            if (dist < 0) dist = -dist;
            int a = n[1] - g;
            if (a < 0) a = -a;
            dist += a;
            a = n[2] - r;
            if (a < 0) a = -a;
            dist += a;
            if (dist < bestd) {
                bestd = dist;
                bestpos = i;
            }
            a = (dist - (netBias[i] >> (intbiasshift - netbiasshift)));
            if (a < bestbiasd) {
                bestbiasd = a;
                bestbiaspos = i;
            }
            a = netFreq[i] >> betashift;
            netFreq[i] -= a;
            netBias[i] += (a << gammashift);
        }
        netFreq[bestpos] += beta;
        netBias[bestpos] -= betagamma;
        return (bestbiaspos);
    }

    /**
     * Selection sort on green (slot 1) that swaps all four slots, so each neuron keeps its stamp
     * in slot 3.
     */
    public void buildIndex() {
        int i;
        int previouscol;
        int startpos;
        previouscol = 0;
        startpos = 0;
        for (i = 0; i < 256; i++) {
            int smallpos;
            int smallval;
            int[] p;
            p = network[i];
            smallpos = i;
            smallval = p[1]; // index on g
            // find smallest in i..256
            int[] q;
            for (int j = i + 1; j < 256; j++) {
                q = network[j];
                if (q[1] < smallval) {
                    smallpos = j;
                    smallval = q[1]; // index on g
                }
            }
            q = network[smallpos];
            // swap p (i) and q (smallpos) entries
            if (i != smallpos) {
                int temp = q[0];
                q[0] = p[0];
                p[0] = temp;
                temp = q[1];
                q[1] = p[1];
                p[1] = temp;
                temp = q[2];
                q[2] = p[2];
                p[2] = temp;
                temp = q[3];
                q[3] = p[3];
                p[3] = temp;
            }
            // smallval entry is now in position i
            if (smallval != previouscol) {
                netIndex[previouscol] = (startpos + i) >> 1;
                for (int j = previouscol + 1; j < smallval; j++) {
                    netIndex[j] = i;
                }
                previouscol = smallval;
                startpos = i;
            }
        }
        // Closes the last run and points every higher green at row 255.
        netIndex[previouscol] = (startpos + 255) >> 1;
        for (int j = previouscol + 1; j < 256; j++) {
            netIndex[j] = 255; // really 256
        }
    }

    public void learn() {
        int i;
        int j;
        int b;
        int g;
        int r;
        int radius;
        int rad;
        int alpha;
        int step;
        int delta;
        int samplepixels;
        byte[] p;
        int pix;
        int lim;

        if (byteCount < minpicturebytes)
            sampleFactor = 1;
        // Decay grows slower for sparser sampling, e.g. sampleFactor 10 gives 30 + 3 = 33, so
        // alpha loses 1/33 per decay step.
        alphaDecrement = 30 + ((sampleFactor - 1) / 3);
        p = pixels;
        pix = 0;
        lim = byteCount;
        // Example: byteCount 300000 and sampleFactor 10 give 10000 samples and delta 100, so the
        // rates decay about 100 times.
        samplepixels = byteCount / (3 * sampleFactor);
        delta = samplepixels / ncycles;
        alpha = alphainitbias;
        radius = initradius;
        // 2048 >> 6 gives an initial neighbourhood of 32 rows.
        rad = radius >> radiusbiasshift;
        for (i = 0; i < rad; i++)
            radPower[i] = alpha * (((rad * rad - i * i) * radbias) / (rad * rad));
        // step is in bytes, so 3 * prime keeps it on pixel boundaries; the first prime that does
        // not divide byteCount is used, so successive wraps land on different pixels.
        if (byteCount < minpicturebytes) {
            step = 3;
        } else if ((byteCount % prime1) != 0) {
            step = 3 * prime1;
        } else {
            if ((byteCount % prime2) != 0) {
                step = 3 * prime2;
            } else {
                if ((byteCount % prime3) != 0) {
                    step = 3 * prime3;
                } else {
                    step = 3 * prime4;
                }
            }
        }
        i = 0;
        while (i < samplepixels) {
            // Shifting by 4 puts each channel into the network's ×16 scale, e.g. 255 becomes 4080.
            b = (p[pix + 0] & 0xff) << netbiasshift;
            g = (p[pix + 1] & 0xff) << netbiasshift;
            r = (p[pix + 2] & 0xff) << netbiasshift;
            j = contest(b, g, r);
            alterSingle(alpha, j, b, g, r);
            if (rad != 0)
                alterNeighbours(rad, j, b, g, r); // alter neighbours
            pix += step;
            if (pix >= lim)
                pix -= byteCount;
            i++;
            // With fewer than 100 samples delta is 0; forcing 1 avoids a modulo by zero and decays
            // the rates after every sample.
            if (delta == 0)
                delta = 1;
            if (i % delta == 0) {
                alpha -= alpha / alphaDecrement;
                radius -= radius / radiusDecrement;
                rad = radius >> radiusbiasshift;
                // A radius of 1 or less turns off neighbour updates.
                if (rad <= 1)
                    rad = 0;
                for (j = 0; j < rad; j++)
                    radPower[j] = alpha * (((rad * rad - j * j) * radbias) / (rad * rad));
            }
        }
    }

    /**
     * Expects unscaled 0..255 values and returns the neuron's stamp from slot 3. It walks up with
     * i and down with j from netIndex[g]. Because rows are sorted by green, once the green gap
     * alone reaches bestd, no later row in that direction can win, so that direction stops. Red is
     * added only when green plus blue already beat bestd.
     */
    public int indexSearch(int b, int g, int r) {
        int a;
        int[] p;
        int dist;
        int bestd = 1000; // biggest possible dist is 256*3
        int best = -1;
        int i = netIndex[g];
        int j = i - 1; // start at netIndex[g] and work outwards
        while ((i < 256) || (j >= 0)) {
            if (i < 256) {
                p = network[i];
                dist = p[1] - g; // inx key
                if (dist >= bestd)
                    i = 256; // stop iter
                else {
                    i++;
                    if (dist < 0)
                        dist = -dist;
                    a = p[0] - b;
                    if (a < 0)
                        a = -a;
                    dist += a;
                    if (dist < bestd) {
                        a = p[2] - r;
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
            if (j >= 0) {
                p = network[j];
                dist = g - p[1]; // inx key - reverse dif
                if (dist >= bestd)
                    j = -1; // stop iter
                else {
                    j--;
                    if (dist < 0)
                        dist = -dist;
                    a = p[0] - b;
                    if (a < 0)
                        a = -a;
                    dist += a;
                    if (dist < bestd) {
                        a = p[2] - r;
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

    public byte[] buildColormap() {
        learn();
        unbiasNetwork();
        buildIndex();
        return getColormap();
    }

    public void unbiasNetwork() {
        int i;
        for (i = 0; i < 256; i++) {
            // Back to 0..255, e.g. 4080 >> 4 = 255; slot 3 then records the row before buildIndex
            // reorders it.
            network[i][0] >>= netbiasshift;
            network[i][1] >>= netbiasshift;
            network[i][2] >>= netbiasshift;
            network[i][3] = i; // record color no
        }
    }
}
