package com.caltevio.roseeng;

/**
 * JNI bridge to the native pronunciation engine. All state lives on the native side, so calls on
 * any instance act on the same engine.
 */
public class RoseEngJni {
    /* lib */
    static {
        // Load order matters if the JNI library links against the engine library; a missing
        // library throws UnsatisfiedLinkError when the class is first used.
        System.loadLibrary("roseeng-lib");
        System.loadLibrary("ROSE_ENG-lib");
    }
    
    //..CMN

    /**
     * @constant L_ROSE_ENG_E_MAX_RESULT_CNT
     *  """
     *      "名":  L_ROSE_ENG_E_MAX_RESULT_CNT "10"
     *      "值" : 結果中產生 (output) 正確字/詞的最多數量
     *  """
     */
    public static final int L_ROSE_ENG_E_MAX_RESULT_CNT = 10;

    /**
     * @constant L_ROSE_ENG_E_MAX_LEX_CNT
     *  """
     *      "名":  L_ROSE_ENG_E_MAX_LEX_CNT "10"
     *      "值" :  結果中可能的字/詞數 (包括正確和不正確)
     *  """
     */
    public static final int L_ROSE_ENG_E_MAX_LEX_CNT = 10;

    /**
     * @constant L_ROSE_ENG_E_MAX_WORD_CNT
     *  """
     *      "名": L_ROSE_ENG_E_MAX_WORD_CNT ;
     *      "值":  128 ; // 文本中，字/詞的最大數目
     *  """
     */
    public static final int L_ROSE_ENG_E_MAX_WORD_CNT = 128;

    /**
     * @constant L_ROSE_ENG_E_MAX_WORD_LEN
     *  """
     *      "名": L_ROSE_ENG_E_MAX_WORD_LEN ;
     *      "值":  32 ; // 單一字/詞的最大字數
     *  """
     */
    public static final int L_ROSE_ENG_E_MAX_WORD_LEN = 32;

    /**
     * @constant L_ROSE_ENG_E_MAX_LIST_LEN
     *  """
     *      "名": L_ROSE_ENG_E_MAX_LIST_LEN ;
     *      "值":  256 ; // 最長的文本長度
     *  """
     */
    public static final int L_ROSE_ENG_E_MAX_LIST_LEN = 256;

    /**
     * @constant L_ROSE_ENG_E_MAX_PHONE_CNT
     *  """
     *      "名": L_ROSE_ENG_E_MAX_PHONE_CNT ;
     *      "值":  512 ; // 音節的最大數目;
     *  """
     */
    public static final int L_ROSE_ENG_E_MAX_PHONE_CNT = 512;

    /**
     * @constant L_ROSE_ENG_E_MAX_RECORD_SEC
     *  """
     *      "名":  L_ROSE_ENG_E_MAX_RECORD_SEC ;
     *      "值":  300 (秒) ; // 最大錄音時間
     *  """
     */
    public static final int L_ROSE_ENG_E_MAX_RECORD_SEC = 300;

    /**
     * @constant R_ROSE_ENG_E_SUCCEED (0)
     *  """
     *      "名":  R_ROSE_ENG_E_SUCCEED "(0)";
     *      "值" : 執行成功
     *  """
     */
    public static final int R_ROSE_ENG_E_SUCCEED = (0);

    /**
     * @constant R_ROSE_ENG_E_FAILED "(-1)"
     *  """
     *      "名":  R_ROSE_ENG_E_FAILED "(-1)";
     *      "值" : 執行失敗
     *  """
     */
    public static final int R_ROSE_ENG_E_FAILED = (-1);

    /**
     * @constant R_ROSE_ENG_E_FAIL_FILE_ACCESS "(-2)"
     *  """
     *      "名":  R_ROSE_ENG_E_FAIL_FILE_ACCESS "(-2)";
     *      "值" : 檔案不存在或檔案打不開
     *  """
     */
    public static final int R_ROSE_ENG_E_FAIL_FILE_ACCESS = (-2);

    /**
     * @constant R_ROSE_ENG_E_FAIL_SET_TEXT "(-3)"
     *  """
     *      "名":  R_ROSE_ENG_E_FAIL_SET_TEXT "(-3)";
     *      "值" : 文本中包含特殊字元
     *  """
     */
    public static final int R_ROSE_ENG_E_FAIL_SET_TEXT = (-3);

    /**
     * @constant R_ROSE_ENG_E_FAIL_ALLOC "(-4)"
     *  """
     *      "名":  R_ROSE_ENG_E_FAIL_ALLOC "(-4)";
     *      "值" : 記憶體配置失敗
     *  """
     */
    public static final int R_ROSE_ENG_E_FAIL_ALLOC = (-4);

