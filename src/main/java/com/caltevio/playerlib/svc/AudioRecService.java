/*
 * Records microphone audio into a cache WAV file on a background AsyncTask and can also pass each
 * frame to a native speech engine, in either chunk mode or paragraph mode. Clients bind and drive
 * everything through the binder stub: they set a listener, create the engine, start and stop a
 * recording, and set or read the mic volume. Each start goes through launchTask, which reuses or
 * replaces the single RecordWaveTask and attaches a listener that relays the task's level,
 * progress and result callbacks to the remote listener. The static fields mMode and progressSec
 * are written by the binder and read by the task. No recording starts until the RECORD_AUDIO
 * permission has set isPermission.
 */
package com.caltevio.playerlib.svc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.caltevio.checkpermission.CheckPermission;
import com.caltevio.checkpermission.PermissionListener;
import com.caltevio.lame.LameMp3Jni;
import com.caltevio.playerlib.IAudioRecListener;
import com.caltevio.playerlib.IAudioRecService;
import com.caltevio.playerlib.R;
import com.caltevio.playerlib.net.dto.RoseEngDto;
import com.caltevio.playerlib.util.IOUtil;
import com.caltevio.playerlib.util.logger.Log;
import com.caltevio.roseeng.RoseEngJni;
import com.caltevio.roseeng.RoseEngResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public class AudioRecService extends Service {
    private static final String TAG = "AudioRecService";
    /**
     * An AsyncTask can be executed only once, so launchTask swaps in a fresh instance after this
     * one has finished or was cancelled while still pending. The task keeps its own engine
     * reference, separate from the service's field.
     */
    protected RecordWaveTask recordTask= null;                //Rose
    /**
     * A null value means a plain recording with no engine. Several binder methods create a new
     * instance lazily when they find null.
     */
    protected RoseEngJni roseEngJni = null;
    protected Context context = null;
    /**
     * The start, stop-failure and volume paths call this listener directly, while the task relays
     * check it for null. A client therefore sets it with setOnListener before starting anything.
     */
    protected IAudioRecListener mIAudioRecListener = null;
    /**
     * This flag is static, so once the permission is granted it stays true for the whole process,
     * across later service instances.
     */
    private static boolean isPermission = false;
    /**
     * Marks that the engine was created once, so a later onCreateRose destroys the old engine
     * state before creating it again.
     */
    private static boolean isCreate = false;
    /**
     * Taken from the paragraph DTO and used as the delay, in milliseconds, between post-EOS
     * progress polls in the task's handler.
     */
    private static int progressSec = 0;
    /**
     * Written by the start methods before launchTask runs. The task reads it for every frame and
     * again when building the result, to choose between the paragraph calls and the recognition
     * calls of the engine.
     */
    private static int mMode = 0;
    private static final int MODE_PARAGRAPH = 1;
    private static final int MODE_CHUNK = 0;

    /**
     * IS_WAV is a compile-time true, so every recording goes to a WAV file whose cache name ends
     * in "wav".
     */
    private static final boolean IS_WAV = true;            //녹음 포맷(WAV)
    private static final boolean IS_MP3 = false;

    /**
     * This one stub is handed to every client that binds, so all clients share the same listener,
     * mode and task.
     */
    private final IAudioRecService.Stub mBinder = new IAudioRecService.Stub() {

        // These constants map a 0–100 volume scale onto the engine's amplifier factor in two
        // linear pieces. Volume 50 corresponds to factor 100, the range 50–100 spreads over factor
        // 100–1000, and the range 0–50 spreads over factor 20–100.
        private float VOL_BASE     = 50.f;
        private float AMP_BASE     = 100.f;
        private float AMP_MAX      = 1000.f;
        private float AMP_MIN_VAL  = 20.f;

        // AMP_HIGH_RANGE works out to 900 and AMP_MIN_RANGE to 80. Divided by VOL_BASE they give
        // 18 and 1.6 factor units per volume step.
        private float AMP_HIGH_RANGE = AMP_MAX-AMP_BASE;
        private float AMP_MIN_RANGE  = AMP_BASE-AMP_MIN_VAL;


        @Override
        public void setOnListener(IAudioRecListener i) throws RemoteException {
            mIAudioRecListener = i;
        }

        /* Onetone Recog Lib License Check & Global Create */
        @Override
        public boolean onCreateRose() throws RemoteException {
            /* License Check */
            if (roseEngJni == null) roseEngJni = new RoseEngJni();  // after a plain recording
            // The license is checked first. Any nonzero result sends -100 to the listener and
            // returns false, and nothing is created.
            int licenseResult = roseEngJni.RoseEngLicense();
            Log.d(TAG, "onCreateRose RoseEngLicense " + licenseResult);

            if(licenseResult != 0) {
                if(mIAudioRecListener != null){
                    mIAudioRecListener.onCreateRose(-100);
                }
                return false;
            }

            // An engine that was already created is destroyed before RoseEngCreate runs again, so
            // repeated calls do not stack creations.
            if(isCreate) roseEngJni.RoseEngDestroy();

            /* Create */
            int createResult = roseEngJni.RoseEngCreate();
            Log.d(TAG, "onCreateRose RoseEngCreate " + createResult);

            // Once the license passes, the method returns true whatever createResult is. The
            // client learns the create result only through this callback.
            if(mIAudioRecListener != null) mIAudioRecListener.onCreateRose(createResult);
            isCreate = true;
            return true;
        }

        /* Record Chunking Start */
        @Override
        public void onStartChunk(String param) throws RemoteException {
            // The mode is set even when the parameter cannot be parsed. In that case nothing else
            // in this method happens.
            mMode = MODE_CHUNK;
            //Rose Global Record
            if (roseEngJni == null) roseEngJni = new RoseEngJni();  // after a plain recording
            // Gson returns null for a null param, and this method then does nothing, with no
            // listener callback.
            Gson g = new Gson();
            RoseEngDto roseEngDto = g.fromJson(param, RoseEngDto.class);

            if(roseEngDto != null) {
                // The steps run in a fixed order: pause threshold, maximum time, vocabulary, init,
                // then launch. Only the vocabulary and init results decide whether the recording
                // starts; a failure goes to onFail instead.
                roseEngJni.RoseEngRecognitionSetEndPauseThreshold(roseEngDto.getPauseSec());
                int pResult = roseEngJni.RoseEngRecognitionSetMaxRecordTime(roseEngDto.getEndSec());
                Log.d(TAG, "Set Max result : " + pResult);

                if(roseEngJni.RoseEngRecognitionSetVocab(roseEngDto.getText()) == 0){  //평가단어셋팅

                    if(roseEngJni.RoseEngRecognitionInit() == 0){  //rose 녹음 init 초기화

                        // launchTask passes the current engine only when it builds a new task. A
                        // pending task that is reused keeps the engine reference it already holds.
                        launchTask();

                    } else { mIAudioRecListener.onFail(RoseEngJni.R_ROSE_ENG_E_ERROR_INIT); }

                } else { mIAudioRecListener.onFail(RoseEngJni.R_ROSE_ENG_E_ERROR_SETTEXT); }
            }
        }

        /* Record Chunking Stop */
        @Override
        public void onStopChunk(String param) throws RemoteException {
            // cancel(false) does not interrupt the thread. The recording loop sees the cancel
            // after its current full frame, hands that frame to the engine with the end flag set,
            // finalizes the file and reports through onCancelled. A task that is not running is
            // left alone.
            if (!recordTask.isCancelled() && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
                recordTask.cancel(false);
            }

        }

        /* Record Paragraph Start */
        @Override
        public void onStartParagraph(String param) throws RemoteException {
            // In paragraph mode the DTO also supplies progressSec, which paces the post-EOS
            // progress polling after the stop.
            mMode = MODE_PARAGRAPH;
            if (roseEngJni == null) roseEngJni = new RoseEngJni();  // after a plain recording
            Gson g = new Gson();
            RoseEngDto roseEngDto = g.fromJson(param, RoseEngDto.class);

            if(roseEngDto != null) {
                progressSec = roseEngDto.getProgressSec();
                // The return value of the max-time call is not checked. Only the results of
                // SetText and Init decide whether the recording starts.
                roseEngJni.RoseEngParagraphSetMaxRecordTime(roseEngDto.getEndSec());
                int spResult = roseEngJni.RoseEngParagraphSetText(roseEngDto.getText());

                Log.d(TAG, "RoseEngParagraphSetText : " + spResult);

                if(spResult == 0) {
                    int ipResult = roseEngJni.RoseEngParagraphInit();

                    Log.d(TAG, "RoseEngParagraphInit : " + ipResult);

                    if(ipResult == 0) {
                        launchTask();
                    }else{
                        mIAudioRecListener.onFail(RoseEngJni.R_ROSE_ENG_E_ERROR_INIT);
                    }

                }else{
                    mIAudioRecListener.onFail(RoseEngJni.R_ROSE_ENG_E_ERROR_SETTEXT);
                }
            }
        }

        /* Record Paragraph Stop */
        @Override
        public void onStopParagraph(String param) throws RemoteException {
            if (!recordTask.isCancelled() && recordTask.getStatus() == AsyncTask.Status.RUNNING) {

                recordTask.cancel(false);
            }
        }

        /* Record Start(Paragraph & Chunk) */
        @Override
        public void onStartRecord(String param) throws RemoteException {
            // Plain recording has no engine. The result carries only the file path, with code 0,
            // or code -1 when the file is missing or the recording failed.
            Log.d(TAG, "onStartRecord");
            //Rose Global None Record
            roseEngJni = null;
            // The task holds its own engine reference, so that reference has to be cleared as
            // well. A task that launchTask builds later also takes the service's field, which is
            // null at this point.
            recordTask.setRoseEngJni(null);

            launchTask();
        }

        /* Record Stop(Paragraph & Chunk) */
        @Override
        public void onStopRecord(String param) throws RemoteException {
            if (!recordTask.isCancelled() && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
                recordTask.cancel(false);
            }
        }

        // Reverses the volume mapping from the engine's current factor. For example, factor 550
        // gives (550-100)/18+50 = 75, factor 60 gives (60-20)/1.6 = 25, and any factor of 20 or
        // below gives 1. The result is truncated to an int.
        private int factorToVol() {
            float vol   = 0.f;
            // This creates an engine when none exists, so the volume can still be read after a
            // plain recording.
            if (roseEngJni == null) roseEngJni = new RoseEngJni();  // after a plain recording
            float factor = roseEngJni.RoseEngGetAmpFactor();

            if(factor > AMP_BASE) {
                vol = (factor - AMP_BASE) / (AMP_HIGH_RANGE / VOL_BASE) + VOL_BASE;
            }else if(factor < AMP_BASE) {
                if(factor <= AMP_MIN_VAL) {
                    vol = 1.f;
                }else {
                    vol = (factor - AMP_MIN_VAL) / (AMP_MIN_RANGE / VOL_BASE);
                }
            }else{
                vol = VOL_BASE;
            }

            // The floor keeps the reported volume at 1 or more. For example, factor 21 gives
            // (21-20)/1.6 = 0.625, which is raised to 1.
            if(vol < 1.f) {
                vol = 1.f;
            }

            return (int)vol;
        }

        @Override
        public void onSetMicVolume(String param) throws RemoteException {
            // With no engine, for example after onStartRecord, the call does nothing and sends no
            // callback.
            if(roseEngJni != null) {
                Gson g = new Gson();
                RoseEngDto roseEngDto = g.fromJson(param, RoseEngDto.class);

                if(roseEngDto != null) {
                    float vol    = 0.f;
                    float factor = AMP_BASE;

                    vol = roseEngDto.getVol();
                    Log.d(TAG, "onSetMicVolume vol : " + vol);

                    // The volume is turned into a factor. For example, volume 75 gives 25*18+100 =
                    // 550, volume 25 gives 25*1.6+20 = 60, volume 0 gives 20 and volume 100 gives
                    // 1000.
                    if(vol > VOL_BASE){
                        factor = (vol - VOL_BASE) * (AMP_HIGH_RANGE / VOL_BASE) + AMP_BASE;
                    }else if(vol < VOL_BASE){
                        factor = vol * (AMP_MIN_RANGE / VOL_BASE) + AMP_MIN_VAL;
                    }else{
                        factor = AMP_BASE;
                    }
                    // A negative volume would give a factor below 20, so the factor is raised to
                    // 20.
                    if(factor < AMP_MIN_VAL) {
                        factor = AMP_MIN_VAL;
                    }
                    Log.d(TAG, "onSetMicVolume factor : " + factor);

                    // The float factor is truncated to an int before it reaches the engine.
                    roseEngJni.RoseEngSetAmpFactor((int)factor);
                }
                Log.d(TAG, "onSetMicVolume vol : " + factorToVol());
                // The client gets the volume as it reads back from the engine after truncation,
                // not the value it sent. For example, sending 33 stores factor 72 and reports 32.
                mIAudioRecListener.onSetMicVolume(factorToVol());
            }
        }

        @Override
        public void onGetMicVolume(String param) throws RemoteException {
            // Reading the volume may create an engine as a side effect, through factorToVol.
            Log.d(TAG, "onGetMicVolume vol : " + factorToVol());
            mIAudioRecListener.onGetMicVolume(factorToVol());
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * The engine and the first task are created before the permission check finishes. The check
     * reports its outcome asynchronously through the listener below.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        context = this;
        /* Rose 관련 */
        roseEngJni = new RoseEngJni();
        // This first task is PENDING and is executed only when launchTask runs it.
        recordTask = new RecordWaveTask(this, roseEngJni);//녹음
        //rose 관련 끝 설정


        // 퍼미션 체크
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Only the first grant has any effect. It starts a recording right away only when
                // no engine exists at that moment; with the engine created above, the grant just
                // allows later start calls to record.
                if(!isPermission) {
                    isPermission = true;
                    if(roseEngJni == null) {
                        launchTask();
                    }
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // On denial the service stops itself and isPermission stays false, so launchTask
                // never records.
                stopSelf();
            }
        };

        // Asks for RECORD_AUDIO and shows the msg_pemission string when the permission is denied.
        new CheckPermission(this)
                .setPermissionListener(permissionListener)
                .setDeniedMessage(getString(R.string.msg_pemission))
                .setPermissions("android.permission.RECORD_AUDIO")
                .check();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The recording is cancelled without waiting for the background loop to finish, and then
        // the engine is destroyed.
        if (!recordTask.isCancelled() && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
            recordTask.cancel(false);
        }
        if (roseEngJni != null) roseEngJni.RoseEngDestroy();
        super.onDestroy();
    }

    private void launchTask() {
        Log.d(TAG, "launchTask :" + isPermission);
        if(isPermission) {
            Log.d(TAG, "TASK :" + recordTask.getStatus());
            // The FINISHED case falls through into PENDING. The fresh task it creates is not
            // cancelled, so the check there keeps it. A PENDING task that was cancelled before it
            // ran is replaced. A RUNNING task makes the call return at once, without a new file or
            // a new listener.
            switch (recordTask.getStatus()){
                case RUNNING: return;      //이미 실행중인경우
                case FINISHED: recordTask = new RecordWaveTask(this, roseEngJni); // 실행이 끝난 경우
                case PENDING:   // 실행 전에 취소된 경우 새로 생성
                    if(recordTask.isCancelled()) {
                        recordTask = new RecordWaveTask(this, roseEngJni);
                    }
                    break;     // 미실행
            }

            // A cache file path is built for each launch, and the task receives it as params[0].
            final File tempFile = IOUtil.getCashPath(this, IS_WAV ? "wav" : "mp3");
            // The listener is replaced on every launch. Each relay catches and logs
            // RemoteException, so a client that has gone away does not break the task's callbacks.
            recordTask.setListener(new AudioRecInterface.IRecTaskListener() {
                @Override
                public void onProgressUpdate(double progress) {
                    if(mIAudioRecListener != null) {
                        try {
                            mIAudioRecListener.onMicAmp(progress);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onProgressUpdate", e);
                        }
                    }
                }

                @Override
                public void onResult(RoseEngResult result) {
                    if(mIAudioRecListener != null) {
                        try {
                            Gson g = new Gson();
                            // The engine result is sent as JSON, with mMode alongside, so the
                            // client can tell a paragraph result from a chunk result.
                            String json = g.toJson(result);

                            Log.d(TAG, "onResult" + json);
                            Log.d(TAG, "onResult_yong" + json);
                            mIAudioRecListener.onResult(mMode, json);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onResult", e);
                        }
                    }
                }

                @Override
                public void onProgressEOS(double progress) {
                    if(mIAudioRecListener != null) {
                        try {
                            mIAudioRecListener.onProgressEOS(progress);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onProgressEOS", e);
                        }
                    }
                }

                @Override
                public void onShowProgressEOS() {
                    if(mIAudioRecListener != null) {
                        try {
                            mIAudioRecListener.onShowProgressEOS();
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onShowProgressEOS", e);
                        }
                    }
                }
            });
            // execute passes the file to doInBackground. A task that was already executed cannot
            // reach this line, because of the switch above.
            recordTask.execute(tempFile);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }


    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Each run produces one result array, either [file length, elapsed ms, end code, path] or
     * [Throwable]. Cancellation is routed into onPostExecute, which hands the array to mHandler.
     * In paragraph mode the handler first polls post-EOS progress, then builds a RoseEngResult for
     * the listener.
     */
    private static class RecordWaveTask extends AsyncTask<File, Double, Object[]> {
        private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
        /**
         * At 16000 Hz mono 16-bit, one frame of BUFFER_SIZE samples becomes 3200 bytes in the
         * file.
         */
        private static final int SAMPLE_RATE = 16000;
        private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
        private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        private static final int BUFFER_SIZE = 1600;

        /**
         * Set by launchTask. It is null-checked before every callback.
         */
        private AudioRecInterface.IRecTaskListener mListener = null;
        private LameMp3Jni lameMp3Jni;
        private RoseEngJni roseEngJni;
        private Context ctx;
        /**
         * These are the message codes of mHandler: EOS starts or continues progress polling, and
         * RESULT delivers the final result.
         */
        private int EOS    = 1;
        private int RESULT = 2;

        private RecordWaveTask(Context ctx, RoseEngJni roseEngJni) {
            setContext(ctx);
            this.roseEngJni = roseEngJni;
        }

        public void setListener(AudioRecInterface.IRecTaskListener mIAudioRecListener) {
            this.mListener = mIAudioRecListener;
        }

        public void setRoseEngJni(RoseEngJni roseEngJni) {
            this.roseEngJni = roseEngJni;
        }

        private void setContext(Context ctx) {
            this.ctx = ctx;
        }

        // 함수 순서 1
        @Override
        protected Object[] doInBackground(File... params) {
            // The recorder and the stream are declared outside the try block, so the finally block
            // can stop, release and close them after any error.
            AudioRecord audioRecord = null;
            FileOutputStream wavOut = null;

            try {

                audioRecord = new AudioRecord(AUDIO_SOURCE,
                        SAMPLE_RATE,
                        CHANNEL_MASK,
                        ENCODING,
                        BUFFER_SIZE);

                if (IS_WAV) {
                    // The header goes out first with zero size fields. updateWavHeader fills them
                    // in once the final file length is known.
                    wavOut = new FileOutputStream(params[0]);
                    writeWavHeader(wavOut, CHANNEL_MASK, SAMPLE_RATE, ENCODING);
                }

                // The path is kept for the result array, where the handler reads it as index 3.
                String url = params[0].getAbsolutePath();

                short[] dataBuffer = new short[BUFFER_SIZE];

                int size = 0;
                int eosResult = 0;

                // Elapsed time is measured from just before startRecording to the stop below.
                // timestampStop stays 0 when the recorder was no longer recording at that point.
                long timestampStart = SystemClock.elapsedRealtime();
                long timestampStop  = 0;

                audioRecord.startRecording();
                Log.d(TAG, "ROSE RUN [START]");
                boolean notStopped = true;
                long maxCount = 0;
                int readSize = 0;

                while (notStopped) {
                    // The inner loop reads until the buffer holds exactly BUFFER_SIZE samples, so
                    // the engine always gets full 100 ms frames. A negative size is the recorder's
                    // error code and fails the recording.
                    while (readSize < BUFFER_SIZE) {
                        size = audioRecord.read(dataBuffer, readSize, BUFFER_SIZE - readSize);
                        if (size < 0) throw new IOException("AudioRecord read error " + size);
                        readSize += size;
                        Log.d(TAG, "ROSE ENG READ : " + size + " : " + dataBuffer.length + " : " + readSize);
                    }

                    // A cancel is seen only between full frames. The frame just read is still
                    // processed, with the end flag true.
                    if (isCancelled()) {
                        Log.d(TAG, "isCancelled");
                        notStopped = false;
                    }

                    // With no engine, frames are only written to the file. A stop then comes only
                    // from cancellation or from the file size limit.
                    if (roseEngJni != null) {
                        if (notStopped == false) Log.d(TAG, "ROSE RUN EOS [START]");
                        if (mMode == MODE_PARAGRAPH) {      //문단녹음의 경우
                            // Every consumer gets a copy of the buffer. short2byte zeroes the
                            // array it receives, and dataBuffer itself is simply overwritten by
                            // the next reads.
                            eosResult = roseEngJni.RoseEngParagraphFrame(dataBuffer.clone(), dataBuffer.length, (notStopped == false));

                        } else {                            //짧은 음성 녹음
                            eosResult = roseEngJni.RoseEngRecognitionFrame(dataBuffer.clone(), dataBuffer.length, (notStopped == false));//rose 녹음
                        }
                        // Time over or a detected end of speech stops recording after this block
                        // is written.
                        if (eosResult == RoseEngJni.R_ROSE_ENG_E_FRAME_TIME_OVER || eosResult == RoseEngJni.R_ROSE_ENG_E_FRAME_EPD_DONE) {  //녹음종료
                            Log.d(TAG, "ROSE RUN EOS [STOP]" + eosResult);
                            notStopped = false;             //음성 중단의 경우 녹음 종료
                        }
                    }

                    double amplitude = 0;
                    // The frame is converted into little-endian PCM bytes, two per sample, which
                    // is the layout the WAV data chunk expects.
                    byte[] tenBytes = short2byte(dataBuffer.clone());       //rose 녹음 데이터를 바이트로 변환

                    if (IS_WAV) {
                        // WAV 크기 필드(32bit) 한계를 넘으면 남은 만큼만 쓰고 종료
                        if ((maxCount + size) > 4294967295L) {
                            for (int i = 0; i < size; i++, maxCount++) {
                                if (maxCount <= 4294967295L == false) break;

                                wavOut.write(tenBytes[i]);
                            }

                            notStopped = false;

                        } else {
                            wavOut.write(tenBytes, 0, tenBytes.length);
                            maxCount += size;
                        }
                    }

                    // The level is the sum of absolute byte values divided by size, the count from
                    // the last read call, then taken as 20*log10. For example, a full 1600-sample
                    // read with an average absolute byte of 10 gives 3200*10/1600 = 20, which is
                    // published as about 26. Silence gives log10(0), which is -Infinity.
                    for (int i = 0; i < tenBytes.length; i++) {
                        amplitude += Math.abs(tenBytes[i]);
                    }

                    amplitude /= size;
                    publishProgress(Math.log10(amplitude) * 20);    //maxAmplitude 를 precent로 변환 DB = log * 20

                    // The reset lets the inner loop fill a complete new frame from index 0.
                    readSize = 0;
                }

                // The same stop and release steps are repeated in the finally block. The state
                // checks make the second pass skip a recorder that has already been stopped or
                // released.
                try {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                        timestampStop = SystemClock.elapsedRealtime();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException", e);
                }

                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                }

                // FileOutputStream.close has no effect the second time, so the repeat close in the
                // finally block does nothing here.
                try {
                    wavOut.close();
                } catch (IOException ex) {
                    Log.e(TAG, "IOException", ex);
                }

                try {
                    if (IS_WAV) {
                        Log.d(TAG, "WAV FILE UPDATE[START]");
                        // The header is patched only after the stream is closed, so
                        // RandomAccessFile sees the final file length. A failure here returns
                        // [IOException], which later becomes code -1.
                        updateWavHeader(params[0]);
                        Log.d(TAG, "WAV FILE UPDATE[END]");
                    }

                } catch (IOException e) {
                    return new Object[]{e};
                }

                // Indexes 2 and 3, the end code and the path, are what the handler reads. The file
                // length and the elapsed time are carried along.
                return new Object[]{params[0].length(), timestampStop - timestampStart, eosResult, url};

            } catch (IOException e) {
                // Read errors, file errors and header errors all end up here. The finally block
                // below still releases the recorder and closes the file.
                Log.e(TAG, "IOException", e);
                return new Object[]{e};

            } finally {
                if (audioRecord != null) {
                    try {
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "IllegalStateException", e);
                    }

                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                    }
                }

                if (wavOut != null) {
                    try {
                        wavOut.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "IOException", ex);
                    }
                }
            }
        }

        // short 배열을 리틀엔디언 바이트 배열로 변환하고 원본은 0으로 비움
        private byte[] short2byte(short[] sData) {
            // Each sample becomes its low byte followed by its high byte. For example, 0x1234
            // gives 0x34, 0x12 and -2 gives 0xFE, 0xFF.
            int shortArrsize = sData.length;
            byte[] bytes = new byte[shortArrsize * 2];

            for (int i = 0; i < shortArrsize; i++) {
                bytes[i * 2] = (byte) (sData[i] & 0x00FF);
                bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
                sData[i] = 0;
            }
            return bytes;
        }

        /**
         * Turns the AudioFormat constants into a channel count and a bit depth. For the settings
         * used here that means 1 channel and 16 bits. Other masks or encodings throw
         * IllegalArgumentException.
         */
        private static void writeWavHeader(OutputStream out, int channelMask,
                                           int sampleRate, int encoding) throws IOException {

            int channels = 0;
            switch (channelMask) {
                case AudioFormat.CHANNEL_IN_MONO:
                    channels = 1;
                    break;
                case AudioFormat.CHANNEL_IN_STEREO:
                    channels = 2;
                    break;
                default:
                    throw new IllegalArgumentException("Unacceptable channel mask");
            }

            short bitDepth = 0;
            switch (encoding) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    bitDepth = 8;
                    break;
                case AudioFormat.ENCODING_PCM_16BIT:
                    bitDepth = 16;
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    bitDepth = 32;
                    break;
                default:
                    throw new IllegalArgumentException("Unacceptable encoding");
            }

            writeWavHeader(out, (short) channels, sampleRate, bitDepth);
        }

        private static void writeWavHeader(OutputStream out, short channels,
                                           int sampleRate, short bitDepth) throws IOException {
            // The 14 bytes hold the fmt fields in WAV order: channels (2 bytes), sample rate (4),
            // byte rate (4), block align (2) and bits per sample (2). Mono 16-bit at 16000 Hz
            // gives a byte rate of 16000*1*16/8 = 32000 and a block align of 2.
            byte[] littleBytes = ByteBuffer
                    .allocate(14)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(channels)
                    .putInt(sampleRate)
                    .putInt(sampleRate * channels * bitDepth / 8)
                    .putShort((short) (channels * bitDepth / 8))
                    .putShort(bitDepth)
                    .array();

            // This is the standard 44-byte PCM header: fmt chunk size 16 and format code 1. The
            // RIFF size at offset 4 and the data size at offset 40 stay zero until updateWavHeader
            // runs.
            out.write(new byte[]{
                    // RIFF/WAVE header
                    'R', 'I', 'F', 'F',
                    0, 0, 0, 0, // 전체 파일 크기 - 8 (녹음 종료 후 갱신)
                    'W', 'A', 'V', 'E',
                    // fmt chunk
                    'f', 'm', 't', ' ',
                    16, 0, 0, 0,
                    1, 0,
                    littleBytes[0], littleBytes[1], //(short)channels
                    littleBytes[2], littleBytes[3], littleBytes[4], littleBytes[5], //(int)sampleRate
                    littleBytes[6], littleBytes[7], littleBytes[8], littleBytes[9], //(int)sampleRate * channels * bitDepth / 8
                    littleBytes[10], littleBytes[11], //(short)(channels * bitDepth / 8)
                    littleBytes[12], littleBytes[13], //(short)bitDepth
                    'd', 'a', 't', 'a',
                    0, 0, 0, 0 // 누적된 오디오 데이터 사이즈(녹음 종료 후 갱신)
            });
        }

        /**
         * Sizes are derived from the final file length. For example, one 3200-byte frame makes a
         * 3244-byte file, which gives a RIFF size of 3236 and a data size of 3200. Both are
         * written as 32-bit little-endian ints.
         */
        private static void updateWavHeader(File wav) throws IOException {
            byte[] sizes = ByteBuffer
                    .allocate(8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) (wav.length() - 8)) //전체 파일 크기 - 8 (RIFF 청크 크기)
                    .putInt((int) (wav.length() - 44)) //누적된 오디오 데이터 사이즈
                    .array();

            RandomAccessFile accessWave = null;

            try {
                accessWave = new RandomAccessFile(wav, "rw");
                // Offsets 4 and 40 match the two zero placeholders that writeWavHeader writes.
                accessWave.seek(4);             // Write size to RIFF header
                accessWave.write(sizes, 0, 4);

                accessWave.seek(40);            // Write size to Subchunk2Size field
                accessWave.write(sizes, 4, 4);
            } catch (IOException ex) {
                // A write error is passed on to doInBackground. An error while closing the file is
                // ignored.
                throw ex;

            } finally {
                if (accessWave != null) {
                    try {
                        accessWave.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        // 함수 순서 2
        @Override
        protected void onProgressUpdate(Double... values) {
            // Passes the dB level from publishProgress straight on to the listener.
            super.onProgressUpdate(values);

            if(mListener != null) mListener.onProgressUpdate(values[0]);
        }

        /**
         * A cancelled task never reaches onPostExecute, so cancellation is routed through the same
         * path and a result is always delivered. A task cancelled while still queued has no
         * results and is delivered as failed.
         */
        @Override
        protected void onCancelled(Object[] results) {
            onPostExecute(results != null ? results : new Object[]{new CancellationException()});
        }

        /**
         * EOS messages poll the engine's paragraph progress. While it stays between 0 and 99, the
         * handler reposts after progressSec ms, carrying the same result array. At 100 or more, or
         * on a negative value, it switches to RESULT after 10 ms. RESULT then builds the final
         * RoseEngResult.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == EOS) {
                    // Only paragraph recordings reach this point, because onPostExecute sends EOS
                    // only when the engine exists, mMode is paragraph and the result is not an
                    // exception.
                    int progress = roseEngJni.RoseEngParagraphGetProgressAfterEOS();

                    if (progress >= 0) {
                        if (mListener != null) {
                            // Index 2 is eosResult. The progress view is shown only when the end
                            // came with time over.
                            if ((int)((Object[])msg.obj)[2] == RoseEngJni.R_ROSE_ENG_E_FRAME_TIME_OVER) mListener.onShowProgressEOS();
                            mListener.onProgressEOS(progress);
                        }

                        // A new Message is built for each repost, because the message being
                        // handled cannot be sent again. The result array moves along unchanged.
                        Message emsg = new Message();
                        emsg.what = EOS;
                        emsg.obj = msg.obj;

                        if (progress < 100) {
                            mHandler.sendMessageDelayed(emsg, progressSec);
                        } else {
                            Log.d(TAG, "ROSE RUN EOS PROGRESS [END]");
                            emsg.what = RESULT;
                            mHandler.sendMessageDelayed(emsg, 10);
                        }

                    } else {
                        Log.d(TAG, "ROSE RUN EOS PROGRESS [END]");
                        Message result = new Message();
                        result.what = RESULT;
                        result.obj = msg.obj;

                        mHandler.sendMessageDelayed(result, 10);
                    }

                } else if (msg.what == RESULT) {
                    // 함수 순서 3 녹음 후 결과
                    Object[] result = (Object[]) msg.obj;

                    Throwable throwable = null;

                    // An exception in index 0 is logged. It sends the result down the failure
                    // branch, which reports only code -1.
                    if (result[0] instanceof Throwable) {
                        throwable = (Throwable) result[0];
                        Log.e(RecordWaveTask.class.getSimpleName(), throwable.getMessage(), throwable);
                    }

                    if (ctx != null && throwable == null) {
                        RoseEngResult roseEngResult = new RoseEngResult();

                        // The task's own engine reference decides which branch runs: engine
                        // results, or a file-only result for a plain recording.
                        if (roseEngJni != null) {
                            // Index 2 holds the end code from the last frame call, boxed as an
                            // Integer.
                            int code = (int) result[2];
                            String urls = String.valueOf(result[3]);

                            // Only the two end codes fetch the engine's result. Time over overrides
                            // the result's own code, and any other value is passed on as the code
                            // with no result.
                            if(code == RoseEngJni.R_ROSE_ENG_E_FRAME_EPD_DONE || code == RoseEngJni.R_ROSE_ENG_E_FRAME_TIME_OVER) { //rose 결과값을 가져옴
                                if (mMode == MODE_PARAGRAPH) {
                                    roseEngResult = roseEngJni.RoseEngParagraphGetResult();
                                } else {
                                    roseEngResult = roseEngJni.RoseEngRecognitionGetResult();
                                }

                                // Time over replaces the code from the engine result, so the
                                // client can tell a timeout apart from a detected end of speech.
                                if (code == RoseEngJni.R_ROSE_ENG_E_FRAME_TIME_OVER) roseEngResult.setCode(code);

                                roseEngResult.setUrl(urls);

                            } else {
                                roseEngResult.setCode(code);
                            }

                            if(mListener != null) mListener.onResult(roseEngResult);

                        } else {
                            // File-only result: code 0 with the path when the file exists, and -1
                            // otherwise.
                            roseEngResult.setEng(false);

                            String url = String.valueOf(result[3]);

                            if (!TextUtils.isEmpty(url) && new File(url).exists()) {
                                roseEngResult.setCode(0);
                                roseEngResult.setUrl(url);

                            } else {
                                roseEngResult.setCode(-1);
                            }

                            if(mListener != null) mListener.onResult(roseEngResult);
                        }

                    } else {
                        if(mListener != null) {
                            RoseEngResult roseEngResult = new RoseEngResult();
                            roseEngResult.setCode(-1);
                            mListener.onResult(roseEngResult);
                        }
                    }
                }
            }
        };

        @Override
        protected void onPostExecute(Object[] result) {
            // Every outcome, whether normal, cancelled or failed, is handed to mHandler. That
            // includes exceptions, which the RESULT branch turns into code -1.
            if (result[0] instanceof Throwable) {
                Throwable throwable = (Throwable) result[0];
                Log.e(RecordWaveTask.class.getSimpleName(), throwable.getMessage(), throwable);
            }

            Message output = new Message();
            output.what = RESULT;
            output.obj = result;

            // Only a paragraph recording with an engine that did not fail waits for post-EOS
            // progress. Every other case goes straight to the result.
            if (roseEngJni != null && mMode == MODE_PARAGRAPH && !(result[0] instanceof Throwable)) {
                // Paragraph progress polling starts here. The RESULT message follows once progress
                // reaches 100 or the engine returns a negative value.
                Log.d(TAG, "ROSE RUN EOS PROGRESS [START]");
                output.what = EOS;
                mHandler.sendMessage(output);

            } else {
                mHandler.sendMessage(output);
            }
        }
    }
}
