/*
 * Stand-in for the face library's native face engine libfaceScanner (the maker's build, with its
 * trained models, is not available): a plain engine for NativeImpl. The face is the bounding box
 * of the largest bright region on a darker ground (Otsu threshold); the 68 landmarks follow the
 * usual 68-point order inside that box, with the eyes (36-47) and the inner mouth (60-67) placed
 * on the dark regions found inside the face, so closed eyes or an open mouth show in the points.
 * The pose comes from the points: roll from the eye line, yaw from the nose tip between the eyes,
 * pitch from the nose tip between the eye line and the mouth.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include "mat.h"

#define POINTS 68
#define SHARED_SIDE 224

static int inited = 0;
static unsigned char *img = NULL; /* luma of the last image given to detector_face_area */
static int iw = 0, ih = 0;
static int has_face = 0;
static int fx0, fy0, fx1, fy1; /* face box, inclusive */
static jlong face_id = 0;
static float points[POINTS * 2];
static jobject shared_ref = NULL;
static unsigned char *shared_ptr = NULL;
static int shared_size = 0;

typedef struct {
    int count, x0, y0, x1, y1;
    double sx, sy;
} Comp;

/*
 * Labels the 4-connected regions of mask (w x h) into labels (1-based); returns how many, with
 * their boxes, sizes and centroids in *comps (to free).
 */
static int label_regions(const unsigned char *mask, int w, int h, int *labels, Comp **comps) {
    int n = 0, cap = 16;
    int *stack = malloc(sizeof(int) * (size_t) w * h);
    *comps = malloc(sizeof(Comp) * cap);
    memset(labels, 0, sizeof(int) * (size_t) w * h);
    for (int start = 0; start < w * h; start++) {
        if (!mask[start] || labels[start]) continue;
        if (n == cap) *comps = realloc(*comps, sizeof(Comp) * (cap *= 2));
        Comp c = {0, w, h, -1, -1, 0, 0};
        int top = 0;
        stack[top++] = start;
        labels[start] = n + 1;
        while (top > 0) {
            int p = stack[--top], x = p % w, y = p / w;
            c.count++;
            c.sx += x;
            c.sy += y;
            if (x < c.x0) c.x0 = x;
            if (x > c.x1) c.x1 = x;
            if (y < c.y0) c.y0 = y;
            if (y > c.y1) c.y1 = y;
            int nb[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int k = 0; k < 4; k++) {
                if (nb[k] >= 0 && mask[nb[k]] && !labels[nb[k]]) {
                    labels[nb[k]] = n + 1;
                    stack[top++] = nb[k];
                }
            }
        }
        (*comps)[n++] = c;
    }
    free(stack);
    return n;
}

static int otsu(const unsigned char *v, int n) {
    long hist[256] = {0};
    double sum = 0, sumB = 0, best = -1;
    int t = 0;
    long wB = 0;
    for (int i = 0; i < n; i++) hist[v[i]]++;
    for (int i = 0; i < 256; i++) sum += (double) i * hist[i];
    for (int i = 0; i < 256; i++) {
        wB += hist[i];
        if (wB == 0) continue;
        long wF = n - wB;
        if (wF == 0) break;
        sumB += (double) i * hist[i];
        double mB = sumB / wB, mF = (sum - sumB) / wF;
        double between = (double) wB * wF * (mB - mF) * (mB - mF);
        if (between > best) {
            best = between;
            t = i;
        }
    }
    return t;
}

static void set_point(int i, float x, float y) {
    points[i * 2] = x;
    points[i * 2 + 1] = y;
}

/* x and y of a point at (u, v) of the face box, in 0..1 */
static float bx(float u) { return fx0 + u * (fx1 - fx0); }

static float by(float v) { return fy0 + v * (fy1 - fy0); }

/*
 * The largest hole (dark region inside the face) whose centroid lies in the zone [u0,u1]x[v0,v1]
 * of the face box, as a box (x0, y0, x1, y1); the default centre line of width dw when none.
 */
static void find_feature(const Comp *holes, int n, float u0, float u1, float v0, float v1, float du, float dv,
                         float dw, float *box) {
    const Comp *best = NULL;
    for (int i = 0; i < n; i++) {
        float cx = (float) (holes[i].sx / holes[i].count), cy = (float) (holes[i].sy / holes[i].count);
        if (cx >= bx(u0) && cx <= bx(u1) && cy >= by(v0) && cy <= by(v1) && (!best || holes[i].count > best->count))
            best = &holes[i];
    }
    if (best) {
        box[0] = best->x0;
        box[1] = best->y0;
        box[2] = best->x1;
        box[3] = best->y1;
    } else {
        box[0] = bx(du - dw / 2);
        box[2] = bx(du + dw / 2);
        box[1] = box[3] = by(dv);
    }
}

