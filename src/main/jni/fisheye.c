/*
 * Native fish-eye lens for ReadJni: copies basePix into pixel and magnifies the circle of radius
 * sqrt_w around the centre (width/2 + aveWidth, height/2 - aveHeight) with strength sqrt_h.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

static void fishEye(int width, int height, const jint *base, jint *pix, int radius, int strength,
		int aveWidth, int aveHeight)
{
	int cx = width / 2 + aveWidth;
	int cy = height / 2 - aveHeight;
	/* a point at distance d samples the ray at radius * (d / radius)^power, power > 1 */
	double power = 1.0 + strength / 50.0;
	int x, y;

	memcpy(pix, base, sizeof(jint) * width * height);
	if (radius <= 0) return;
	for (y = cy - radius; y <= cy + radius; y++) {
		if (y < 0 || y >= height) continue;
		for (x = cx - radius; x <= cx + radius; x++) {
			double dx = x - cx, dy = y - cy;
			double d = sqrt(dx * dx + dy * dy);
			double k;
			int sx, sy;
			if (x < 0 || x >= width || d >= radius || d == 0) continue;
			k = pow(d / radius, power) * radius / d;
			sx = cx + (int) lround(dx * k);
			sy = cy + (int) lround(dy * k);
			if (sx < 0) sx = 0; else if (sx >= width) sx = width - 1;
			if (sy < 0) sy = 0; else if (sy >= height) sy = height - 1;
			pix[y * width + x] = base[sy * width + sx];
		}
	}
}

static jint run(JNIEnv *env, jint width, jint height, jintArray basePix, jintArray pixel,
		jint sqrt_w, jint sqrt_h, jint aveWidth, jint aveHeight)
{
	jint *base = (*env)->GetIntArrayElements(env, basePix, NULL);
	jint *pix = (*env)->GetIntArrayElements(env, pixel, NULL);
	fishEye(width, height, base, pix, sqrt_w, sqrt_h, aveWidth, aveHeight);
	(*env)->ReleaseIntArrayElements(env, basePix, base, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, pixel, pix, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lorvorix_BubbleFace_ReadJni_FishEyeEffect(JNIEnv *env, jclass cls,
		jint width, jint height, jintArray basePix, jintArray pixel, jint sqrt_w, jint sqrt_h,
		jint aveWidth, jint aveHeight)
{
	return run(env, width, height, basePix, pixel, sqrt_w, sqrt_h, aveWidth, aveHeight);
}

JNIEXPORT jint JNICALL Java_com_lorvorix_BubbleFace_ReadJni_FishEyeEffectSave(JNIEnv *env, jclass cls,
		jint width, jint height, jintArray basePix, jintArray pixel, jint sqrt_w, jint sqrt_h,
		jint aveWidth, jint aveHeight)
{
	return run(env, width, height, basePix, pixel, sqrt_w, sqrt_h, aveWidth, aveHeight);
}
