/*
 * Host stand-in for the runtime's native side (libJava_AddOn.so).
 *
 * This is a plain stand-in so that the project's Java code runs outside the runtime; it is not a
 * rebuilt runtime. It implements every native method of the compiled Java classes:
 * - items are C structs (handle = address, 0 = none) kept until the process ends; their values are
 *   computed for real (integers as 64-bit, floats as reduced fractions of two 64-bit integers,
 *   strings and blobs as bytes, date-times as UTC milliseconds parsed from ISO 8601 text);
 * - log entries, errors, IO dumps, JAVA_OUT/JAVA_ERR lines and callbacks are printed one per line to
 *   stdout (JAVA_ERR to stderr) and appended to the file named by the environment variable BRIDGE_LOG;
 * - the type repository is read from the text file named by the environment variable BRIDGE_REPOSITORY.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#pragma GCC diagnostic ignored "-Wunused-parameter"

#define NAT(ret, cls, name) JNIEXPORT ret JNICALL Java_ch_e2e_bridge_server_##cls##_##name

/* Type codes as DataItem.C_* */
enum { C_ARRAY = 1, C_RECORD = 2, C_BLOB = 4, C_BOOLEAN = 5, C_DATETIME = 6, C_FLOAT = 7, C_INTEGER = 8, C_STRING = 9 };

typedef struct Item {
	int type;
	jlong refs;
	int64_t v;    /* integer, boolean, date-time (ms) or float dividend */
	int64_t den;  /* float divisor, > 0 */
	char *bytes;  /* string or blob content, NUL-terminated; NULL for a null string */
	size_t len;
	jlong *kids;  /* records and arrays: child handles, 0 = empty slot */
	size_t size, cap;
	char *typeName;
} Item;

#define IT(h) ((Item *)(intptr_t)(h))
#define H(p) ((jlong)(intptr_t)(p))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void *xalloc(size_t n) {
	void *p = calloc(1, n ? n : 1);
	if (!p) abort();
	return p;
}

static void *xrealloc(void *p, size_t n) {
	p = realloc(p, n);
	if (!p) abort();
	return p;
}

static Item *new_item(int type) {
	Item *it = xalloc(sizeof *it);
	it->type = type;
	it->refs = 1;
	it->den = 1;
	return it;
}

static void set_bytes(Item *it, const char *p, size_t n) {
	free(it->bytes);
	it->bytes = xalloc(n + 1);
	if (n) memcpy(it->bytes, p, n);
	it->len = n;
}

static jlong bytes_item(int type, const char *p, size_t n) {
	Item *it = new_item(type);
	set_bytes(it, p, n);
	return H(it);
}

/* ---- text buffer ---- */

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = xrealloc(b->p, b->cap);
	}
	if (n) memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void puts_(Buf *b, const char *s) { put(b, s ? s : "null", strlen(s ? s : "null")); }

static void putf(Buf *b, const char *fmt, ...) {
	char t[96];
	va_list ap;
	va_start(ap, fmt);
	int k = vsnprintf(t, sizeof t, fmt, ap);
	va_end(ap);
	put(b, t, k < 0 ? 0 : (size_t)k < sizeof t ? (size_t)k : sizeof t - 1);
}

/* ---- JNI helpers ---- */

static jobject utf8;
static jclass cString;
static jmethodID mGetBytes, mNewString;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
	jclass cs = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
	jfieldID f = (*env)->GetStaticFieldID(env, cs, "UTF_8", "Ljava/nio/charset/Charset;");
	utf8 = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, cs, f));
	cString = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
	mGetBytes = (*env)->GetMethodID(env, cString, "getBytes", "(Ljava/nio/charset/Charset;)[B");
	mNewString = (*env)->GetMethodID(env, cString, "<init>", "([BLjava/nio/charset/Charset;)V");
	return JNI_VERSION_1_8;
}

/* Copy of a byte array, NUL-terminated (to free); NULL for null. */
static char *jbytes(JNIEnv *env, jbyteArray a, size_t *len) {
	*len = 0;
	if (!a) return NULL;
	jsize n = (*env)->GetArrayLength(env, a);
	char *r = xalloc((size_t)n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)r);
	*len = (size_t)n;
	return r;
}

/* Standard UTF-8 bytes of a Java string (so that non-BMP characters survive); NULL for null. */
static char *jutf8(JNIEnv *env, jstring s, size_t *len) {
	*len = 0;
	if (!s) return NULL;
	jbyteArray a = (*env)->CallObjectMethod(env, s, mGetBytes, utf8);
	char *r = jbytes(env, a, len);
	(*env)->DeleteLocalRef(env, a);
	return r;
}

static jbyteArray to_array(JNIEnv *env, const char *p, size_t n) {
	jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
	if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
	return a;
}

static void throw_(JNIEnv *env, const char *cls, const char *msg) {
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewObject(env, cString, mNewString, to_array(env, msg, strlen(msg)), utf8);
	(*env)->Throw(env, (jthrowable)(*env)->NewObject(env, c, m, s));
}

/* Throws cls with a message naming the text (null for a null text). */
static void throw_text(JNIEnv *env, const char *cls, const char *what, const char *p, size_t n) {
	Buf b = {0};
	puts_(&b, what);
	if (p) {
		put(&b, ": \"", 3);
		put(&b, p, strnlen(p, n));
		put(&b, "\"", 1);
	} else {
		puts_(&b, ": null");
	}
	throw_(env, cls, b.p);
	free(b.p);
}

static int arith(JNIEnv *env, int bad, const char *msg) {
	if (bad) throw_(env, "java/lang/ArithmeticException", msg);
	return bad;
}

/* ---- output ---- */

/* Prints the line (then frees it) to stdout or stderr and appends it to $BRIDGE_LOG. */
static void emit(int err, Buf *b) {
	pthread_mutex_lock(&lock);
	FILE *out = err ? stderr : stdout;
	fwrite(b->p, 1, b->n, out);
	fputc('\n', out);
	fflush(out);
	const char *path = getenv("BRIDGE_LOG");
	FILE *f = path && *path ? fopen(path, "a") : NULL;
	if (f) {
		fwrite(b->p, 1, b->n, f);
		fputc('\n', f);
		fclose(f);
	}
	pthread_mutex_unlock(&lock);
	free(b->p);
}

