/*
 * Wraps android.util.Log with level gating, a caller-location prefix, optional tags, hex encoding
 * and chunked output. initLog stores the context and tag and turns one threshold into a boolean
 * flag per level. Until it runs, logLevel is LOG_LEVEL_NONE and every flag is false, so every
 * level method returns before any formatting. Each static shortcut such as d or e creates a new
 * Builder and calls its level method. That method checks the flag, then runs printf under the
 * builder's lock, which builds the text, prefixes the first stack frame outside this class and
 * Builder, and writes to logcat under the shared logLock. When throwException is set, the finished
 * text then goes to the ICallback registered through setCallback.
 */
package com.garvoza.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 日志工具：建议所有日志使用该工具来打印日志
 */
@AnyThread
public final class LogUtils {

    /**
     * 当前日志等级
     * <p>
     * 未初始化前,优先赋予最大的日志等级
     */
    @LogLevel
    public static int logLevel = LogUtils.LOG_LEVEL_NONE;

    public static final int MAX_POOL_SIZE = 50;

    /**
     * 单次日志输出最长长度
     */
    public static final int MAX_CHUNK_LENGTH = 3072;

    /**
     * 日志TAG
     */
    public static volatile String TAG = "";
    /**
     * Held both when callback is replaced and when it is invoked, so dispatchException never sees
     * it change between its null check and the call.
     */
    public static final Object callbackLock = new Object();

    /**
     * These per-level switches are assigned only in initLog and start false, matching the
     * LOG_LEVEL_NONE default of logLevel, so nothing prints before initialization.
     */
    public static volatile boolean infoEnabled = false;
    public static volatile boolean verboseEnabled = false;
    public static volatile boolean warnEnabled = false;
    public static volatile boolean debugEnabled = false;
    public static volatile boolean errorEnabled = false;
    public static volatile boolean assertEnabled = false;
    /**
     * Every Builder takes this one lock while writing, so the chunks of one long message are not
     * interleaved with chunks written by another builder.
     */
    public static final Object logLock = new Object();

    public static volatile Context context;

    public static volatile ICallback callback;

    /**
     * A flag is true when its Android priority is at or above the threshold. With Log.INFO (4),
     * verbose (2) and debug (3) are off, while info, warn, error and assert (4 to 7) are on.
     * LOG_LEVEL_NONE, being Integer.MAX_VALUE, turns all six off. The class lock keeps two
     * concurrent calls from mixing their assignments.
     */
    public static void initLog(@NonNull Context context, String tag, @LogLevel int logLevel) {
        synchronized (LogUtils.class) {
            LogUtils.context = context;
            setTAG(tag);
            LogUtils.logLevel = logLevel;
            verboseEnabled = logLevel <= Log.VERBOSE;
            debugEnabled = logLevel <= Log.DEBUG;
            infoEnabled = logLevel <= Log.INFO;
            warnEnabled = logLevel <= Log.WARN;
            errorEnabled = logLevel <= Log.ERROR;
            assertEnabled = logLevel <= Log.ASSERT;
            // This summary goes straight to Log.d, so it appears even when the new threshold
            // switches debug logging off.
            Log.d(TAG, "initLog  logLevel=\n" + logLevel +
                    "   \nLOG_V=" + verboseEnabled +
                    "   \nLOG_D=" + debugEnabled +
                    "   \nLOG_I=" + infoEnabled +
                    "   \nLOG_W=" + warnEnabled +
                    "   \nLOG_E=" + errorEnabled +
                    "   \nLOG_A=" + assertEnabled);
        }
    }

    /**
     * 判断该级别日志是否能够打印
     */
    public static boolean isInfoEnabled() {
        return infoEnabled;
    }

    /**
     * 判断该级别日志是否能够打印
     */
    public static boolean isVerboseEnabled() {
        return verboseEnabled;
    }

    /**
     * 判断该级别日志是否能够打印
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * 判断该级别日志是否能够打印
     */
    public static boolean isWarnEnabled() {
        return warnEnabled;
    }

    /**
     * 判断该级别日志是否能够打印
     */
    public static boolean isErrorEnabled() {
        return errorEnabled;
    }

