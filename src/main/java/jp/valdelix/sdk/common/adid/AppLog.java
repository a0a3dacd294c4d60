/*
 * Routes SDK diagnostics through android.util.Log, gated by the SDK environment and debug mode
 * read from AppSettings. Messages pass through log(), which drops everything when logging is
 * disabled and writes only at INFO, WARN and ERROR. VERBOSE and DEBUG calls write nothing and
 * return 0. Caller names used as tags come from the current thread's stack trace. logException
 * formats a throwable frame by frame through logWithPrefix.
 */
package jp.valdelix.sdk.common.adid;

import android.text.TextUtils;
import android.util.Log;

import jp.valdelix.sdk.common.AdConfig.AdEnvironment;
import jp.valdelix.sdk.common.AppSettings;

public class AppLog {
	// Log Levels.
	protected enum LogLevel {
		/** 詳細情報。 */
		VERBOSE,
		/** デバッグ情報。 */
		DEBUG,
		/** 有用な情報。 */
		INFO,
		/** 警告、軽微なエラー情報。 */
		WARN,
		/** エラー情報。 */
		ERROR
	}

	public static String getCallerName() {
		// Index 5 is a fixed stack depth, so calling through a different chain of helpers shifts
		// which frame is named.
		return AppLog.getCallerName(5);
	}

	public static String getCallerName(final int level) {
		// Skips capturing the stack trace when nothing would be written.
		if (!isLoggingEnabled()) {
			return "";
		}
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		StackTraceElement element = null;
		if (ste.length == 0) {
			element = null;
		} else if (ste.length <= level) {
			element = ste[ste.length - 1];
		} else {
			element = ste[level];
		}
		// Keeps only the simple class name, so the frame com.a.B.run gives "B.run".
		return (element == null) ? "" : element.getClassName().substring(element.getClassName().lastIndexOf(".") + 1) + "."
				+ element.getMethodName();
	}

	public static void logWithPrefix(final String msg) {
		StringBuilder text = new StringBuilder();
		// Prepends a bracketed timestamp from SdkUtils.getTimeString and uses the caller name as
		// the tag; the message goes out at DEBUG level.
		text.append("[").append(SdkUtils.getTimeString()).append("] ").append(msg);
		AppLog.debug(AppLog.getCallerName(), text.toString());
	}

	public static void logException(final Throwable e) {
		logStackTrace(e);
		return;
	}

	/**
	 * エラー情報ログを出力します。
	 *
	 * @param tag ログタグ。
	 * @param msg ログメッセージ。
	 * @return ログ出力の結果。
	 */
	public static int error(final String tag, final String msg) {
		return AppLog.log(LogLevel.ERROR, tag, msg, null);
	}

	protected static void logStackTrace(final Throwable e) {
		if (!AppLog.isLoggingEnabled()) {
			return;
		}
		StackTraceElement[] stes = e.getStackTrace();
		// The first line is the exception class and message. Then comes one line per frame, such
		// as "   at a.B.c(B.java:42)", or "(unknown source)" when no file name is recorded.
		logWithPrefix(e.getClass().getName() + ": " + e.getMessage());
		for (StackTraceElement se : stes) {
			String className = se.getClassName();
			String methodName = se.getMethodName();
			String fileName = se.getFileName();
			int lineNumber = se.getLineNumber();
			StringBuilder sb = new StringBuilder();
			sb.append("   at ").append(className);
			if (!TextUtils.isEmpty(methodName)) {
				sb.append(".").append(methodName);
			}
			sb.append("(");
			if (!TextUtils.isEmpty(fileName)) {
				sb.append(fileName).append(":").append(lineNumber);
			} else {
				sb.append("unknown source");
			}
			sb.append(")");
			logWithPrefix(sb.toString());
		}
	}

	/**
	 *  デバッグ情報ログを出力します。
	 *
	 * @param tag ログタグ。
	 * @param msg ログメッセージ。
	 * @return ログ出力の結果。
	 */
	public static int debug(final String tag, final String msg) {
		return AppLog.log(LogLevel.DEBUG, tag, msg, null);
	}

	/**
	 * デバッグ情報ログを呼び出し元のタグで出力します。
	 *
	 * @param msg ログメッセージ。
	 * @return ログ出力の結果。
	 */
	public static int d(final String msg) {
		return AppLog.debug(AppLog.getCallerName(), msg);
	}

	protected static boolean isLoggingEnabled() {
		// RELEASE always disables logging, DEVELOP and SANDBOX always enable it, and any other
		// environment depends on debug mode.
		if (AppSettings.getEnvironment() == AdEnvironment.RELEASE) {
			return false;
		} else if (AppSettings.getEnvironment() == AdEnvironment.DEVELOP) {
			return true;
		} else if (AppSettings.getEnvironment() == AdEnvironment.SANDBOX) {
			return true;
		} else {
			if (AppSettings.isDebugMode()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value from android.util.Log, or 0 when nothing was written.
	 */
	protected static int log(final LogLevel level, final String tag, final String msg, final Throwable tr) {
		int ret = 0;

		if (AppLog.isLoggingEnabled() == false) {
			return 0;
		}

		switch (level) {
		case VERBOSE:
			break;

		case DEBUG:
			break;

		case INFO:
			// This reduces to: debug mode is on, or the environment is not SANDBOX. A SANDBOX
			// build without debug mode drops INFO.
			if (AppSettings.isDebugMode() || (!AppSettings.isDebugMode() && AppSettings.getEnvironment() != AdEnvironment.SANDBOX)) {
				if (null == tr) {
					ret = Log.i(tag, msg);
				} else {
					ret = Log.i(tag, msg, tr);
				}
			}
			break;

		case WARN:
			if (null == tr) {
				ret = Log.w(tag, msg);
			} else {
				ret = Log.w(tag, msg, tr);
			}
			break;

		case ERROR:
			if (null == tr) {
				ret = Log.e(tag, msg);
			} else {
				ret = Log.e(tag, msg, tr);
			}
			break;

		default:
			break;
		}

		return ret;
	}
}