static void put_jstr(Buf *b, JNIEnv *env, jstring s) {
	size_t n;
	char *p = jutf8(env, s, &n);
	if (p) put(b, p, n); else puts_(b, "null");
	free(p);
}

static void put_bracket(Buf *b, JNIEnv *env, jstring s) {
	put(b, "[", 1);
	put_jstr(b, env, s);
	put(b, "]", 1);
}

static void put_jbytes(Buf *b, JNIEnv *env, jbyteArray a) {
	size_t n;
	char *p = jbytes(env, a, &n);
	if (p) put(b, p, n); else puts_(b, "null");
	free(p);
}

static Buf session_line(jlong session) {
	Buf b = {0};
	put(&b, "", 0);
	if (session) putf(&b, "[S%lld]", (long long)session);
	return b;
}

/* ---- numbers as text ---- */

static int is_space(char c) { return isspace((unsigned char)c); }
static int is_digit(char c) { return c >= '0' && c <= '9'; }

static uint64_t mag(int64_t v) { return v < 0 ? 0 - (uint64_t)v : (uint64_t)v; }

/* Optional sign and digits, surrounding spaces allowed; 0 on anything else or overflow. */
static int parse_int(const char *s, size_t n, int64_t *out) {
	const char *e = s + n;
	while (s < e && is_space(*s)) s++;
	while (e > s && is_space(e[-1])) e--;
	int neg = s < e && *s == '-';
	if (s < e && (*s == '-' || *s == '+')) s++;
	if (s == e) return 0;
	uint64_t limit = neg ? (uint64_t)INT64_MAX + 1 : (uint64_t)INT64_MAX, v = 0;
	for (; s < e; s++) {
		if (!is_digit(*s)) return 0;
		unsigned d = (unsigned)(*s - '0');
		if (v > (limit - d) / 10) return 0;
		v = v * 10 + d;
	}
	*out = neg ? (int64_t)(0 - v) : (int64_t)v;
	return 1;
}

static unsigned __int128 gcd(unsigned __int128 a, unsigned __int128 b) {
	while (b) {
		unsigned __int128 t = a % b;
		a = b;
		b = t;
	}
	return a;
}

/* Reduces n/d into the float item; ArithmeticException on a zero divisor or overflow. */
static int set_frac(JNIEnv *env, Item *it, __int128 n, __int128 d) {
	if (arith(env, d == 0, "Division by zero")) return 0;
	if (d < 0) {
		n = -n;
		d = -d;
	}
	unsigned __int128 g = gcd(n < 0 ? (unsigned __int128)-n : (unsigned __int128)n, (unsigned __int128)d);
	n /= (__int128)g;
	d /= (__int128)g;
	if (arith(env, n > INT64_MAX || n < INT64_MIN || d > INT64_MAX, "Float overflow")) return 0;
	it->v = (int64_t)n;
	it->den = (int64_t)d;
	return 1;
}

/*
 * Decimal text with optional sign, point and exponent ("-12.5", "3", "1e-3"), surrounding spaces
 * allowed. Fraction digits that do not fit are rounded away (at most 18 significant fraction digits).
 * Returns 1, 0 on a syntax error, -1 when the value is out of range.
 */
static int parse_decimal(const char *s, size_t n, int64_t *num, int64_t *den) {
	const char *e = s + n;
	while (s < e && is_space(*s)) s++;
	while (e > s && is_space(e[-1])) e--;
	int neg = s < e && *s == '-', any = 0, point = 0;
	if (s < e && (*s == '-' || *s == '+')) s++;
	char *d = xalloc((size_t)(e - s) + 2);
	size_t nd = 0;
	long exp = 0;
	for (; s < e; s++) {
		if (is_digit(*s)) {
			any = 1;
			if (nd || *s != '0') d[nd++] = *s;
			if (point) exp--;
		} else if (*s == '.' && !point) {
			point = 1;
		} else {
			break;
		}
	}
	if (any && s < e && (*s == 'e' || *s == 'E')) {
		s++;
		int eneg = s < e && *s == '-';
		if (s < e && (*s == '-' || *s == '+')) s++;
		if (s == e || !is_digit(*s)) any = 0;
		long x = 0;
		for (; s < e && is_digit(*s); s++)
			if (x < 1000000) x = x * 10 + (*s - '0');
		exp += eneg ? -x : x;
	}
	if (!any || s != e) {
		free(d);
		return 0;
	}
	while (nd && d[nd - 1] == '0') nd--, exp++;
	long drop = exp < 0 ? (-exp - 18 > (long)nd - 18 ? -exp - 18 : (long)nd - 18) : 0;
	if (drop > -exp) drop = -exp;
	if (drop > 0) { /* round once, half away from zero */
		int up = drop <= (long)nd && d[nd - (size_t)drop] >= '5';
		nd = drop < (long)nd ? nd - (size_t)drop : 0;
		exp += drop;
		if (up) {
			long i = (long)nd - 1;
			while (i >= 0 && d[i] == '9') d[i--] = '0';
			if (i < 0) {
				memmove(d + 1, d, nd++);
				d[0] = '1';
			} else {
				d[i]++;
			}
		}
		while (nd && d[nd - 1] == '0') nd--, exp++;
	}
	int ok = 1;
	__int128 v = 0, q = 1;
	if (!nd) {
		exp = 0;
	} else if (exp >= 0 && (long)nd + exp > 19) {
		ok = -1;
	}
	for (size_t i = 0; ok == 1 && i < nd; i++) v = v * 10 + (d[i] - '0');
	for (long i = 0; ok == 1 && i < (exp < 0 ? -exp : exp); i++) {
		if (exp > 0) v *= 10; else q *= 10;
	}
	free(d);
	if (ok == 1 && v > (__int128)INT64_MAX + neg) ok = -1;
	if (ok != 1) return ok;
	unsigned __int128 g = gcd((unsigned __int128)v, (unsigned __int128)q);
	v /= (__int128)g;
	*num = (int64_t)(neg ? -v : v);
	*den = (int64_t)(q / (__int128)g);
	return 1;
}

