/*
 * Receives provisioning broadcasts. For each one it reloads Config on a helper thread and waits
 * for that load, then dispatches on the action. It starts DMProvMsgHandlerService with function
 * code 1 (check the queue) or 2 (boot/SIM path), the same codes MsgReceiverProc.startProc switches
 * on. A WAP push is built into a PDU, checked, tagged with a content-type byte, security-checked
 * and queued through MessageRetriver before the service is started. Whether a new message arrived
 * and whether the queue was empty are passed as "true"/"false" string extras.
 */
package com.motorola.android.provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.android.provisioning.jni.ProvLib;
import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MessageParser;
import com.motorola.android.provisioning.process.MessageRetriver;
import com.motorola.android.provisioning.process.Util;
import com.motorola.android.provisioning.service.DMProvMsgHandlerService;

/**
 * Class to receive and handle Provisioning specific messages.
 * 
 *
 */
public class MsgReceiver extends android.content.BroadcastReceiver {

    /**
     * Static and volatile so the loader thread's write is seen by the spinning loop in onReceive;
     * it is cleared again after each wait so the next broadcast waits for its own load.
     */
    protected static volatile boolean cpConfigureSemaphore = false;
    private Thread cpConfigureThread = null;

    /**
     * goAsync keeps the broadcast alive until pendingResult.finish at the end of this method.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Let the system know that this request cannot be processed right away.
                //Then start cpConfigureThread which will probe ContentProvider
                PendingResult pendingResult = goAsync();
                // init loads only if the map is null, and reset then always reloads, so each
                // broadcast reads the current table values.
                cpConfigureThread = new Thread(new Runnable() {
                        public void run() {
                                if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER",
                                        "Enter cpConfigureThread tid=" + Thread.currentThread().getId());
                                try {
                                        Config.init(context);
                                        Config.reset(context);
                                } finally {
                                        // Set even when loading throws, so onReceive never waits forever.
                                        cpConfigureSemaphore = true;
                                }
                        }
                });
                cpConfigureThread.start();
        //Wait until the configuration has been loaded
        while(cpConfigureSemaphore == false) {
                        // Yields until the loader sets the flag, so nothing below reads Config
                        // before the reload has finished.
                        Thread.yield();
        }
        cpConfigureSemaphore = false;

        String msgAction = intent.getAction();
        if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER", "Message received with action '"+msgAction+"'");

        //Get restriction for starting the provisioning-service
        boolean isQueueEmpty = !MessageRetriver.hasMoreMessages(context);

        // TEST_SIM_PROVISIONING uses code 2 only when SIM provisioning is enabled. TIME_ALERT and
        // CHECK_MSG_QUEUE use code 1. BOOT_COMPLETED uses code 2 when SIM provisioning is enabled,
        // otherwise 1. isQueueEmpty is measured before any WAP push message is queued, so it
        // reflects older messages only.
        if ("com.motorola.android.provisioning.TEST_SIM_PROVISIONING".equals(msgAction)) {
            boolean isSIMProvisioningEnabled = Config.getEnableSIMProvisioning();
            if (isSIMProvisioningEnabled) {
                startService(context, 2, false, isQueueEmpty);
            } else {
                if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER", "SIM Provisioning is not enabled");
            }
        } else if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(msgAction)) {
            //Start the next part of processing
            //Provisioning doesn't use any filter for message addresses
            //in this case. Every ProvMsg will be proceeded here.
            wapPushEventReceived(context, intent, isQueueEmpty);

        } else if("com.motorola.android.provisioning.TIME_ALERT".equals(msgAction) 
                || "com.motorola.android.provisioning.CHECK_MSG_QUEUE".equals(msgAction)) {
            //No new message - just check the queue
            startService(context, 1, false, isQueueEmpty);
        } else  if ("android.intent.action.BOOT_COMPLETED".equals(msgAction)) {
            boolean isSIMProvisioningEnabled = Config.getEnableSIMProvisioning();
            if (isSIMProvisioningEnabled) {
                startService(context, 2, false, isQueueEmpty);    
            }
            else {
                startService(context, 1, false, isQueueEmpty);
            }
        } else {
            //Unexpected action is received
            Log.err("PROV_MSG_RECEIVER", "From MsgReceiver: unexpected action: >" + msgAction);
        }

        //finish thread operations
        if (cpConfigureThread != null && cpConfigureThread.isAlive()) {
                        // The thread has normally finished once the flag is set; the reference is
                        // then dropped, and finish ends the asynchronous broadcast started by
                        // goAsync.
                        cpConfigureThread.interrupt();
        }
        cpConfigureThread = null;
        if (pendingResult != null) {
                pendingResult.finish();
        }

    }// onReceive

    /**
     * Processing of Provisioning specific message.
     * @param context
     * @param intent
     */
    private void wapPushEventReceived(Context context, Intent intent, boolean queueEmpty) {
        //Add header and data into calculated byte array
        byte [] header = intent.getByteArrayExtra("header");
        byte [] data = intent.getByteArrayExtra("data");
        byte [] msgPdu = null;

        // The PDU is a 2-byte little-endian header length, then the header, then the data. For
        // example, a 300-byte header (0x012C) gives byte 0 = 0x2C and byte 1 = 0x01, and data
        // starts at offset 302.
        if(header != null && data != null) {
            //the length of struct is (short) array length + 
            //            array elements as calculated here.
            msgPdu = new byte[header.length+2+data.length];
            msgPdu[0] = (byte)(header.length & 0x00FF);
            msgPdu[1] = (byte)((header.length & 0xFF00)>>8);
            System.arraycopy(header, 0, msgPdu, 2, header.length);
            System.arraycopy(data, 0, msgPdu, header.length+2, data.length);
        }

        // If either extra is missing, msgPdu stays null and the push is dropped after logging.
        if ( msgPdu == null || msgPdu.length == 0) {
            Log.err("PROV_MSG_RECEIVER", "From MsgReceiver: data byte array (message) null or empty.");
            return;
        }

        // Dumping happens before the content-type and security checks, so rejected messages are
        // dumped too.
        boolean dumpMsg = Config.getDumpMsg();
        
        if (dumpMsg == true) {
            if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER", "Message will be dumped.");
            MessageRetriver.dumpMessage(context, msgPdu);
        }
        
        //This check allows to define if the stress test should be started
        boolean stresstest = intent.getBooleanExtra("stresstest", false);

        // A stress test is accepted only when the UI flag is 1 ("minimum").
        if (stresstest && Config.getUIFlag() != 1) {
            Log.err("PROV_MSG_RECEIVER", "Stress Test cannot be started: UI mode should be 'minimum'.");
            return;
        }

        try {
            //Determine message type and UI mode
            String contentType = intent.getType();
            // A connectivity WBXML message must first parse through ProvLib (null means rejected)
            // and then gets 16 appended; a SyncML DM message gets 17; any other type, or any
            // exception here, drops the message.
            if ("application/vnd.wap.connectivity-wbxml".equals(contentType)) {

                 if (ProvLib.parse(msgPdu) == null) {
                     Log.err("PROV_MSG_RECEIVER", "WAP Push message failed during initial validation: invalid or empty.");
                     return;
                 }
                 msgPdu = Util.addByteToEnd(msgPdu, (byte) 16);
            }
            else if ("application/vnd.syncml.dm+wbxml".equals(contentType)) {
                msgPdu = Util.addByteToEnd(msgPdu, (byte) 17);
            }
            else{
                    Log.err("PROV_MSG_RECEIVER", "Unsupported message content type");
                return;
            }
        }
        catch (Exception ex) {
            Log.err("PROV_MSG_RECEIVER", ex.getMessage());
            return;
        }
        // The PIN check and the security check both run on the PDU that already carries the type
        // byte.
        boolean isNextMsgReqUserPin = MessageParser.isUserPinRequired(msgPdu);
        //Messages requiring a user PIN skip the security validation here.
        if (isNextMsgReqUserPin || MessageParser.validateSecurity(context, null, msgPdu)) {
            //Determine UI type for current message
            int uiMode = Config.getUIFlag();
            String messageKey;
            // "S" marks a message queued in minimum UI mode that needs no user PIN; every other
            // message gets "U".
            if ((uiMode == 1) && !isNextMsgReqUserPin) {
                messageKey = "S";
            } else {
                messageKey = "U";
            }
            //Put ProvMsg-pdu into queue. Start Provisioning-service for proceeding the message.
            boolean isMessagePut = MessageRetriver.putMessage(context, msgPdu, messageKey, true);
            // Code 1 with msgArrived true lets the service process this message at once only when
            // the queue was empty before it was added.
            if (isMessagePut) {
                startService(context, 1, true, queueEmpty);
            }
        }//if
        else {
            Log.err("PROV_MSG_RECEIVER", "From MsgReceiver: security validation failed.");
        }
    }

     /**
      * Start Provisioning Service for processing a Provisioning-message, based on
      * new message arrived or not.
      *
      * @param  context
      * @param  functionCode
      * @param  msgArrived is true when a new message has arrived, 
      *         false if nothing has arrived.
      * @param  queueEmpty
      */
    private void startService(Context context,int functionCode, 
            boolean msgArrived, boolean queueEmpty) {
        // The flags travel as the strings "true"/"false" produced by boolToStr, not as boolean
        // extras.
        Intent intent = new Intent(context, DMProvMsgHandlerService.class);

        intent.putExtra("function_code", functionCode);
        intent.putExtra("is_new_message_flag", boolToStr(msgArrived));
        intent.putExtra("queue_empty_flag", boolToStr(queueEmpty));
        if (context.startService(intent) == null) {
            Log.err("PROV_MSG_RECEIVER", 
                  "Cannot start Provisioning service DMProvMsgHandler to proceed WAP push message.");
        }
    }

    private String boolToStr(boolean flag) {
        if (flag)
            return "true";
        else
            return "false";
    }
}
//MsgReceiver
