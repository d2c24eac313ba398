/*
 * Routes levelled log messages to one pluggable LogOutput sink held in a static field. Until
 * setOutput installs a sink, output is dropped and writeBinaryDump returns an empty string. Each
 * per-level helper funnels into writeTL, which runs String.format first when arguments are given.
 * Calls that reach the sink are synchronized on the class, so sink writes are serialized across
 * threads.
 */
package mdd.irbis.libs.mpos.utils;

import mdd.irbis.libs.utils.LogConsts;

public class LogWriter {
    /**
     * A sink receives the level constant and the finished text, and dumpBuffer returns its
     * rendered dump rather than writing it.
     */
    public static interface LogOutput {
        void write(int traceLevel, String value);

        void writeException(Exception ex);

        String dumpBuffer(byte[] buffer, int bufferOffset, int bufferLength, boolean bNewLine);
    }

    /**
     * This field is shared by all callers, and null means logging is off.
     */
    private static LogOutput m_logOutput = null;

    public static void setOutput(LogOutput logOutput) {
        m_logOutput = logOutput;
    }

    public static void writeE(String value) {
        writeTL(LogConsts.TRACE_LEVEL_ERR, value);
    }

    public static void writeE(String format, Object... args) {
        writeTL(LogConsts.TRACE_LEVEL_ERR, format, args);
    }

    public static void writeW(String value) {
        writeTL(LogConsts.TRACE_LEVEL_WRN, value);
    }

    public static void writeW(String format, Object... args) {
        writeTL(LogConsts.TRACE_LEVEL_WRN, format, args);
    }

    public static void writeI(String value) {
        writeTL(LogConsts.TRACE_LEVEL_INF, value);
    }

    public static void writeI(String format, Object... args) {
        writeTL(LogConsts.TRACE_LEVEL_INF, format, args);
    }

    public static void writeD(String value) {
        writeTL(LogConsts.TRACE_LEVEL_DBG, value);
    }

    public static void writeD(String format, Object... args) {
        writeTL(LogConsts.TRACE_LEVEL_DBG, format, args);
    }

    public static void writeT(String value) {
        writeTL(LogConsts.TRACE_LEVEL_TRC, value);
    }

    public static void writeT(String format, Object... args) {
        writeTL(LogConsts.TRACE_LEVEL_TRC, format, args);
    }

    /**
     * The null check and the write run under the class lock, so only one thread uses the sink at a
     * time.
     */
    private synchronized static void writeTL(int traceLevel, String value) {
        if (m_logOutput != null) {
            m_logOutput.write(traceLevel, value);
        }
    }

    /**
     * Formatting happens before the lock is taken, so a format and argument mismatch throws even
     * when no sink is set.
     */
    public static void writeTL(int traceLevel, String format, Object... args) {
        writeTL(traceLevel, String.format(format, args));
    }

    public synchronized static void writeException(Exception ex) {
        if (m_logOutput != null) {
            m_logOutput.writeException(ex);
        }
    }

    /**
     * Uses debug level and covers the whole array.
     */
    public static void writeHexDump(String preamble, byte[] in) {
        writeHexDump(LogConsts.TRACE_LEVEL_DBG, preamble, in, 0, in.length);
    }

    public static void writeHexDump(String preamble, byte[] in, int offset, int length) {
        writeHexDump(LogConsts.TRACE_LEVEL_DBG, preamble, in, offset, length);
    }

    public static void writeHexDump(int traceLevel, String preamble, byte[] in, int offset, int length) {
        // Each byte is appended as a space and two uppercase hex digits, so "RX:" with bytes 0A FF
        // becomes "RX: 0A FF".
        String dumpString = preamble;
        for (int i = offset; i < length; i++) {
            dumpString = dumpString + String.format(" %02X", in[i] & 0xFF);
        }
        writeTL(traceLevel, dumpString);
    }

    /**
     * Unlike writeHexDump, this returns the sink's rendering to the caller instead of logging it.
     */
    public synchronized static String writeBinaryDump(byte[] in, int offset, int length, boolean bNewLine) {
        return m_logOutput != null ? m_logOutput.dumpBuffer(in, offset, length, bNewLine) : "";
    }
}