/* The fraction as decimal text with exactly n fraction digits, rounded half away from zero. */
static void frac_text(Buf *b, int64_t num, int64_t den, jlong n) {
	if (n < 0) n = 0;
	uint64_t m = mag(num), q = m / (uint64_t)den, r = m % (uint64_t)den;
	char *f = xalloc((size_t)n + 1);
	for (jlong i = 0; i < n; i++) {
		unsigned __int128 t = (unsigned __int128)r * 10;
		f[i] = (char)('0' + (int)(t / (uint64_t)den));
		r = (uint64_t)(t % (uint64_t)den);
	}
	if ((unsigned __int128)r * 2 >= (uint64_t)den) {
		jlong i = n - 1;
		while (i >= 0 && f[i] == '9') f[i--] = '0';
		if (i < 0) q++; else f[i]++;
	}
	int zero = q == 0;
	for (jlong i = 0; zero && i < n; i++) zero = f[i] == '0';
	if (num < 0 && !zero) put(b, "-", 1);
	putf(b, "%llu", (unsigned long long)q);
	if (n) {
		put(b, ".", 1);
		put(b, f, (size_t)n);
	}
	free(f);
}

/* Shortest exact decimal if it ends within 15 fraction digits, else 15 digits; no trailing zeros. */
static void float_text(Buf *b, Item *it) {
	size_t start = b->n;
	frac_text(b, it->v, it->den, 15);
	if (memchr(b->p + start, '.', b->n - start)) {
		while (b->p[b->n - 1] == '0') b->n--;
		if (b->p[b->n - 1] == '.') b->n--;
		b->p[b->n] = 0;
	}
}

/* ---- date-times ---- */

static int64_t days_from_civil(int64_t y, int m, int d) {
	y -= m <= 2;
	int64_t era = (y >= 0 ? y : y - 399) / 400;
	int64_t yoe = y - era * 400;
	int64_t doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
	return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

static void civil_from_days(int64_t z, int64_t *y, int *m, int *d) {
	z += 719468;
	int64_t era = (z >= 0 ? z : z - 146096) / 146097;
	int64_t doe = z - era * 146097;
	int64_t yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
	int64_t doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
	int64_t mp = (5 * doy + 2) / 153;
	*d = (int)(doy - (153 * mp + 2) / 5 + 1);
	*m = (int)(mp < 10 ? mp + 3 : mp - 9);
	*y = yoe + era * 400 + (*m <= 2);
}

static void datetime_text(Buf *b, int64_t ms) {
	int64_t days = ms / 86400000, rem = ms % 86400000;
	if (rem < 0) {
		rem += 86400000;
		days--;
	}
	int64_t y;
	int m, d;
	civil_from_days(days, &y, &m, &d);
	putf(b, "%04lld-%02d-%02dT%02d:%02d:%02d.%03dZ", (long long)y, m, d, (int)(rem / 3600000),
			(int)(rem / 60000 % 60), (int)(rem / 1000 % 60), (int)(rem % 1000));
}

static int num2(const char **s, const char *e, int k, int *out) {
	*out = 0;
	for (int i = 0; i < k; i++, (*s)++) {
		if (*s >= e || !is_digit(**s)) return 0;
		*out = *out * 10 + (**s - '0');
	}
	return 1;
}

static int lit(const char **s, const char *e, char c) {
	if (*s >= e || **s != c) return 0;
	(*s)++;
	return 1;
}

/* "YYYY-MM-DD", optionally "THH:MM", ":SS", ".f" (1-9 digits) and zone "Z" or "+HH:MM"/"-HH:MM". */
static int parse_datetime(const char *s, size_t n, int64_t *ms) {
	static const int mdays[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	const char *e = s + n;
	int y, mo, d, h = 0, mi = 0, sec = 0, frac = 0, off = 0;
	if (!num2(&s, e, 4, &y) || !lit(&s, e, '-') || !num2(&s, e, 2, &mo) || !lit(&s, e, '-') || !num2(&s, e, 2, &d))
		return 0;
	int leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
	if (mo < 1 || mo > 12 || d < 1 || d > mdays[mo - 1] + (mo == 2 && leap)) return 0;
	if (s < e) {
		if (!lit(&s, e, 'T') || !num2(&s, e, 2, &h) || !lit(&s, e, ':') || !num2(&s, e, 2, &mi)) return 0;
		if (lit(&s, e, ':')) {
			if (!num2(&s, e, 2, &sec)) return 0;
			if (lit(&s, e, '.')) {
				int k = 0;
				for (; s < e && is_digit(*s) && k < 9; s++, k++)
					if (k < 3) frac = frac * 10 + (*s - '0');
				if (!k) return 0;
				for (; k < 3; k++) frac *= 10;
			}
		}
		if (h > 23 || mi > 59 || sec > 59) return 0;
		if (s < e && (*s == '+' || *s == '-')) {
			int sign = *s++ == '-' ? -1 : 1, oh, om;
			if (!num2(&s, e, 2, &oh) || !lit(&s, e, ':') || !num2(&s, e, 2, &om) || oh > 23 || om > 59) return 0;
			off = sign * (oh * 60 + om);
		} else {
			lit(&s, e, 'Z');
		}
	}
	if (s != e) return 0;
	*ms = ((days_from_civil(y, mo, d) * 24 + h) * 60 + mi - off) * 60000 + sec * 1000 + frac;
	return 1;
}

/* ---- item XML ---- */

static void base64(Buf *b, const unsigned char *p, size_t n) {
	static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	for (size_t i = 0; i < n; i += 3) {
		uint32_t v = (uint32_t)p[i] << 16 | (i + 1 < n ? (uint32_t)p[i + 1] << 8 : 0) | (i + 2 < n ? p[i + 2] : 0);
		char o[4] = {t[v >> 18], t[v >> 12 & 63], i + 1 < n ? t[v >> 6 & 63] : '=', i + 2 < n ? t[v & 63] : '='};
		put(b, o, 4);
	}
}

static void xml(Buf *b, jlong h) {
	Item *it = IT(h);
	if (!it) {
		puts_(b, "<null/>");
		return;
	}
	switch (it->type) {
	case C_RECORD:
	case C_ARRAY:
		puts_(b, it->type == C_RECORD ? "<record>" : "<array>");
		for (size_t i = 0; i < it->size; i++) xml(b, it->kids[i]);
		puts_(b, it->type == C_RECORD ? "</record>" : "</array>");
		break;
	case C_STRING:
		if (!it->bytes) {
			puts_(b, "<string/>");
			break;
		}
		puts_(b, "<string>");
		for (size_t i = 0; i < it->len; i++) {
			char c = it->bytes[i];
			if (c == '&') puts_(b, "&amp;");
			else if (c == '<') puts_(b, "&lt;");
			else if (c == '>') puts_(b, "&gt;");
			else put(b, &c, 1);
		}
		puts_(b, "</string>");
		break;
	case C_BLOB:
		puts_(b, "<blob>");
		base64(b, (const unsigned char *)it->bytes, it->len);
		puts_(b, "</blob>");
		break;
	case C_BOOLEAN:
		puts_(b, it->v ? "<boolean>true</boolean>" : "<boolean>false</boolean>");
		break;
	case C_INTEGER:
		putf(b, "<integer>%lld</integer>", (long long)it->v);
		break;
	case C_FLOAT:
		puts_(b, "<float>");
		float_text(b, it);
		puts_(b, "</float>");
		break;
	case C_DATETIME:
		puts_(b, "<datetime>");
		datetime_text(b, it->v);
		puts_(b, "</datetime>");
		break;
	}
}

/* ==== Item, ComplexItem, RecordItem, ArrayItem ==== */

NAT(void, dataitem_Item, nativeRelease)(JNIEnv *env, jclass cls, jlong item) {
	if (IT(item)->refs > 0) IT(item)->refs--;
}

NAT(jlong, dataitem_Item, nativeGetTypeCode)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->type; }

NAT(jlong, dataitem_Item, nativeGetReferenceCount)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->refs; }

