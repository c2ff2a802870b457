/*
 * A plain stand-in for the vendor's Ekc licensing library, for a machine that holds no key and
 * reaches no key server or activation service. It refuses every licence, accepts no key or ID,
 * and nothing (no setting, no test) can make it do otherwise.
 *
 * Maven builds it as target/stubs/lib.so: on Linux Ekc's initializer picks no library name and
 * calls System.loadLibrary(""), which Java looks up as lib.so on java.library.path. It holds the
 * natives that KeyCheck and ActivationService call, and no other.
 */
#include <jni.h>
#include <stdio.h>

#define ERR_KEY_NOT_FOUND				18
#define ERR_LICKEY						63
#define ERR_LICENSING					74
#define ERR_UNREG_VER					77
#define ERR_NETKEY_CONNECT				337
#define GET_BACKGROUND_RESULT_ERR		0x01
#define GET_BACKGROUND_RESULT_EVAL		0x02

#define NATIVE(type, name)	JNIEXPORT type JNICALL Java_ssjl_Ekc_##name
/* The parameters that every key request starts with. */
#define KEY_ARGS	JNIEnv *env, jobject self, jint srv, jint keyID, jint programID, jint moduleID

/* The URL last given to HA0; empty while none was given. */
static char serviceUrl[512];

/* Sets the Value field of a StringRef to text, or, when text is NULL, of an IntRef to number. */
static void setValue(JNIEnv *env, jobject ref, const char *text, jint number)
{
	jclass type = (*env)->GetObjectClass(env, ref);

	if (text)
		(*env)->SetObjectField(env, ref, (*env)->GetFieldID(env, type, "Value", "Ljava/lang/String;"),
				(*env)->NewStringUTF(env, text));
	else
		(*env)->SetIntField(env, ref, (*env)->GetFieldID(env, type, "Value", "I"), number);
}

static const char *errorText(jint code, char *buffer, size_t size)
{
	switch (code)
	{
	case 0:						return "Success";
	case ERR_KEY_NOT_FOUND:		return "Key not found";
	case ERR_LICKEY:			return "Invalid license key";
	case ERR_LICENSING:			return "Licensing refused";
	case ERR_UNREG_VER:			return "Unregistered version";
	case ERR_NETKEY_CONNECT:	return "Cannot connect to the network key server";
	}
	snprintf(buffer, size, "Error %d", (int)code);
	return buffer;
}

/* Writes code's text into a StringRef and returns code. */
static jint setErrorText(JNIEnv *env, jobject errorRef, jint code)
{
	char buffer[32];

	setValue(env, errorRef, errorText(code, buffer, sizeof buffer), 0);
	return code;
}

/* The activation service is a licence server: it refuses every request. */
static jint refuseActivation(JNIEnv *env, jobject errorRef)
{
	char text[sizeof serviceUrl + 64];

	if (serviceUrl[0])
		snprintf(text, sizeof text, "The activation service at %s refused the request", serviceUrl);
	else
		snprintf(text, sizeof text, "No activation service URL was given; the request was refused");
	setValue(env, errorRef, text, 0);
	return ERR_LICENSING;
}

// -----------------------------------------------------------------------------
// Service and settings
// -----------------------------------------------------------------------------

NATIVE(jint, H33)(JNIEnv *env, jobject self, jint srv, jint keyID, jint programID) { return 0; }
NATIVE(jint, H34)(JNIEnv *env, jobject self, jint srv) { return 0; }
NATIVE(jint, H99)(JNIEnv *env, jobject self, jint srv) { return 0; }
NATIVE(jint, H11)(JNIEnv *env, jobject self, jint srv, jint flag) { return 0; }
NATIVE(jint, H37)(KEY_ARGS, jint location, jint intervals, jint cmd, jobject dummy) { return 0; }
NATIVE(jint, HFB)(JNIEnv *env, jobject self, jint srv, jlong keyIDEx, jstring userID, jint cmd) { return 0; }
NATIVE(void, H9A)(JNIEnv *env, jobject self, jstring appPath) {}
NATIVE(void, H9B)(JNIEnv *env, jobject self, jlong flag) {}
NATIVE(void, H9C)(JNIEnv *env, jobject self, jstring agentStartup) {}
NATIVE(void, H47)(JNIEnv *env, jobject self, jint srv) {}

NATIVE(jint, HA0)(JNIEnv *env, jobject self, jint srv, jstring url)
{
	const char *chars;

	serviceUrl[0] = '\0';
	if (url && (chars = (*env)->GetStringUTFChars(env, url, NULL)))
	{
		snprintf(serviceUrl, sizeof serviceUrl, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, url, chars);
	}
	return 0;
}

NATIVE(void, H35)(JNIEnv *env, jobject self, jint srv, jint code, jobject text)
{
	setErrorText(env, text, code);
}

// -----------------------------------------------------------------------------
// Local key and USB key: there is none
// -----------------------------------------------------------------------------

NATIVE(jint, H6B)(KEY_ARGS, jint location, jobject regID, jint format) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H36)(KEY_ARGS, jint location) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H39)(KEY_ARGS, jint location, jobject properties) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H3A)(KEY_ARGS, jint location, jint address, jint count, jobject data) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H3B)(KEY_ARGS, jint location, jint address, jint count, jstring data) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H3C)(KEY_ARGS, jint location, jint cmd, jobject properties) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H3E)(KEY_ARGS, jint hdLocation, jobject properties, jint flag) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H3F)(KEY_ARGS, jint hdLocation, jobject properties, jint flag) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H5F)(KEY_ARGS, jobject destroyCode) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H61)(KEY_ARGS, jstring regIDTran, jobject licKey) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H62)(KEY_ARGS, jint cmd) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H64)(KEY_ARGS, jint type, jobject intervals, jobject idle, jobject flag) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H78)(KEY_ARGS, jint location, jstring keyValueCode) { return ERR_KEY_NOT_FOUND; }
NATIVE(jint, H79)(KEY_ARGS, jint location, jint key) { return 0; }

