/*
 * Stand-in for the native pronunciation engine (libROSE_ENG-lib.so), which can't be had here.
 * Its licence check always refuses, so every call that needs the licence (create, recognition,
 * paragraph scoring) fails with the engine's own failure codes. Only the settings that need no
 * licence are kept: the amp factor and the record time limits.
 */
#include "rose_eng.h"

#define ROSE_ENG_FAILED (-1)
#define ROSE_ENG_LICENSE_NOT_EXIST (-6)
#define ROSE_ENG_FAIL_LIMIT_MAX_RECORD_SEC (-5)
#define ROSE_ENG_MAX_RECORD_SEC 300

static int amp_factor = 100;
static int pause_sec = 0;
static int max_record_sec[2] = {ROSE_ENG_MAX_RECORD_SEC, ROSE_ENG_MAX_RECORD_SEC};

const char *rose_eng_version(void) { return "stand-in 0.0"; }

int rose_eng_license(void) { return ROSE_ENG_LICENSE_NOT_EXIST; }

int rose_eng_licensed_call(void) { return ROSE_ENG_FAILED; }

int rose_eng_set_amp_factor(int factor) { amp_factor = factor; return 0; }

int rose_eng_get_amp_factor(void) { return amp_factor; }

int rose_eng_set_pause_threshold(int sec) { pause_sec = sec; return 0; }

int rose_eng_set_max_record_time(int mode, int sec)
{
    if (sec > ROSE_ENG_MAX_RECORD_SEC) return ROSE_ENG_FAIL_LIMIT_MAX_RECORD_SEC;
    max_record_sec[mode] = sec;
    return 0;
}

int rose_eng_get_max_record_time(int mode) { return max_record_sec[mode]; }
