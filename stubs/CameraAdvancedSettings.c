/*
 * Stand-in for the plugin's JNI library libCameraAdvancedSettings, whose
 * sources are not in the project. There is no parallel port and no capture
 * driver dialog here: the port calls print what they would write to the
 * port, the dialog calls print that the dialog is not available.
 */
#include <jni.h>
#include <stdio.h>

static const char *ports[] = { "LPT1 $0378", "LPT2 $0278", "LPT3 $03BC", "USB->LPT" };

static const char *portName(jint port)
{
	return port >= 0 && port < 4 ? ports[port] : "unknown port";
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_displayCameraSource(JNIEnv *env, jobject obj)
{
	printf("CameraAdvancedSettings: the driver's source dialog is not available here\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_displayCameraFormat(JNIEnv *env, jobject obj)
{
	printf("CameraAdvancedSettings: the driver's format dialog is not available here\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_portOut(JNIEnv *env, jobject obj, jint port, jint value)
{
	printf("CameraAdvancedSettings: port %d (%s) out %d\n", port, portName(port), value);
	fflush(stdout);
}

/* Called as startLongExposure(port index, exposure start value). */
JNIEXPORT void JNICALL Java_CameraAdvancedSettings_startLongExposure(JNIEnv *env, jobject obj, jint port, jint expStart)
{
	printf("CameraAdvancedSettings: start long exposure: port %d (%s) out %d\n", port, portName(port), expStart);
	fflush(stdout);
}

/* Called as stopLongExposure(port index, exposure start, stop 1, stop 2, port init, amp flag). */
JNIEXPORT void JNICALL Java_CameraAdvancedSettings_stopLongExposure(JNIEnv *env, jobject obj, jint port,
	jint expStart, jint preExpStop, jint expStop, jint portInit, jboolean amp)
{
	printf("CameraAdvancedSettings: stop long exposure: port %d (%s) out %d, out %d, then out %d (exposure start was %d, amp %s)\n",
		port, portName(port), preExpStop, expStop, portInit, expStart, amp ? "on" : "off");
	fflush(stdout);
}