static void set_kid(Item *p, size_t i, jlong child) {
	if (i >= p->cap) {
		size_t cap = p->cap * 2 > i + 1 ? p->cap * 2 : i + 8;
		p->kids = xrealloc(p->kids, cap * sizeof *p->kids);
		memset(p->kids + p->cap, 0, (cap - p->cap) * sizeof *p->kids);
		p->cap = cap;
	}
	if (i >= p->size) p->size = i + 1;
	Item *old = IT(p->kids[i]);
	if (old && old->refs > 0) old->refs--;
	if (child) IT(child)->refs++;
	p->kids[i] = child;
}

NAT(jlong, dataitem_ComplexItem, nativeGetSize)(JNIEnv *env, jclass cls, jlong item) { return (jlong)IT(item)->size; }

NAT(jlong, dataitem_ComplexItem, nativeGetItem)(JNIEnv *env, jclass cls, jlong item, jlong index) {
	return index < 0 || (size_t)index >= IT(item)->size ? 0 : IT(item)->kids[index];
}

NAT(void, dataitem_ComplexItem, nativeSetItem)(JNIEnv *env, jclass cls, jlong item, jlong index, jlong child) {
	if (index >= 0) set_kid(IT(item), (size_t)index, child);
}

NAT(void, dataitem_ComplexItem, nativeAddItem)(JNIEnv *env, jclass cls, jlong item, jlong child) {
	set_kid(IT(item), IT(item)->size, child);
}

NAT(jlong, dataitem_RecordItem, nativeCreate)(JNIEnv *env, jclass cls, jstring typeName) {
	Item *it = new_item(C_RECORD);
	size_t n;
	it->typeName = jutf8(env, typeName, &n);
	return H(it);
}

NAT(jlong, dataitem_ArrayItem, nativeCreate)(JNIEnv *env, jclass cls) { return H(new_item(C_ARRAY)); }

/* ==== StringItem ==== */

NAT(jlong, dataitem_StringItem, nativeCreate)(JNIEnv *env, jclass cls) { return bytes_item(C_STRING, "", 0); }

NAT(jbyteArray, dataitem_StringItem, nativeGetContent)(JNIEnv *env, jclass cls, jlong item) {
	return IT(item)->bytes ? to_array(env, IT(item)->bytes, IT(item)->len) : NULL;
}

NAT(void, dataitem_StringItem, nativeSetString)(JNIEnv *env, jclass cls, jlong item, jstring value) {
	Item *it = IT(item);
	free(it->bytes);
	it->bytes = jutf8(env, value, &it->len);
}

NAT(jlong, dataitem_StringItem, nativeConvertToBlobItem)(JNIEnv *env, jclass cls, jlong item) {
	return bytes_item(C_BLOB, IT(item)->bytes, IT(item)->len);
}

NAT(jlong, dataitem_StringItem, nativeConvertToBooleanItem)(JNIEnv *env, jclass cls, jlong item) {
	Item *r = new_item(C_BOOLEAN);
	const char *s = IT(item)->bytes;
	r->v = s && (strcasecmp(s, "true") == 0 || strcmp(s, "1") == 0) && strlen(s) == IT(item)->len;
	return H(r);
}

NAT(jlong, dataitem_StringItem, nativeConvertToDateTimeItem)(JNIEnv *env, jclass cls, jlong item) {
	Item *s = IT(item), *r = new_item(C_DATETIME);
	if (!s->bytes || !parse_datetime(s->bytes, s->len, &r->v)) {
		throw_text(env, "java/lang/IllegalArgumentException", "Not an ISO 8601 date-time", s->bytes, s->len);
		return 0;
	}
	return H(r);
}

NAT(jlong, dataitem_StringItem, nativeConvertToFloatItem)(JNIEnv *env, jclass cls, jlong item) {
	Item *s = IT(item), *r = new_item(C_FLOAT);
	if (!s->bytes || parse_decimal(s->bytes, s->len, &r->v, &r->den) != 1) {
		throw_text(env, "java/lang/NumberFormatException", "Not a decimal number", s->bytes, s->len);
		return 0;
	}
	return H(r);
}

NAT(jlong, dataitem_StringItem, nativeConvertToIntegerItem)(JNIEnv *env, jclass cls, jlong item) {
	Item *s = IT(item), *r = new_item(C_INTEGER);
	if (!s->bytes || !parse_int(s->bytes, s->len, &r->v)) {
		throw_text(env, "java/lang/NumberFormatException", "Not an integer", s->bytes, s->len);
		return 0;
	}
	return H(r);
}

/* ==== BlobItem ==== */

NAT(jlong, dataitem_BlobItem, nativeCreate)(JNIEnv *env, jclass cls) { return bytes_item(C_BLOB, "", 0); }

