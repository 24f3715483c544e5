/*
 * Stand-in for the plugin's JNI library libCameraAdvancedSettings, whose
 * sources are not in the project. There is no parallel port and no capture
 * driver dialog here: the port calls print what they would write to the
 * port, the dialog calls print that the dialog is not available. They print
 * through Java's System.out, so the lines stay in order with Java's output.
 */
#include <jni.h>
#include <stdio.h>

static const char *ports[] = { "LPT1 $0378", "LPT2 $0278", "LPT3 $03BC", "USB->LPT" };

static const char *portName(jint port)
{
	return port >= 0 && port < 4 ? ports[port] : "unknown port";
}

static void say(JNIEnv *env, const char *line)
{
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, systemClass,
		(*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_displayCameraSource(JNIEnv *env, jobject obj)
{
	say(env, "CameraAdvancedSettings: the driver's source dialog is not available here");
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_displayCameraFormat(JNIEnv *env, jobject obj)
{
	say(env, "CameraAdvancedSettings: the driver's format dialog is not available here");
}

JNIEXPORT void JNICALL Java_CameraAdvancedSettings_portOut(JNIEnv *env, jobject obj, jint port, jint value)
{
	char line[200];
	snprintf(line, sizeof line, "CameraAdvancedSettings: port %d (%s) out %d", port, portName(port), value);
	say(env, line);
}

/* Called as startLongExposure(port index, exposure start value). */
JNIEXPORT void JNICALL Java_CameraAdvancedSettings_startLongExposure(JNIEnv *env, jobject obj, jint port, jint expStart)
{
	char line[200];
	snprintf(line, sizeof line, "CameraAdvancedSettings: start long exposure: port %d (%s) out %d", port, portName(port), expStart);
	say(env, line);
}

/* Called as stopLongExposure(port index, exposure start, stop 1, stop 2, port init, amp flag). */
JNIEXPORT void JNICALL Java_CameraAdvancedSettings_stopLongExposure(JNIEnv *env, jobject obj, jint port,
	jint expStart, jint preExpStop, jint expStop, jint portInit, jboolean amp)
{
	char line[200];
	snprintf(line, sizeof line, "CameraAdvancedSettings: stop long exposure: port %d (%s) out %d, out %d, then out %d (exposure start was %d, amp %s)",
		port, portName(port), preExpStop, expStop, portInit, expStart, amp ? "on" : "off");
	say(env, line);
}