    /**
     * 判断该级别日志是否能够打印
     */
    public static boolean isAssertEnabled() {
        return assertEnabled;
    }

    /**
     * 获取TAG
     */
    public static String getTagValue() {
        return TAG;
    }

    /**
     * 获取调用此消息的堆栈信息
     */
    public static String getCallerStackTrace() {
        return getFilteredStackTrace();
    }

    /**
     * 日志输出使用的锁
     */
    public static Object getLogLock() {
        return logLock;
    }

    public static String formatCallerMessage(String message) {
        return prependCaller(message);
    }

    public static String hexEncodeString(String message) {
        return hexEncode(message);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static String getTAG() {
        return TAG;
    }

    /**
     * Only a non-empty tag is taken, so null or "" cannot clear a tag set earlier, and the initial
     * empty TAG stays until a real tag arrives.
     */
    public static void setTAG(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            TAG = tag;
        }
    }

    /**
     * These aliases read the same volatile flags as the is...Enabled getters.
     */
    public static boolean enableLogV() {
        return isVerboseEnabled();
    }

    public static boolean enableLogD() {
        return isDebugEnabled();
    }

    public static boolean enableLogI() {
        return isInfoEnabled();
    }

    public static boolean enableLogW() {
        return isWarnEnabled();
    }

    public static boolean enableLogE() {
        return isErrorEnabled();
    }

    public static boolean enableLogA() {
        return isAssertEnabled();
    }

    /**
     * Each shortcut builds a fresh Builder, so no options carry over between calls and the global
     * TAG is used.
     */
    public static void d(Object... message) {
        obtain().d(message);
    }

    public static void i(Object... message) {
        obtain().i(message);
    }

    public static void w(Object... message) {
        obtain().w(message);
    }

    public static void e(Object... message) {
        obtain().e(message);
    }

    public static void wtf(Object... message) {
        obtain().wtf(message);
    }

    public static String getMsg(Exception exception) {
        if (exception == null) {
            return null;
        }
        return getMsg((Throwable) exception);
    }

