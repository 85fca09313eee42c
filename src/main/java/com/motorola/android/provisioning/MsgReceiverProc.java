/*
 * Decides what to do with the message queue once the handler service passes on a function code.
 * Code 1 handles the next queued message; code 2 first checks the SIM and falls back to SIM
 * provisioning. A message runs through DMProvSilentService when it has the "M" suffix, or when the
 * UI mode is minimum and no user PIN is needed; otherwise a notification counting the
 * PIN-requiring messages may be posted. While work remains, a TIME_ALERT alarm back to MsgReceiver
 * re-checks the queue; the alarm is cancelled once nothing is new and the queue is empty.
 */
package com.motorola.android.provisioning;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MessageRetriver;
import com.motorola.android.provisioning.service.DMProvSilentService;

import java.util.Calendar;

/**
 * Class to process messages stored in the queue.
 * 
 */
public class MsgReceiverProc {

    /**
     * Fixed at construction and passed unchanged to whichever handler startProc selects.
     */
    private Context context;
    private boolean newMsgArrived;
    private boolean queueEmpty;
    
    public MsgReceiverProc(Context context, boolean newMsgArrived, boolean queueEmpty) {
        this.context = context;
        this.newMsgArrived = newMsgArrived;
        this.queueEmpty = queueEmpty;
    }
    
    public void startProc(int functionCode) {
        switch (functionCode) { 
            case 1:
                
                proceedNextMessageFromQueue(this.context,
                        this.newMsgArrived,
                        this.queueEmpty);
                break;
            case 2:
                
                proccedBootCompleatAction(this.context,
                        this.newMsgArrived,
                        this.queueEmpty);
                break;    
            default:
                // Unknown codes are only logged; no alarm is set or cancelled.
                Log.err("PROV_MSG_RECEIVER_PROC","Error. Unsupported function code");
        }
    }
    
    /**
     * Do the next step after storing the incoming message into the queue.
     * @param context
     * @param newMsgArrived is true when a new message has arrived, false otherwise
     */
    private void proceedNextMessageFromQueue (Context context, 
            boolean newMsgArrived, boolean queueEmpty) {
        //As the message has been added to the queue, start the processing of the message.

        if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER_PROC", "Start processing next message from the queue.");

        // New message with empty queue: process it now. New message behind older ones: leave it
        // queued. No new message but a non-empty queue: process the next one. In these cases the
        // alarm is renewed; with nothing new and an empty queue the alarm is cancelled.
        if (newMsgArrived) {
            if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER_PROC", "New message arrived.");
            
            if (queueEmpty) {
                //New msg received, proceed it in this call chain.
                //in case of interactive message a notification will be posted.
                proceedNextMessage(context, queueEmpty, newMsgArrived);
            } else { 
                if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER_PROC", "Queue is not empty. New message added.");
            }

            subscribeForTimeAlert(context);
        } else {
            if (!queueEmpty) {
                //queue is not empty, proceed with the next stored message
                proceedNextMessage(context, queueEmpty, newMsgArrived);
                subscribeForTimeAlert(context);
            }
            else {
                //nothing new - no new msg and empty queue
                cancelTimeAlert(context);
            }
        }
    }
    
    private void proceedNextMessage (Context context, boolean queueEmpty, boolean newMsgArrived) {
        if (Log.isLoggable(android.util.Log.DEBUG)) 
            Log.dbg("PROV_MSG_RECEIVER_PROC", "Procced next message.");
        //check whether the next message requires a user-pin
        final boolean isNextMsgReqUserPin = MessageRetriver.getIsNextMsgReqUserPin(context);
        //silent messages are started when uiMode is minimum and no user-pin is required,
        //or when the next message has the "M" suffix.
        //Otherwise only a notification may be posted.
        int uiMode = Config.getUIFlag();
        // A message with the "M" suffix always runs silently, whatever the UI mode or PIN
        // requirement.
        if (MessageRetriver.getIsNextMsgHasSuffix(context, "M") 
                || (uiMode == 1 && !isNextMsgReqUserPin)) {
            //Start Silent Provisioning Service here.            
            if (Log.isLoggable(android.util.Log.DEBUG)) 
                Log.dbg("PROV_MSG_RECEIVER_PROC", "Run in silent mode, no password.");
            
            ComponentName cn = context.startService(
                    new Intent(context, DMProvSilentService.class)); 

            // When the silent service cannot start, the top message is removed, so it is dropped
            // rather than retried at the next alert.
            if (cn == null) {
                Log.err("PROV_MSG_RECEIVER_PROC", "From MsgReceiverProc: Cannot start Provisioning service to proceed WAP push message.");
                //Failed to start Provisioning to process message, the message is removed from the queue.
                MessageRetriver.removeTopMessage(context);
            }
        } else {
            //Post a notification only if the queue was empty or no new message arrived.
            if (queueEmpty || !newMsgArrived) {
                // The notification reports every queued PIN-requiring message, not just the
                // current one.
                MsgReceiverProc.postNotification(context);
            }
        }//if
    }
    
