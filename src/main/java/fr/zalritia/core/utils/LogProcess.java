/*
 * Gathers the log lines of one named process in memory while forwarding each call to a Log_Dev.
 * Every e/w/f/i/d call with a class formats a timestamped line and prefixes it with the bracketed
 * process name. It prints that line to System.err and keeps it in logs, then passes the original
 * arguments to the matching Log_Dev method. Child processes added with addProcess are kept in the
 * same list, and end() emits everything collected as one info entry through the Log_Dev.
 */
package fr.zalritia.core.utils;

import fr.zalritia.core.logger.Log_Dev;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;

public class LogProcess {


    /**
     * FastDateFormat instances can be shared between threads, so one static formatter serves every
     * LogProcess. The quoted brackets put the timestamp inside [ ].
     */
    private static FastDateFormat dateFormat = FastDateFormat.getInstance("'['yyyy-MM-dd HH:mm:ss.SSS']'", Locale.FRANCE);
    private static String I = "[I]";
    private static String E = "[E]";
    private static String W = "[W]";
    private static String D = "[D]";
    private static String F = "[F]";
    private String name;
    private Log_Dev log_dev;
    /**
     * Mixes String lines and nested LogProcess objects in insertion order. Both end() and
     * toString() render each entry through toString, so a child's lines appear at the point where
     * it was added.
     */
    private List<Object> logs = new ArrayList<>();

    public LogProcess(String processName, Log_Dev log_dev) {
        // Stored already bracketed, e.g. processName "Sync" becomes "[Sync]", and add prefixes it
        // to every line.
        name = "["+processName+"]";
        this.log_dev = log_dev;
    }

    public void addProcess(LogProcess log){
        logs.add(log);
    }

    /**
     * Joins every entry, each followed by a newline, and sends the block once as an info log
     * tagged with the process name. Entries are not cleared, so a second call sends them again.
     */
    public void end(){
        Iterator<Object> iterator = logs.iterator();
        String msg = "";
        while (iterator.hasNext()) {
            msg += iterator.next().toString() + "\n";
        }
        log_dev.i(log_dev.getClass(), name, msg);
    }

    /**
     * The single place where a line gets its prefix, is echoed to System.err and is retained.
     * Callers have already added the timestamp, level and class.
     */
    private void add(String msg){
        msg = name + " " + msg;
        System.err.println(msg);
        logs.add(msg);
    }

    @Override
    public String toString() {
        // Renders the entries the same way as end() but returns the text instead of logging it.
        // This is how a parent LogProcess includes this one.
        String msg = "";
        for (Object entry : logs) {
            msg += entry.toString() + "\n";
        }
        return msg;
    }

    public void e(Class<?> pClass, String pFuncName, String pLog, boolean onUI) {
        // Example: e(Foo.class, "load", "bad id") records "[Sync] [timestamp] [E][Foo] load : bad
        // id". The onUI flag only affects the forwarded Log_Dev call.
        add(dateFormat.format(new Date()) + " " + E + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog);
        log_dev.e(pClass, pFuncName, pLog, onUI);
    }

    public void e(Class<?> pClass, String pFuncName, String pLog) {
        add(dateFormat.format(new Date()) + " " + E + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog);
        log_dev.e(pClass, pFuncName, pLog);
    }

    public void e(Class<?> pClass, String pFuncName, String pLog, Throwable exception, boolean onUI) {
        // A null exception adds empty text after " - ". A non-null exception with no message adds
        // the text null, through string concatenation.
        String msgExc = exception != null ? exception.getMessage() : "";
        add(dateFormat.format(new Date()) + " " + E + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog + " - " + msgExc);
        log_dev.e(pClass, pFuncName, pLog, exception, onUI);
    }

    public void e(Class<?> pClass, String pFuncName, String pLog, Throwable exception) {
        String msgExc = exception != null ? exception.getMessage() : "";
        add(dateFormat.format(new Date()) + " " + E + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog + " - " + msgExc);
        log_dev.e(pClass, pFuncName, pLog, exception);
    }

    public void e(Class<?> pClass, String pFuncName, Throwable exception) {
        String msgExc = exception != null ? exception.getMessage() : "";
        add(dateFormat.format(new Date()) + " " + E + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + msgExc);
        log_dev.e(pClass, pFuncName, exception);
    }

    public void w(Class<?> pClass, String pFuncName, String pLog) {
        add(dateFormat.format(new Date()) + " " + W + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog);
        log_dev.w(pClass, pFuncName, pLog);
    }

    public void w(Class<?> pClass, String pFuncName, String pLog, boolean onUI) {
        add(dateFormat.format(new Date()) + " " + W + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog);
        log_dev.w(pClass, pFuncName, pLog, onUI);
    }

    public void w(Class<?> pClass, String pFuncName, String pLog, Throwable exception, boolean onUI) {
        String msgExc = exception != null ? exception.getMessage() : "";
        add(dateFormat.format(new Date()) + " " + W + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog + " - " + msgExc);
        log_dev.w(pClass, pFuncName, pLog, exception, onUI);
    }

    /**
     * The only fatal-level method here; it always takes both a message and an exception.
     */
    public void f(Class<?> pClass, String pFuncName, String pLog, Throwable exception) {
        String msgExc = exception != null ? exception.getMessage() : "";
        add(dateFormat.format(new Date()) + " " + F + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog + " - " + msgExc);
        log_dev.f(pClass, pFuncName, pLog, exception);
    }

    public void w(Class<?> pClass, String pFuncName, Throwable exception) {
        String msgExc = exception != null ? exception.getMessage() : "";
        add(dateFormat.format(new Date()) + " " + W + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + msgExc);
        log_dev.w(pClass, pFuncName, exception);
    }

    public void w(Class<?> pClass, String pFuncName, String pLog, Throwable exception) {
        String msgExc = exception != null ? exception.getMessage() : "";
        add(dateFormat.format(new Date()) + " " + W + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog + " - " + msgExc);
       log_dev.w(pClass, pFuncName, pLog, exception);
    }

    /**
     * Returns whatever Log_Dev.i() reports and records nothing itself.
     */
    public boolean i() {
        return log_dev.i();
    }

    public void i(Class<?> pClass, String pFuncName) {
        add(dateFormat.format(new Date()) + " " + I + "[" + pClass.getSimpleName() + "] " + pFuncName);
        log_dev.i(pClass, pFuncName);
    }

    public void i(Class<?> pClass, String pFuncName, String pLog) {
        add(dateFormat.format(new Date()) + " " + I + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog);
        log_dev.i(pClass, pFuncName, pLog);
    }

    /**
     * Returns whatever Log_Dev.d() reports and records nothing itself.
     */
    public boolean d() {
        return log_dev.d();
    }

    public void d(Class<?> pClass, String pFuncName) {
        add(dateFormat.format(new Date()) + " " + D + "[" + pClass.getSimpleName() + "] " + pFuncName);
        log_dev.d(pClass, pFuncName);
    }

    public void d(Class<?> pClass, String pFuncName, String pLog) {
        add(dateFormat.format(new Date()) + " " + D + "[" + pClass.getSimpleName() + "] " + pFuncName + " : " + pLog);
        log_dev.d(pClass, pFuncName, pLog);
    }

    public JSONArray toJSON() {
        return new JSONArray();
    }
}
