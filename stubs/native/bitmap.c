/*
 * Stand-in for the face library's native image library libbitmap (the maker's build, on OpenCV,
 * is not available): the memory of com.garvoza.base.core.C_Mat and the operations of Imgproc,
 * done for real on gray, rgb and yuv420sp (NV21) images. Each operation returns 1 on success.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include "mat.h"


/* one plane of an image: gray and rgb have one, yuv420sp has Y (1 byte) and interleaved VU (2 bytes) */
typedef struct {
    unsigned char *data;
    int w, h, es;
} Plane;

static int planes_of(const Mat *m, unsigned char *data, int w, int h, Plane *p) {
    if (m->format == FORMAT_YUV420SP) {
        p[0] = (Plane) {data, w, h, 1};
        p[1] = (Plane) {data + (size_t) w * h, w / 2, h / 2, 2};
        return 2;
    }
    p[0] = (Plane) {data, w, h, m->format == FORMAT_RGB ? 3 : 1};
    return 1;
}

static void mat_replace(Mat *m, unsigned char *data, int w, int h, int format) {
    free(m->data);
    m->data = data;
    m->width = w;
    m->height = h;
    m->format = format;
}

static int clamp255(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT jint JNICALL Java_com_garvoza_base_core_Loader_n_1init(JNIEnv *env, jclass cls, jint level) {
    return 1;
}

/* ---------------------------------------------------------------- C_Mat */

JNIEXPORT jlong JNICALL Java_com_garvoza_base_core_C_1Mat_n_1create(JNIEnv *env, jclass cls, jint w, jint h,
                                                                    jint format, jbyteArray bytes) {
    if (w < 0 || h < 0 || format < FORMAT_GRAY || format > FORMAT_YUV420SP) return 0;
    if (format == FORMAT_YUV420SP && ((w & 1) || (h & 1))) return 0;
    size_t size = mat_size(w, h, format);
    if (bytes != NULL && (size_t) (*env)->GetArrayLength(env, bytes) < size) return 0;
    Mat *m = calloc(1, sizeof(Mat));
    m->width = w;
    m->height = h;
    m->format = format;
    m->data = calloc(size > 0 ? size : 1, 1);
    if (bytes != NULL && size > 0) (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) size, (jbyte *) m->data);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jlong JNICALL Java_com_garvoza_base_core_C_1Mat_n_1clone(JNIEnv *env, jclass cls, jlong obj) {
    Mat *m = (Mat *) (intptr_t) obj;
    size_t size = mat_size(m->width, m->height, m->format);
    Mat *c = malloc(sizeof(Mat));
    *c = *m;
    c->data = malloc(size > 0 ? size : 1);
    memcpy(c->data, m->data, size);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_com_garvoza_base_core_C_1Mat_n_1width(JNIEnv *env, jclass cls, jlong obj) {
    return ((Mat *) (intptr_t) obj)->width;
}

JNIEXPORT jint JNICALL Java_com_garvoza_base_core_C_1Mat_n_1height(JNIEnv *env, jclass cls, jlong obj) {
    return ((Mat *) (intptr_t) obj)->height;
}

JNIEXPORT jint JNICALL Java_com_garvoza_base_core_C_1Mat_n_1format(JNIEnv *env, jclass cls, jlong obj) {
    return ((Mat *) (intptr_t) obj)->format;
}

JNIEXPORT jbyteArray JNICALL Java_com_garvoza_base_core_C_1Mat_n_1get_1bytes(JNIEnv *env, jclass cls, jlong obj) {
    Mat *m = (Mat *) (intptr_t) obj;
    jsize size = (jsize) mat_size(m->width, m->height, m->format);
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) m->data);
    return out;
}

JNIEXPORT void JNICALL Java_com_garvoza_base_core_C_1Mat_n_1release(JNIEnv *env, jclass cls, jlong obj) {
    Mat *m = (Mat *) (intptr_t) obj;
    free(m->data);
    free(m);
}

/* ---------------------------------------------------------------- Imgproc */

/* full-range (JFIF) conversions, as camera NV21 frames use */
static void yuv_to_rgb(int y, int u, int v, unsigned char *rgb) {
    u -= 128;
    v -= 128;
    rgb[0] = (unsigned char) clamp255(y + ((359 * v + 128) >> 8));
    rgb[1] = (unsigned char) clamp255(y - ((88 * u + 183 * v + 128) >> 8));
    rgb[2] = (unsigned char) clamp255(y + ((454 * u + 128) >> 8));
}

