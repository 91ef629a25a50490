/*
 * STAND-IN for the maker's native engine, which cannot be had here. It is not the real engine:
 * it exports every native that the two clients declare and does plain work on the input it is
 * given (see ../shared/STANDIN.md): a subject is the set of pixels that differ from the frame's
 * border, a template is a 16 x 16 grid of cell means, a score compares two grids.
 * Built twice: with -DLIB_FACE as libNFaceVerificationClient.so, without it as
 * libMegaMatcherIdClient.so.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openjpeg.h>
#include <qrencode.h>

#ifdef LIB_FACE
#define P(name) NFaceVerificationClient##name
#define LIB_NAME "NFaceVerificationClient"
#else
#define P(name) MegaMatcherIdClient##name
#define LIB_NAME "MegaMatcherIdClient"
#endif

#define OK 0
#define E_FAILED -1
#define E_ARGUMENT -2
#define E_OPERATION -3

enum { ST_SUCCESS = 1, ST_TIMEOUT = 2, ST_CANCELED = 3, ST_BAD_QUALITY = 4, ST_MATCH_NOT_FOUND = 5,
	ST_CAMERA_NOT_FOUND = 6, ST_FACE_NOT_FOUND = 7, ST_BAD_POSE = 13, ST_TOO_FAR = 20, ST_TOO_CLOSE = 21 };
enum { W_FACE_NOT_DETECTED = 1, W_TOO_NEAR = 8, W_TOO_FAR = 9, W_TOO_NORTH = 10, W_TOO_SOUTH = 11,
	W_TOO_EAST = 12, W_TOO_WEST = 13 };
enum { MOD_FACE = 0, MOD_VOICE = 1, MOD_LEFT = 2, MOD_RIGHT = 3 };
#define POSITION_BITS 0x1FFE
#define SIG 256
#define REVISION 1

typedef struct { int w, h; unsigned char *px; } gray_t;

/* ---- image codecs: JPEG 2000 (libopenjp2), PGM / PPM, QR code (libqrencode) ---- */
/* ---- memory stream for libopenjp2 ---- */
typedef struct { unsigned char *buf; size_t len, cap, pos; } memstream_t;

static OPJ_SIZE_T ms_read(void *dst, OPJ_SIZE_T n, void *ud)
{
	memstream_t *m = ud;
	if (m->pos >= m->len) return (OPJ_SIZE_T)-1;
	if (n > m->len - m->pos) n = m->len - m->pos;
	memcpy(dst, m->buf + m->pos, n);
	m->pos += n;
	return n;
}

static OPJ_SIZE_T ms_write(void *src, OPJ_SIZE_T n, void *ud)
{
	memstream_t *m = ud;
	if (n > m->cap - m->pos) {
		size_t cap = m->cap ? m->cap : 4096;
		unsigned char *p;
		while (cap - m->pos < n) cap *= 2;
		if (!(p = realloc(m->buf, cap))) return (OPJ_SIZE_T)-1;
		m->buf = p; m->cap = cap;
	}
	memcpy(m->buf + m->pos, src, n);
	m->pos += n;
	if (m->pos > m->len) m->len = m->pos;
	return n;
}

static OPJ_BOOL ms_seek(OPJ_OFF_T off, void *ud)
{
	memstream_t *m = ud;
	if (off < 0 || (OPJ_UINT64)off > m->len) return OPJ_FALSE;
	m->pos = (size_t)off;
	return OPJ_TRUE;
}

static OPJ_OFF_T ms_skip(OPJ_OFF_T n, void *ud)
{
	memstream_t *m = ud;
	return ms_seek((OPJ_OFF_T)m->pos + n, ud) ? n : (OPJ_OFF_T)-1;
}

static void opj_quiet(const char *msg, void *data) { (void)msg; (void)data; }

static opj_stream_t *ms_stream(memstream_t *m, int input)
{
	opj_stream_t *s = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, input ? OPJ_TRUE : OPJ_FALSE);
	if (!s) return NULL;
	if (input) {
		opj_stream_set_read_function(s, ms_read);
		opj_stream_set_user_data_length(s, m->len);
	} else {
		opj_stream_set_write_function(s, ms_write);
	}
	opj_stream_set_skip_function(s, ms_skip);
	opj_stream_set_seek_function(s, ms_seek);
	opj_stream_set_user_data(s, m, NULL);
	return s;
}

static void opj_silence(opj_codec_t *c)
{
	opj_set_info_handler(c, opj_quiet, NULL);
	opj_set_warning_handler(c, opj_quiet, NULL);
	opj_set_error_handler(c, opj_quiet, NULL);
}

/* Encodes img as a lossless JPEG 2000 codestream (J2K, one gray component, 8 bits).
   *out is malloc'ed, *outLen its size. Returns 0, or -1 on failure. */
static int j2k_encode(const gray_t *img, unsigned char **out, int *outLen)
{
	opj_cparameters_t par;
	opj_image_cmptparm_t cp;
	opj_image_t *im = NULL;
	opj_codec_t *c = NULL;
	opj_stream_t *s = NULL;
	memstream_t m = { NULL, 0, 0, 0 };
	int ok = 0, i, n, mind;

	if (!img || !img->px || img->w <= 0 || img->h <= 0 || img->w > INT_MAX / img->h) return -1;
	opj_set_default_encoder_parameters(&par);
	par.tcp_numlayers = 1; par.tcp_rates[0] = 0; par.cp_disto_alloc = 1;   /* lossless, reversible 5/3 */
	mind = img->w < img->h ? img->w : img->h;
	while (par.numresolution > 1 && (1 << (par.numresolution - 1)) > mind) par.numresolution--;

	memset(&cp, 0, sizeof cp);
	cp.dx = cp.dy = 1; cp.w = (OPJ_UINT32)img->w; cp.h = (OPJ_UINT32)img->h; cp.prec = 8; cp.sgnd = 0;
	if (!(im = opj_image_create(1, &cp, OPJ_CLRSPC_GRAY))) return -1;
	im->x0 = im->y0 = 0; im->x1 = cp.w; im->y1 = cp.h;
	n = img->w * img->h;
	for (i = 0; i < n; i++) im->comps[0].data[i] = img->px[i];

	if ((c = opj_create_compress(OPJ_CODEC_J2K)) && (opj_silence(c), opj_setup_encoder(c, &par, im))
		&& (s = ms_stream(&m, 0)) && opj_start_compress(c, im, s) && opj_encode(c, s)
		&& opj_end_compress(c, s) && m.len > 0 && m.len <= INT_MAX)
		ok = 1;
	if (s) opj_stream_destroy(s);
	if (c) opj_destroy_codec(c);
	opj_image_destroy(im);
	if (!ok) { free(m.buf); return -1; }
	*out = m.buf; *outLen = (int)m.len;
	return 0;
}

/* ---- decoding ---- */
static int opj_to_gray(opj_image_t *im, gray_t *out)
{
	int nc, c, x, y, w, h;
	opj_image_comp_t *c0;
	if (!im || im->numcomps < 1) return -2;
	c0 = &im->comps[0];
	w = (int)c0->w; h = (int)c0->h;
	if (w <= 0 || h <= 0 || c0->w > INT_MAX || w > INT_MAX / h) return -2;
	nc = (im->numcomps >= 3 && im->color_space != OPJ_CLRSPC_SYCC && im->color_space != OPJ_CLRSPC_EYCC) ? 3 : 1;
	for (c = 0; c < nc; c++) {
		opj_image_comp_t *k = &im->comps[c];
		if (!k->data || k->w == 0 || k->h == 0 || k->prec < 1 || k->prec > 31) return -2;
	}
	if (!(out->px = malloc((size_t)w * h))) return -2;
	out->w = w; out->h = h;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			int sum = 0;
			for (c = 0; c < nc; c++) {   /* map to the (possibly subsampled) component grid */
				opj_image_comp_t *k = &im->comps[c];
				size_t kx = (size_t)x * k->w / (OPJ_UINT32)w, ky = (size_t)y * k->h / (OPJ_UINT32)h;
				double v = k->data[ky * k->w + kx], maxv = (double)((1LL << k->prec) - 1);
				if (k->sgnd) v += (double)(1LL << (k->prec - 1));
				if (v < 0) v = 0;
				if (v > maxv) v = maxv;
				sum += (int)(k->prec == 8 ? v : v * 255.0 / maxv + 0.5);
			}
			out->px[(size_t)y * w + x] = (unsigned char)(sum / nc);   /* like PPM: (r+g+b)/3 */
		}
	return 0;
}