NAT(jbyteArray, dataitem_BlobItem, nativeGetContent)(JNIEnv *env, jclass cls, jlong item) {
	return to_array(env, IT(item)->bytes, IT(item)->len);
}

NAT(void, dataitem_BlobItem, nativeSetContent)(JNIEnv *env, jclass cls, jlong item, jbyteArray content) {
	if (!content) {
		throw_(env, "java/lang/NullPointerException", "Blob content is null");
		return;
	}
	size_t n;
	char *p = jbytes(env, content, &n);
	free(IT(item)->bytes);
	IT(item)->bytes = p;
	IT(item)->len = n;
}

NAT(jlong, dataitem_BlobItem, nativeConvertToStringItem)(JNIEnv *env, jclass cls, jlong item) {
	return bytes_item(C_STRING, IT(item)->bytes, IT(item)->len);
}

/* ==== BooleanItem ==== */

NAT(jlong, dataitem_BooleanItem, nativeCreate)(JNIEnv *env, jclass cls) { return H(new_item(C_BOOLEAN)); }

NAT(jboolean, dataitem_BooleanItem, nativeGetValue)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v != 0; }

NAT(void, dataitem_BooleanItem, nativeSetValue)(JNIEnv *env, jclass cls, jlong item, jboolean value) {
	IT(item)->v = value != 0;
}

NAT(jlong, dataitem_BooleanItem, nativeConvertToStringItem)(JNIEnv *env, jclass cls, jlong item) {
	return IT(item)->v ? bytes_item(C_STRING, "true", 4) : bytes_item(C_STRING, "false", 5);
}

/* ==== DateTimeItem ==== */

NAT(jlong, dataitem_DateTimeItem, nativeGetMilliseconds)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v; }

NAT(jlong, dataitem_DateTimeItem, nativeConvertToStringItem)(JNIEnv *env, jclass cls, jlong item) {
	Buf b = {0};
	datetime_text(&b, IT(item)->v);
	jlong r = bytes_item(C_STRING, b.p, b.n);
	free(b.p);
	return r;
}

/* ==== IntegerItem ==== */

static jlong int_item(int64_t v) {
	Item *it = new_item(C_INTEGER);
	it->v = v;
	return H(it);
}

NAT(jlong, dataitem_IntegerItem, nativeCreate)(JNIEnv *env, jclass cls) { return int_item(0); }

NAT(jlong, dataitem_IntegerItem, nativeGetValueAslong)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v; }

NAT(void, dataitem_IntegerItem, nativeSetValueFromlong)(JNIEnv *env, jclass cls, jlong item, jlong value) {
	IT(item)->v = value;
}

NAT(jlong, dataitem_IntegerItem, nativeConvertToStringItem)(JNIEnv *env, jclass cls, jlong item) {
	char t[24];
	int k = snprintf(t, sizeof t, "%lld", (long long)IT(item)->v);
	return bytes_item(C_STRING, t, (size_t)k);
}

NAT(void, dataitem_IntegerItem, nativeSetValue)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	IT(item)->v = IT(other)->v;
}

NAT(void, dataitem_IntegerItem, nativeAdd)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	int64_t r;
	if (!arith(env, __builtin_add_overflow(IT(item)->v, IT(other)->v, &r), "Integer overflow")) IT(item)->v = r;
}

NAT(void, dataitem_IntegerItem, nativeSubtract)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	int64_t r;
	if (!arith(env, __builtin_sub_overflow(IT(item)->v, IT(other)->v, &r), "Integer overflow")) IT(item)->v = r;
}

NAT(void, dataitem_IntegerItem, nativeMultiply)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	int64_t r;
	if (!arith(env, __builtin_mul_overflow(IT(item)->v, IT(other)->v, &r), "Integer overflow")) IT(item)->v = r;
}

NAT(jlong, dataitem_IntegerItem, nativeDivide)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	int64_t a = IT(item)->v, b = IT(other)->v;
	if (arith(env, b == 0, "Division by zero") || arith(env, a == INT64_MIN && b == -1, "Integer overflow")) return 0;
	return int_item(a / b);
}

NAT(void, dataitem_IntegerItem, nativeChangeSign)(JNIEnv *env, jclass cls, jlong item) {
	if (!arith(env, IT(item)->v == INT64_MIN, "Integer overflow")) IT(item)->v = -IT(item)->v;
}

NAT(void, dataitem_IntegerItem, nativeSetSign)(JNIEnv *env, jclass cls, jlong item, jboolean sign) {
	int64_t v = IT(item)->v;
	if (sign ? v < 0 : v > 0) Java_ch_e2e_bridge_server_dataitem_IntegerItem_nativeChangeSign(env, cls, item);
}

NAT(jlong, dataitem_IntegerItem, nativeSquare)(JNIEnv *env, jclass cls, jlong item) {
	int64_t r;
	if (arith(env, __builtin_mul_overflow(IT(item)->v, IT(item)->v, &r), "Integer overflow")) return 0;
	return int_item(r);
}

NAT(jlong, dataitem_IntegerItem, nativeSquareRoot)(JNIEnv *env, jclass cls, jlong item) {
	int64_t v = IT(item)->v;
	if (arith(env, v < 0, "Square root of a negative number")) return 0;
	int64_t lo = 0, hi = 3037000500; /* floor of the root: largest x with x * x <= v */
	while (lo < hi) {
		int64_t mid = lo + (hi - lo + 1) / 2;
		if ((__int128)mid * mid <= v) lo = mid; else hi = mid - 1;
	}
	return int_item(lo);
}

NAT(void, dataitem_IntegerItem, nativeRightShift)(JNIEnv *env, jclass cls, jlong item) { IT(item)->v >>= 1; }

NAT(void, dataitem_IntegerItem, nativeLeftShift)(JNIEnv *env, jclass cls, jlong item) {
	IT(item)->v = (int64_t)((uint64_t)IT(item)->v << 1);
}

NAT(void, dataitem_IntegerItem, nativeRightDigitShift)(JNIEnv *env, jclass cls, jlong item) { IT(item)->v /= 10; }

NAT(void, dataitem_IntegerItem, nativeLeftDigitShift)(JNIEnv *env, jclass cls, jlong item) {
	int64_t r;
	if (!arith(env, __builtin_mul_overflow(IT(item)->v, 10, &r), "Integer overflow")) IT(item)->v = r;
}

