/*
 * libimage: the native filters and the step-by-step painter behind zenvara.PicArts.NativeLib.
 *
 * Every buffer holds ARGB_8888 ints row by row. Callers pass (buffer, rows, cols, ...): the
 * second argument is the height and the third the width. Each call returns a new array and
 * records its size for GetOutputRowSize()/GetOutputColSize(). Output alpha is always opaque.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_zenvara_PicArts_NativeLib_##name
#define R(p) (((p) >> 16) & 255)
#define G(p) (((p) >> 8) & 255)
#define B(p) ((p) & 255)

static int out_rows, out_cols;

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
static int imin(int a, int b) { return a < b ? a : b; }
static int imax(int a, int b) { return a > b ? a : b; }

static jint rgb(int r, int g, int b)
{
	return (jint)(0xFF000000u | clamp(r) << 16 | clamp(g) << 8 | clamp(b));
}

static jint rgbf(double r, double g, double b)
{
	return rgb((int)floor(r + 0.5), (int)floor(g + 0.5), (int)floor(b + 0.5));
}

/* Luminance 0..255; the weights add up to 256, so a grey pixel keeps its value. */
static int lum(jint p) { return (77 * R(p) + 150 * G(p) + 29 * B(p)) >> 8; }

static jint *load(JNIEnv *env, jintArray a, int n)
{
	jint *p = malloc(sizeof(jint) * n);
	(*env)->GetIntArrayRegion(env, a, 0, n, p);
	return p;
}

/* Hands px back to Java as a new array of rows x cols, records the size and frees px. */
static jintArray give(JNIEnv *env, jint *px, int rows, int cols, int keep)
{
	jintArray a = (*env)->NewIntArray(env, rows * cols);
	(*env)->SetIntArrayRegion(env, a, 0, rows * cols, px);
	out_rows = rows;
	out_cols = cols;
	if (!keep)
		free(px);
	return a;
}

/* One channel (shift 16, 8, 0) or, with shift < 0, the luminance as a plane of ints. */
static int *plane(const jint *px, int n, int shift)
{
	int *p = malloc(sizeof(int) * n);
	for (int i = 0; i < n; i++)
		p[i] = shift < 0 ? lum(px[i]) : (px[i] >> shift) & 255;
	return p;
}

/* Running-sum box average along one line of n values, edges clamped. */
static void blur_line(const int *src, int *dst, int n, int stride, int rad)
{
	int w = 2 * rad + 1, sum = 0;
	for (int i = -rad; i <= rad; i++)
		sum += src[imin(imax(i, 0), n - 1) * stride];
	for (int i = 0; i < n; i++) {
		dst[i * stride] = (sum + w / 2) / w;
		sum += src[imin(i + rad + 1, n - 1) * stride] - src[imax(i - rad, 0) * stride];
	}
}

static void box_blur(int *p, int rows, int cols, int rad)
{
	int *tmp = malloc(sizeof(int) * rows * cols);
	for (int y = 0; y < rows; y++)
		blur_line(p + y * cols, tmp + y * cols, cols, 1, rad);
	for (int x = 0; x < cols; x++)
		blur_line(tmp + x, p + x, rows, cols, rad);
	free(tmp);
}

/* A channel change where 0 keeps c, 100 turns it full and -100 turns it off. */
static int mix_channel(int c, int v)
{
	return v >= 0 ? c + (255 - c) * v / 100 : c * (100 + v) / 100;
}

JNIEXPORT jintArray FN(RGBMixer)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint r, jint g, jint b)
{
	int n = rows * cols;
	jint *px = load(env, buf, n);
	for (int i = 0; i < n; i++)
		px[i] = rgb(mix_channel(R(px[i]), r), mix_channel(G(px[i]), g), mix_channel(B(px[i]), b));
	return give(env, px, rows, cols, 0);
}