static void place_points(const Comp *holes, int n) {
    float e[4], m[4];
    /* jaw 0-16: the lower half of an ellipse, from the left side over the chin to the right */
    for (int i = 0; i <= 16; i++) {
        double a = M_PI - i * M_PI / 16;
        set_point(i, bx((float) (0.5 + 0.5 * cos(a))), by((float) (0.3 + 0.7 * sin(a))));
    }
    /* eyebrows 17-21 and 22-26 */
    static const float brow_v[5] = {0.06f, 0.02f, 0.0f, 0.02f, 0.06f};
    for (int k = 0; k < 5; k++) {
        set_point(17 + k, bx(0.1f + 0.08f * k), by(brow_v[k]));
        set_point(22 + k, bx(0.58f + 0.08f * k), by(brow_v[4 - k]));
    }
    /* eyes: 36-41 on the left of the image, 42-47 on the right; corner, two upper, corner, two lower */
    float ex[2], ey[2];
    for (int side = 0; side < 2; side++) {
        find_feature(holes, n, side ? 0.5f : 0.05f, side ? 0.95f : 0.5f, 0.2f, 0.5f, side ? 0.7f : 0.3f, 0.35f,
                     0.2f, e);
        int b = 36 + side * 6;
        float w = e[2] - e[0], cy = (e[1] + e[3]) / 2;
        set_point(b, e[0], cy);
        set_point(b + 1, e[0] + w / 3, e[1]);
        set_point(b + 2, e[0] + w * 2 / 3, e[1]);
        set_point(b + 3, e[2], cy);
        set_point(b + 4, e[0] + w * 2 / 3, e[3]);
        set_point(b + 5, e[0] + w / 3, e[3]);
        ex[side] = (e[0] + e[2]) / 2;
        ey[side] = cy;
    }
    /* mouth: inner 60-67 on the dark mouth region, outer 48-59 around it */
    find_feature(holes, n, 0.25f, 0.75f, 0.6f, 0.95f, 0.5f, 0.75f, 0.3f, m);
    float w = m[2] - m[0], cx = (m[0] + m[2]) / 2, cy = (m[1] + m[3]) / 2;
    float g = (fx1 - fx0) * 0.03f < 1 ? 1 : (fx1 - fx0) * 0.03f;
    set_point(48, m[0] - g, cy);
    for (int k = 1; k <= 5; k++) set_point(48 + k, m[0] + w * k / 6, m[1] - g);
    set_point(54, m[2] + g, cy);
    for (int k = 1; k <= 5; k++) set_point(54 + k, m[2] - w * k / 6, m[3] + g);
    set_point(60, m[0], cy);
    set_point(61, m[0] + w / 4, m[1]);
    set_point(62, cx, m[1]);
    set_point(63, m[0] + w * 3 / 4, m[1]);
    set_point(64, m[2], cy);
    set_point(65, m[0] + w * 3 / 4, m[3]);
    set_point(66, cx, m[3]);
    set_point(67, m[0] + w / 4, m[3]);
    /*
     * nose bridge 27-30 (30 is the tip) and nose bottom 31-35, on the face's axes: the eye line (ux, uy)
     * and its normal. The tip stands out of the head further than the eyes, so when the head turns it
     * goes twice as far aside from the box's centre as the eyes' centre does; down the face it keeps
     * 0.05 of the box's height below the centre. The bridge runs from the eyes' centre to the tip.
     */
    float ux = ex[1] - ex[0], uy = ey[1] - ey[0], d = sqrtf(ux * ux + uy * uy);
    ux = d < 1 ? 1 : ux / d;
    uy = d < 1 ? 0 : uy / d;
    float ecx = (ex[0] + ex[1]) / 2, ecy = (ey[0] + ey[1]) / 2, ccx = bx(0.5f), ccy = by(0.5f);
    float aside = 2 * ((ecx - ccx) * ux + (ecy - ccy) * uy), down = by(0.55f) - ccy;
    float tx = ccx + aside * ux - down * uy, ty = ccy + aside * uy + down * ux;
    for (int k = 0; k < 4; k++) set_point(27 + k, ecx + (tx - ecx) * k / 3, ecy + (ty - ecy) * k / 3);
    static const float nose_v[5] = {0.05f, 0.07f, 0.08f, 0.07f, 0.05f};
    for (int k = 0; k < 5; k++) {
        float a = (fx1 - fx0) * 0.05f * (k - 2), b = (fy1 - fy0) * nose_v[k];
        set_point(31 + k, tx + a * ux - b * uy, ty + a * uy + b * ux);
    }
}