JNIEXPORT jint JNICALL Java_com_garvoza_base_core_Imgproc_n_1swap_1format(JNIEnv *env, jclass cls, jlong obj,
                                                                          jint to) {
    Mat *m = (Mat *) (intptr_t) obj;
    int w = m->width, h = m->height, from = m->format;
    size_t n = (size_t) w * h;
    if (to < FORMAT_GRAY || to > FORMAT_YUV420SP) return 0;
    if (to == from) return 1;
    if (to == FORMAT_YUV420SP && ((w & 1) || (h & 1))) return 0;
    unsigned char *src = m->data, *dst = malloc(mat_size(w, h, to) + 1);
    if (to == FORMAT_GRAY) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) dst[(size_t) y * w + x] = (unsigned char) mat_luma(m, x, y);
    } else if (to == FORMAT_RGB) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                size_t i = (size_t) y * w + x;
                if (from == FORMAT_GRAY) {
                    dst[i * 3] = dst[i * 3 + 1] = dst[i * 3 + 2] = src[i];
                } else {
                    const unsigned char *vu = src + n + (size_t) (y / 2) * w + (x / 2) * 2;
                    yuv_to_rgb(src[i], vu[1], vu[0], dst + i * 3);
                }
            }
        }
    } else {
        /* to yuv420sp: Y per pixel, V and U averaged over each 2x2 block */
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) dst[(size_t) y * w + x] = (unsigned char) mat_luma(m, x, y);
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int u = 0, v = 0;
                for (int k = 0; k < 4; k++) {
                    size_t i = (size_t) (y + k / 2) * w + x + k % 2;
                    if (from == FORMAT_RGB) {
                        int r = src[i * 3], g = src[i * 3 + 1], b = src[i * 3 + 2];
                        u += 128 + ((-43 * r - 85 * g + 128 * b + 128) >> 8);
                        v += 128 + ((128 * r - 107 * g - 21 * b + 128) >> 8);
                    } else {
                        u += 128;
                        v += 128;
                    }
                }
                unsigned char *vu = dst + n + (size_t) (y / 2) * w + x;
                vu[0] = (unsigned char) clamp255((v + 2) / 4);
                vu[1] = (unsigned char) clamp255((u + 2) / 4);
            }
        }
    }
    mat_replace(m, dst, w, h, to);
    return 1;
}

/* rotate_s_90 (0), rotate_s_180 (1), rotate_s_270 (2), clockwise */
JNIEXPORT jint JNICALL Java_com_garvoza_base_core_Imgproc_n_1rotate(JNIEnv *env, jclass cls, jlong obj, jint code) {
    Mat *m = (Mat *) (intptr_t) obj;
    if (code < 0 || code > 2) return 0;
    int w = m->width, h = m->height;
    int nw = code == 1 ? w : h, nh = code == 1 ? h : w;
    unsigned char *dst = malloc(mat_size(w, h, m->format) + 1);
    Plane sp[2], dp[2];
    int count = planes_of(m, m->data, w, h, sp);
    planes_of(m, dst, nw, nh, dp);
    for (int p = 0; p < count; p++) {
        int pw = sp[p].w, ph = sp[p].h, es = sp[p].es, dw = dp[p].w;
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int dx, dy;
                if (code == 0) {
                    dx = ph - 1 - y;
                    dy = x;
                } else if (code == 1) {
                    dx = pw - 1 - x;
                    dy = ph - 1 - y;
                } else {
                    dx = y;
                    dy = pw - 1 - x;
                }
                memcpy(dp[p].data + ((size_t) dy * dw + dx) * es, sp[p].data + ((size_t) y * pw + x) * es, es);
            }
        }
    }
    mat_replace(m, dst, nw, nh, m->format);
    return 1;
}