static int opj_decode_buf(const unsigned char *buf, int len, OPJ_CODEC_FORMAT fmt, gray_t *out)
{
	opj_dparameters_t par;
	opj_codec_t *c;
	opj_stream_t *s = NULL;
	opj_image_t *im = NULL;
	memstream_t m = { (unsigned char *)buf, (size_t)len, (size_t)len, 0 };   /* read-only use */
	int rc = -2;

	if (!(c = opj_create_decompress(fmt))) return -2;
	opj_silence(c);
	opj_set_default_decoder_parameters(&par);
	if (opj_setup_decoder(c, &par) && opj_decoder_set_strict_mode(c, OPJ_TRUE)
		&& (s = ms_stream(&m, 1)) && opj_read_header(s, c, &im)
		&& opj_decode(c, s, im) && opj_end_decompress(c, s))
		rc = opj_to_gray(im, out);
	if (im) opj_image_destroy(im);
	if (s) opj_stream_destroy(s);
	opj_destroy_codec(c);
	return rc;
}

/* Skips whitespace and # comments, then reads a positive decimal. Returns -1 on error. */
static int pnm_int(const unsigned char *b, int len, int *pos)
{
	long v = 0;
	int p = *pos, digits = 0;
	for (;;) {
		if (p >= len) return -1;
		if (b[p] == '#') { while (p < len && b[p] != '\n' && b[p] != '\r') p++; }
		else if (b[p] == ' ' || (b[p] >= '\t' && b[p] <= '\r')) p++;
		else break;
	}
	while (p < len && b[p] >= '0' && b[p] <= '9') {
		v = v * 10 + (b[p++] - '0'); digits++;
		if (v > INT_MAX) return -1;
	}
	if (!digits) return -1;
	*pos = p;
	return (int)v;
}

static int pnm_decode(const unsigned char *b, int len, gray_t *out)
{
	int pos = 2, ch = b[1] == '6' ? 3 : 1, w, h, maxv, i;
	size_t n;
	if ((w = pnm_int(b, len, &pos)) <= 0 || (h = pnm_int(b, len, &pos)) <= 0
		|| (maxv = pnm_int(b, len, &pos)) <= 0 || maxv > 255) return -2;
	if (pos >= len || !(b[pos] == ' ' || (b[pos] >= '\t' && b[pos] <= '\r'))) return -2;
	pos++;                                               /* single whitespace before raster */
	if (w > INT_MAX / h || (size_t)(len - pos) / ch < (size_t)w * h) return -2;
	n = (size_t)w * h;
	if (!(out->px = malloc(n))) return -2;
	out->w = w; out->h = h;
	for (i = 0; (size_t)i < n; i++) {
		const unsigned char *p = b + pos + (size_t)i * ch;
		int v = ch == 3 ? (p[0] + p[1] + p[2]) / 3 : p[0];
		if (v > maxv) v = maxv;
		out->px[i] = (unsigned char)(maxv == 255 ? v : (v * 255 + maxv / 2) / maxv);
	}
	return 0;
}

/* Decodes J2K / JP2 / binary PGM (P5) / binary PPM (P6) into 8-bit gray.
   Returns 0; -2 when the bytes are none of these formats or are damaged/truncated. */
static int image_decode(const unsigned char *buf, int len, gray_t *out)
{
	static const unsigned char j2k[4] = { 0xFF, 0x4F, 0xFF, 0x51 };
	static const unsigned char jp2[8] = { 0, 0, 0, 0x0C, 0x6A, 0x50, 0x20, 0x20 };
	if (!buf || !out || len < 4) return -2;
	out->w = out->h = 0; out->px = NULL;
	if (!memcmp(buf, j2k, 4)) return opj_decode_buf(buf, len, OPJ_CODEC_J2K, out);
	if (len >= 8 && !memcmp(buf, jp2, 8)) return opj_decode_buf(buf, len, OPJ_CODEC_JP2, out);
	if (buf[0] == 'P' && (buf[1] == '5' || buf[1] == '6')) return pnm_decode(buf, len, out);
	return -2;
}

/* The bytes as a QR code (8-bit mode, level M, auto version), black (0) on white (255),
   4 pixels per module, 4-module quiet zone. Returns 0, or -1 on failure. */
static int qr_encode(const unsigned char *data, int len, gray_t *out)
{
	enum { SCALE = 4, QUIET = 4 };
	QRcode *q;
	int x, y, side;
	if (!data || len <= 0 || !out || !(q = QRcode_encodeData(len, data, 0, QR_ECLEVEL_M))) return -1;
	side = (q->width + 2 * QUIET) * SCALE;
	if (!(out->px = malloc((size_t)side * side))) { QRcode_free(q); return -1; }
	out->w = out->h = side;
	memset(out->px, 255, (size_t)side * side);
	for (y = 0; y < q->width; y++)
		for (x = 0; x < q->width; x++)
			if (q->data[y * q->width + x] & 1) {
				int r, py = (y + QUIET) * SCALE, px = (x + QUIET) * SCALE;
				for (r = 0; r < SCALE; r++) memset(out->px + (size_t)(py + r) * side + px, 0, SCALE);
			}
	QRcode_free(q);
	return 0;
}

/* ---- errors ---- */

static __thread char *lastError;

static int fail(int code, const char *format, ...) {
	char buffer[512];
	va_list args;
	va_start(args, format);
	vsnprintf(buffer, sizeof buffer, format, args);
	va_end(args);
	free(lastError);
	lastError = strdup(buffer);
	return code;
}

static char *copyString(const char *s) {
	return s ? strdup(s) : NULL;
}

static int putString(const char *s, char **rValue, int *rLength) {
	*rValue = copyString(s);
	if (rLength) *rLength = s ? (int) strlen(s) : 0;
	return OK;
}

static int putBytes(const unsigned char *data, int length, unsigned char **rValue, int *rLength) {
	*rValue = NULL;
	*rLength = 0;
	if (data && length > 0) {
		*rValue = malloc(length);
		memcpy(*rValue, data, length);
		*rLength = length;
	}
	return OK;
}

int P(GetLastErrorMessage)(char **rMessage, int *rLength) {
	return putString(lastError, rMessage, rLength);
}

int P(SetLastError)(const char *message, int length, const char *callstack, int callstackLength) {
	free(lastError);
	lastError = copyString(message ? message : "Java callback failed");
	return OK;
}

int P(Free)(void *p) {
	free(p);
	return OK;
}

void *P(GetPointer)(void *callback) {
	return callback;
}

/* ---- settings ---- */

typedef struct param { char *name, *value; struct param *next; } param_t;

static struct {
	int quality, matching, liveness, detection, passiveSensitivity, passiveQuality, timeout, livenessMode,
		blinkTimeout, tokenBackground, removeBackground, backgroundColor, warningFilter, checkIcao,
		livenessFromImage, manual, disallowMultiple, enrollToMMAbis, modality, fingerSource, fingersCount,
		fingersMinimalQuality, fingersAverageQuality;
	unsigned char warningThreshold[40];
	char *actionSequence, *subjectId;
	param_t *parameters;
} s;