/* hue 0..100 with 50 neutral turns by (hue - 50) * 3.6 degrees; sat -100..100 scales saturation. */
JNIEXPORT jintArray FN(HueSaturation)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint hue, jint sat)
{
	int n = rows * cols;
	double turn = (hue - 50) * 6.0 / 100;	/* in sixths of a turn */
	jint *px = load(env, buf, n);
	for (int i = 0; i < n; i++) {
		double r = R(px[i]), g = G(px[i]), b = B(px[i]);
		double v = fmax(r, fmax(g, b)), c = v - fmin(r, fmin(g, b)), h = 0;
		if (c > 0)
			h = v == r ? fmod((g - b) / c + 6, 6) : v == g ? (b - r) / c + 2 : (r - g) / c + 4;
		h = fmod(h + turn + 12, 6);
		c = fmin(v, c * (100 + sat) / 100);
		double x = c * (1 - fabs(fmod(h, 2) - 1)), m = v - c;
		int k = (int)h;
		double rr = k == 0 || k == 5 ? c : k == 1 || k == 4 ? x : 0;
		double gg = k == 1 || k == 2 ? c : k == 0 || k == 3 ? x : 0;
		double bb = k == 3 || k == 4 ? c : k == 2 || k == 5 ? x : 0;
		px[i] = rgbf(rr + m, gg + m, bb + m);
	}
	return give(env, px, rows, cols, 0);
}

/* Brightness shifts by up to 128; contrast scales around mid grey by tan((c + 100) * pi / 400). */
JNIEXPORT jintArray FN(BrightnessContrast)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint bright, jint contrast)
{
	int n = rows * cols;
	double f = tan((contrast + 100) * M_PI / 400), s = bright * 1.28;
	jint *px = load(env, buf, n);
	for (int i = 0; i < n; i++)
		px[i] = rgbf((R(px[i]) - 127.5) * f + 127.5 + s, (G(px[i]) - 127.5) * f + 127.5 + s,
			(B(px[i]) - 127.5) * f + 127.5 + s);
	return give(env, px, rows, cols, 0);
}

JNIEXPORT jintArray FN(Threshold)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint t)
{
	int n = rows * cols;
	jint *px = load(env, buf, n);
	for (int i = 0; i < n; i++)
		px[i] = lum(px[i]) >= t ? rgb(255, 255, 255) : rgb(0, 0, 0);
	return give(env, px, rows, cols, 0);
}

/* Local tone mapping: the blurred luminance is pulled towards mid grey, the detail around it
 * is boosted. Strength k = (s + 100) / 100, so -100 leaves the image and 0 already shows it. */
JNIEXPORT jintArray FN(HDR)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint s)
{
	int n = rows * cols;
	double k = (s + 100) / 100.0;
	jint *px = load(env, buf, n);
	int *l = plane(px, n, -1), *base = plane(px, n, -1);
	box_blur(base, rows, cols, imax(2, imax(rows, cols) / 40));
	for (int i = 0; i < n; i++) {
		double nl = base[i] + (128 - base[i]) * 0.3 * k + (l[i] - base[i]) * (1 + 1.5 * k);
		double d = nl - l[i];
		px[i] = rgbf(R(px[i]) + d, G(px[i]) + d, B(px[i]) + d);
	}
	free(l);
	free(base);
	return give(env, px, rows, cols, 0);
}

/* Two box passes (close to a Gaussian) of radius 1 + (s + 100) / 20: 1 at -100, 6 at 0, 11 at 100. */
JNIEXPORT jintArray FN(Blur)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint s)
{
	int n = rows * cols, rad = 1 + (s + 100) / 20;
	jint *px = load(env, buf, n);
	int *c[3];
	for (int k = 0; k < 3; k++) {
		c[k] = plane(px, n, 16 - 8 * k);
		box_blur(c[k], rows, cols, rad);
		box_blur(c[k], rows, cols, rad);
	}
	for (int i = 0; i < n; i++)
		px[i] = rgb(c[0][i], c[1][i], c[2][i]);
	for (int k = 0; k < 3; k++)
		free(c[k]);
	return give(env, px, rows, cols, 0);
}