    /**
     * @constant R_ROSE_ENG_E_FAIL_LIMIT_MAX_RECORD_SEC "(-5)"
     *  """
     *      "名":  R_ROSE_ENG_E_FAIL_LIMIT_MAX_RECORD_SEC "(-5)";
     *      "值" : 輸入更改錄音時限超過功能設定值
     *  """
     */
    public static final int R_ROSE_ENG_E_FAIL_LIMIT_MAX_RECORD_SEC = (-5);

    //..LIC
    public static final int R_ROSE_ENG_E_LICENSE_OK = (0);
    /**
     * License codes share values with the general result codes, for example -1 is both INVALID_KEY
     * and FAILED, so a return value has to be read against the API that produced it.
     */
    public static final int R_ROSE_ENG_E_LICENSE_INVALID_KEY = (-1);
    public static final int R_ROSE_ENG_E_LICENSE_INVALID_SYSTEM = (-2);
    public static final int R_ROSE_ENG_E_LICENSE_INVALID_PRODUCT = (-3);
    public static final int R_ROSE_ENG_E_LICENSE_INVALID_CHANNEL = (-4);
    public static final int R_ROSE_ENG_E_LICENSE_DATE_EXPIRED = (-5);
    public static final int R_ROSE_ENG_E_LICENSE_NOT_EXIST = (-6);
    public static final int R_ROSE_ENG_E_LICENSE_API_AUTHENTICATION = (-10);
    public static final int R_ROSE_ENG_E_LICENSE_FAIL_FILE_ACCESS = (-20);
    public static final int R_ROSE_ENG_E_LICENSE_FAIL_UNKNOWN = (-30);

    //..AIO
    /**
     * @constant R_ROSE_ENG_E_ERROR_LICENSE
     *  """
     *      "名":  R_ROSE_ENG_E_ERROR_LICENSE "";
     *      "值":  通道驗證錯誤
     *  """
     */
    public static final int R_ROSE_ENG_E_ERROR_LICENSE = (-100);

    /**
     * @constant R_ROSE_ENG_E_ERROR_CREATE
     *  """
     *      "名":  R_ROSE_ENG_E_ERROR_CREATE "";
     *      "值":  無法建立引擎
     *  """
     */
    public static final int R_ROSE_ENG_E_ERROR_CREATE = (-101);

    /**
     * @constant R_ROSE_ENG_E_ERROR_SETTEXT
     *  """
     *      "名":  R_ROSE_ENG_E_ERROR_SETTEXT "";
     *      "值":  無法建立句子文字
     *  """
     */
    public static final int R_ROSE_ENG_E_ERROR_SETTEXT = (-102);

    /**
     * @constant R_ROSE_ENG_E_ERROR_INIT
     *  """
     *      "名":  R_ROSE_ENG_E_ERROR_INIT "";
     *      "值":  無法初始化
     *  """
     */
    public static final int R_ROSE_ENG_E_ERROR_INIT = (-103);
    
    /**
     * @constant R_ROSE_ENG_E_FRAME_FAILED "(-1)"
     *  """
     *      "名":  R_ROSE_ENG_E_FRAME_FAILED "(-1)";
     *      "值" : 執行失敗
     *  """
     */
    public static final int R_ROSE_ENG_E_FRAME_FAILED = (-1);

    /**
     * @constant R_ROSE_ENG_E_FRAME_RECEIVED ( 0 )
     *  """
     *      "名": R_ROSE_ENG_E_FRAME_RECEIVED ;
     *      "值":  0 ; // 目前處於接收 frame (assemble wave) 狀態
     *  """
     */
    public static final int R_ROSE_ENG_E_FRAME_RECEIVED = (0);

    /**
     * @constant R_ROSE_ENG_E_FRAME_TIME_OVER ( 1 )
     *  """
     *      "名": R_ROSE_ENG_E_FRAME_TIME_OVER ;
     *      "值":  1 ; // 已超過錄音時限
     *  """
     */
    public static final int R_ROSE_ENG_E_FRAME_TIME_OVER = (1);

    /**
     * @constant R_ROSE_ENG_E_FRAME_EPD_DONE ( 2 )
     *  """
     *      "名": R_ROSE_ENG_E_FRAME_EPD_DONE ;
     *      "值":  2 ; // 已經endpoint 完畢(從接收到frame/由外部執行EOS)
     *  """
     */
    public static final int R_ROSE_ENG_E_FRAME_EPD_DONE = (2);

    /**
     * @constant R_ROSE_ENG_E_FRAME_RECEIVED_SPEECH ( 3 )
     *  """
     *      "名": R_ROSE_ENG_E_FRAME_RECEIVED_SPEECH ;
     *      "值":  3 ; // 接收到語音 frame
     *  """
     */
    public static final int R_ROSE_ENG_E_FRAME_RECEIVED_SPEECH = (3);
    