NAT(jbyte, dataitem_IntegerItem, nativeCompare)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	int64_t a = IT(item)->v, b = IT(other)->v;
	return (jbyte)((a > b) - (a < b));
}

NAT(jboolean, dataitem_IntegerItem, nativeIsPositive)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v >= 0; }

NAT(jboolean, dataitem_IntegerItem, nativeIsEven)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v % 2 == 0; }

NAT(jboolean, dataitem_IntegerItem, nativeIsNull)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v == 0; }

NAT(jlong, dataitem_IntegerItem, nativeGetNumberOfDigits)(JNIEnv *env, jclass cls, jlong item) {
	jlong k = 1;
	for (uint64_t m = mag(IT(item)->v); m >= 10; m /= 10) k++;
	return k;
}

NAT(jshort, dataitem_IntegerItem, nativeGetDigit)(JNIEnv *env, jclass cls, jlong item, jlong index) {
	uint64_t m = mag(IT(item)->v);
	if (index < 0) return 0;
	for (jlong i = 0; i < index && m; i++) m /= 10;
	return (jshort)(m % 10);
}

NAT(jbyteArray, dataitem_IntegerItem, nativeConvertToString)(JNIEnv *env, jclass cls, jlong item) {
	char t[24];
	int k = snprintf(t, sizeof t, "%lld", (long long)IT(item)->v);
	return to_array(env, t, (size_t)k);
}

NAT(jboolean, dataitem_IntegerItem, nativeConvertFromString)(JNIEnv *env, jclass cls, jlong item, jbyteArray value) {
	size_t n;
	char *p = jbytes(env, value, &n);
	int ok = p && parse_int(p, n, &IT(item)->v);
	free(p);
	return (jboolean)ok;
}

NAT(jbyteArray, dataitem_IntegerItem, nativeConvertToFractionedString)(JNIEnv *env, jclass cls, jlong item,
		jlong fractionLength) {
	int64_t v = IT(item)->v;
	char t[24];
	size_t k = (size_t)snprintf(t, sizeof t, "%llu", (unsigned long long)mag(v));
	Buf b = {0};
	put(&b, "-", v < 0);
	if (fractionLength <= 0) {
		put(&b, t, k);
	} else if (k <= (size_t)fractionLength) {
		put(&b, "0.", 2);
		for (jlong i = 0; i < fractionLength - (jlong)k; i++) put(&b, "0", 1);
		put(&b, t, k);
	} else {
		put(&b, t, k - (size_t)fractionLength);
		put(&b, ".", 1);
		put(&b, t + k - (size_t)fractionLength, (size_t)fractionLength);
	}
	jbyteArray r = to_array(env, b.p, b.n);
	free(b.p);
	return r;
}

/* ==== FloatItem ==== */

NAT(jlong, dataitem_FloatItem, nativeCreate)(JNIEnv *env, jclass cls) { return H(new_item(C_FLOAT)); }

NAT(jdouble, dataitem_FloatItem, nativeGetValueAsdouble)(JNIEnv *env, jclass cls, jlong item) {
	return (double)IT(item)->v / (double)IT(item)->den;
}

NAT(void, dataitem_FloatItem, nativeSetValueFromdouble)(JNIEnv *env, jclass cls, jlong item, jdouble value) {
	if (arith(env, !isfinite(value), "Not a finite number")) return;
	char t[48];
	for (int p = 15; p <= 17; p++) { /* the shortest text that reads back as the same double */
		snprintf(t, sizeof t, "%.*g", p, value);
		if (strtod(t, NULL) == value) break;
	}
	for (char *c = t; *c; c++)
		if (*c == ',') *c = '.'; /* a locale's decimal comma */
	int64_t n, d;
	if (!arith(env, parse_decimal(t, strlen(t), &n, &d) != 1, "Float overflow")) {
		IT(item)->v = n;
		IT(item)->den = d;
	}
}

NAT(jlong, dataitem_FloatItem, nativeConvertToStringItem)(JNIEnv *env, jclass cls, jlong item) {
	Buf b = {0};
	float_text(&b, IT(item));
	jlong r = bytes_item(C_STRING, b.p, b.n);
	free(b.p);
	return r;
}

NAT(jlong, dataitem_FloatItem, nativeGetDividend)(JNIEnv *env, jclass cls, jlong item) { return int_item(IT(item)->v); }

NAT(jlong, dataitem_FloatItem, nativeGetDivisor)(JNIEnv *env, jclass cls, jlong item) { return int_item(IT(item)->den); }

NAT(void, dataitem_FloatItem, nativeSetValue)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	IT(item)->v = IT(other)->v;
	IT(item)->den = IT(other)->den;
}

NAT(void, dataitem_FloatItem, nativeSetValueFromIntegers)(JNIEnv *env, jclass cls, jlong item, jlong dividend,
		jlong divisor) {
	set_frac(env, IT(item), IT(dividend)->v, IT(divisor)->v);
}

NAT(void, dataitem_FloatItem, nativeAdd)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	Item *a = IT(item), *b = IT(other);
	set_frac(env, a, (__int128)a->v * b->den + (__int128)b->v * a->den, (__int128)a->den * b->den);
}

NAT(void, dataitem_FloatItem, nativeSubtract)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	Item *a = IT(item), *b = IT(other);
	set_frac(env, a, (__int128)a->v * b->den - (__int128)b->v * a->den, (__int128)a->den * b->den);
}

NAT(void, dataitem_FloatItem, nativeMultiply)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	Item *a = IT(item), *b = IT(other);
	set_frac(env, a, (__int128)a->v * b->v, (__int128)a->den * b->den);
}

NAT(void, dataitem_FloatItem, nativeDivide)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	Item *a = IT(item), *b = IT(other);
	set_frac(env, a, (__int128)a->v * b->den, (__int128)a->den * b->v);
}

NAT(void, dataitem_FloatItem, nativeChangeSign)(JNIEnv *env, jclass cls, jlong item) {
	if (!arith(env, IT(item)->v == INT64_MIN, "Float overflow")) IT(item)->v = -IT(item)->v;
}

NAT(void, dataitem_FloatItem, nativeSetSign)(JNIEnv *env, jclass cls, jlong item, jboolean sign) {
	int64_t v = IT(item)->v;
	if (sign ? v < 0 : v > 0) Java_ch_e2e_bridge_server_dataitem_FloatItem_nativeChangeSign(env, cls, item);
}