static void detect(const Mat *mat) {
    free(img);
    iw = mat->width;
    ih = mat->height;
    int n = iw * ih;
    img = malloc((size_t) n + 1);
    for (int y = 0; y < ih; y++)
        for (int x = 0; x < iw; x++) img[y * iw + x] = (unsigned char) mat_luma(mat, x, y);
    int lo = 255, hi = 0;
    for (int i = 0; i < n; i++) {
        if (img[i] < lo) lo = img[i];
        if (img[i] > hi) hi = img[i];
    }
    if (n == 0 || hi - lo < 40) return; /* no contrast, no face */
    int t = otsu(img, n);
    unsigned char *mask = malloc((size_t) n);
    int *labels = malloc(sizeof(int) * (size_t) n);
    Comp *comps;
    for (int i = 0; i < n; i++) mask[i] = img[i] > t;
    int count = label_regions(mask, iw, ih, labels, &comps);
    Comp *face = NULL;
    for (int i = 0; i < count; i++)
        if (!face || comps[i].count > face->count) face = &comps[i];
    /* the bright region must be a face on a ground, not the ground itself or a speck */
    if (face && face->count >= 16 && face->count >= n / 200 && face->count <= n * 9 / 10) {
        has_face = 1;
        fx0 = face->x0;
        fy0 = face->y0;
        fx1 = face->x1;
        fy1 = face->y1;
        /* holes: dark pixels of the box that the ground around the face does not reach */
        int bw = fx1 - fx0 + 1, bh = fy1 - fy0 + 1;
        unsigned char *dark = malloc((size_t) bw * bh);
        int *hl = malloc(sizeof(int) * (size_t) bw * bh);
        for (int y = 0; y < bh; y++)
            for (int x = 0; x < bw; x++) dark[y * bw + x] = img[(fy0 + y) * iw + fx0 + x] <= t;
        Comp *holes;
        int hn = label_regions(dark, bw, bh, hl, &holes), kept = 0;
        for (int i = 0; i < hn; i++) {
            Comp c = holes[i];
            if (c.x0 == 0 || c.y0 == 0 || c.x1 == bw - 1 || c.y1 == bh - 1) continue;
            c.x0 += fx0;
            c.x1 += fx0;
            c.y0 += fy0;
            c.y1 += fy0;
            c.sx += (double) fx0 * c.count;
            c.sy += (double) fy0 * c.count;
            holes[kept++] = c;
        }
        place_points(holes, kept);
        free(holes);
        free(hl);
        free(dark);
    }
    free(comps);
    free(labels);
    free(mask);
}

JNIEXPORT jint JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_init(
        JNIEnv *env, jobject thiz, jint level, jint cores, jstring path, jstring haar, jstring matData) {
    jstring files[2] = {haar, matData};
    inited = 0;
    for (int i = 0; i < 2; i++) {
        if (files[i] == NULL) return 0;
        const char *name = (*env)->GetStringUTFChars(env, files[i], NULL);
        FILE *f = fopen(name, "r");
        (*env)->ReleaseStringUTFChars(env, files[i], name);
        if (f == NULL) return 0;
        fclose(f);
    }
    inited = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_shareBuffer(
        JNIEnv *env, jobject thiz, jobject buffer, jint size) {
    if (shared_ref != NULL) (*env)->DeleteGlobalRef(env, shared_ref);
    shared_ref = NULL;
    shared_ptr = NULL;
    shared_size = 0;
    if (buffer == NULL) return 0;
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    if (p == NULL) return 0;
    shared_ref = (*env)->NewGlobalRef(env, buffer);
    shared_ptr = p;
    shared_size = size;
    return 1;
}

/* finds the face in the image at pointer; returns how many faces (0 or 1) */
JNIEXPORT jint JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_detector_1face_1area(
        JNIEnv *env, jobject thiz, jlong pointer, jlong time) {
    int had_face = has_face;
    has_face = 0;
    if (!inited || pointer == 0) return 0;
    detect((const Mat *) (intptr_t) pointer);
    if (has_face && !had_face) face_id++; /* a new face gets a new id */
    return has_face;
}

JNIEXPORT jfloatArray JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_detector_1face_1point(
        JNIEnv *env, jobject thiz, jlong pointer) {
    if (!has_face) return NULL;
    jfloatArray out = (*env)->NewFloatArray(env, POINTS * 2);
    (*env)->SetFloatArrayRegion(env, out, 0, POINTS * 2, points);
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_getFaceInfoList(
        JNIEnv *env, jobject thiz, jlong pointer) {
    jclass cls = (*env)->FindClass(env, "com/garvoza/facetrack/facescaner/garvoza/NativeFaceInfo");
    if (cls == NULL) return NULL;
    jobjectArray out = (*env)->NewObjectArray(env, has_face ? 1 : 0, cls, NULL);
    if (!has_face) return out;
    jobject info = (*env)->AllocObject(env, cls);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "id", "J"), face_id);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "left", "I"), fx0);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "top", "I"), fy0);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "right", "I"), fx1);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "bottom", "I"), fy1);
    jfloatArray landmark = (*env)->NewFloatArray(env, POINTS * 2);
    (*env)->SetFloatArrayRegion(env, landmark, 0, POINTS * 2, points);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "landmark", "[F"), landmark);
    (*env)->SetObjectArrayElement(env, out, 0, info);
    return out;
}

