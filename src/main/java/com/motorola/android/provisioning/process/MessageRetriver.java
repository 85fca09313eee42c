/*
 * Keeps a file-backed queue of provisioning messages in the app's private "queue" directory.
 * putMessage stores each message as a file named by a time value (or a fixed string of zeros) plus
 * a suffix and ".wbxml". The file whose name sorts lowest is the head of the queue. getTopFile
 * picks it, and getNextMessage, removeTopMessage and the suffix checks all read it through
 * getTopFile. putMessage and dumpMessage do their writes on a new thread while the caller spins on
 * a volatile flag. Both methods are static synchronized, so they share one class lock and never
 * run their workers at the same time.
 */
package com.motorola.android.provisioning.process;

import android.content.Context;

import com.motorola.android.provisioning.jni.ProvLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MessageRetriver {
    private final static String   TAG              = "PROV_MSG_RETRIVER";
    /**
     * Worker for the current putMessage call; it is replaced on every call and set back to null
     * before the call returns.
     */
    private static Thread         cpPutMsgThread   = null;
    private static Thread         cpDumpMsgThread  = null;
    /**
     * The worker sets this once its write attempt is over and the caller resets it; volatile so
     * the caller's spin loop sees the worker's write.
     */
    protected static volatile boolean cpPutMsgSemaphore  = false;
    protected static volatile boolean cpDumpMsgSemaphore  = false;
    /**
     * True only after the worker has flushed the file; putMessage returns this value to its
     * caller.
     */
    private static volatile boolean cpPutMsgWritten = false;

    /**
     * Returns a map with at most one entry, the head file's name mapped to its bytes. The map is
     * empty when the queue is empty or the read throws; the exception is logged. The caller gets
     * the name so it can later pass it to removeMessage.
     */
    public static final Map<String, byte[]> getNextMessage(Context ctx) {
        Map<String, byte[]> mapMsg = new HashMap<String, byte[]>();
        File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();

        File tmpFile;
        tmpFile = getTopFile(files);
        if(tmpFile != null) {
            byte[] arrMsg = null;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(tmpFile);
                // Size comes from available(); a file over 40000 bytes is only logged and is still
                // read.
                int msgSize = fin.available();
                if(msgSize > 40000) {
                    Log.err(TAG, "Size of provisioning message exceed maximum");
                }
                arrMsg  = new byte[msgSize];
                fin.read(arrMsg);
                mapMsg.put(tmpFile.getName(), arrMsg);
            } catch (Exception ex) {
                Log.err(TAG, ex.getMessage());
            } finally {
                if(fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {}
                }
            }
        }
        return mapMsg;
    }
    
    /**
     * Keeps the file whose name compares lowest under String.compareTo and returns null for an
     * empty array. For example, "000000000U.wbxml" beats "1700000000000.wbxml" because '0' < '1',
     * so fixed-name messages come before time-named ones.
     */
    private static final File getTopFile(File[] files) {
        File tmpFile = null;
        for(int i=0,j=files.length;i<j;i++) {
            if((tmpFile == null) ||
               (tmpFile.getName().compareTo( files[i].getName() ) > 0)) {
                tmpFile = files[i];
            }
        }
        return tmpFile;
    }

    /**
     * Returns the bytes of the queue file whose name equals name exactly. Returns null when no
     * file matches or the read throws.
     */
    public static final byte[] getMessage(Context ctx, String name) {
        byte[] arrMsg = null;
        FileInputStream fin = null;
        File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();

        for(int i=0,j=files.length;i<j;i++) {
            File tmpFile = files[i];
            if(tmpFile.getName().equals(name)) {
                try {
                    fin = new FileInputStream(tmpFile);
                    int msgSize = fin.available();
                    if(msgSize > 40000) {
                        Log.err(TAG, "Size of provisioning message exceed maximum");
                    }
                    arrMsg  = new byte[msgSize];
                    fin.read(arrMsg);
                    // Returning from inside try still runs the finally block, which closes the
                    // stream.
                    return arrMsg;
                } catch (Exception ex) {
                    Log.err(TAG, ex.getMessage());
                } finally {
                    if(fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }
        return null;
    }

    /**
     * Blocks the caller until the worker thread has finished writing, one call at a time. Returns
     * whether the message was written; write errors are logged.
     */
    public static final synchronized boolean putMessage(final Context ctx, final byte[] message, final String suffix,
                                   final boolean isWapPushMsg) {
        // The flag is set after the catch and finally blocks, so a failed write still releases the
        // waiting caller, with cpPutMsgWritten left false.
        cpPutMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Log.isLoggable(android.util.Log.DEBUG)) {
                    Log.dbg(TAG, "Enter cpPutMsgThread tid="
                        + Thread.currentThread().getId());
                }
                FileOutputStream out = null;
                try {
                    File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
                    String dirPath = dir.getAbsolutePath();
                    // Name examples: a message that is not WAP push, with suffix "U", becomes
                    // "000000000U.wbxml", so a later one with the same suffix replaces that file.
                    // A WAP push at millis 1700000000000 with suffix "" becomes
                    // "1700000000000.wbxml".
                    String timename = "000000000";
                    if(isWapPushMsg) {
                        // Use the current system clock value for file name
                        // only for incoming wap push message 
                        // otherwise use timename = "000000000" to the file's name
                        timename = "" + System.currentTimeMillis();
                    }
                    String fileName = timename + suffix + ".wbxml";
                    String filePath = dirPath.concat(File.separator).concat(fileName);
                    out = new FileOutputStream(filePath);
                    out.write(message);
                    out.flush();
                    cpPutMsgWritten = true;
                } catch(Exception ex) {
                    Log.err(TAG, "Cannot save message.", ex);
                } finally {
                    if(out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {}
                    }
                }
                cpPutMsgSemaphore = true;
            }
        });
        // Cleared before start so the result reflects only this call's worker.
        cpPutMsgWritten = false;
        cpPutMsgThread.start();
        // Busy-waits, yielding, until the worker has finished its write attempt. The class lock
        // keeps a second caller from overwriting the shared thread and flag fields in the
        // meantime.
        while(!cpPutMsgSemaphore) {
            Thread.yield();
        }
        
        if(cpPutMsgThread != null && cpPutMsgThread.isAlive()) {
            cpPutMsgThread.interrupt();
        }
        cpPutMsgThread = null;
        // Reset so the next call waits for its own worker again.
        cpPutMsgSemaphore  = false;
        return cpPutMsgWritten;
    }

    /**
     * Each call overwrites the single file "dump.bin", one call at a time.
     */
    public static final synchronized void dumpMessage(final Context ctx, final byte[] message) {
        // Uses the same worker-and-spin pattern as putMessage, but there is no result flag;
        // failures are only logged.
        cpDumpMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Log.isLoggable(android.util.Log.DEBUG)) {
                    Log.dbg(TAG, "Enter cpDumpMsgThread tid="
                        + Thread.currentThread().getId());
                }
                FileOutputStream out = null;
                try {
                    File dir = ctx.getDir("dump", Context.MODE_PRIVATE);
                    String dirPath = dir.getAbsolutePath();
    
                    // Fixed name in a separate "dump" directory, so each dump replaces the
                    // previous one and never appears in the queue scans.
                    String filePath = dirPath.concat(File.separator).concat("dump.bin");
                    out = new FileOutputStream(filePath);
                    out.write(message);
                    out.flush();
                } catch(Exception ex) {
                    Log.err(TAG, "Cannot dump message.", ex);
                } finally {
                    if(out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {}
                    }
                }
                cpDumpMsgSemaphore = true;
            }
        });
        cpDumpMsgThread.start();
        while(!cpDumpMsgSemaphore) {
            Thread.yield();
        }
        
        if(cpDumpMsgThread != null && cpDumpMsgThread.isAlive()) {
            cpDumpMsgThread.interrupt();
        }
        cpDumpMsgThread = null;
        cpDumpMsgSemaphore  = false;
    }
    /**
     * A null name or a missing file counts as success. Otherwise the result of File.delete is
     * returned.
     */
    public static final boolean removeMessage(Context ctx, String fileName) {
        if(fileName != null) {
            File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
            String dirPath = dir.getAbsolutePath();
            String filePath = dirPath.concat(File.separator).concat(fileName);
            File file = new File(filePath);
    
            if (file.exists())
                return file.delete();
            else
                return true;
        } else {
            return true;
        }
    }

    /**
     * Deletes the head of the queue; an empty queue returns true.
     */
    public static final boolean removeTopMessage(Context ctx) {
        File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        File file = getTopFile(files);

        if (file == null) {
                return true;
        } else {
                return file.delete();
        }
    }

    /**
     * True when the head file's name ends with "U.wbxml", which holds for messages put with a
     * suffix ending in "U".
     */
    public static boolean getIsNextMsgReqUserPin(Context ctx) {
        boolean ret = false;
        File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        File file = getTopFile(files);
        if(file != null) {
            String fileName = file.getName();
            String userPinReqPattern = "U.wbxml";
            ret = fileName.endsWith(userPinReqPattern);
        }
        return ret;
    }

    /**
     * General form of the check above; suffix "U" gives the same test as getIsNextMsgReqUserPin.
     */
    public static boolean getIsNextMsgHasSuffix(Context ctx, String suffix) {
        boolean ret = false;
        File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        File file = getTopFile(files);
        if(file != null) {
            String fileName = file.getName();
            String pattern = suffix +".wbxml";
            ret = fileName.endsWith(pattern);
        }
        return ret;
    }

    /**
     * Emptiness is asked of the native ProvLib.isDirEmpty. If that call throws, isDirEmpty stays
     * true and the method reports no messages; a missing directory also gives false.
     */
    public static final boolean hasMoreMessages(Context ctx) {
        boolean ret = false;
        boolean isDirEmpty = true;
        File dir = ctx.getDir("queue", Context.MODE_PRIVATE);

        if(dir.exists()) {
            try {
                isDirEmpty = ProvLib.isDirEmpty(dir.getAbsolutePath());
            }catch(Exception e){
                /* Do nothing. */
            }
            ret = !isDirEmpty;
        }
        return ret;
    }
    
    /**
     * Counts every queued file ending in "U.wbxml", not only the head.
     */
    public static final int getMsgReqUserPinCount(Context ctx) {
        int nMsgUserPin = 0;
        File dir = ctx.getDir("queue", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        String userPinReqPattern = "U.wbxml";

        for(int i=0, j=files.length; i<j; i++) {
            if(files[i].getName().endsWith(userPinReqPattern))
                nMsgUserPin++;
        }
        
        return nMsgUserPin;
    }
}