NAT(jbyte, dataitem_FloatItem, nativeCompare)(JNIEnv *env, jclass cls, jlong item, jlong other) {
	__int128 a = (__int128)IT(item)->v * IT(other)->den, b = (__int128)IT(other)->v * IT(item)->den;
	return (jbyte)((a > b) - (a < b));
}

NAT(jboolean, dataitem_FloatItem, nativeIsPositive)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v >= 0; }

NAT(jboolean, dataitem_FloatItem, nativeIsNull)(JNIEnv *env, jclass cls, jlong item) { return IT(item)->v == 0; }

NAT(jbyteArray, dataitem_FloatItem, nativeConvertToString)(JNIEnv *env, jclass cls, jlong item, jlong fractionLength) {
	Buf b = {0};
	frac_text(&b, IT(item)->v, IT(item)->den, fractionLength);
	jbyteArray r = to_array(env, b.p, b.n);
	free(b.p);
	return r;
}

NAT(jboolean, dataitem_FloatItem, nativeConvertFromString)(JNIEnv *env, jclass cls, jlong item, jbyteArray value) {
	size_t n;
	int64_t num, den;
	char *p = jbytes(env, value, &n);
	int ok = p && parse_decimal(p, n, &num, &den) == 1;
	free(p);
	if (ok) {
		IT(item)->v = num;
		IT(item)->den = den;
	}
	return (jboolean)ok;
}

/* ==== Logger, SystemOutputDestination, Session, Callback ==== */

NAT(void, Logger, nativeLog)(JNIEnv *env, jclass cls, jlong session, jlong level, jstring category, jstring domain,
		jstring code, jstring description) {
	Buf b = session_line(session);
	putf(&b, "[%lld]", (long long)level);
	put_bracket(&b, env, category);
	put_bracket(&b, env, domain);
	put_bracket(&b, env, code);
	put(&b, " ", 1);
	put_jstr(&b, env, description);
	emit(0, &b);
}

NAT(void, Logger, nativeAddError)(JNIEnv *env, jclass cls, jlong session, jstring category, jstring domain,
		jstring code, jstring description) {
	Buf b = session_line(session);
	puts_(&b, "[ERROR]");
	put_bracket(&b, env, category);
	put_bracket(&b, env, domain);
	put_bracket(&b, env, code);
	put(&b, " ", 1);
	put_jstr(&b, env, description);
	emit(0, &b);
}

NAT(void, Logger, nativeLogTransaction)(JNIEnv *env, jclass cls, jlong session, jlong level, jstring status,
		jstring domain, jstring code, jstring description, jstring argument, jstring correlationID) {
	Buf b = session_line(session);
	putf(&b, "[%lld]", (long long)level);
	put_bracket(&b, env, status);
	put_bracket(&b, env, domain);
	put_bracket(&b, env, code);
	put(&b, " ", 1);
	put_jstr(&b, env, description);
	put(&b, " ", 1);
	put_jstr(&b, env, argument);
	if (correlationID) {
		puts_(&b, " correlationID=");
		put_jstr(&b, env, correlationID);
	}
	emit(0, &b);
}

NAT(void, SystemOutputDestination, nativeWrite)(JNIEnv *env, jclass cls, jstring destination, jstring line) {
	Buf b = {0};
	put_bracket(&b, env, destination);
	size_t n;
	char *d = jutf8(env, destination, &n);
	int err = d && strcmp(d, "JAVA_ERR") == 0;
	free(d);
	put(&b, " ", 1);
	put_jstr(&b, env, line);
	emit(err, &b);
}

NAT(void, session_Session, dumpAddOnComponentIOEntry)(JNIEnv *env, jclass cls, jlong session, jstring source,
		jstring destination, jbyteArray bytes) {
	Buf b = session_line(session);
	puts_(&b, "[IO_ENTRY]");
	put_bracket(&b, env, source);
	put_bracket(&b, env, destination);
	put(&b, " ", 1);
	put_jbytes(&b, env, bytes);
	emit(0, &b);
}

NAT(void, session_Session, dumpAddOnComponentIOExit)(JNIEnv *env, jclass cls, jlong session, jbyteArray bytes) {
	Buf b = session_line(session);
	puts_(&b, "[IO_EXIT] ");
	put_jbytes(&b, env, bytes);
	emit(0, &b);
}

typedef struct Corr { jlong session; char id[64]; struct Corr *next; } Corr;
static Corr *corrs;
static long corrCount;

NAT(jstring, session_Session, nativeGetCorrelationID)(JNIEnv *env, jclass cls, jlong session, jboolean create) {
	char id[64] = "";
	pthread_mutex_lock(&lock);
	Corr *c = corrs;
	while (c && c->session != session) c = c->next;
	if (!c && create) {
		c = xalloc(sizeof *c);
		c->session = session;
		snprintf(c->id, sizeof c->id, "corr-%lld-%ld", (long long)session, ++corrCount);
		c->next = corrs;
		corrs = c;
	}
	if (c) strcpy(id, c->id);
	pthread_mutex_unlock(&lock);
	return *id ? (*env)->NewStringUTF(env, id) : NULL;
}

NAT(jlong, Callback, invoke)(JNIEnv *env, jclass cls, jstring path, jlong input, jlong output, jlong error) {
	Buf b = {0};
	puts_(&b, "[CALLBACK] ");
	put_jstr(&b, env, path);
	put(&b, " ", 1);
	xml(&b, input);
	emit(0, &b);
	return 0;
}

/* ==== type repository ==== */

typedef struct Attr { char *name, *type, *elem; long pos; } Attr;
typedef struct Def { char *name; Attr **attrs; long n; } Def;
static struct { Def **defs; long n; int loaded; } repo;

