/*
 * Logs to logcat, to a file, or both, using process-wide static settings. Every call funnels into
 * log, which picks outputs by PRINT_TYPE. File lines are timestamped and passed as Messages to
 * FileLogHandler, which appends them to puzzle.log on the Looper thread the handler was created
 * on. init must run before any file output, since it supplies the Application used to locate the
 * folder and creates the handler printFile uses. Warnings and errors carry the caller's file, line
 * and method.
 */
package com.dalmevia.kds.core.utils;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 统一 Log 日志管理
 */
public class Logger {

    /**
     * Bit flags for PRINT_TYPE; both is 1|2.
     */
    private static final int PRINT_CONSOLE = 1;
    private static final int PRINT_FILE = 1 << 1;
    private static final int PRINT_BOTH = 3;
    private static final String TAG = "ff_cps";
    private static SimpleDateFormat TIME_FORMAT;
    private static FileLogHandler logHandler;
    private static Application mApplication;
    private static int PRINT_TYPE;
    /**
     * A value of 0 drops d() calls only; other levels ignore it.
     */
    private static int sdk_env;

    static {
        TIME_FORMAT = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.CHINA);
        PRINT_TYPE = PRINT_CONSOLE;
        sdk_env = 1;
    }

    /**
     * Takes the raw number because the PRINT_* constants are private: 1 console, 2 file, 3 both.
     * log matches exactly, so other values print nothing, and file modes need init first.
     */
    public static void setLogMode(int logMode) {
        PRINT_TYPE = logMode;
    }

    public static int getLogMode() {
        return PRINT_TYPE;
    }

    public static void setEnv(int env) {
        Logger.sdk_env = env;
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        log('I', tag, message);
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        if (sdk_env == 0) {
            return;
        }
        log('D', tag, message);
    }

    /**
     * Unlike i and d, w and e prefix the caller location from getFileLineMethod.
     */
    public static void w(String message) {
        log('W', TAG, getFileLineMethod() + message);
    }

    public static void w(String tag, String message) {
        log('W', tag, getFileLineMethod() + message);
    }

    public static void e(String message) {
        log('E', TAG, getFileLineMethod() + message);
    }

    public static void e(String tag, String message) {
        log('E', tag, getFileLineMethod() + message);
    }

    private static void log(char type, String tag, String message) {
        switch (PRINT_TYPE){
            case PRINT_CONSOLE:
                printConsole(type, tag, message);
                break;
            case PRINT_FILE:
                printFile(TIME_FORMAT.format(System.currentTimeMillis()) + ": " +
                        type + '/' + tag + ": " + message);
                break;
            case PRINT_BOTH:
                printConsole(type, tag, message);
                printFile(TIME_FORMAT.format(System.currentTimeMillis()) + ": " +
                        type + '/' + tag + ": " + message);
                break;
        }
    }

    /**
     * Only debug text is split into 4000-character pieces, so 9,500 characters print as 4000, 4000
     * and 1500. 'V' and unknown types go to verbose.
     */
    private static void printConsole(char type, String tag, String message){
        switch (type) {
            case 'D':
                if (message.length() > 4000) {
                    for (int i = 0; i < message.length(); i += 4000) {
                        int max = i + 4000;
                        if (max < message.length()) {
                            Log.d(tag, message.substring(i, max));
                        } else {
                            Log.d(tag, message.substring(i));
                        }
                    }
                } else {
                    Log.d(tag, message);
                }
                break;
            case 'I':
                Log.i(tag, message);
                break;
            case 'W':
                Log.w(tag, message);
                break;
            case 'E':
                Log.e(tag, message);
                break;
            case 'V':
            default:
                Log.v(tag, message);
        }
    }

    /**
     * Queues the line for the handler's thread instead of writing it here; before init, logHandler
     * is null and this throws.
     */
    private static void printFile(String message){
        Message msg = logHandler.obtainMessage();
        msg.obj = message;
        logHandler.sendMessage(msg);
    }


    private static boolean hasExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private static File getLogFile() {
        return new File(getExternalRootDir(), "puzzle.log");
    }

    /**
     * Uses a public "puzzle" folder when storage is mounted and write permission is granted,
     * otherwise the app cache, creating it if missing. Needs mApplication from init.
     */
    private static File getExternalRootDir() {
        File parent;
        if (hasExternalStorage()
                && ContextCompat.checkSelfPermission(mApplication,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            parent = new File(Environment.getExternalStorageDirectory(), "puzzle");
        } else {
            parent = new File(mApplication.getCacheDir(), "puzzle");
        }

        //如果文件夹不存在，那就新建
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return parent;
    }

    /**
     * Index 0 is this method and 1 is the w or e that called it, so 2 is the code that asked to
     * log; this holds only when it is called directly from those methods.
     */
    private static String getFileLineMethod() {
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[2];
        return "[SDK: " + traceElement.getFileName() + " | " + traceElement.getLineNumber() + " | " + traceElement.getMethodName() + "] ";
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so init must run on a thread
     * that has one, and file writes then run on it.
     */
    public static void init(Application application) {
        Logger.mApplication = application;
        logHandler = new FileLogHandler();
    }

    private static class FileLogHandler extends Handler {

        private FileOutputStream logOutput;
        private File logFile;

        /**
         * Deletes any earlier log so each run starts with an empty file.
         */
        public FileLogHandler(){
            try {
                logFile = getLogFile();
                if (logFile.exists()) logFile.delete();
                logFile.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, "Create cps.log file exception.");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                byte[] bytes = (msg.obj + "\n").getBytes("UTF-8");
                FileOutputStream output = getOutputStream();
                if (output != null) output.write(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens the append stream lazily on the first write, recreating the file empty once more;
         * later messages reuse the open stream.
         */
        FileOutputStream getOutputStream() {
            if (logOutput == null) {
                synchronized (FileLogHandler.class) {
                    try {
                        if (logFile.exists()) logFile.delete();
                        logFile.createNewFile();
                    } catch (IOException e) {
                        Log.d(TAG, "Create cps.log file exception.");
                    }
                    try {
                        Log.d(TAG, "create FileOutputStream");
                        logOutput = new FileOutputStream(logFile, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return logOutput;
        }
    }
}