    /**
     * The first line holds the caller location, a dash and the throwable's toString, followed by
     * one line per stack frame, with null frames skipped. getCallerLocation runs from inside this
     * class, so it reports the code that asked to log rather than the place the throwable was
     * created.
     */
    public static String getMsg(Throwable throwable) {

        if (throwable == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();

        String caller = getCallerLocation();
        StackTraceElement[] stacks = throwable.getStackTrace();
        if (caller != null) {
            buf.append(caller);
            buf.append('-');
            buf.append(throwable);
            buf.append('\n');
        } else {
            buf.append(throwable);
            buf.append('\n');
        }
        if (stacks != null && stacks.length > 0) {
            for (StackTraceElement item : stacks) {
                if (item != null) {
                    buf.append(item.toString());
                    buf.append('\n');
                }
            }
        }
        return buf.toString();
    }

    /**
     * 在消息前加上调用位置
     */
    public static String prependCaller(String message) {
        // With a caller found, "hello" becomes "[main(1): MainActivity.java:42] - hello". A null
        // message turns into the text null through string concatenation. With no caller found, the
        // message is returned unchanged.
        String caller = getCallerLocation();
        if (caller != null) {
            message = caller + " - " + message;
        }
        return message;
    }

    /**
     * 获取调用此消息的位置（线程、文件名、行号）
     */
    public static String getCallerLocation() {
        // A new Throwable captures the current stack with the innermost frame first.
        StackTraceElement[] stacks = new Throwable().getStackTrace();
        if (stacks == null) {
            return null;
        }

        // 查找日志工具之外第一条堆栈信息
        for (StackTraceElement callerStack : stacks) {
            // Native frames, Thread frames and frames of LogUtils and Builder are skipped, so the
            // first remaining frame belongs to the code that called into the logger.
            if (callerStack.isNativeMethod()) {
                continue;
            }

            if (callerStack.getClassName().equals(Thread.class.getName())) {
                continue;
            }

            if (callerStack.getClassName().equals(LogUtils.class.getName())) {
                continue;
            }

            // Builder is a nested class whose name ends in $Builder, so it does not match LogUtils
            // and needs its own check.
            if (callerStack.getClassName().equals(Builder.class.getName())) {
                continue;
            }

            // The thread name and id come from the current thread, which is the logging thread
            // because this runs synchronously inside the log call.
            return "[" + Thread.currentThread().getName() +
                    "(" + Thread.currentThread().getId() + "): "
                    + getSourceName(callerStack) + ":" + callerStack.getLineNumber() + "]";
        }
        // Null when every frame is filtered out. prependCaller then adds no prefix and getMsg
        // starts directly with the throwable.
        return null;
    }

    /**
     * 从堆栈信息中解析出类文件名
     *
     * @param stack 堆栈信息
     * @return 类文件名
     */
    public static final String getSourceName(StackTraceElement stack) {
        // The file name recorded in the frame is preferred. Without one, the text after the last
        // dot of the class name is used, so com.example.Foo$Bar gives Foo$Bar, and a name without
        // dots is returned whole.
        if (stack == null) {
            return null;
        }
        try {
            if (!TextUtils.isEmpty(stack.getFileName())) {
                return stack.getFileName();
            }
            String className = stack.getClassName();
            if (TextUtils.isEmpty(className)) {
                return null;
            }
            if (!(className.contains("."))) {
                return className;
            } else {
                return className.substring(className.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取过滤后堆栈信息
     *
     * @return 过滤后堆栈信息
     */
    public static String getFilteredStackTrace() {
        // Applies the same filter as getCallerLocation but keeps every remaining frame, each as
        // its toString followed by a newline. The result is an empty string when nothing survives.
        StringBuffer buf = new StringBuffer();

        StackTraceElement[] stacks = new Throwable().getStackTrace();

        if (stacks != null && stacks.length > 0) {
            for (StackTraceElement item : stacks) {
                if (item == null) {
                    continue;
                }
                if (item.isNativeMethod()) {
                    continue;
                }

                if (item.getClassName().equals(Thread.class.getName())) {
                    continue;
                }

                if (item.getClassName().equals(LogUtils.class.getName())) {
                    continue;
                }

                if (item.getClassName().equals(Builder.class.getName())) {
                    continue;
                }

                buf.append(item.toString());
                buf.append('\n');

            }
        }
        return buf.toString();
    }

    /**
     * Passing null switches notifications off, since dispatchException checks for null under the
     * same lock.
     */
    public static void setCallback(ICallback pCallback) {
        synchronized (callbackLock) {
            callback = pCallback;
        }
    }

    public static void notifyException(Builder builder) {
        dispatchException(builder);
    }

    /**
     * 将日志内容回调给异常监听
     */
    public static void dispatchException(Builder builder) {
        // The callback receives printfMessage, which includes tags and any appended stack trace
        // but is not split into chunks. It runs on the logging thread while callbackLock is held,
        // so a slow callback also delays setCallback and other dispatches.
        synchronized (callbackLock) {
            if (callback != null) {
                callback.onException(builder.printfMessage);
            }
        }
    }

    /**
     * Every obtain variant ends here, so each log call works on a fresh Builder and no instance is
     * reused.
     */
    public static Builder create() {
        return new Builder();
    }

    public static Builder obtain() {
        return create();
    }

    public static Builder obtainBuilder() {
        return create();
    }

    /**
     * 转为十六进制字符串
     */
    public static String hexEncode(String message) {
        // Bytes come from the platform default charset. Each byte becomes two uppercase hex digits
        // and a space, so "Hi" gives "48 69 ". A null or empty input gives "".
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        return bytesToHex(message.getBytes());
    }

    public static final String bytesToHex(byte[] bytes) {
        StringBuffer hexStr = new StringBuffer(bytes.length);

        int digital;

        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so it prints FF instead of a
            // sign-extended int.
            digital = bytes[i] & 0x00FF;

            String hex = Integer.toHexString(digital);
            // Values below 16 get a leading zero, so 10 prints as 0A.
            if (hex.length() < 2) {
                hexStr.append(0);
            }
            hexStr.append(hex.toUpperCase());
            hexStr.append(" ");
        }
        return hexStr.toString();
    }

    @Deprecated
    public static void clear() {
    }

    public static void printTestInfo() {
    }

    /**
     * 日志级别
     */
    @IntDef({LOG_LEVEL_A, LOG_LEVEL_W, LOG_LEVEL_E, LOG_LEVEL_D, LOG_LEVEL_I, LOG_LEVEL_V, LOG_LEVEL_NONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
    }

    /**
     * 日志等级
     */
    public static final int LOG_LEVEL_A = Log.ASSERT;
    public static final int LOG_LEVEL_E = Log.ERROR;
    public static final int LOG_LEVEL_W = Log.WARN;
    public static final int LOG_LEVEL_I = Log.INFO;
    public static final int LOG_LEVEL_D = Log.DEBUG;

    /**
     * 最详细的日志
     */
    public static final int LOG_LEVEL_V = Log.VERBOSE;

    /**
     * 关闭日志
     */
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;
    public final static String ACTION_LEAKER_EXCEPTION = "action_garvoza_leaker_exception";

    /**
     * 异常回调
     */
    public interface ICallback {
        /**
         * 发生异常
         *
         * @param message 异常信息
         */
        @AnyThread
        void onException(String message);
    }

    /**
     * A builder is a one-shot log request. Option setters return this for chaining. The first
     * level call that passes both the level check and cannotDo formats and prints, then marks the
     * builder used, so later calls on the same builder do nothing.
     */
    public static class Builder {

        @IntDef({LOG_TYPE_V, LOG_TYPE_D, LOG_TYPE_I, LOG_TYPE_W, LOG_TYPE_E, LOG_TYPE_EXCEPTION, LOG_TYPE_THROWABLE, LOG_TYPE_WTF})
        @Retention(RetentionPolicy.SOURCE)
        public @interface LogType {
        }

        /**
         * These message kinds are separate from Android priorities. The static printf maps them
         * onto Log calls and sends both exception kinds at error priority.
         */
        public static final int LOG_TYPE_V = 0;
        public static final int LOG_TYPE_D = 1;
        public static final int LOG_TYPE_I = 2;
        public static final int LOG_TYPE_W = 3;
        public static final int LOG_TYPE_E = 4;
        public static final int LOG_TYPE_EXCEPTION = 5;
        public static final int LOG_TYPE_THROWABLE = 6;
        public static final int LOG_TYPE_WTF = 7;
        /**
         * Serializes level calls on one builder, so two threads cannot both pass cannotDo before
         * printf sets used.
         */
        public final Object lock = new Object();
        /**
         * 是否使用（使用过的该对象将不会执行打印操作）
         */
        public volatile boolean used = false;
        public volatile String mainTAG = null;
        public volatile String[] tagList = null;
        public volatile boolean hex = false;
        /**
         * When false, cannotDo makes every level call return without printing.
         */
        public volatile boolean output = true;
        /**
         * When true, the whole message goes out in one Log call even if it exceeds
         * MAX_CHUNK_LENGTH.
         */
        public volatile boolean ignoreOverflow = false;
        public volatile boolean printStackTrace = false;
        /**
         * The final text of the last printf. dispatchException reads it, so it must be set before
         * notifyException runs.
         */
        public volatile String printfMessage = null;
        public volatile boolean throwException = false;

        public volatile int logType = LOG_TYPE_D;

        public volatile String format = null;
        public volatile Object[] parameter = null;

        public Builder() {
        }

        public Builder output(boolean b) {
            this.output = b;
            return this;
        }

        public Builder throwException(boolean throwException) {
            this.throwException = throwException;
            return this;
        }

        /**
         * Tags are trimmed, empty entries are dropped, and the rest are joined with spaces as a
         * <...> prefix. For example {"net", " io ", ""} gives "<net io>".
         */
        public Builder tag(String... tagList) {
            this.tagList = tagList;
            return this;
        }

        /**
         * When non-empty, the parameters are passed to String.format with this pattern instead of
         * being concatenated.
         */
        public Builder format(String format) {
            this.format = format;
            return this;
        }

        public Builder ignoreOverflow(boolean ignoreOverflow) {
            this.ignoreOverflow = ignoreOverflow;
            return this;
        }

        public Builder hex(boolean hex) {
            this.hex = hex;
            return this;
        }

        public Builder printStackTrace(boolean printStackTrace) {
            this.printStackTrace = printStackTrace;
            return this;
        }

        /**
         * Overrides the global TAG for this builder only. It is read when printing, not when set.
         */
        public Builder mainTAG(String mainTAG) {
            this.mainTAG = mainTAG;
            return this;
        }

        @SuppressLint("WrongThread")
        private void printf() {
            String tag = mainTAG == null ? getTagValue() : mainTAG;
            String message = null;
            Exception exception = null;
            Throwable throwable = null;
            // A null or empty parameter array leaves message null for the later steps.
            if (this.parameter != null && this.parameter.length > 0) {
                switch (logType) {
                    case LOG_TYPE_V:
                    case LOG_TYPE_D:
                    case LOG_TYPE_I:
                    case LOG_TYPE_W:
                    case LOG_TYPE_E:
                    case LOG_TYPE_WTF:
                        // Without a format, the arguments are appended with no separator, so
                        // d("a", 1, null) yields "a1null".
                        if (TextUtils.isEmpty(format)) {
                            StringBuilder buf = new StringBuilder();
                            for (int i = 0; i < this.parameter.length; i++) {
                                buf.append(this.parameter[i]);
                            }
                            message = buf.toString();
                        } else {
                            // The parameter array is passed as the varargs, so format "%s=%d" with
                            // ("x", 3) yields "x=3".
                            message = String.format(format, this.parameter);
                        }
                        break;
                    case LOG_TYPE_EXCEPTION:
                        // The exception kinds read only the first element, which the error
                        // overloads always fill with their argument.
                        exception = (Exception) this.parameter[0];
                        message = LogUtils.getMsg(exception);
                        break;
                    case LOG_TYPE_THROWABLE:
                        throwable = (Throwable) this.parameter[0];
                        message = LogUtils.getMsg(throwable);
                        break;
                    default:
                        Log.wtf("LogUtils", "printf 严重的设计问题2");
                        break;
                }
            }
            // This prefix is added for every kind, including the exception kinds, whose getMsg
            // text already begins with a location.
            message = formatCallerMessage(message);
            // Hex encoding covers the caller prefix too. Tags are added afterwards and stay
            // readable.
            if (hex) {
                message = hexEncodeString(message);
            }
            if (tagList != null && tagList.length > 0) {
                StringBuilder buf = new StringBuilder(tagList.length * 20);
                int count = 0;
                for (String tagItem : tagList) {
                    if (TextUtils.isEmpty(tagItem)) {
                        continue;
                    }
                    if (count > 0) {
                        buf.append(" ");
                    }
                    buf.append(tagItem.trim());
                    count++;
                }
                String tagsStr = buf.toString();
                if (!TextUtils.isEmpty(tagsStr)) {
                    message = String.format("<%s>%s", tagsStr, message);
                }
            }
            // Recorded before the stack-trace step, which may replace it with the extended text.
            printfMessage = message;
            // For the exception kinds, the stack goes to standard error through printStackTrace
            // and the logged text is unchanged. Otherwise the filtered current stack is appended
            // to both message and printfMessage.
            if (printStackTrace) {
                if (throwable != null) {
                    throwable.printStackTrace();
                } else if (exception != null) {
                    exception.printStackTrace();
                } else {
                    message +=
                            "\n"
                                    + "printStackTrace by leaker:"
                                    + "\n"
                                    + getCallerStackTrace();
                    printfMessage = message;
                }
            }
            synchronized (getLogLock()) {
                // Logcat limits the size of a single entry, so longer text is split into pieces of
                // MAX_CHUNK_LENGTH characters. A 7000-character message gives 7000/3072 = 2 with
                // remainder 856, so count is 3, and the pieces are [0,3072), [3072,6144) and
                // [6144,7000).
                if (!ignoreOverflow && message.length() > MAX_CHUNK_LENGTH) {
                    int count =
                            (message.length() / MAX_CHUNK_LENGTH)
                                    + ((message.length() % MAX_CHUNK_LENGTH) > 0 ? 1 : 0);
                    for (int i = 0; i <= count - 1; i++) {
                        int nextPosition = (i + 1) * MAX_CHUNK_LENGTH;
                        if (nextPosition > message.length()) {
                            nextPosition = message.length();
                        }
                        String chunkString =
                                message.substring((i) * MAX_CHUNK_LENGTH, nextPosition);
                        Builder.printf(tag, chunkString, logType);
                    }
                } else {
                    Builder.printf(tag, message, logType);
                }
            }
            // The callback runs only after all chunks are written.
            if (this.throwException) {
                notifyException(this);
            }
            // Marking the builder used makes any further level call on it return at cannotDo.
            setUsed(true);
        }

        /**
         * The level check runs before taking the lock, so a disabled level costs one volatile
         * read. logType and parameter are set inside the lock because printf reads them.
         */
        public void d(Object... message) {
            if (!LogUtils.isDebugEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_D;
                this.parameter = message;
                printf();
            }
        }

        public void i(Object... message) {
            if (!LogUtils.isInfoEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_I;
                this.parameter = message;
                printf();
            }
        }

        public void w(Object... message) {
            if (!LogUtils.isWarnEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_W;
                this.parameter = message;
                printf();
            }
        }

        public void e(Object... message) {
            if (!LogUtils.isErrorEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_E;
                this.parameter = message;
                printf();
            }
        }

        /**
         * 打印最详细日志
         */
        public void v(Object... message) {
            if (!LogUtils.isVerboseEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_V;
                this.parameter = message;
                printf();
            }
        }

        /**
         * The exception is wrapped as the only parameter. The call is gated by the error flag like
         * e.
         */
        public void error(Exception message) {
            if (!LogUtils.isErrorEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_EXCEPTION;
                this.parameter = new Object[]{message};
                printf();
            }
        }

        public void error(Throwable message) {
            if (!LogUtils.isErrorEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_THROWABLE;
                this.parameter = new Object[]{message};
                printf();
            }
        }

        /**
         * Gated by the assert flag rather than the error flag.
         */
        public void wtf(Object... message) {
            if (!LogUtils.isAssertEnabled()) {
                return;
            }
            synchronized (lock) {
                if (cannotDo()) {
                    return;
                }
                logType = LOG_TYPE_WTF;
                this.parameter = message;
                printf();
            }
        }

        /**
         * 是否不能执行操作
         */
        private boolean cannotDo() {
            // True after one print or when output was turned off.
            return used || !output;
        }

        @SuppressLint({"WrongConstant", "WrongThread"})
        public static void printf(String tag, String msg, int type) {
            switch (type) {
                case LOG_TYPE_V:
                    Log.v(tag, msg);
                    break;
                case LOG_TYPE_D:
                    Log.d(tag, msg);
                    break;
                case LOG_TYPE_I:
                    Log.i(tag, msg);
                    break;
                case LOG_TYPE_W:
                    Log.w(tag, msg);
                    break;
                case LOG_TYPE_E:
                case LOG_TYPE_EXCEPTION:
                case LOG_TYPE_THROWABLE:
                    Log.e(tag, msg);
                    break;
                case LOG_TYPE_WTF:
                    // Log.println at ASSERT priority writes a plain assert-level line rather than
                    // going through Log.wtf.
                    Log.println(Log.ASSERT, tag, msg);
                    break;
                default:
                    Log.wtf("LogUtils", "printf 严重的设计问题");
                    break;
            }
        }

        /**
         * Restores every option to its field default and clears used, which makes the builder
         * printable again.
         */
        private void clear() {
            synchronized (lock) {
                mainTAG = null;
                tagList = null;
                logType = LOG_TYPE_D;
                format = null;
                parameter = null;
                hex = false;
                output = true;
                ignoreOverflow = false;
                printStackTrace = false;
                throwException = false;
                printfMessage = null;
                setUsed(false);
            }
        }

        private void setUsed(boolean isUsed) {
            this.used = isUsed;
        }
    }
}