/* xorshift32: small, seeded, so every run repeats. */
static unsigned rnd(unsigned *s)
{
	*s ^= *s << 13;
	*s ^= *s >> 17;
	*s ^= *s << 5;
	return *s;
}

static double frand(unsigned *s) { return (rnd(s) >> 8) / 16777216.0; }

/* Grey grain, uniform in +-amount/2 and shifted so that its mean is zero. */
JNIEXPORT jintArray FN(AddNoise)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint amount)
{
	int n = rows * cols;
	unsigned seed = 12345;
	double *noise = malloc(sizeof(double) * n), mean = 0;
	jint *px = load(env, buf, n);
	for (int i = 0; i < n; i++)
		mean += noise[i] = (frand(&seed) - 0.5) * amount;
	mean /= n;
	for (int i = 0; i < n; i++) {
		double d = noise[i] - mean;
		px[i] = rgbf(R(px[i]) + d, G(px[i]) + d, B(px[i]) + d);
	}
	free(noise);
	return give(env, px, rows, cols, 0);
}

/* 3x3 sharpening: 5 times the pixel less its four neighbours (edges clamped). */
JNIEXPORT jintArray FN(Sharpen)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols)
{
	int n = rows * cols;
	jint *px = load(env, buf, n), *out = malloc(sizeof(jint) * n);
	for (int y = 0; y < rows; y++)
		for (int x = 0; x < cols; x++) {
			jint p = px[y * cols + x];
			jint u = px[imax(y - 1, 0) * cols + x], d = px[imin(y + 1, rows - 1) * cols + x];
			jint l = px[y * cols + imax(x - 1, 0)], r = px[y * cols + imin(x + 1, cols - 1)];
			out[y * cols + x] = rgb(5 * R(p) - R(u) - R(d) - R(l) - R(r),
				5 * G(p) - G(u) - G(d) - G(l) - G(r), 5 * B(p) - B(u) - B(d) - B(l) - B(r));
		}
	free(px);
	return give(env, out, rows, cols, 0);
}

/* Pencil sketch: luminance divided by its blur of radius v (a colour dodge), squared for
 * darker lines. Flat parts turn white paper, edges grey strokes whose width grows with v. */
JNIEXPORT jintArray FN(Sketch)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint v)
{
	int n = rows * cols;
	jint *px = load(env, buf, n);
	int *l = plane(px, n, -1), *bl = plane(px, n, -1);
	box_blur(bl, rows, cols, imin(v, imax(rows, cols)));
	for (int i = 0; i < n; i++) {
		double t = bl[i] ? fmin(1.0, (double)l[i] / bl[i]) : 1.0;
		int g = (int)(255 * t * t + 0.5);
		px[i] = rgb(g, g, g);
	}
	free(l);
	free(bl);
	return give(env, px, rows, cols, 0);
}

/* Grey relief lit from the top left, top, top right or bottom: 128 plus twice the luminance
 * step seen looking from the light; flat areas give 128. */
JNIEXPORT jintArray FN(Emboss)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint dir)
{
	static const int lx[4] = {-1, 0, 1, 0}, ly[4] = {-1, -1, -1, 1};
	int n = rows * cols, dx = lx[dir], dy = ly[dir];
	jint *px = load(env, buf, n), *out = malloc(sizeof(jint) * n);
	for (int y = 0; y < rows; y++)
		for (int x = 0; x < cols; x++) {
			int toward = lum(px[imin(imax(y + dy, 0), rows - 1) * cols + imin(imax(x + dx, 0), cols - 1)]);
			int away = lum(px[imin(imax(y - dy, 0), rows - 1) * cols + imin(imax(x - dx, 0), cols - 1)]);
			int g = 128 + 2 * (away - toward);
			out[y * cols + x] = rgb(g, g, g);
		}
	free(px);
	return give(env, out, rows, cols, 0);
}