/* the face box of the last image, scaled to 224x224 gray, into the shared buffer (zeros without a face) */
JNIEXPORT jint JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_getResult(
        JNIEnv *env, jobject thiz, jlong pointer) {
    if (shared_ptr == NULL || shared_size < SHARED_SIDE * SHARED_SIDE) return 0;
    if (!has_face) {
        memset(shared_ptr, 0, SHARED_SIDE * SHARED_SIDE);
        return 1;
    }
    int bw = fx1 - fx0 + 1, bh = fy1 - fy0 + 1;
    for (int y = 0; y < SHARED_SIDE; y++)
        for (int x = 0; x < SHARED_SIDE; x++)
            shared_ptr[y * SHARED_SIDE + x] = img[(fy0 + y * bh / SHARED_SIDE) * iw + fx0 + x * bw / SHARED_SIDE];
    return 1;
}

static void mean_point(const float *p, int from, int to, double *x, double *y) {
    *x = *y = 0;
    for (int i = from; i <= to; i++) {
        *x += p[i * 2];
        *y += p[i * 2 + 1];
    }
    *x /= to - from + 1;
    *y /= to - from + 1;
}

static double clamp1(double v) { return v < -1 ? -1 : (v > 1 ? 1 : v); }

/*
 * {pitch, yaw, roll} in degrees. Roll is the angle of the eye line. Yaw: the nose tip's offset
 * from the eyes' midpoint along the eye line, against half the eye distance. Pitch: where the nose
 * tip lies between the eye line (0) and the mouth (1), against the upright 0.5; a nose tip nearer
 * the mouth (head down) gives a negative pitch.
 */
JNIEXPORT jfloatArray JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_calc3dAngle(
        JNIEnv *env, jobject thiz, jfloatArray landmarks) {
    if (landmarks == NULL || (*env)->GetArrayLength(env, landmarks) < POINTS * 2) return NULL;
    float p[POINTS * 2];
    (*env)->GetFloatArrayRegion(env, landmarks, 0, POINTS * 2, p);
    double rx, ry, lx, ly, mx, my;
    mean_point(p, 36, 41, &rx, &ry);
    mean_point(p, 42, 47, &lx, &ly);
    mean_point(p, 60, 67, &mx, &my);
    double ex = lx - rx, ey = ly - ry, d = sqrt(ex * ex + ey * ey);
    if (d < 1e-6) return NULL;
    ex /= d;
    ey /= d;
    double cx = (rx + lx) / 2, cy = (ry + ly) / 2;
    double nx = p[30 * 2] - cx, ny = p[30 * 2 + 1] - cy;
    double mouth = (mx - cx) * -ey + (my - cy) * ex;
    jfloat angles[3];
    angles[1] = (jfloat) (asin(clamp1((nx * ex + ny * ey) / (d / 2))) * 180 / M_PI);
    angles[2] = (jfloat) (atan2(ey, ex) * 180 / M_PI);
    angles[0] = mouth < 1e-6 ? 0 : (jfloat) (asin(clamp1((0.5 - (nx * -ey + ny * ex) / mouth) * 2)) * 180 / M_PI);
    jfloatArray out = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, out, 0, 3, angles);
    return out;
}

JNIEXPORT jintArray JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_scaleFacePoint(
        JNIEnv *env, jobject thiz, jfloatArray in, jint size) {
    if (in == NULL || size < 0 || size > (*env)->GetArrayLength(env, in)) return NULL;
    float *f = malloc(sizeof(float) * (size + 1));
    jint *r = malloc(sizeof(jint) * (size + 1));
    (*env)->GetFloatArrayRegion(env, in, 0, size, f);
    for (int i = 0; i < size; i++) r[i] = (jint) lroundf(f[i]);
    jintArray out = (*env)->NewIntArray(env, size);
    (*env)->SetIntArrayRegion(env, out, 0, size, r);
    free(f);
    free(r);
    return out;
}

JNIEXPORT jint JNICALL Java_com_garvoza_facetrack_facescaner_garvoza_NativeImpl_release(JNIEnv *env, jobject thiz) {
    if (shared_ref != NULL) (*env)->DeleteGlobalRef(env, shared_ref);
    shared_ref = NULL;
    shared_ptr = NULL;
    shared_size = 0;
    free(img);
    img = NULL;
    iw = ih = 0;
    has_face = 0;
    inited = 0;
    return 1;
}