    //........< * Interface > ................::
    
    public RoseEngJni() {
    	
    }
    
    /**
     * Returns the native engine's version text.
     */
    public native String RoseEngGetVersionnInfo();
    
    /**
     * Returns one of the R_ROSE_ENG_E_* codes, with 0 meaning success.
     */
    public native int RoseEngCreate();
    
    /**
     * Releases the native engine; create it again before calling any other engine method.
     */
    public native int RoseEngDestroy();
    
    /**
	 * 驗證SDK有效期限
	 *
	 * @return int 大於等於0表示有效。負值錯誤碼如下：
	 * R_ROSE_ENG_E_LICENSE_INVALID_KEY = (-1);
	 * R_ROSE_ENG_E_LICENSE_INVALID_SYSTEM = (-2);
	 * R_ROSE_ENG_E_LICENSE_INVALID_PRODUCT = (-3);
	 * R_ROSE_ENG_E_LICENSE_INVALID_CHANNEL = (-4);
	 * R_ROSE_ENG_E_LICENSE_DATE_EXPIRED = (-5);
	 * R_ROSE_ENG_E_LICENSE_NOT_EXIST = (-6);
	 * R_ROSE_ENG_E_LICENSE_API_AUTHENTICATION = (-10);
	 * R_ROSE_ENG_E_LICENSE_FAIL_FILE_ACCESS = (-20);
	 * R_ROSE_ENG_E_LICENSE_FAIL_UNKNOWN = (-30);
	 */
    public native int RoseEngLicense(); 
    
    /*
     * 設置放大倍數(nAmpFactor)
     */
    public native int RoseEngSetAmpFactor(int nAmpFactor); 
    
    /**
     * Returns the amplification factor currently held by the engine.
     */
    public native int RoseEngGetAmpFactor(); 
        
    
    
    /* Paragraph API */
    
    public native int RoseEngParagraphInit(); 
    
    /**
     * The limit is in seconds. A value above L_ROSE_ENG_E_MAX_RECORD_SEC (300) is rejected with
     * R_ROSE_ENG_E_FAIL_LIMIT_MAX_RECORD_SEC (-5).
     */
    public native int RoseEngParagraphSetMaxRecordTime(int nMaxTime); 
    
    /**
     * Returns the current limit in seconds.
     */
    public native int RoseEngParagraphGetMaxRecordTime();
 
    /**
     * Text containing special characters fails with R_ROSE_ENG_E_FAIL_SET_TEXT (-3). The text is
     * limited to L_ROSE_ENG_E_MAX_WORD_CNT words of up to L_ROSE_ENG_E_MAX_WORD_LEN letters each.
     */
    public native int RoseEngParagraphSetText(String text);
    
    /**
     * Feeds nLen 16-bit PCM samples from pBuf; isEOS true ends the utterance. Returns one of the
     * R_ROSE_ENG_E_FRAME_* states.
     */
    public native int RoseEngParagraphFrame (short[] pBuf, int nLen ,boolean isEOS);
    
    /**
     * Call this only after a frame has been sent with isEOS true.
     */
    public native int RoseEngParagraphGetProgressAfterEOS();
    
    /**
     * Valid once the frame call reports EPD_DONE or TIME_OVER.
     */
    public native RoseEngResult RoseEngParagraphGetResult();
    
    /* Paragraph API */
    
    
    
    /* Recognition API */
    
    public native int RoseEngRecognitionInit(); 
    
    /**
     * Sets the silence length, in seconds, that ends recognition.
     */
    public native int RoseEngRecognitionSetEndPauseThreshold(int sec);
    
    /**
     * Same rules as the paragraph limit: seconds, at most 300.
     */
    public native int RoseEngRecognitionSetMaxRecordTime(int nMaxTime); 
    
    /**
     * Returns the current recognition limit in seconds.
     */
    public native int RoseEngRecognitionGetMaxRecordTime();
    
    
    /**
     * Must be set before frames are fed; any result is drawn from this vocabulary.
     */
    public native int RoseEngRecognitionSetVocab(String vocab); 

    
    /**
     * Same contract as RoseEngParagraphFrame, but runs in recognition mode.
     */
    public native int RoseEngRecognitionFrame(short[] pBuf, int nLen, boolean isEOS); 
    
    /**
     * Result holds at most L_ROSE_ENG_E_MAX_RESULT_CNT (10) entries.
     */
    public native RoseEngResult RoseEngRecognitionGetResult();
    
    /* Recognition API */
    
    public native String stringFromJNI();

}