static void load_repository(void) {
	pthread_mutex_lock(&lock);
	const char *path = getenv("BRIDGE_REPOSITORY");
	FILE *f = !repo.loaded && path ? fopen(path, "r") : NULL;
	repo.loaded = 1;
	char *line = NULL, *save;
	size_t cap = 0;
	Def *def = NULL;
	while (f && getline(&line, &cap, f) >= 0) {
		char *first = strtok_r(line, " \t\r\n", &save);
		if (!first || *first == '#') continue;
		if (!is_space(line[0]) && line[0]) {
			def = xalloc(sizeof *def);
			def->name = strdup(first);
			repo.defs = xrealloc(repo.defs, (size_t)(repo.n + 1) * sizeof *repo.defs);
			repo.defs[repo.n++] = def;
		} else if (def) {
			char *type = strtok_r(NULL, " \t\r\n", &save), *elem = strtok_r(NULL, " \t\r\n", &save);
			if (!type) continue;
			Attr *a = xalloc(sizeof *a);
			a->name = strdup(first);
			a->type = strdup(type);
			a->elem = elem ? strdup(elem) : NULL;
			a->pos = def->n;
			def->attrs = xrealloc(def->attrs, (size_t)(def->n + 1) * sizeof *def->attrs);
			def->attrs[def->n++] = a;
		}
	}
	free(line);
	if (f) fclose(f);
	pthread_mutex_unlock(&lock);
}

static Def *find_def(const char *name, size_t n) {
	for (long i = 0; name && i < repo.n; i++)
		if (strlen(repo.defs[i]->name) == n && memcmp(repo.defs[i]->name, name, n) == 0) return repo.defs[i];
	return NULL;
}

/* Base type -> its C_* code, Array -> 1, anything else (a data item name) -> 2, none -> 0. */
static jlong type_code(const char *t) {
	static const char *base[] = {"Blob", "Boolean", "DateTime", "Float", "Integer", "String"};
	if (!t) return 0;
	for (int i = 0; i < 6; i++)
		if (strcmp(t, base[i]) == 0) return C_BLOB + i;
	return strcmp(t, "Array") == 0 ? C_ARRAY : C_RECORD;
}

/* The name of the associated data item or array element type, else NULL. */
static const char *associated(Attr *a) {
	jlong code = type_code(a->type);
	return code == C_RECORD ? a->type : code == C_ARRAY ? a->elem : NULL;
}

static jbyteArray name_array(JNIEnv *env, const char *name) { return name ? to_array(env, name, strlen(name)) : NULL; }

NAT(jlong, dataitem_repository_Repository, nativeObtainRepository)(JNIEnv *env, jclass cls) {
	load_repository();
	return H(&repo);
}

NAT(void, dataitem_repository_Repository, nativeReleaseRepository)(JNIEnv *env, jclass cls, jlong repository) {}

NAT(jlong, dataitem_repository_Repository, nativeGetDataItemByPosition)(JNIEnv *env, jclass cls, jlong repository,
		jlong position) {
	return position < 0 || position >= repo.n ? 0 : H(repo.defs[position]);
}

NAT(jlong, dataitem_repository_Repository, nativeGetDataItemByName)(JNIEnv *env, jclass cls, jlong repository,
		jbyteArray name) {
	size_t n;
	char *p = jbytes(env, name, &n);
	Def *d = find_def(p, n);
	free(p);
	return H(d);
}

NAT(jlong, dataitem_repository_Repository, nativeGetDataItemCount)(JNIEnv *env, jclass cls, jlong repository) {
	return repo.n;
}

#define DEF(h) ((Def *)(intptr_t)(h))
#define ATTR(h) ((Attr *)(intptr_t)(h))

NAT(jbyteArray, dataitem_repository_DataItem, nativeGetName)(JNIEnv *env, jclass cls, jlong def) {
	return name_array(env, DEF(def)->name);
}

NAT(jlong, dataitem_repository_DataItem, nativeGetAttributePosition)(JNIEnv *env, jclass cls, jlong def,
		jbyteArray name, jboolean caseSensitive) {
	size_t n;
	char *p = jbytes(env, name, &n);
	jlong r = -1;
	for (long i = 0; p && r < 0 && i < DEF(def)->n; i++) {
		const char *a = DEF(def)->attrs[i]->name;
		if (strlen(a) == n && (caseSensitive ? memcmp(a, p, n) : strncasecmp(a, p, n)) == 0) r = i;
	}
	free(p);
	return r;
}

NAT(jlong, dataitem_repository_DataItem, nativeGetAttributeByName)(JNIEnv *env, jclass cls, jlong def,
		jbyteArray name) {
	jlong i = Java_ch_e2e_bridge_server_dataitem_repository_DataItem_nativeGetAttributePosition(env, cls, def, name,
			JNI_TRUE);
	return i < 0 ? 0 : H(DEF(def)->attrs[i]);
}

NAT(jlong, dataitem_repository_DataItem, nativeGetAttributeByPosition)(JNIEnv *env, jclass cls, jlong def,
		jlong position) {
	return position < 0 || position >= DEF(def)->n ? 0 : H(DEF(def)->attrs[position]);
}

NAT(jlong, dataitem_repository_DataItem, nativeGetAttributeCount)(JNIEnv *env, jclass cls, jlong def) {
	return DEF(def)->n;
}

NAT(jlong, dataitem_repository_Attribute, nativeGetPosition)(JNIEnv *env, jclass cls, jlong attr) {
	return ATTR(attr)->pos;
}

NAT(jbyteArray, dataitem_repository_Attribute, nativeGetName)(JNIEnv *env, jclass cls, jlong attr) {
	return name_array(env, ATTR(attr)->name);
}

NAT(jlong, dataitem_repository_Attribute, nativeGetTypeCode)(JNIEnv *env, jclass cls, jlong attr) {
	return type_code(ATTR(attr)->type);
}

NAT(jlong, dataitem_repository_Attribute, nativeGetAssociatedDataItem)(JNIEnv *env, jclass cls, jlong attr) {
	const char *name = associated(ATTR(attr));
	return type_code(name) == C_RECORD ? H(find_def(name, strlen(name))) : 0;
}

NAT(jbyteArray, dataitem_repository_Attribute, nativeGetAssociatedDataItemName)(JNIEnv *env, jclass cls,
		jlong attr) {
	return name_array(env, associated(ATTR(attr)));
}

NAT(jlong, dataitem_repository_Attribute, nativeGetAssociatedTypeCode)(JNIEnv *env, jclass cls, jlong attr) {
	jlong code = type_code(ATTR(attr)->type);
	return code == C_RECORD ? C_RECORD : code == C_ARRAY ? type_code(ATTR(attr)->elem) : 0;
}