/* Lomo look: a colour cast per mode (channel * gain + offset), an S-shaped contrast and dark
 * corners. Modes: 0 Negative, 1 Warm glow, 2 Sunset, 3 Dark pink. */
JNIEXPORT jintArray FN(Lomography)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint mode)
{
	static const double cast[4][6] = {
		{-1, -1, -1, 255, 255, 255},
		{1.1, 1.0, 0.8, 25, 10, 0},
		{1.0, 0.75, 0.45, 60, 20, 0},
		{0.9, 0.55, 0.8, 20, 0, 15},
	};
	const double *m = cast[mode];
	int n = rows * cols;
	double cy = (rows - 1) / 2.0 + 1e-9, cx = (cols - 1) / 2.0 + 1e-9;
	jint *px = load(env, buf, n);
	for (int y = 0; y < rows; y++)
		for (int x = 0; x < cols; x++) {
			double ex = (x - cx) / cx, ey = (y - cy) / cy, d2 = (ex * ex + ey * ey) / 2;
			double shade = 1 - 0.7 * d2 * d2, c[3];
			jint p = px[y * cols + x];
			int in[3] = {R(p), G(p), B(p)};
			for (int k = 0; k < 3; k++) {
				double v = fmin(255, fmax(0, in[k] * m[k] + m[k + 3]));
				c[k] = (v + 127.5 * (1 - cos(M_PI * v / 255))) / 2 * shade;
			}
			px[y * cols + x] = rgbf(c[0], c[1], c[2]);
		}
	return give(env, px, rows, cols, 0);
}

/* Anaglyph from one view: depth (the caller passes 50) sets the shift, depth per mille of the
 * width. The left copy gives red (mode 0), green (1) or blue (2), the right copy the other two.
 * The output is narrower than the input by the shift. */
JNIEXPORT jintArray FN(OneViewtoTwoView)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint depth, jint mode)
{
	int shift = imin(imax(1, cols * depth / 1000), cols - 1), w = cols - shift;
	jint mask = 0xFF0000 >> 8 * mode;
	jint *px = load(env, buf, rows * cols), *out = malloc(sizeof(jint) * rows * w);
	for (int y = 0; y < rows; y++)
		for (int x = 0; x < w; x++)
			out[y * w + x] = (jint)0xFF000000 | (px[y * cols + x + shift] & mask) | (px[y * cols + x] & 0xFFFFFF & ~mask);
	free(px);
	return give(env, out, rows, w, 0);
}

JNIEXPORT jint FN(GetOutputRowSize)(JNIEnv *env, jobject o) { return out_rows; }
JNIEXPORT jint FN(GetOutputColSize)(JNIEnv *env, jobject o) { return out_cols; }

/* ---- Painter ---- */

typedef struct { float x, y, r; int layer; unsigned seed; } Stroke;

/* Per style: brush radius of three layers (times the base size), grid spacing (times the
 * radius), opacity, segments of a stroke, largest turn per segment (radians), soft edges. */
static const struct { float size[3], spacing, alpha; int segs; float turn; int soft; } styles[4] = {
	{{2, 1, 0.5f}, 0.7f, 1, 4, 0.6f, 0},	/* Impressionist: short curved strokes */
	{{3, 1.5f, 0.75f}, 0.7f, 1, 6, 0.25f, 0},	/* Oil paint: broad thick strokes */
	{{1.2f, 0.8f, 0.5f}, 0.7f, 1, 0, 0, 0},	/* Pointillist: round dots */
	{{3, 1.5f, 0.8f}, 0.45f, 0.3f, 1, 0, 1},	/* Water colour: soft translucent washes */
};

static struct {
	int rows, cols, style, steps, step, state, count;
	jint *photo, *canvas;
	int *lum;	/* smoothed luminance, for the stroke directions */
	Stroke *strokes;
	float alpha, turn, thresh;
	int segs;
} P;