static int logging;

#define RANGE(field, name, low, high) \
	if (value < (low) || value > (high)) \
		return fail(E_ARGUMENT, "%s must be in range %d-%d, got %d", name, low, high, (int) value); \
	s.field = value; \
	return OK;

#define INT_SETTING(field, name, low, high) \
	int P(Get##name)(int *rValue) { *rValue = s.field; return OK; } \
	int P(Set##name)(int value) { RANGE(field, #name, low, high) }

#define BYTE_SETTING(field, name, low, high) \
	int P(Get##name)(unsigned char *rValue) { *rValue = (unsigned char) s.field; return OK; } \
	int P(Set##name)(unsigned char value) { RANGE(field, #name, low, high) }

#define BOOL_SETTING(field, name) \
	int P(Get##name)(int *rValue) { *rValue = s.field; return OK; } \
	int P(Set##name)(int value) { s.field = value != 0; return OK; }

BYTE_SETTING(quality, QualityThreshold, 1, 100)
INT_SETTING(matching, MatchingThreshold, 1, 10000)
BYTE_SETTING(liveness, LivenessThreshold, 1, 100)
BYTE_SETTING(detection, DetectionConfidenceThreshold, 0, 100)
BYTE_SETTING(passiveSensitivity, PassiveLivenessSensitivityThreshold, 0, 100)
BYTE_SETTING(passiveQuality, PassiveLivenessQualityThreshold, 1, 100)
INT_SETTING(timeout, Timeout, 1, INT32_MAX)
INT_SETTING(livenessMode, LivenessMode, 0, 6)
INT_SETTING(blinkTimeout, LivenessBlinkTimeout, 1, INT32_MAX)
INT_SETTING(tokenBackground, TokenFaceBackgroundPercentage, 0, 10)
BYTE_SETTING(backgroundColor, IcaoBackgroundColor, 1, 255)
BOOL_SETTING(removeBackground, IcaoRemoveBackground)
BOOL_SETTING(checkIcao, CheckIcaoCompliance)
BOOL_SETTING(livenessFromImage, DetectLivenessFromImage)
BOOL_SETTING(manual, UseManualCapturing)
BOOL_SETTING(disallowMultiple, DisallowMultipleFaces)
BOOL_SETTING(enrollToMMAbis, EnrollToMMAbis)
#ifndef LIB_FACE
INT_SETTING(modality, ActiveModality, 0, 3)
INT_SETTING(fingerSource, FingerImageSource, 0, 1)
INT_SETTING(fingersCount, RequiredFingersCount, 1, 4)
BYTE_SETTING(fingersMinimalQuality, FingersMinimalQualityThreshold, 0, 100)
BYTE_SETTING(fingersAverageQuality, FingersAverageQualityThreshold, 0, 100)
#define GET_WARNING_THRESHOLD P(GetIcaoWarningThreshold)
#define SET_WARNING_THRESHOLD P(SetIcaoWarningThreshold)
#else
#define GET_WARNING_THRESHOLD P(GetIcaoWarningExtendedThreshold)
#define SET_WARNING_THRESHOLD P(SetIcaoWarningExtendedThreshold)
#endif

int P(GetIcaoWarningFilter)(int *rValue) {
	*rValue = s.warningFilter;
	return OK;
}

int P(SetIcaoWarningFilter)(int value) {
	if (value & ~POSITION_BITS) return fail(E_ARGUMENT, "IcaoWarningFilter takes position warning bits only, got 0x%x", value);
	s.warningFilter = value;
	return OK;
}

static int knownWarning(int warning) {
	return warning >= 1 && warning <= 39 && warning != 31;
}

int GET_WARNING_THRESHOLD(int warning, unsigned char *rValue) {
	if (!knownWarning(warning)) return fail(E_ARGUMENT, "Unknown ICAO warning %d", warning);
	*rValue = s.warningThreshold[warning];
	return OK;
}

int SET_WARNING_THRESHOLD(int warning, unsigned char value) {
	if (!knownWarning(warning)) return fail(E_ARGUMENT, "Unknown ICAO warning %d", warning);
	s.warningThreshold[warning] = value;
	return OK;
}

static const char *ACTIONS[] = { "blink", "turnLeft", "turnRight", "turnUp", "turnDown", "turnWithTargets",
	"keepStill", "moveCloser", "moveBack" };

static int validActionSequence(const char *value) {
	while (*value) {
		size_t length = strcspn(value, ","), i;
		int known = 0;
		for (i = 0; i < sizeof ACTIONS / sizeof *ACTIONS; i++) {
			known |= strlen(ACTIONS[i]) == length && strncmp(ACTIONS[i], value, length) == 0;
		}
		if (!known || (value[length] == ',' && value[length + 1] == 0)) return 0;
		value += length + (value[length] == ',');
	}
	return 1;
}

int P(GetLivenessCustomActionSequence)(char **rValue, int *rLength) {
	return putString(s.actionSequence, rValue, rLength);
}

int P(SetLivenessCustomActionSequence)(const char *value, int length) {
	if (!value || !validActionSequence(value)) {
		return fail(E_ARGUMENT, "LivenessCustomActionSequence takes action words joined by commas, got \"%s\"", value ? value : "");
	}
	free(s.actionSequence);
	s.actionSequence = strdup(value);
	return OK;
}

int P(GetCurrentMMAbisSubjectId)(char **rValue, int *rLength) {
	return putString(s.subjectId, rValue, rLength);
}

int P(SetCurrentMMAbisSubjectId)(const char *value, int length) {
	if (!value) return fail(E_ARGUMENT, "CurrentMMAbisSubjectId is null");
	free(s.subjectId);
	s.subjectId = strdup(value);
	return OK;
}

static param_t *findParameter(const char *name) {
	param_t *p;
	for (p = s.parameters; p && strcmp(p->name, name) != 0; p = p->next);
	return p;
}

int P(GetAdvancedParameter)(const char *name, int nameLength, char **rValue, int *rLength) {
	param_t *p = name ? findParameter(name) : NULL;
	if (!p) return fail(E_ARGUMENT, "Advanced parameter \"%s\" is not set", name ? name : "");
	return putString(p->value, rValue, rLength);
}

int P(SetAdvancedParameter)(const char *name, int nameLength, const char *value, int valueLength) {
	param_t *p;
	if (!name || !value) return fail(E_ARGUMENT, "Advanced parameter name and value are required");
	p = findParameter(name);
	if (!p) {
		p = calloc(1, sizeof *p);
		p->name = strdup(name);
		p->next = s.parameters;
		s.parameters = p;
	}
	free(p->value);
	p->value = strdup(value);
	return OK;
}

void P(SetEnableLogging)(int value) {
	logging = value != 0;
}

int P(GetEnableLogging)(void) {
	return logging;
}

static void logLine(const char *operation, int status) {
	if (logging) fprintf(stderr, "[%s stand-in] %s: status %d\n", LIB_NAME, operation, status);
}

int P(GetNativeRevision)(int *rValue) {
	*rValue = REVISION;
	return OK;
}

int P(GetNativeRevisionString)(char **rValue, int *rLength) {
	return putString(LIB_NAME " stand-in engine, revision 1", rValue, rLength);
}

/* ---- devices and the Java procs ---- */

typedef int (*names_proc)(char **rNames, int *rCount);
typedef int (*device_proc)(const char *name);
typedef int (*frame_proc)(const char *name, int *viewTransform, int *transform, int *height, int *width,
	int *subtype, unsigned char **pixels, int *length, int *isFinal);
typedef int (*audio_proc)(const char *name, int *bitsPerChannel, int *channelCount, int *sampleRate,
	int *subtype, unsigned char **buffer, int *length);
typedef int (*preview_callback)(void *hPreview, void *param);

typedef struct { char **names; int count; char *current; } devices_t;

static struct {
	names_proc cameraNames, microphoneNames;
	device_proc startCapturing, stopCapturing, captureStill, startMicrophone, stopMicrophone;
	frame_proc getFrame;
	audio_proc getAudioBuffer;
	preview_callback preview;
	void *previewParam;
} procs;

static devices_t cameras, microphones;

int P(SetCapturePreviewCallback)(void *callback, void *param) {
	procs.preview = (preview_callback) callback;
	procs.previewParam = param;
	return OK;
}

#define SET_PROC(name, field, type) int P(name)(void *value) { procs.field = (type) value; return OK; }
SET_PROC(SetStopCapturingProc, stopCapturing, device_proc)
SET_PROC(SetStartCapturingProc, startCapturing, device_proc)
SET_PROC(SetCaptureStillProc, captureStill, device_proc)
SET_PROC(SetGetFrameProc, getFrame, frame_proc)
SET_PROC(SetGetCameraNamesProc, cameraNames, names_proc)
#ifndef LIB_FACE
SET_PROC(SetStopCapturingMicrophoneProc, stopMicrophone, device_proc)
SET_PROC(SetStartCapturingMicrophoneProc, startMicrophone, device_proc)
SET_PROC(SetGetAudioBufferProc, getAudioBuffer, audio_proc)
SET_PROC(SetGetMicrophoneNamesProc, microphoneNames, names_proc)
#endif

static void clearDevices(devices_t *d) {
	int i;
	for (i = 0; i < d->count; i++) free(d->names[i]);
	free(d->names);
	memset(d, 0, sizeof *d);
}

/* The proc lays exactly count names back to back, each ending in a zero byte. */
static void updateDevices(devices_t *d, names_proc proc) {
	char *names = NULL, *p;
	int count = 0, i;
	clearDevices(d);
	if (!proc || proc(&names, &count) != 0 || !names || count <= 0) return;
	d->names = calloc(count, sizeof *d->names);
	for (i = 0, p = names; i < count; i++, p += strlen(p) + 1) d->names[i] = strdup(p);
	d->count = count;
	d->current = d->names[0];
}

int P(UpdateAndroidDeviceList)(void) {
	updateDevices(&cameras, procs.cameraNames);
	updateDevices(&microphones, procs.microphoneNames);
	return OK;
}

static int getDeviceCount(devices_t *d, int *rCount) {
	*rCount = d->count;
	return OK;
}

static int getDevice(devices_t *d, const char *kind, int index, char **rName, int *rLength) {
	if (index < 0 || index >= d->count) return fail(E_ARGUMENT, "%s index %d is out of range 0-%d", kind, index, d->count - 1);
	return putString(d->names[index], rName, rLength);
}

static int setCurrentDevice(devices_t *d, const char *kind, const char *name) {
	int i;
	for (i = 0; name && i < d->count; i++) {
		if (strcmp(d->names[i], name) == 0) {
			d->current = d->names[i];
			return OK;
		}
	}
	return fail(E_ARGUMENT, "%s \"%s\" is not available", kind, name ? name : "");
}

int P(GetAvailableCameraCount)(int *rCount) { return getDeviceCount(&cameras, rCount); }
int P(GetAvailableCamera)(int i, char **rName, int *rLength) { return getDevice(&cameras, "Camera", i, rName, rLength); }
int P(GetCurrentCamera)(char **rName, int *rLength) { return putString(cameras.current, rName, rLength); }
int P(SetCurrentCamera)(const char *name, int length) { return setCurrentDevice(&cameras, "Camera", name); }

static int keptByJava(const char *what) {
	return fail(E_OPERATION, "%s formats are kept by the Java controller", what);
}

#ifdef LIB_FACE
int P(SetCurrentVideoFormatByValues)(int pixelFormat, int width, int height, int rateNumerator, int rateDenominator) { return keptByJava("Video"); }
#else
int P(SetCurrentVideoFormatByValues)(int width, int height, int orientation, int rotation, int frameSpecifier) { return keptByJava("Video"); }
int P(GetAvailableMicrophoneCount)(int *rCount) { return getDeviceCount(&microphones, rCount); }
int P(GetAvailableMicrophone)(int i, char **rName, int *rLength) { return getDevice(&microphones, "Microphone", i, rName, rLength); }
int P(GetCurrentMicrophone)(char **rName, int *rLength) { return putString(microphones.current, rName, rLength); }
int P(SetCurrentMicrophone)(const char *name, int length) { return setCurrentDevice(&microphones, "Microphone", name); }
int P(SetCurrentAudioFormatByValues)(int channelCount, int sampleRate, int channelConfig, int bitsPerSample) { return keptByJava("Audio"); }
int P(GetCurrentAudioFormat)(void **rFormat) { return keptByJava("Audio"); }
int P(GetAvailableAudioFormats)(void **rFormats, int *rCount) { return keptByJava("Audio"); }
#endif
int P(GetCurrentVideoFormat)(void **rFormat) { return keptByJava("Video"); }
int P(GetAvailableVideoFormats)(void **rFormats, int *rCount) { return keptByJava("Video"); }

/* ---- the Android context (JNI, MegaMatcherIdClient library only) ---- */

#ifndef LIB_FACE
static jobject context;

JNIEXPORT void JNICALL Java_com_pelnenor_mega_matcher_id_client_MegaMatcherIdClientJNI_setContext(JNIEnv *env, jclass type, jobject value, jobject assets) {
	if (context) (*env)->DeleteGlobalRef(env, context);
	context = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_pelnenor_mega_matcher_id_client_MegaMatcherIdClientJNI_getContext(JNIEnv *env, jclass type) {
	return context ? (*env)->NewLocalRef(env, context) : NULL;
}
#endif

/* ---- initialization ---- */

typedef struct operation { unsigned char *token; int length, remote; struct result *result; struct operation *next; } operation_t;

static operation_t *operations;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void freeResult(struct result *r);

static void clearState(void) {
	param_t *p;
	operation_t *o;
	pthread_mutex_lock(&lock);
	while ((o = operations)) {
		operations = o->next;
		freeResult(o->result);
		free(o->token);
		free(o);
	}
	pthread_mutex_unlock(&lock);
	while ((p = s.parameters)) {
		s.parameters = p->next;
		free(p->name);
		free(p->value);
		free(p);
	}
	free(s.actionSequence);
	free(s.subjectId);
	memset(&s, 0, sizeof s);
	memset(&procs, 0, sizeof procs);
	clearDevices(&cameras);
	clearDevices(&microphones);
}

int P(Initialize)(int applicationId) {
	clearState();
	s.quality = 50;
	s.matching = 48;
	s.liveness = 42;
	s.detection = 3;
	s.passiveSensitivity = 65;
	s.passiveQuality = 25;
	s.timeout = 10000;
	s.livenessMode = 1;
	s.blinkTimeout = 4000;
	s.backgroundColor = 255;
	memset(s.warningThreshold, 40, sizeof s.warningThreshold);
	s.warningFilter = POSITION_BITS;
	s.checkIcao = 1;
	s.actionSequence = strdup("");
	s.subjectId = strdup("");
	s.modality = MOD_FACE;
	s.fingersCount = 4;
	s.fingersMinimalQuality = 20;
	s.fingersAverageQuality = 40;
	return OK;
}

int P(Uninitialize)(void) {
	clearState();
	return OK;
}

/* ---- analysis: subject, box, quality, pose, warnings ---- */

typedef struct { int x, y, w, h; } box_t;

typedef struct {
	int face, quality, status, warnings[8], warningCount;
	box_t box;
	float yaw, pitch;
} analysis_t;

static gray_t newGray(int w, int h) {
	gray_t g;
	g.w = w;
	g.h = h;
	g.px = calloc((size_t) (w > 0 ? w : 1) * (h > 0 ? h : 1), 1);
	return g;
}

/* (t & 3) quarter turns clockwise, then t & 4 flips x and t & 8 flips y. */
static gray_t turn(const unsigned char *src, int w, int h, int t) {
	int k = t & 3, x, y;
	gray_t g = newGray(k & 1 ? h : w, k & 1 ? w : h);
	for (y = 0; y < g.h; y++) {
		for (x = 0; x < g.w; x++) {
			int u = t & 4 ? g.w - 1 - x : x, v = t & 8 ? g.h - 1 - y : y, sx, sy;
			switch (k) {
			case 1: sx = v; sy = h - 1 - u; break;
			case 2: sx = w - 1 - u; sy = h - 1 - v; break;
			case 3: sx = w - 1 - v; sy = u; break;
			default: sx = u; sy = v; break;
			}
			g.px[y * g.w + x] = src[sy * w + sx];
		}
	}
	return g;
}

static gray_t crop(const gray_t *g, box_t b) {
	gray_t c = newGray(b.w, b.h);
	int y;
	for (y = 0; y < b.h; y++) memcpy(c.px + y * b.w, g->px + (b.y + y) * g->w + b.x, b.w);
	return c;
}

static double borderMean(const gray_t *g) {
	double sum = 0;
	int n = 0, x, y;
	for (y = 0; y < g->h; y++) {
		for (x = 0; x < g->w; x++) {
			if (y == 0 || x == 0 || y == g->h - 1 || x == g->w - 1) {
				sum += g->px[y * g->w + x];
				n++;
			}
		}
	}
	return n ? sum / n : 0;
}

static int isSubject(int value, double mean) {
	return fabs(value - mean) > 32;
}

static int contrast(const gray_t *g, box_t b) {
	int lo = 255, hi = 0, x, y;
	for (y = b.y; y < b.y + b.h; y++) {
		for (x = b.x; x < b.x + b.w; x++) {
			int v = g->px[y * g->w + x];
			if (v < lo) lo = v;
			if (v > hi) hi = v;
		}
	}
	return b.w > 0 && b.h > 0 ? (hi - lo) * 100 / 255 : 0;
}

static void warn(analysis_t *a, int warning, int bit) {
	if (s.checkIcao && (!bit || (s.warningFilter & bit))) a->warnings[a->warningCount++] = warning;
}

static analysis_t analyse(const gray_t *g) {
	analysis_t a;
	double mean = borderMean(g);
	int x0 = g->w, y0 = g->h, x1 = -1, y1 = -1, x, y;
	memset(&a, 0, sizeof a);
	for (y = 0; y < g->h; y++) {
		for (x = 0; x < g->w; x++) {
			if (isSubject(g->px[y * g->w + x], mean)) {
				if (x < x0) x0 = x;
				if (x > x1) x1 = x;
				if (y < y0) y0 = y;
				if (y > y1) y1 = y;
			}
		}
	}
	if (x1 >= 0) {
		a.box.x = x0;
		a.box.y = y0;
		a.box.w = x1 - x0 + 1;
		a.box.h = y1 - y0 + 1;
		a.face = (long) a.box.w * a.box.h * 100 >= (long) s.detection * g->w * g->h;
	}
	if (!a.face) {
		warn(&a, W_FACE_NOT_DETECTED, 0);
		a.status = ST_FACE_NOT_FOUND;
		return a;
	}
	a.quality = contrast(g, a.box);
	{
		double dx = (a.box.x + a.box.w / 2.0 - g->w / 2.0) / (g->w / 2.0);
		double dy = (a.box.y + a.box.h / 2.0 - g->h / 2.0) / (g->h / 2.0);
		a.yaw = (float) (dx * 45);
		a.pitch = (float) (dy * 45);
		if (a.box.w * 10 > g->w * 8) warn(&a, W_TOO_NEAR, 0x80);
		if (a.box.w * 10 < g->w * 2) warn(&a, W_TOO_FAR, 0x100);
		if (dy < -0.4) warn(&a, W_TOO_NORTH, 0x200);
		if (dy > 0.4) warn(&a, W_TOO_SOUTH, 0x400);
		if (dx > 0.4) warn(&a, W_TOO_EAST, 0x800);
		if (dx < -0.4) warn(&a, W_TOO_WEST, 0x1000);
	}
	a.status = a.quality < s.quality ? ST_BAD_QUALITY : ST_SUCCESS;
	return a;
}

/* StartChecks: SUCCESS, or the status of the first warning. */
static int checksStatus(const analysis_t *a) {
	if (a->warningCount == 0) return a->face ? ST_SUCCESS : ST_FACE_NOT_FOUND;
	switch (a->warnings[0]) {
	case W_FACE_NOT_DETECTED: return ST_FACE_NOT_FOUND;
	case W_TOO_NEAR: return ST_TOO_CLOSE;
	case W_TOO_FAR: return ST_TOO_FAR;
	default: return ST_BAD_POSE;
	}
}

/* ---- templates: 'S' 'T' kind modality, then the signature ---- */

static int templateLength(int kind) {
	return 4 + (kind == 'M' || kind == 'L' ? SIG / 2 : SIG);
}

static void stretch(const double *values, int n, unsigned char *out) {
	double lo = values[0], hi = values[0];
	int i;
	for (i = 1; i < n; i++) {
		if (values[i] < lo) lo = values[i];
		if (values[i] > hi) hi = values[i];
	}
	for (i = 0; i < n; i++) out[i] = hi > lo ? (unsigned char) lround((values[i] - lo) * 255 / (hi - lo)) : 0;
}

/* The 16 x 16 cell means of the box, stretched to 0-255. */
static void imageSignature(const gray_t *g, box_t b, unsigned char *signature) {
	double means[SIG];
	int i, j, x, y;
	for (i = 0; i < 16; i++) {
		for (j = 0; j < 16; j++) {
			int ys = b.y + i * b.h / 16, ye = b.y + (i + 1) * b.h / 16, xs = b.x + j * b.w / 16, xe = b.x + (j + 1) * b.w / 16;
			double sum = 0;
			if (ye <= ys) ye = ys + 1;
			if (xe <= xs) xe = xs + 1;
			for (y = ys; y < ye; y++) for (x = xs; x < xe; x++) sum += g->px[y * g->w + x];
			means[i * 16 + j] = sum / ((ye - ys) * (xe - xs));
		}
	}
	stretch(means, SIG, signature);
}

static unsigned char *makeTemplate(int kind, int modality, const unsigned char *signature, int *rLength) {
	int length = templateLength(kind), i;
	unsigned char *t = malloc(length);
	t[0] = 'S';
	t[1] = 'T';
	t[2] = (unsigned char) kind;
	t[3] = (unsigned char) modality;
	for (i = 0; i < SIG; i++) {
		if (length == 4 + SIG) t[4 + i] = signature[i];
		else if (i % 2 == 0) t[4 + i / 2] = (signature[i] & 0xF0) | (signature[i + 1] >> 4);
	}
	*rLength = length;
	return t;
}

/* Checks that the bytes are a template of one of the kinds given; gives its signature. */
static int readTemplate(const unsigned char *t, int length, const char *kinds, unsigned char *signature, int *rModality) {
	int i;
	if (!t || length < 4 || t[0] != 'S' || t[1] != 'T' || !strchr(kinds, t[2]) || t[2] == 0 || length != templateLength(t[2])
		|| !strchr("FVH", t[3]) || t[3] == 0) {
		return fail(E_ARGUMENT, "The bytes are not a template of kind %s", kinds);
	}
	for (i = 0; i < SIG; i++) {
		signature[i] = length == 4 + SIG ? t[4 + i] : (unsigned char) (i % 2 == 0 ? t[4 + i / 2] & 0xF0 : (t[4 + i / 2] & 0x0F) << 4);
	}
	*rModality = t[3];
	return OK;
}

/* 10000 for identical signatures, falling to 0 at a mean difference of 32. */
static int score(const unsigned char *a, int modalityA, const unsigned char *b, int modalityB) {
	double d = 0, f;
	int i;
	if (modalityA != modalityB) return 0;
	for (i = 0; i < SIG; i++) d += abs(a[i] - b[i]);
	f = 1 - d / SIG / 32;
	return f > 0 ? (int) lround(10000 * f * f) : 0;
}

/* ---- results: a capture preview, or an operation result that answers the preview getters too ---- */

typedef struct { int quality, position; gray_t image, binarized; } finger_t;

typedef struct result {
	analysis_t a;
	gray_t image, token;
	unsigned char *template, *imageJ2K, *tokenJ2K, *audio;
	int templateLength, imageJ2KLength, tokenJ2KLength, audioLength, score, fingerCount;
	finger_t fingers[4];
} result_t;

static void freeResult(result_t *r) {
	int i;
	if (!r) return;
	free(r->image.px);
	free(r->token.px);
	free(r->template);
	free(r->imageJ2K);
	free(r->tokenJ2K);
	free(r->audio);
	for (i = 0; i < r->fingerCount; i++) {
		free(r->fingers[i].image.px);
		free(r->fingers[i].binarized.px);
	}
	free(r);
}

int P(UnrefHandle)(void *handle) {
	freeResult(handle);
	return OK;
}

static int copyImage(const gray_t *g, int *rHeight, int *rWidth, uint32_t *data) {
	int i;
	*rHeight = g->px ? g->h : 0;
	*rWidth = g->px ? g->w : 0;
	if (data && g->px) {
		for (i = 0; i < g->w * g->h; i++) data[i] = 0xFF000000u | g->px[i] * 0x010101u;
	}
	return OK;
}

#define RESULT(h) ((result_t *) (h))
#define GETTER(name, type, expression) int P(name)(void *h, type *rValue) { *rValue = (type) (expression); return OK; }

#ifdef LIB_FACE
int P(CapturePreviewGetIcaoWarningsExtended)(void *h, int **rWarnings, int *rCount) {
#else
int P(CapturePreviewGetIcaoWarnings)(void *h, int **rWarnings, int *rCount) {
#endif
	int count = RESULT(h)->a.warningCount;
	*rCount = count;
	*rWarnings = NULL;
	if (count) {
		*rWarnings = malloc(count * sizeof(int));
		memcpy(*rWarnings, RESULT(h)->a.warnings, count * sizeof(int));
	}
	return OK;
}
GETTER(CapturePreviewGetStatus, int, RESULT(h)->a.status)
GETTER(CapturePreviewGetYaw, float, RESULT(h)->a.yaw)
GETTER(CapturePreviewGetRoll, float, 0)
GETTER(CapturePreviewGetPitch, float, RESULT(h)->a.pitch)
GETTER(CapturePreviewGetQuality, unsigned char, RESULT(h)->a.quality)
GETTER(CapturePreviewGetLivenessQuality, unsigned char, 0)
GETTER(CapturePreviewGetLivenessAction, int, 0)
GETTER(CapturePreviewGetLivenessTargetYaw, float, 0)
GETTER(CapturePreviewGetLivenessScore, unsigned char, 0)
GETTER(ResultGetMatchingScore, int, RESULT(h)->score)
GETTER(ResultGetAge, unsigned char, 0)

int P(CapturePreviewCopyImageToData)(void *h, int *rHeight, int *rWidth, uint32_t *data) {
	return copyImage(&RESULT(h)->image, rHeight, rWidth, data);
}

int P(CapturePreviewGetBoundingRect)(void *h, int *rX, int *rY, int *rWidth, int *rHeight) {
	box_t b = RESULT(h)->a.box;
	*rX = b.x;
	*rY = b.y;
	*rWidth = b.w;
	*rHeight = b.h;
	return OK;
}

int P(ResultGetTemplate)(void *h, unsigned char **rData, int *rLength) {
	return putBytes(RESULT(h)->template, RESULT(h)->templateLength, rData, rLength);
}

int P(ResultCopyTokenImageToData)(void *h, int *rHeight, int *rWidth, uint32_t *data) {
	return copyImage(&RESULT(h)->token, rHeight, rWidth, data);
}

int P(ResultGetImageJpeg2K)(void *h, unsigned char **rData, int *rLength) {
	return putBytes(RESULT(h)->imageJ2K, RESULT(h)->imageJ2KLength, rData, rLength);
}

int P(ResultGetTokenImageJpeg2K)(void *h, unsigned char **rData, int *rLength) {
	return putBytes(RESULT(h)->tokenJ2K, RESULT(h)->tokenJ2KLength, rData, rLength);
}

#ifndef LIB_FACE
int P(ResultGetAudioBuffer)(void *h, unsigned char **rData, int *rLength) {
	return putBytes(RESULT(h)->audio, RESULT(h)->audioLength, rData, rLength);
}

GETTER(ResultGetFingerCount, int, RESULT(h)->fingerCount)

static finger_t *finger(void *h, int index) {
	return index >= 0 && index < RESULT(h)->fingerCount ? &RESULT(h)->fingers[index] : NULL;
}

int P(ResultGetFingerQuality)(void *h, int index, unsigned char *rValue) {
	if (!finger(h, index)) return fail(E_ARGUMENT, "Finger index %d is out of range", index);
	*rValue = (unsigned char) finger(h, index)->quality;
	return OK;
}

int P(ResultGetFingerEstimatedPosition)(void *h, int index, int *rValue) {
	if (!finger(h, index)) return fail(E_ARGUMENT, "Finger index %d is out of range", index);
	*rValue = finger(h, index)->position;
	return OK;
}

int P(ResultCopyFingerImageToData)(void *h, int index, int *rHeight, int *rWidth, uint32_t *data) {
	if (!finger(h, index)) return fail(E_ARGUMENT, "Finger index %d is out of range", index);
	return copyImage(&finger(h, index)->image, rHeight, rWidth, data);
}

int P(ResultCopyFingerBinarizedImageToData)(void *h, int index, int *rHeight, int *rWidth, uint32_t *data) {
	if (!finger(h, index)) return fail(E_ARGUMENT, "Finger index %d is out of range", index);
	return copyImage(&finger(h, index)->binarized, rHeight, rWidth, data);
}
#endif

/* ---- building results ---- */

static int currentModality(void) {
#ifdef LIB_FACE
	return MOD_FACE;
#else
	return s.modality;
#endif
}

static int modalityLetter(int modality) {
	return modality == MOD_FACE ? 'F' : modality == MOD_VOICE ? 'V' : 'H';
}

/* The box trimmed on each side by TokenFaceBackgroundPercentage percent of its size; with
   IcaoRemoveBackground on, its non-subject pixels take IcaoBackgroundColor. */
static gray_t tokenImage(const gray_t *g, box_t b) {
	double mean = borderMean(g);
	int dx = b.w * s.tokenBackground / 100, dy = b.h * s.tokenBackground / 100, i;
	gray_t t;
	b.x += dx;
	b.w -= 2 * dx;
	b.y += dy;
	b.h -= 2 * dy;
	t = crop(g, b);
	for (i = 0; s.removeBackground && i < t.w * t.h; i++) {
		if (!isSubject(t.px[i], mean)) t.px[i] = (unsigned char) s.backgroundColor;
	}
	return t;
}

static void cutFingers(result_t *r) {
	int n = s.fingersCount, sum = 0, i, k, first = s.modality == MOD_LEFT ? 7 : 2;
	for (i = 0; i < n; i++) {
		finger_t *f = &r->fingers[i];
		box_t b = r->a.box;
		long total = 0;
		b.x += i * r->a.box.w / n;
		b.w = (i + 1) * r->a.box.w / n - i * r->a.box.w / n;
		if (b.w < 1) b.w = 1;
		f->image = crop(&r->image, b);
		f->binarized = newGray(b.w, b.h);
		for (k = 0; k < b.w * b.h; k++) total += f->image.px[k];
		for (k = 0; k < b.w * b.h; k++) f->binarized.px[k] = f->image.px[k] * (long) b.w * b.h > total ? 255 : 0;
		f->quality = contrast(&r->image, b);
		f->position = first + i;
		sum += f->quality;
		if (f->quality < s.fingersMinimalQuality && r->a.status == ST_SUCCESS) r->a.status = ST_BAD_QUALITY;
	}
	r->fingerCount = n;
	if (sum < s.fingersAverageQuality * n && r->a.status == ST_SUCCESS) r->a.status = ST_BAD_QUALITY;
}

/* Takes the analysed image into a result: template of the given kind, token image, JPEG 2000. */
static result_t *imageResult(gray_t image, analysis_t a, int kind) {
	result_t *r = calloc(1, sizeof *r);
	r->image = image;
	r->a = a;
	if (a.face) {
		unsigned char signature[SIG];
		int modality = currentModality();
		if (modality == MOD_LEFT || modality == MOD_RIGHT) cutFingers(r);
		if (kind) {
			imageSignature(&image, a.box, signature);
			r->template = makeTemplate(kind, modalityLetter(modality), signature, &r->templateLength);
		}
		r->token = tokenImage(&image, a.box);
		j2k_encode(&r->token, &r->tokenJ2K, &r->tokenJ2KLength);
	}
	j2k_encode(&image, &r->imageJ2K, &r->imageJ2KLength);
	return r;
}

static result_t *statusResult(int status) {
	result_t *r = calloc(1, sizeof *r);
	r->a.status = status;
	return r;
}

static double now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

/* ---- live capture ---- */

static volatile int capturing, canceled, manualStart;

static int preview(const unsigned char *pixels, int w, int h, int viewTransform, analysis_t a) {
	result_t p;
	int rc;
	if (!procs.preview) return OK;
	memset(&p, 0, sizeof p);
	p.a = a;
	p.image = turn(pixels, w, h, viewTransform);
	rc = procs.preview(&p, procs.previewParam);
	free(p.image.px);
	return rc;
}

static int captureFace(int kind, result_t **rResult) {
	const char *camera = cameras.current;
	int rc, stillRequested = 0, status = 0;
	double deadline;
	gray_t frame = { 0, 0, NULL };
	analysis_t a;
	if (!camera || (currentModality() != MOD_FACE && s.fingerSource != 0)) {
		*rResult = statusResult(ST_CAMERA_NOT_FOUND);
		return OK;
	}
	if ((rc = procs.startCapturing(camera)) != 0) return rc;
	canceled = manualStart = 0;
	capturing = 1;
	deadline = now() + s.timeout;
	while (!status) {
		int viewTransform, transform, h, w, subtype, length, isFinal = 0;
		unsigned char *pixels = NULL;
		if (canceled) status = ST_CANCELED;
		else if (now() > deadline) status = ST_TIMEOUT;
		if (status) break;
		rc = procs.getFrame(camera, &viewTransform, &transform, &h, &w, &subtype, &pixels, &length, &isFinal);
		if (rc == 0 && (!pixels || w <= 0 || h <= 0 || length < w * h)) rc = fail(E_FAILED, "The camera gave no frame");
		if (rc != 0) break;
		free(frame.px);
		frame = turn(pixels, w, h, transform);
		a = analyse(&frame);
		if ((rc = preview(pixels, w, h, viewTransform, a)) != 0) break;
		if (s.manual) {
			if (manualStart && !stillRequested) {
				if ((rc = procs.captureStill(camera)) != 0) break;
				stillRequested = 1;
			} else if (stillRequested && isFinal) {
				status = a.status;
			}
		} else if (a.face && a.quality >= s.quality) {
			status = a.status;
		}
	}
	capturing = 0;
	procs.stopCapturing(camera);
	if (rc != 0 || status == ST_CANCELED || status == ST_TIMEOUT) {
		free(frame.px);
		*rResult = rc != 0 ? NULL : statusResult(status);
		return rc;
	}
	*rResult = imageResult(frame, a, kind);
	return OK;
}

#ifndef LIB_FACE
/* Records two seconds of sound; the signature is the RMS of 256 equal windows. */
static int captureVoice(result_t **rResult) {
	const char *microphone = microphones.current;
	unsigned char *audio = NULL;
	int length = 0, needed = -1, bits = 16, rc = 0, status = 0, i, n;
	double deadline, total = 0, windows[SIG];
	if (!microphone) {
		*rResult = statusResult(ST_CAMERA_NOT_FOUND);
		return OK;
	}
	if ((rc = procs.startMicrophone(microphone)) != 0) return rc;
	canceled = 0;
	capturing = 1;
	deadline = now() + s.timeout;
	while (needed < 0 || length < needed) {
		int channels, rate, subtype, size;
		unsigned char *buffer = NULL;
		if (canceled) status = ST_CANCELED;
		else if (now() > deadline) status = ST_TIMEOUT;
		if (status) break;
		if ((rc = procs.getAudioBuffer(microphone, &bits, &channels, &rate, &subtype, &buffer, &size)) != 0) break;
		needed = 2 * rate * channels * (bits / 8);
		audio = realloc(audio, length + size);
		memcpy(audio + length, buffer, size);
		length += size;
	}
	capturing = 0;
	procs.stopMicrophone(microphone);
	if (rc != 0 || status) {
		free(audio);
		*rResult = rc != 0 ? NULL : statusResult(status);
		return rc;
	}
	n = bits == 16 ? length / 2 : length;
	for (i = 0; i < SIG; i++) {
		int from = i * n / SIG, to = (i + 1) * n / SIG, k;
		double sum = 0;
		for (k = from; k < to; k++) {
			double v = bits == 16 ? (int16_t) (audio[2 * k] | audio[2 * k + 1] << 8) : audio[k] * 256.0 - 32768;
			sum += v * v;
		}
		total += sum;
		windows[i] = to > from ? sqrt(sum / (to - from)) : 0;
	}
	*rResult = statusResult(ST_SUCCESS);
	(*rResult)->a.face = 1;
	(*rResult)->a.quality = n ? (int) fmin(100, sqrt(total / n) * 100 / 16384) : 0;
	if ((*rResult)->a.quality < s.quality) (*rResult)->a.status = ST_BAD_QUALITY;
	{
		unsigned char signature[SIG];
		stretch(windows, SIG, signature);
		(*rResult)->template = makeTemplate('T', 'V', signature, &(*rResult)->templateLength);
	}
	(*rResult)->audio = audio;
	(*rResult)->audioLength = length;
	return OK;
}
#endif

static int capture(int kind, result_t **rResult) {
	int rc;
#ifndef LIB_FACE
	if (s.modality == MOD_VOICE) rc = captureVoice(rResult);
	else
#endif
	rc = captureFace(kind, rResult);
	if (rc == 0) logLine("capture", (*rResult)->a.status);
	return rc;
}

int P(Cancel)(void) {
	if (!capturing) return fail(E_OPERATION, "No capture is running");
	canceled = 1;
	return OK;
}

int P(StartOperationManually)(void) {
	if (!capturing) return fail(E_OPERATION, "No capture is running");
	manualStart = 1;
	return OK;
}

/* ---- operations and their tokens ---- */

static int keep(result_t *r, int remote, unsigned char **rToken, int *rLength) {
	static unsigned counter;
	operation_t *o = calloc(1, sizeof *o);
	char token[64];
	snprintf(token, sizeof token, "%s-%08x-%08x", remote ? "remote" : "operation", ++counter, (unsigned) rand());
	o->token = (unsigned char *) strdup(token);
	o->length = (int) strlen(token);
	o->remote = remote;
	o->result = r;
	pthread_mutex_lock(&lock);
	o->next = operations;
	operations = o;
	pthread_mutex_unlock(&lock);
	return putBytes(o->token, o->length, rToken, rLength);
}

static int finish(const unsigned char *token, int length, int remote, void **rResult) {
	operation_t *o, **link;
	pthread_mutex_lock(&lock);
	for (link = &operations; (o = *link); link = &o->next) {
		if (o->length == length && memcmp(o->token, token, length) == 0 && o->remote == remote) {
			*link = o->next;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	if (!o) return fail(E_OPERATION, "The token is unknown, of another operation or already finished");
	*rResult = o->result;
	free(o->token);
	free(o);
	return OK;
}

static int liveOperation(int kind, int checks, int remote, unsigned char **rToken, int *rLength) {
	result_t *r;
	int rc = capture(kind, &r);
	if (rc != 0) return rc;
	if (checks && r->a.status == ST_SUCCESS) r->a.status = checksStatus(&r->a);
	return keep(r, remote, rToken, rLength);
}

int P(StartCreateTemplate)(unsigned char **rToken, int *rLength) { return liveOperation('T', 0, 0, rToken, rLength); }
int P(StartCreateTemplateForLegacyMoc)(unsigned char **rToken, int *rLength) { return liveOperation('L', 0, 0, rToken, rLength); }
int P(StartChecks)(unsigned char **rToken, int *rLength) { return liveOperation(0, 1, 0, rToken, rLength); }
int P(StartRemoteVerification)(unsigned char **rToken, int *rLength) { return liveOperation('T', 0, 1, rToken, rLength); }
int P(FinishOperation)(const unsigned char *token, int length, void **rResult) { return finish(token, length, 0, rResult); }
int P(FinishRemoteVerification)(const unsigned char *token, int length, void **rResult) { return finish(token, length, 1, rResult); }

/* Scores a SUCCESS result's template against one signature, or two and keeps the lower score. */
static void match(result_t *r, const unsigned char *signature, int modality, const unsigned char *second, int secondModality) {
	unsigned char own[SIG];
	int ownModality, other;
	if (r->a.status != ST_SUCCESS || !r->template) return;
	readTemplate(r->template, r->templateLength, "T", own, &ownModality);
	r->score = score(own, ownModality, signature, modality);
	other = second ? score(own, ownModality, second, secondModality) : r->score;
	if (other < r->score) r->score = other;
	r->a.status = r->score >= s.matching ? ST_SUCCESS : ST_MATCH_NOT_FOUND;
}

static int verify(const unsigned char *t, int length, const unsigned char *n, int nLength, void **rResult) {
	unsigned char signature[SIG], nSignature[SIG];
	int modality, nModality = 0, rc;
	result_t *r;
	if ((rc = readTemplate(t, length, "T", signature, &modality)) != 0) return rc;
	if (n && (rc = readTemplate(n, nLength, "N", nSignature, &nModality)) != 0) return rc;
	if ((rc = capture('T', &r)) != 0) return rc;
	match(r, signature, modality, n ? nSignature : NULL, nModality);
	*rResult = r;
	return OK;
}

int P(Verify)(const unsigned char *t, int length, void **rResult) { return verify(t, length, NULL, 0, rResult); }
int P(VerifyAgainstNTemplate)(const unsigned char *t, int length, const unsigned char *n, int nLength, void **rResult) {
	return verify(t, length, n, nLength, rResult);
}

/* An image is analysed like one frame, without turning. */
static int imageOperation(const unsigned char *data, int length, int kind, int checks, result_t **rResult) {
	gray_t image;
	analysis_t a;
	if (!data || image_decode(data, length, &image) != 0) {
		return fail(E_ARGUMENT, "The image is not JPEG 2000, PGM or PPM");
	}
	a = analyse(&image);
	*rResult = imageResult(image, a, kind);
	if (checks && a.status == ST_SUCCESS) (*rResult)->a.status = checksStatus(&a);
	logLine("image", (*rResult)->a.status);
	return OK;
}

int P(StartImportImage)(const unsigned char *image, int length, unsigned char **rToken, int *rLength) {
	result_t *r;
	int rc = imageOperation(image, length, 'T', 0, &r);
	return rc ? rc : keep(r, 0, rToken, rLength);
}

int P(StartChecksFromImage)(const unsigned char *image, int length, unsigned char **rToken, int *rLength) {
	result_t *r;
	int rc = imageOperation(image, length, 0, 1, &r);
	return rc ? rc : keep(r, 0, rToken, rLength);
}

int P(StartReextractTemplateFromImage)(const unsigned char *image, int length, const unsigned char *t, int tLength, unsigned char **rToken, int *rLength) {
	unsigned char signature[SIG];
	int modality, rc;
	result_t *r;
	if ((rc = readTemplate(t, tLength, "TO", signature, &modality)) != 0) return rc;
	if ((rc = imageOperation(image, length, 'T', 0, &r)) != 0) return rc;
	match(r, signature, modality, NULL, 0);
	return keep(r, 0, rToken, rLength);
}

/* Turns a template of one of the kinds given into one of kind T. */
static int convert(const unsigned char *t, int length, const char *kinds, int toKind, unsigned char **rToken, int *rLength) {
	unsigned char signature[SIG];
	int modality, rc;
	result_t *r;
	if ((rc = readTemplate(t, length, kinds, signature, &modality)) != 0) return rc;
	r = statusResult(ST_SUCCESS);
	r->template = makeTemplate(toKind, modality, signature, &r->templateLength);
	logLine("template", ST_SUCCESS);
	return keep(r, 0, rToken, rLength);
}

int P(StartImportNTemplate)(const unsigned char *t, int length, unsigned char **rToken, int *rLength) { return convert(t, length, "N", 'T', rToken, rLength); }
int P(StartReextractTemplate)(const unsigned char *t, int length, unsigned char **rToken, int *rLength) { return convert(t, length, "TO", 'T', rToken, rLength); }

static int toMoc(const unsigned char *t, int length, unsigned char **rData, int *rLength) {
	unsigned char signature[SIG];
	int modality, rc;
	if ((rc = readTemplate(t, length, "T", signature, &modality)) != 0) return rc;
	*rData = makeTemplate('M', modality, signature, rLength);
	logLine("MOC template", ST_SUCCESS);
	return OK;
}

#ifdef LIB_FACE
int P(StartImportOldFVTemplate)(const unsigned char *t, int length, unsigned char **rToken, int *rLength) { return convert(t, length, "O", 'T', rToken, rLength); }
int P(FVTemplateToMOCTemplate)(const unsigned char *t, int length, unsigned char **rData, int *rLength) { return toMoc(t, length, rData, rLength); }
#else
int P(StartImportOldMMIDTemplate)(const unsigned char *t, int length, unsigned char **rToken, int *rLength) { return convert(t, length, "O", 'T', rToken, rLength); }
int P(MMIDTemplateToMOCTemplate)(const unsigned char *t, int length, unsigned char **rData, int *rLength) { return toMoc(t, length, rData, rLength); }
#endif

int P(TemplateToQrCodeImageCopyToData)(const unsigned char *t, int length, int *rHeight, int *rWidth, uint32_t *data) {
	unsigned char signature[SIG];
	int modality, rc;
	gray_t code;
	if ((rc = readTemplate(t, length, "TNOML", signature, &modality)) != 0) return rc;
	if (qr_encode(t, length, &code) != 0) return fail(E_FAILED, "The template does not fit a QR code");
	copyImage(&code, rHeight, rWidth, data);
	free(code.px);
	return OK;
}