NATIVE(jboolean, H81)(JNIEnv *env, jobject self, jobject dummy, jstring appPath, jint keyID, jint programID,
		jint moduleID, jstring imageFile)
{
	return JNI_FALSE;
}

NATIVE(jint, H2C)(KEY_ARGS, jint location, jint cmd, jobject code, jobject text)
{
	if (cmd == GET_BACKGROUND_RESULT_ERR || cmd == GET_BACKGROUND_RESULT_EVAL)
	{
		setValue(env, code, NULL, setErrorText(env, text, cmd == GET_BACKGROUND_RESULT_ERR ? ERR_KEY_NOT_FOUND : ERR_UNREG_VER));
		return 0;
	}
	return cmd ? 0 : ERR_KEY_NOT_FOUND;
}

// -----------------------------------------------------------------------------
// Licence keys: none is valid
// -----------------------------------------------------------------------------

NATIVE(jint, H6A)(KEY_ARGS, jint location, jstring initKey, jobject regID, jint format) { return ERR_LICKEY; }
NATIVE(jint, H67)(KEY_ARGS, jint location, jstring initKey, jobject regID, jint cmd, jint format) { return ERR_LICKEY; }
NATIVE(jint, H5C)(KEY_ARGS, jint location, jstring licKey) { return ERR_LICKEY; }
NATIVE(jint, H5B)(KEY_ARGS, jint location, jstring licKey) { return ERR_LICKEY; }
NATIVE(jint, H6D)(KEY_ARGS, jint location, jstring licKey, jint upgradeID, jint reserved) { return ERR_LICKEY; }

// -----------------------------------------------------------------------------
// Network key server: none can be reached
// -----------------------------------------------------------------------------

NATIVE(jint, H4D)(JNIEnv *env, jobject self, jint srv,
		jstring address1, jint port1, jstring host1, jstring reserved1,
		jstring address2, jint port2, jstring host2, jstring reserved2,
		jstring address3, jint port3, jstring host3, jstring reserved3,
		jstring address4, jint port4, jstring host4, jstring reserved4, jint timeout, jint flag)
{
	return ERR_NETKEY_CONNECT;
}
NATIVE(jint, H4C)(JNIEnv *env, jobject self, jint srv, jstring configFile) { return ERR_NETKEY_CONNECT; }
NATIVE(jint, HCB)(JNIEnv *env, jobject self, jint srv) { return ERR_NETKEY_CONNECT; }
NATIVE(jint, H48)(KEY_ARGS, jint location, jstring appName, jstring moduleName, jint cmd) { return ERR_NETKEY_CONNECT; }
NATIVE(jint, H49)(KEY_ARGS, jint location) { return ERR_NETKEY_CONNECT; }
NATIVE(jint, HCC)(KEY_ARGS, jint location) { return ERR_NETKEY_CONNECT; }
NATIVE(jint, H55)(KEY_ARGS, jint intervals, jint reserved) { return ERR_NETKEY_CONNECT; }

NATIVE(jint, H53)(KEY_ARGS, jint location, jstring reserved1, jstring reserved2, jint intervals, jint reserved3,
		jobject errorText, jint size)
{
	return setErrorText(env, errorText, ERR_NETKEY_CONNECT);
}

NATIVE(jint, H54)(KEY_ARGS, jint location, jobject errorText, jint size)
{
	return setErrorText(env, errorText, ERR_NETKEY_CONNECT);
}

// -----------------------------------------------------------------------------
// Activation service: always refuses
// -----------------------------------------------------------------------------

NATIVE(jint, HA2)(JNIEnv *env, jobject self, jint srv, jstring activationKey, jint userID, jobject errorText,
		jint size)
{
	return refuseActivation(env, errorText);
}

NATIVE(jint, HA3)(JNIEnv *env, jobject self, jint srv, jstring activationKey, jstring regName, jstring regOrg,
		jobject errorText, jint size)
{
	return refuseActivation(env, errorText);
}

NATIVE(jint, HA4)(JNIEnv *env, jobject self, jint srv, jstring activationKey, jstring regID, jobject licKey,
		jobject errorText, jint size)
{
	return refuseActivation(env, errorText);
}

NATIVE(jint, HA5)(JNIEnv *env, jobject self, jint srv, jstring activationKey, jstring licKeyTran,
		jobject errorText, jint size)
{
	return refuseActivation(env, errorText);
}

NATIVE(jint, HA6)(JNIEnv *env, jobject self, jint srv, jstring activationKey, jstring destroyCode,
		jobject errorText, jint size)
{
	return refuseActivation(env, errorText);
}

NATIVE(jint, HA7)(JNIEnv *env, jobject self, jint srv, jstring activationKey, jstring licKeyTran, jstring regID,
		jobject licKey, jobject errorText, jint size)
{
	return refuseActivation(env, errorText);
}

NATIVE(jint, HA9)(JNIEnv *env, jobject self, jint srv, jstring activationKey, jobject mode, jobject activated,
		jobject destroyed, jobject maxActivation, jobject activationCount, jobject regIDTran,
		jobject upgradeID, jobject errorText, jint size)
{
	return refuseActivation(env, errorText);
}
