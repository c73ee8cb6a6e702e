/*
 * Stand-in for the library's native part, which is the maker's binary and can't be had here.
 * It holds the three native methods of cn.jiguang.internal.JNAction and nothing else:
 * i keeps what it is given, s writes each event as one line to stderr, v returns this
 * stand-in's version.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STUB_VERSION "native-stand-in-1.0"

static char *device_info;
static jlong init_timestamp;
static jint init_abi;

static char *copy_string(JNIEnv *env, jstring value) {
  if (value == NULL) {
    return strdup("");
  }
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
  return copy;
}

JNIEXPORT void JNICALL Java_cn_jiguang_internal_JNAction_i(JNIEnv *env, jclass cls,
    jstring info, jlong timestamp, jint abi) {
  free(device_info);
  device_info = copy_string(env, info);
  init_timestamp = timestamp;
  init_abi = abi;
}

JNIEXPORT void JNICALL Java_cn_jiguang_internal_JNAction_s(JNIEnv *env, jclass cls,
    jstring type, jlong timestamp, jint flag, jstring data) {
  char *type_chars = copy_string(env, type);
  char *data_chars = copy_string(env, data);
  fprintf(stderr, "event type=%s timestamp=%lld flag=%d data=%s\n",
      type_chars, (long long) timestamp, (int) flag, data_chars);
  fflush(stderr);
  free(type_chars);
  free(data_chars);
}

JNIEXPORT jstring JNICALL Java_cn_jiguang_internal_JNAction_v(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, STUB_VERSION);
}
