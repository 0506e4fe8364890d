/*
 * Stand-in JNI glue (libroseeng-lib.so) for com.caltevio.roseeng.RoseEngJni over the stand-in
 * engine of rose_eng.c: every native method of the Java class, handed on to the engine.
 */
#include <jni.h>
#include "rose_eng.h"

#define FN(name) JNICALL Java_com_caltevio_roseeng_RoseEngJni_##name

static jobject failed_result(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "com/caltevio/roseeng/RoseEngResult");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setCode", "(I)V"), rose_eng_licensed_call());
    return result;
}

JNIEXPORT jstring FN(RoseEngGetVersionnInfo)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, rose_eng_version()); }
JNIEXPORT jstring FN(stringFromJNI)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, rose_eng_version()); }
JNIEXPORT jint FN(RoseEngLicense)(JNIEnv *env, jobject self) { return rose_eng_license(); }
JNIEXPORT jint FN(RoseEngCreate)(JNIEnv *env, jobject self) { return rose_eng_licensed_call(); }
JNIEXPORT jint FN(RoseEngDestroy)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint FN(RoseEngSetAmpFactor)(JNIEnv *env, jobject self, jint factor) { return rose_eng_set_amp_factor(factor); }
JNIEXPORT jint FN(RoseEngGetAmpFactor)(JNIEnv *env, jobject self) { return rose_eng_get_amp_factor(); }

JNIEXPORT jint FN(RoseEngParagraphInit)(JNIEnv *env, jobject self) { return rose_eng_licensed_call(); }
JNIEXPORT jint FN(RoseEngParagraphSetMaxRecordTime)(JNIEnv *env, jobject self, jint sec) { return rose_eng_set_max_record_time(ROSE_ENG_MODE_PARAGRAPH, sec); }
JNIEXPORT jint FN(RoseEngParagraphGetMaxRecordTime)(JNIEnv *env, jobject self) { return rose_eng_get_max_record_time(ROSE_ENG_MODE_PARAGRAPH); }
JNIEXPORT jint FN(RoseEngParagraphSetText)(JNIEnv *env, jobject self, jstring text) { return rose_eng_licensed_call(); }
JNIEXPORT jint FN(RoseEngParagraphFrame)(JNIEnv *env, jobject self, jshortArray buf, jint len, jboolean eos) { return rose_eng_licensed_call(); }
JNIEXPORT jint FN(RoseEngParagraphGetProgressAfterEOS)(JNIEnv *env, jobject self) { return rose_eng_licensed_call(); }
JNIEXPORT jobject FN(RoseEngParagraphGetResult)(JNIEnv *env, jobject self) { return failed_result(env); }

JNIEXPORT jint FN(RoseEngRecognitionInit)(JNIEnv *env, jobject self) { return rose_eng_licensed_call(); }
JNIEXPORT jint FN(RoseEngRecognitionSetEndPauseThreshold)(JNIEnv *env, jobject self, jint sec) { return rose_eng_set_pause_threshold(sec); }
JNIEXPORT jint FN(RoseEngRecognitionSetMaxRecordTime)(JNIEnv *env, jobject self, jint sec) { return rose_eng_set_max_record_time(ROSE_ENG_MODE_RECOGNITION, sec); }
JNIEXPORT jint FN(RoseEngRecognitionGetMaxRecordTime)(JNIEnv *env, jobject self) { return rose_eng_get_max_record_time(ROSE_ENG_MODE_RECOGNITION); }
JNIEXPORT jint FN(RoseEngRecognitionSetVocab)(JNIEnv *env, jobject self, jstring vocab) { return rose_eng_licensed_call(); }
JNIEXPORT jint FN(RoseEngRecognitionFrame)(JNIEnv *env, jobject self, jshortArray buf, jint len, jboolean eos) { return rose_eng_licensed_call(); }
JNIEXPORT jobject FN(RoseEngRecognitionGetResult)(JNIEnv *env, jobject self) { return failed_result(env); }