static jint photo_at(float x, float y)
{
	int xi = imin(imax((int)x, 0), P.cols - 1), yi = imin(imax((int)y, 0), P.rows - 1);
	return P.photo[yi * P.cols + xi];
}

static int diff(jint a, jint b)
{
	return abs(R(a) - R(b)) + abs(G(a) - G(b)) + abs(B(a) - B(b));
}

static void dab(float x, float y, float r, jint col, float alpha, int soft)
{
	int x0 = imax(0, (int)floorf(x - r)), x1 = imin(P.cols - 1, (int)ceilf(x + r));
	int y0 = imax(0, (int)floorf(y - r)), y1 = imin(P.rows - 1, (int)ceilf(y + r));
	for (int yy = y0; yy <= y1; yy++)
		for (int xx = x0; xx <= x1; xx++) {
			float d2 = ((xx - x) * (xx - x) + (yy - y) * (yy - y)) / (r * r);
			if (d2 > 1)
				continue;
			float a = soft ? alpha * (1 - d2) : alpha;
			jint *c = &P.canvas[yy * P.cols + xx];
			*c = rgbf(R(*c) + (R(col) - R(*c)) * a, G(*c) + (G(col) - G(*c)) * a, B(*c) + (B(col) - B(*c)) * a);
		}
}

/* Mean colour difference between canvas and photo in the square a stroke would cover. */
static int error_at(int cx, int cy, int r)
{
	int sum = 0, cnt = 0;
	for (int y = imax(0, cy - r); y <= imin(P.rows - 1, cy + r); y++)
		for (int x = imax(0, cx - r); x <= imin(P.cols - 1, cx + r); x++, cnt++)
			sum += diff(P.canvas[y * P.cols + x], P.photo[y * P.cols + x]);
	return cnt ? sum / cnt : 0;
}

/* A stroke starts at its point with the photo's colour there and, segment by segment, runs
 * along the edges (across the luminance gradient), turning at most P.turn per segment and
 * stopping where the photo's colour departs from its own. */
static void paint_stroke(const Stroke *s)
{
	unsigned seed = s->seed;
	jint col = photo_at(s->x, s->y);
	if (s->layer > 0 && error_at((int)s->x, (int)s->y, (int)s->r) < P.thresh)
		return;
	if (P.style == 3) {	/* pointillist dots vary their colour a little */
		int j = (int)(frand(&seed) * 40) - 20;
		col = rgb(R(col) + j, G(col) + (int)(frand(&seed) * 30) - 15, B(col) - j);
	}
	float x = s->x, y = s->y, a = (float)(frand(&seed) * 2 * M_PI);
	dab(x, y, s->r, col, P.alpha, styles[P.style - 1].soft);
	for (int k = 0; k < P.segs; k++) {
		int xi = imin(imax((int)x, 1), P.cols - 2), yi = imin(imax((int)y, 1), P.rows - 2);
		float gx = 0, gy = 0;
		if (P.cols > 2 && P.rows > 2) {
			gx = P.lum[yi * P.cols + xi + 1] - P.lum[yi * P.cols + xi - 1];
			gy = P.lum[(yi + 1) * P.cols + xi] - P.lum[(yi - 1) * P.cols + xi];
		}
		if (gx != 0 || gy != 0) {
			float want = atan2f(gx, -gy), d = remainderf(want - a, (float)M_PI);	/* either way along the edge */
			a += k == 0 ? d : fmaxf(-P.turn, fminf(P.turn, d));
		}
		for (int h = 0; h < 2; h++) {
			x += cosf(a) * s->r / 2;
			y += sinf(a) * s->r / 2;
			if (x < 0 || y < 0 || x >= P.cols || y >= P.rows || diff(photo_at(x, y), col) > 120)
				return;
			dab(x, y, s->r, col, P.alpha, styles[P.style - 1].soft);
		}
	}
}

/* style 1..4; the other five run 0..100 with 50 the style's own look: reality lowers the
 * error a finer stroke needs, speed cuts the steps (40 at 50), transparency lowers the
 * opacity, curvature allows sharper turns, length lengthens strokes. */
