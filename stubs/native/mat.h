/*
 * Stand-in for the face library's native image type (the maker's libbitmap is not available):
 * the memory layout of a C_Mat, shared by bitmap.c (which owns it) and faceScanner.c (which reads it).
 */
#ifndef STUB_MAT_H
#define STUB_MAT_H

#include <stdint.h>
#include <stdlib.h>

/* same values as com.garvoza.base.core.C_Code */
#define FORMAT_GRAY 0
#define FORMAT_RGB 1
#define FORMAT_YUV420SP 2

typedef struct {
    int width;
    int height;
    int format;
    unsigned char *data;
} Mat;

static inline size_t mat_size(int width, int height, int format) {
    size_t n = (size_t) width * (size_t) height;
    if (format == FORMAT_RGB) return n * 3;
    if (format == FORMAT_YUV420SP) return n * 3 / 2;
    return n;
}

/* luma of pixel (x, y), whatever the format */
static inline int mat_luma(const Mat *m, int x, int y) {
    const unsigned char *p;
    switch (m->format) {
        case FORMAT_RGB:
            p = m->data + ((size_t) y * m->width + x) * 3;
            return (77 * p[0] + 150 * p[1] + 29 * p[2] + 128) >> 8;
        default: /* gray, and the Y plane of yuv420sp */
            return m->data[(size_t) y * m->width + x];
    }
}

#endif