/* flip_h (0): mirror left-right; flip_v (1): mirror top-bottom */
JNIEXPORT jint JNICALL Java_com_garvoza_base_core_Imgproc_n_1flip(JNIEnv *env, jclass cls, jlong obj, jint code) {
    Mat *m = (Mat *) (intptr_t) obj;
    if (code != 0 && code != 1) return 0;
    unsigned char *dst = malloc(mat_size(m->width, m->height, m->format) + 1);
    Plane sp[2], dp[2];
    int count = planes_of(m, m->data, m->width, m->height, sp);
    planes_of(m, dst, m->width, m->height, dp);
    for (int p = 0; p < count; p++) {
        int pw = sp[p].w, ph = sp[p].h, es = sp[p].es;
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int dx = code == 0 ? pw - 1 - x : x, dy = code == 1 ? ph - 1 - y : y;
                memcpy(dp[p].data + ((size_t) dy * pw + dx) * es, sp[p].data + ((size_t) y * pw + x) * es, es);
            }
        }
    }
    mat_replace(m, dst, m->width, m->height, m->format);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_garvoza_base_core_Imgproc_n_1cut(JNIEnv *env, jclass cls, jlong obj, jint left,
                                                                 jint top, jint cw, jint ch) {
    Mat *m = (Mat *) (intptr_t) obj;
    if (m->format == FORMAT_YUV420SP) {
        /* NV21 holds only even sizes and positions */
        left &= ~1;
        top &= ~1;
        cw &= ~1;
        ch &= ~1;
    }
    if (left < 0 || top < 0 || cw <= 0 || ch <= 0 || left + cw > m->width || top + ch > m->height) return 0;
    unsigned char *dst = malloc(mat_size(cw, ch, m->format));
    Plane sp[2], dp[2];
    int count = planes_of(m, m->data, m->width, m->height, sp);
    planes_of(m, dst, cw, ch, dp);
    for (int p = 0; p < count; p++) {
        int div = p == 0 ? 1 : 2, es = sp[p].es;
        for (int y = 0; y < dp[p].h; y++) {
            memcpy(dp[p].data + (size_t) y * dp[p].w * es,
                   sp[p].data + ((size_t) (top / div + y) * sp[p].w + left / div) * es, (size_t) dp[p].w * es);
        }
    }
    mat_replace(m, dst, cw, ch, m->format);
    return 1;
}

/* not supported, as Imgproc.resize says */
JNIEXPORT jint JNICALL Java_com_garvoza_base_core_Imgproc_n_1resize(JNIEnv *env, jclass cls, jlong obj, jint w,
                                                                    jint h) {
    return 0;
}

/* shrinks gray or rgb by whole factors: each output pixel is the mean of a row x col block */
JNIEXPORT jint JNICALL Java_com_garvoza_base_core_Imgproc_n_1div(JNIEnv *env, jclass cls, jlong obj, jint row,
                                                                 jint col) {
    Mat *m = (Mat *) (intptr_t) obj;
    if (row < 1 || col < 1 || m->format == FORMAT_YUV420SP) return 0;
    int es = m->format == FORMAT_RGB ? 3 : 1;
    int nw = m->width / col, nh = m->height / row;
    if (nw < 1 || nh < 1) return 0;
    unsigned char *dst = malloc((size_t) nw * nh * es);
    for (int y = 0; y < nh; y++) {
        for (int x = 0; x < nw; x++) {
            for (int c = 0; c < es; c++) {
                int sum = 0;
                for (int j = 0; j < row; j++)
                    for (int i = 0; i < col; i++)
                        sum += m->data[((size_t) (y * row + j) * m->width + x * col + i) * es + c];
                dst[((size_t) y * nw + x) * es + c] = (unsigned char) ((sum + row * col / 2) / (row * col));
            }
        }
    }
    mat_replace(m, dst, nw, nh, m->format);
    return 1;
}

/*
 * Sharpness of the region (inclusive corners): the mean absolute luma step to the right and
 * downward neighbour. A flat region scores 0; sharp edges raise it. The areas value is not used.
 */
JNIEXPORT jfloatArray JNICALL Java_com_garvoza_base_core_Imgproc_n_1getDefinition(JNIEnv *env, jclass cls,
                                                                                  jlong obj, jint areas,
                                                                                  jint l, jint t, jint r, jint b) {
    Mat *m = (Mat *) (intptr_t) obj;
    if (l < 0) l = 0;
    if (t < 0) t = 0;
    if (r > m->width - 1) r = m->width - 1;
    if (b > m->height - 1) b = m->height - 1;
    if (r <= l || b <= t) return NULL;
    double sum = 0;
    for (int y = t; y < b; y++) {
        for (int x = l; x < r; x++) {
            int v = mat_luma(m, x, y);
            sum += abs(mat_luma(m, x + 1, y) - v) + abs(mat_luma(m, x, y + 1) - v);
        }
    }
    jfloat score = (jfloat) (sum / ((double) (r - l) * (b - t)));
    jfloatArray out = (*env)->NewFloatArray(env, 1);
    (*env)->SetFloatArrayRegion(env, out, 0, 1, &score);
    return out;
}