JNIEXPORT jint FN(PainterPreProcessing)(JNIEnv *env, jobject o, jintArray buf, jint rows, jint cols, jint style,
	jint reality, jint speed, jint transparency, jint curvature, jint length)
{
	int n = rows * cols, cap = 1024;
	unsigned seed = 2012u + style;
	float base = fmaxf(1.5f, imax(rows, cols) / 128.0f);
	P.rows = rows;
	P.cols = cols;
	P.style = style;
	P.photo = load(env, buf, n);
	P.canvas = malloc(sizeof(jint) * n);
	for (int i = 0; i < n; i++)
		P.canvas[i] = (jint)0xFFFFFFFF;
	P.lum = plane(P.photo, n, -1);
	box_blur(P.lum, rows, cols, 2);
	P.thresh = 60 * (2 - reality / 50.0f);
	P.steps = (int)(40 / fmaxf(speed / 50.0f, 0.2f));
	P.alpha = fminf(1, fmaxf(0.05f, styles[style - 1].alpha * (2 - transparency / 50.0f)));
	P.turn = styles[style - 1].turn * curvature / 50.0f;
	P.segs = (int)(styles[style - 1].segs * length / 50.0f + 0.5f);
	P.step = P.state = P.count = 0;
	P.strokes = malloc(sizeof(Stroke) * cap);
	/* Three layers, coarse to fine, each a jittered grid over the whole photo in random order. */
	for (int l = 0; l < 3; l++) {
		float r = fmaxf(1, styles[style - 1].size[l] * base), sp = fmaxf(1, styles[style - 1].spacing * r);
		int first = P.count;
		for (float y = sp / 2; y < rows + sp / 2; y += sp)
			for (float x = sp / 2; x < cols + sp / 2; x += sp) {
				if (P.count == cap)
					P.strokes = realloc(P.strokes, sizeof(Stroke) * (cap *= 2));
				Stroke *s = &P.strokes[P.count++];
				s->x = fminf(cols - 0.5f, x + (float)(frand(&seed) - 0.5) * 0.7f * sp);
				s->y = fminf(rows - 0.5f, y + (float)(frand(&seed) - 0.5) * 0.7f * sp);
				s->r = r;
				s->layer = l;
				s->seed = rnd(&seed) | 1;
			}
		for (int i = P.count - 1; i > first; i--) {
			int j = first + (int)(frand(&seed) * (i - first + 1));
			Stroke t = P.strokes[i];
			P.strokes[i] = P.strokes[j];
			P.strokes[j] = t;
		}
	}
	return P.steps;
}

/* Paints the next of P.steps equal parts of the plan; returns the state: 1 painting, 2 done. */
JNIEXPORT jint FN(PainterProcessing)(JNIEnv *env, jobject o)
{
	if (P.state == 2)
		return 2;
	int from = (int)((long)P.step * P.count / P.steps), to = (int)((long)(P.step + 1) * P.count / P.steps);
	for (int i = from; i < to; i++)
		paint_stroke(&P.strokes[i]);
	P.step++;
	P.state = P.step == P.steps ? 2 : 1;
	return P.state;
}

JNIEXPORT jintArray FN(GetPaintArray)(JNIEnv *env, jobject o)
{
	return give(env, P.canvas, P.rows, P.cols, 1);
}

JNIEXPORT jint FN(GetProgress)(JNIEnv *env, jobject o) { return P.steps ? P.step * 100 / P.steps : 0; }
JNIEXPORT jint FN(GetPaintState)(JNIEnv *env, jobject o) { return P.state; }

JNIEXPORT jint FN(PainterPostProcessing)(JNIEnv *env, jobject o)
{
	free(P.photo);
	free(P.canvas);
	free(P.lum);
	free(P.strokes);
	P.photo = P.canvas = NULL;
	P.lum = NULL;
	P.strokes = NULL;
	return 0;
}
