package com.caltevio.roseeng;

/**
 * The engine's result, read and written by Gson and made by the native engine: the result code,
 * the words and their scores, the total score, the recording's path, its loudness and the amp
 * factor the engine proposes. A plain recording sets eng to false.
 */
public class RoseEngResult {
    private int code;
    private String[] word;
    private int[] score;
    private int totalScore;
    private String url;
    private int loudness;
    private int ampFactorProposal;
    private boolean eng = true;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String[] getWord() {
        return word;
    }

    public int[] getScore() {
        return score;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLoudness() {
        return loudness;
    }

    public int getAmpFactorProposal() {
        return ampFactorProposal;
    }

    public boolean isEng() {
        return eng;
    }

    public void setEng(boolean eng) {
        this.eng = eng;
    }
}
