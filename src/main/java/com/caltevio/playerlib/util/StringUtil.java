package com.caltevio.playerlib.util;

import com.caltevio.playerlib.util.logger.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtil {

	public static final String EMPTY = "";
	private static final String TAG = "StringUtil";

	/**
	 * 문자열 같은지 비교
	 * 
	 * @param actual
	 * @param expected
	 */
	public static boolean equals(CharSequence actual, CharSequence expected) {
		// Same reference, including both null, counts as equal before any null check.
		if (actual == expected)
			return true;
		if (actual == null || expected == null)
			return false;
		if (actual.length() != expected.length())
			return false;
		// Two Strings use String.equals; any other CharSequence pair is compared char by char so
		// that a StringBuilder and a String with the same text match.
		if (actual instanceof String && expected instanceof String)
			return actual.equals(expected);
		for (int i = 0, length = actual.length(); i < length; i++) {
			if (actual.charAt(i) != expected.charAt(i))
				return false;
		}
		return true;
	}

	/**
	 * 값이 있는지 체크 true : empty, false : not empty
	 * 
	 * @param str
	 */
	public static boolean isEmpty(String str) {
		// The literal text "null" in any case, with surrounding spaces, also counts as empty,
		// which covers values that went through String.valueOf(null).
		return (str == null || str.isEmpty()) || "null".equals(str
				.trim().toLowerCase());
	}

	/**
	 * 이메일 체크
	 * 
	 * @param str
	 */
	public static boolean checkEmail(String str) {
		Pattern pattern_email = Pattern
				.compile("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$");
		Matcher matcher_email = pattern_email.matcher(str);
		return matcher_email.matches();
	}

	/**
	 * 특수문자 인식 여부 true : 특문 false : 영문/숫자/한글
	 * 
	 * @param str
	 */
	public static boolean checkSpecialCharacter(String str) {
		// The '|' inside the class is a literal character, so "a|b" matches and returns false. The
		// pattern uses '*', so an empty string also returns false.
		Pattern pattern_char = Pattern
				.compile("[0-9|a-z|A-Z|\u3131-\u314e|\u314f-\u3163|\uac00-\ud79d]*");
		Matcher matcher_char = pattern_char.matcher(str);
		return !matcher_char.matches();
	}

	/**
	 * 패스워드 검사 true 패스 워드 잘못 false 패스워드 정상
	 * 
	 * @param str
	 */
	public static boolean checkPassword(String str) {
		// Returns true when the password is invalid: valid means 3 to 10 characters with at least
		// one digit and one ASCII letter.
		Pattern pattern_number = Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z]).{3,10}$");
		Matcher matcher_number = pattern_number.matcher(str);
		return !matcher_number.matches();
	}

	/**
	 * 오늘 날자 가져오기
	 * 
	 * @return String 날자
	 */
	public static String getToday() {
		return getToday("yyyy.MM.dd");
	}

	/**
	 * 오늘 날자 가져오기
	 * 
	 * @param format
	 *            : ex)yyyyMd
	 * @return String 날자
	 */
	public static String getToday(String format) {
		Date mDate = new Date();
		mDate.setTime(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(mDate);
	}

	public static String getTodayDateTime() {
		String pattern_phase = "yyyy.MM.dd a hh:mm";
		Date mDate = new Date();
		mDate.setTime(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat(pattern_phase);
		return formatter.format(mDate);
	}
	
	public static String getTimePattern(long time){
		String pattern_phase = "a hh:mm:ss";
		Date mDate = new Date();
		mDate.setTime(time);
		SimpleDateFormat formatter = new SimpleDateFormat(pattern_phase);
		return formatter.format(mDate);
	}

	/**
	 * 스트링 콤마 찍기
	 * 
	 * @param input
	 */
	public static String toComma(String input) {
		String result = input;
		NumberFormat nf = NumberFormat.getInstance();
		try {
			// The value is truncated toward zero before grouping, e.g. "1234.9" gives "1,234" in a
			// locale with comma grouping. If parsing fails, the input comes back unchanged.
			result = nf.format((long) Double.parseDouble(input));
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return result;
	}

	/**
	 * Double 형 콤마찍기
	 * 
	 * @param input
	 */
	public static String toCommaFlaot(String input) {
		// Rounds to two places with ',' grouping and '.' decimals whatever the locale, e.g.
		// "1234.5" gives "1,234.50". Bad input throws NumberFormatException.
		DecimalFormat f = new DecimalFormat("#,##0.00");
		DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US);

		sym.setGroupingSeparator(',');
		f.setGroupingSize(3);
		f.setDecimalFormatSymbols(sym);

		return f.format(Double.parseDouble(input));
	}

	/**
	 * 문자열에서 숫자만 추출하기
	 * 
	 * @param source
	 * @return String
	 */
	public static String getOnlyNum(String source) {
		Character getChar;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < source.length(); i++) {
			getChar = source.charAt(i);
			if (Character.isDigit(getChar)) {
				result.append(getChar);
			}
		}
		return result.toString();
	}

	/**
	 * The argument goes inside single quotes, escaped so that the page gets the text unchanged.
	 */
	public static String getJavaLoad(String scriptName, JSONObject json) {
		return getJavaLoad(scriptName, String.valueOf(json));
	}

	public static String getJavaLoad(String scriptName, String str) {
		final String format = "javascript:%s('%s')";
		return String.format(format, scriptName, String.valueOf(str).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r"));
	}

	public static String getJavaLoad(String scriptName) {
		final String format = "javascript:%s()";
		return String.format(format, scriptName);
	}

	public static String stringToHex0x(String str) {
		String hex = "";
		for (int i = 0; i < str.length(); i++) {
			// Each char becomes one "0xNN " token followed by a space, e.g. "AB" gives "0x41 0x42
			// ".
			hex += String.format("0x%02X ", (int) str.charAt(i));
		}
		return hex;
	}

}