    /**
     * A recognised SIM continues with normal queue handling. An unknown or missing SIM starts SIM
     * provisioning and still sets the alarm, so the queue is checked again later.
     */
    private void proccedBootCompleatAction(Context context, boolean newMsgArrived, boolean queueEmpty) {
        DMSIMProvisioning dmSIMProvisioning = new DMSIMProvisioning(context);
        boolean isSimValidated = dmSIMProvisioning.validateSIM(); 
        if (isSimValidated) {
            proceedNextMessageFromQueue (context,
                    newMsgArrived,
                    queueEmpty);
        } else {
            if (Log.isLoggable(android.util.Log.DEBUG))
                Log.dbg("PROV_MSG_RECEIVER_PROC", "Start SIM Provisioning.");
            dmSIMProvisioning.startSIMProvService();
            subscribeForTimeAlert(context);
        }
    }
    
    /**
     * Schedules a time alert broadcast after the configured interval in seconds.
     */
    public static void subscribeForTimeAlert(Context context) {
        Intent timeAlertIntent = new Intent(context, MsgReceiver.class);

        timeAlertIntent.setAction("com.motorola.android.provisioning.TIME_ALERT");
        // Request code 0 and the same explicit intent and action make this PendingIntent match
        // earlier ones, so a new alarm replaces the previous one and cancelTimeAlert can cancel
        // it. MsgReceiver maps TIME_ALERT to function code 1.
        PendingIntent timedIntent = PendingIntent.getBroadcast(context, 0, timeAlertIntent, 0);

        //Get the alert from the settings table
        int ALERT_PERIOD = Config.getAlertRepeat();

        long firstTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(firstTime);
        // Example: with the default 900 seconds, the alarm fires 15 minutes after now and wakes
        // the device (RTC_WAKEUP).
        cal.add(Calendar.SECOND, ALERT_PERIOD);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        //RTC_WAKEUP wakes up the device
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timedIntent);

        if (Log.isLoggable(android.util.Log.DEBUG)) Log.dbg("PROV_MSG_RECEIVER_PROC", "Subscribed for the time alert.");
    }

    /**
     * method to cancel scheduled call
     */
    public static void cancelTimeAlert(Context context) {
        Intent timeAlertIntent = new Intent(context, MsgReceiver.class);
        timeAlertIntent.setAction("com.motorola.android.provisioning.TIME_ALERT");
        // Must build the same intent and request code as subscribeForTimeAlert, or the cancel
        // would not match the scheduled alarm.
        PendingIntent timedIntent = PendingIntent.getBroadcast(context, 0, timeAlertIntent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(timedIntent);
    }
    
    /**
     * Post notification that user-PIN is required for the next message.
     * 
     *  This method is public and static to allow using it from other places when needed.
     */
    public static void postNotification(Context context) {
        //Use notification only if there are messages with
        //user-PIN only.
        final int pinRequiredCount = MessageRetriver.getMsgReqUserPinCount(context);
        
        //There is something to notify
        if (pinRequiredCount != 0 && !OMAClientProvisioning.isActive) {
            // Nothing is posted when no queued message needs a PIN, or while
            // OMAClientProvisioning.isActive is set.
            NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            //Build a string which contains the count of messages requiring a password.
            String messageRequired;
            // The singular or plural string is chosen by count, and "%1" is replaced with the
            // number; for example, 3 gives the plural text containing "3".
            if (pinRequiredCount == 1) {
                String strRequired = context.getText(R.string.omacpdm_new_provisioning_update).toString();
                messageRequired = strRequired.replace("%1", "" + pinRequiredCount);
            } else {
                String strRequired = context.getText(R.string.omacpdm_new_provisioning_updates).toString();
                messageRequired = strRequired.replace("%1", "" + pinRequiredCount);
            }

            Notification notifyDetails = new Notification(
                    R.drawable.moto_tools_icon,
                    messageRequired,
                    System.currentTimeMillis());

            // Tapping the notification opens OMAClientProvisioning.
            PendingIntent startProvAppIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, OMAClientProvisioning.class), 0);
            
            notifyDetails.setLatestEventInfo(context,
                    context.getText(R.string.omacpdm_provisioning_label),
                    messageRequired,
                    startProvAppIntent);
            // A fixed id shared with clearNotification, so each post replaces the previous
            // notification and clear removes it.
            mNotificationManager.notify(-83805575, notifyDetails);
        }
    }//postNotification
    
    /**
     * Clear the notification, when nothing else should be proceeded.*/
    public static void clearNotification(Context context) {
        NotificationManager notificationManager = 
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
        // Uses the same id as postNotification; cancelling when nothing is shown has no effect.
        notificationManager.cancel(-83805575);
    }
}
//MsgReceiverProc
