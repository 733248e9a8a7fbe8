/*
 * Stand-in for the Windows VDS hardware provider (the native library "VdsRaid" that
 * QuadeFen.VdsRaid loads). Initialize answers 0. CmdHandler answers from the command it
 * gets: its code (bytes 2-3), its length, a count of commands, a checksum, then the
 * command; and reports the command as a notification through VdsRaid.onNotify.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jlong commands = 0;

static void put(jbyte *b, unsigned long v, int len) {
  for (int i = 0; i < len; i++) b[i] = (jbyte)(v >> (8 * i));
}

JNIEXPORT jint JNICALL Java_QuadeFen_VdsRaid_Initialize(JNIEnv *env, jobject self) {
  return 0;
}

JNIEXPORT void JNICALL Java_QuadeFen_VdsRaid_Uninitialize(JNIEnv *env, jobject self) {
}

JNIEXPORT jbyteArray JNICALL Java_QuadeFen_VdsRaid_CmdHandler(JNIEnv *env, jobject self, jbyteArray in, jint obj) {
  jsize len = (*env)->GetArrayLength(env, in);
  jbyte *cmd = (*env)->GetByteArrayElements(env, in, NULL);
  jbyte *out = calloc(16 + len, 1);
  unsigned long sum = 0;
  for (jsize i = 0; i < len; i++) sum = (sum * 31 + (unsigned char)cmd[i]) & 0xFFFFFFFFUL;
  put(out, len >= 4 ? (unsigned char)cmd[2] | (unsigned char)cmd[3] << 8 : 0, 2);
  put(out + 4, (unsigned long)len, 4);
  put(out + 8, (unsigned long)++commands, 4);
  put(out + 12, sum, 4);
  memcpy(out + 16, cmd, len);
  jbyteArray answer = (*env)->NewByteArray(env, 16 + len);
  (*env)->SetByteArrayRegion(env, answer, 0, 16 + len, out);

  /* the command, as a notification */
  jbyteArray note = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, note, 0, len, cmd);
  jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
  jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
  (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z"), note);
  jmethodID onNotify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNotify", "(JLjava/util/ArrayList;)V");
  (*env)->CallVoidMethod(env, self, onNotify, (jlong)1, list);

  (*env)->ReleaseByteArrayElements(env, in, cmd, JNI_ABORT);
  free(out);
  return answer;
}
