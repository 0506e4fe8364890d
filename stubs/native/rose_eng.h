/* The stand-in engine's calls, used by the JNI glue in roseeng_jni.c. */
#ifndef ROSE_ENG_H
#define ROSE_ENG_H

#define ROSE_ENG_MODE_PARAGRAPH 0
#define ROSE_ENG_MODE_RECOGNITION 1

const char *rose_eng_version(void);
int rose_eng_license(void);
int rose_eng_licensed_call(void);
int rose_eng_set_amp_factor(int factor);
int rose_eng_get_amp_factor(void);
int rose_eng_set_pause_threshold(int sec);
int rose_eng_set_max_record_time(int mode, int sec);
int rose_eng_get_max_record_time(int mode);

#endif
