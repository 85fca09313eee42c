package com.motorola.android.provisioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.motorola.android.provider.SyncMLSettings;
import com.motorola.android.provisioning.process.Cache;
import com.motorola.android.provisioning.process.Log;
import com.motorola.android.provisioning.process.MainProcess;
import com.motorola.android.provisioning.process.MessageRetriver;

import java.io.File;

/**
 * Main Activity (UI) of Device Management Dialog application.
 */
public class OMAClientProvisioning extends Activity {
    /** Indicates whether this activity is currently active. */
    public static boolean isActive = false;
    /** App's root tag. */
    private final String TAG = "PROV_OMA_ACTIVITY";
    /** OMACP profiles have been selected for removal. */
    private boolean[] arrExtraProfilesStatus = null;
    /** Maximum number of profiles allowed for certain application type. */
    private int maxProfilesNum = 0;
    /** Dialog holding warning message if selected profiles are exceeding allowed numbers.*/
    private Dialog extraProfilesWarningDialog = null;
    /** OMA CP message body. */
    private String message = null;
    /** OMA CP message title. */
    private CharSequence title = "";
    /** Ikon to be displayed for certain dialog. */
    private int iconId = 0;
    /** User's new profile name entry from dialog box. */
    private String newProfileName = "";
    /** Selected profile index to be overwritten from dialog box */
    private int selectedProfileIndex = 0;   // start with 0 selected
    /** Primary process. According to current case it calls appropriate procedures. */
    private MainProcess mainProc = null;
    /** Current Dialog object. */
    private Dialog currentDialog = null;
    /** Flag indicating whether to save current state to cache before finishing Activity (without
     * current message processing). It is usefull for Android functionality.*/
    private boolean saveToCache = true;
    /** Used for inflating custom layouts for dialog box. */
    LayoutInflater factory = null;
    /** Indicates whether messege is completed.
     *   Used for correct finishing of activity.*/
    private boolean msgProcCompleted = false;    // used for correct finishing of activity
    /** Indicates whether DataProcessService is started. */
    private boolean isDataProcServiceStarted = false;
    
    /**
     * Nothing is prepared here; all work starts in onResume, so it runs again each time the
     * activity comes back to the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /** 
     * Handle any pending activities 
     * This is called when the user presses Home to exit this application.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // isActive is static, so this value is shared by every instance of the activity. It is
        // cleared first, as postNotification posts nothing while the activity is active.
        isActive = false;
        // Only while DataProcessService has not been started does leaving the activity schedule
        // the time alert. A notification is posted only when the next queued message needs the
        // user's PIN. onResume cancels both.
        if (!isDataProcServiceStarted) {  
            MsgReceiverProc.subscribeForTimeAlert(this);
            if (MessageRetriver.hasMoreMessages(this) &&
                    MessageRetriver.getIsNextMsgReqUserPin(this)) {
                MsgReceiverProc.postNotification(this);
            }
        }
        // No dialog stays attached to a paused activity. currentDialog keeps its reference, so the
        // dialog can still be shown again.
        dismissCurrDialog();    // just in case it is still not dismissed
        // State is written only if cancelling has not cleared saveToCache, the service has not
        // taken over, and runProcess has created mainProc. setMainProcess reads this cache on the
        // next resume.
        if (saveToCache &&
            !isDataProcServiceStarted && (mainProc != null)) {
            mainProc.saveStateToCache();      // save curr state to cache
        }
    }
    
    /**
     * Handle any pending activites
     * This is also called when the user presses Home to enter this application.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This is the counterpart of onPause: while the activity is in the foreground, no time
        // alert or notification is pending.
        MsgReceiverProc.cancelTimeAlert(this);
        MsgReceiverProc.clearNotification(this);
        
        isActive = true;
        factory = LayoutInflater.from(this);
        // The activity window gets alpha 0; the visible UI is made only of the dialogs built in
        // createUIDialog.
        getWindow().getAttributes().alpha =  0;
        // This runs on every resume, including a return from Home, and continues from the state
        // saved in onPause.
        runProcess();
    }
    
    /**
     *  Runs whole process according to current process state
     */
    public void runProcess() {
        // If the next message needs no PIN from the user, there is nothing for this UI to do.
        if (!MessageRetriver.getIsNextMsgReqUserPin(this)) {
            finishMe();
            return; // last msg doesnt require user's interaction
        }
        // A fresh MainProcess is built on each run and restored from the cache, so an interrupted
        // message resumes at its saved step.
        setMainProcess();
        if (!mainProc.setMessage()) {
            // couldnt take OMACP msg from database table
            mainProc.executeNextStep(22);
            return;
        }
        
        // The DM lock is checked before any validation. Its flag is cleared from shared
        // preferences before step 31 runs.
        boolean dmIsLocked = mainProc.getSharedPreferencesErr_isDMLocked();
        if (dmIsLocked) {   // DM is locked - no dm msg processing allowed
            mainProc.cleanSharedPreferencesForDM();
            mainProc.executeNextStep(31);
            return;
        }
        
        // check all message is valid
        if (!mainProc.validateAll()) {
            // An invalid message is not shown. It is removed together with the cache, and the next
            // message is taken, or the activity finishes.
            proccedNextMessage();
            return;
        }
        // check consistency and proceed further
        if (!mainProc.validateContentConsistency()) {
            // A valid message with inconsistent content goes to step 24; otherwise the process
            // moves to its default next step.
            mainProc.executeNextStep(24);
        } else {
            mainProc.executeNextStep();
        }
    }

    /**
     * Starts processing next message. In case that there is no more messages
     * finish activity.
     */
    public void proccedNextMessage() {
        // The current message is removed before the queue is checked, so the check sees only the
        // remaining messages.
        resetAllResources();
        
        if (MessageRetriver.hasMoreMessages(this) &&
                        MessageRetriver.getIsNextMsgReqUserPin(this)) {
            // This can recurse: runProcess calls back here for each invalid message, and each pass
            // removes one message.
            runProcess();   // take next message
        } else {    // no more messages
            finishMe(); // finish UI and process
        }
    }
    
    /**
     *  Clean shared preferences related to current step/message.
     * Clean cache file. Reset all internal and global variables.
     */
    public void resetAllResources() {
        // mainProc must already be set by runProcess; this method does not check for null.
        // The message name is read here, before resetAll clears the process state.
        MessageRetriver.removeMessage(this, mainProc.getCurrentMsgName());    // delete current message from db
        clearCache();   // clean cache file
        mainProc.resetAll(); // cleans internal (main) variables
        mainProc.messsagePostProcess();
    }
    
    /** Construct MainProcess object and set its state according to cache. */
    private void setMainProcess() {
        mainProc = new MainProcess(this);
        Cache cache = mainProc.getCache();  // get cache
        mainProc.setFromCache(cache); // set current process state
    }
    
    /**
     * Deletes file with current execution state (stored in cache).
     */
    public void clearCache() {
        // getDir creates the private directory if it is missing. The path is that directory plus
        // "cacheFile".
        final File dir = getDir("cache", MODE_PRIVATE);
        final String dirPath = dir.getAbsolutePath();
        final String cachePath = dirPath.concat(File.separator).concat("cacheFile");
        
        File fileCache = new File(cachePath);
        // A missing file is not an error. A failed delete is only logged, and the caller carries
        // on.
        if (fileCache.exists()) {
            if (!fileCache.delete()) {
                final String errMsg = "Cannot delete file with state (cache).";
                Log.err(TAG, errMsg); 
            }
        }
    }
    
    /** Dismiss dialog if still not dismissed. */
    private void dismissCurrDialog() {
        // The dialog is dismissed but not set to null, so closeExtraProfilesErrorDialog can show
        // it again.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }
    
    /** Creates appropriate UI dialog according to passed id value.
     * Each case has its own button's listeners (notation in MainProcess 'case' style of
     * other case number results in calling appropriate procedure).*/
    public void createUIDialog(int id) {
        // Icon, title, message and cancel listener are shared by the builder cases. Cases 4, 8 and
        // 21 build their own dialog and do not use this builder, so no message is shown there.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(iconId)
               .setTitle(title)
               .setMessage(message)
               .setOnCancelListener(onCancelListener); // cancelation asks for confirmation
       
        // Each button maps to a step number passed to executeNextStep. Any id not listed shows
        // nothing.
        switch(id) {    // use appropriate case depending on dialog type
            case 1:
               builder.setPositiveButton(R.string.button_install,
                                         new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       mainProc.executeNextStep(5);
                      }
               })
               .setNeutralButton(R.string.button_pospond,
                                         new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       mainProc.executeNextStep(1);
                      }
               })
               .setNegativeButton(R.string.button_delete,
                                         new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       mainProc.executeNextStep(3);
                     }
               });
               currentDialog = builder.create(); // create dialog
               break;
            
           case 2:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        proccedNextMessage();
                    }
                });
                
                currentDialog = builder.create();
                break;
                
            case 3:
                builder.setPositiveButton(R.string.button_yes,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the SyncML application type gets the rejection broadcast; step 0
                        // runs for every type.
                        if (mainProc.getAppId() == R.string.application_type_syncml) {
                            // Inform applications about new settings were rejected
                            sendBroadcast(SyncMLSettings.INTENT_NEW_SETTINGS_REJECTED);
                        }
                        mainProc.executeNextStep(0);
                    }
                })
                .setNegativeButton(R.string.button_no,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(2);
                    }
                });
                
                currentDialog = builder.create();
                break;
                
            case 4:
                // factory is set in onResume, so this case depends on onResume having run first.
                View content = factory.inflate(R.layout.user_pin_entry_dialog, null);
                AlertDialog pinDialog = new AlertDialog.Builder(this).create();
                pinDialog.setIcon(iconId);
                pinDialog.setTitle(title);
                pinDialog.setOnCancelListener(onCancelListener);
                pinDialog.setView(content);
                pinDialog.setButton(this.getText(R.string.button_submit),
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //get user's input
                        EditText userPinText = (EditText) pinDialog.findViewById(R.id.user_pin_entry);
                        String tmp = userPinText.getText().toString();
                        //validate input and proceed
                        mainProc.validateUserPin(tmp);
                        // The field is emptied after the text is passed on, so the entered PIN
                        // does not stay in the view.
                        userPinText.setText("");
                    }   // end of onClick
                });
                pinDialog.setButton2(this.getText(R.string.button_cancel),
                                     new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((EditText) pinDialog.findViewById(R.id.user_pin_entry)).setText("");
                        // Cancel here leads to step 2, while cancel in the min-UI PIN dialog (case
                        // 21) leads to step 3.
                        mainProc.executeNextStep(2);
                    }
                });
                currentDialog = pinDialog;
                break;  // end of case

            case 5:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(6);
                    }   // end of onClick
                });
                
                currentDialog = builder.create();
                break;  // end of case
                
            case 6:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(0);
                    }   // end of onClick
                });
                
                currentDialog = builder.create();
                break;  // end of case
                
            case 7:
                builder.setPositiveButton(R.string.button_overwrite,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(10);
                    }   // end of onClick
                })
                .setNegativeButton(R.string.button_new,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(11);
                    }
                });
                
                currentDialog = builder.create();
                break;  // end of case
                
            case 8:
                // take user's input and validate it
                View content2 = factory.inflate(R.layout.new_profile_name_dialog, null);
                AlertDialog newNameDialog = new AlertDialog.Builder(this).create();
                newNameDialog.setIcon(iconId);
                newNameDialog.setTitle(title);
                newNameDialog.setOnCancelListener(onCancelListener);
                newNameDialog.setView(content2);
                newNameDialog.setButton(this.getText(R.string.button_submit),
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Get user's input        
                        EditText newNameText = (EditText) newNameDialog.findViewById(
                                                        R.id.user_new_prof_name_entry);
                        // The name is stored before step 12 runs, so it can be read through
                        // getNewProfileName.
                        newProfileName = newNameText.getText().toString(); 
                        // reset entry view to empty
                        newNameText.setText("");
                        // Execute next step always - this step is responsible for entry validation
                        mainProc.executeNextStep(12);
                    }   // end of onClick
                });
                newNameDialog.setButton2(this.getText(R.string.button_cancel),
                                     new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((EditText) newNameDialog.findViewById(R.id.user_new_prof_name_entry)).
                                setText("");
                        mainProc.executeNextStep(9);
                    }
                });
                currentDialog = newNameDialog;
                break;  // end of case
                
            case 9:
            // Cases 9 and 10 share the same single OK button, which leads to step 11.
            case 10:
               builder.setPositiveButton(R.string.button_ok,
                                         new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       mainProc.executeNextStep(11);
                      }
               });
               currentDialog = builder.create(); // create dialog
               break;
               
            case 13:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flag is cleared first, so cancelling a dialog of the next message
                        // asks for confirmation instead of finishing at once.
                        setMsgProcCompleted(false);
                        proccedNextMessage();
                      }
                });
                
                currentDialog = builder.create(); // create dialog
                break;
                
            case 14:
                builder.setPositiveButton(R.string.button_replace,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(17);
                    }   // end of onClick
                })
                .setNegativeButton(R.string.button_skip,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(28);
                    }
                });
                
                currentDialog = builder.create();
                break;  // end of case
                
            case 15:
               builder.setPositiveButton(R.string.button_ok,
                                         new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       mainProc.executeNextStep(9);
                      }
               });
               currentDialog = builder.create(); // create dialog
               break;
               
            case 16:
                builder.setPositiveButton(R.string.button_yes,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(0);
                    }
                })
                .setNegativeButton(R.string.button_no,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(17);
                    }
                });
                
                currentDialog = builder.create(); // create dialog
                break;
               
            case 17:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(23);
                      }
                });
                
               currentDialog = builder.create(); // create dialog
               break;
               
            case 18:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(25);
                      }
                });
                
               currentDialog = builder.create(); // create dialog
               break;
               
            case 19:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(27);
                      }
                });
                
               currentDialog = builder.create(); // create dialog
               break;
               
            case 21:
                View contentMinUI = factory.inflate(R.layout.user_pin_min_ui_entry_dialog, null);
                AlertDialog pinMinUIDialog = new AlertDialog.Builder(this).create();
                pinMinUIDialog.setIcon(iconId);
                pinMinUIDialog.setTitle(title);
                pinMinUIDialog.setOnCancelListener(onCancelListener);
                pinMinUIDialog.setView(contentMinUI);
                pinMinUIDialog.setButton(this.getText(R.string.button_submit),
                                      new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Get user's input
                        EditText userPinText = (EditText) pinMinUIDialog.findViewById(R.id.user_pin_entry);
                        String tmp = userPinText.getText().toString();
                        // Validate input and proceed
                        mainProc.validateUserPin(tmp);
                        //reset entry view to empty
                        userPinText.setText("");
                    }   // end of onClick
                });
                pinMinUIDialog.setButton2(this.getText(R.string.button_cancel),
                                     new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((EditText) pinMinUIDialog.findViewById(R.id.user_pin_entry)).setText("");
                        mainProc.executeNextStep(3);
                    }
                });
                
                currentDialog = pinMinUIDialog;
                break;  // end of case
                
            case 22:
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The system-busy path ends through finishOnSystemBusy, which schedules a
                        // time alert instead of broadcasting a queue check.
                        finishOnSystemBusy();
                    }
                });
                
                currentDialog = builder.create();
                break;
                
            // currentDialog is set to null, so no dialog is shown for this id.
            default:
                Log.err(TAG, "Unsupported case for UI dialog.");
                currentDialog = null;
        }
        if (currentDialog != null) {
            currentDialog.show();
        }
    }
    
    /**
     * Show dialog with list of stored settings (profiles names).
     * @param ikonId Id of ikon to be shown in dialog.
     * @param title Title of dialog.
     * @param items Profiles names to show in form of 'single choice' items list.
     */
    public void showOverwriteProfileDialog( int ikonId,
                                            CharSequence title, 
                                            CharSequence[] items) {
        
        // Item 0 is shown as pre-selected, so the selection starts there each time the list is
        // built; it then changes only through the click listener below.
        setSelectedProfileIndex(0);
        AlertDialog d = new AlertDialog.Builder(this)
                .setIcon(ikonId)
                .setTitle(title)
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {  // first one is selected
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setSelectedProfileIndex(whichButton);   // take user's selection
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(18);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainProc.executeNextStep(19);
                    }
                })
                .setOnCancelListener(onCancelListener)
                .create();
        
        currentDialog = d;
        d.show();
    }
    
    /**
     * Show dialog with list of stored settings (profiles names). Apply to removing
     * the extra settings in order to allow restoring backup settings.
     * @param ikonId Id of ikon to be shown in dialog.
     * @param title Title of dialog.
     * @param items Profiles names to show in form of 'multi select' items list.
     */
    public void showRemoveExtraProfilesDialog(int ikonId, 
                                              int title,
                                              CharSequence[] items,
                                              boolean[] extraProfilesStatus,
                                              int maxProfilesNum) {
        // The caller's array is kept by reference. Each toggle writes into that same array, which
        // is later passed to removeExtraProfiles.
        arrExtraProfilesStatus = extraProfilesStatus;
        this.maxProfilesNum = maxProfilesNum;
        AlertDialog d = new AlertDialog.Builder(this)
                .setIcon(ikonId)
                .setTitle(title)
                .setMultiChoiceItems(items, arrExtraProfilesStatus, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        arrExtraProfilesStatus[whichButton] = isChecked;    // take user's selection
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // If too many profiles are checked, only the warning is shown and nothing
                        // is removed. Closing the warning shows the list again.
                        if (!validateExtraProfiles()) {
                            showExtraProfilesErrorDialog();
                        }
                        else {
                            // Remove selected profiles
                            mainProc.removeExtraProfiles(arrExtraProfilesStatus);
                            mainProc.executeNextStep(9);
                        }
                    }
                })
                .setOnCancelListener(onCancelListener)
                .create();
        
        currentDialog = d;
        d.show();
    }
    
    /**
     * Show warning dialog if user's selected number of profiles is exceeds allowed number.
     */
    private void showExtraProfilesErrorDialog() {
        String title = this.getText(R.string.omacp_warning_extra_profiles_exceed_title).toString();
        // The "%1" placeholder is replaced by the limit; for example, a maxProfilesNum of 3 puts
        // "3" in its place.
        title = title.replace("%1", "" + maxProfilesNum);
        AlertDialog d = new AlertDialog.Builder(this)
            .setTitle(title)
            .setPositiveButton(R.string.button_ok, 
                               new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Close error dialog
                    closeExtraProfilesErrorDialog();
                }
            })
            .create();
        // The warning is kept in a field so closeExtraProfilesErrorDialog can dismiss it.
        extraProfilesWarningDialog = d;
        d.show();
    }
    
    /**
     * Close error dialog and return to current dialog
     */
    private void closeExtraProfilesErrorDialog() {
        if (extraProfilesWarningDialog != null) {
            extraProfilesWarningDialog.dismiss();
            extraProfilesWarningDialog = null;
        }
        // The list is shown again with its earlier checks, because arrExtraProfilesStatus still
        // holds them.
        if (currentDialog != null) {
            currentDialog.show();
        }
    }
    
    
    /**
     * Confirm operation cancelling. If user wants to cancel whole 'update settings'
     * process answers YES else it answers NO and proceed.
     */
    public void showCancelConfirmationDialog() {
        // This dialog uses the same onCancelListener. msgProcCompleted is false by then, so
        // cancelling it again asks once more.
        AlertDialog d = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.omacp_cancel_updates_confirmation_title)
                    .setMessage(R.string.omacp_cancel_updates_confirmation_message)
                    .setPositiveButton(R.string.button_yes, 
                                       new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissCurrDialog();
                            // saveToCache is cleared so the onPause that follows finish does not
                            // write the state that finishMe has just cleared.
                            saveToCache = false;
                            finishMe(); // finish UI and process
                        }
                    })
                    .setNegativeButton(R.string.button_no, 
                                       new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // No continues the process: executeNextStep is called without a step
                            // number.
                            mainProc.executeNextStep();
                        }
                    })
                    .setOnCancelListener(onCancelListener)
                    .create();
       
        currentDialog = d;
        d.show();
    }
    
    /**
     * Finish Device Management Dialog application.
     */
    public void finishMe() {
        // mainProc is null when runProcess finishes before setMainProcess has run.
        if (mainProc != null) {
            mainProc.resetAll();
        }
        clearCache();
        isActive = false;
        
        // After the UI closes, this broadcast asks for the message queue to be checked again.
        final String intentOmacpQueue = 
            "com.motorola.android.provisioning.CHECK_MSG_QUEUE";
        Intent intent = new Intent(intentOmacpQueue);
        sendBroadcast(intent);
        
        finish();
    }
    
    /**
     * Finish UI when ACP update fails because system is busy.
     */
    public void finishOnSystemBusy() {
        // No queue-check broadcast is sent here; a retry comes through the scheduled time alert,
        // and any posted notification is removed.
        if (mainProc != null) {
            mainProc.resetAll();
        }
        clearCache();
        // schedule time alert
        MsgReceiverProc.subscribeForTimeAlert(this);
        MsgReceiverProc.clearNotification(this);
        finish();
    }
    
    /** Listener for cancel operation.
     * Shows decision dialog (confirmation).
     */
    private DialogInterface.OnCancelListener onCancelListener = 
        new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dismissCurrDialog();
            // After a message has been fully processed, cancelling finishes quietly. Otherwise the
            // user is asked to confirm. The flag is reset on both paths.
            if (msgProcCompleted) {
                saveToCache = false;
                msgProcCompleted = false;
                finishMe();
            } else {
                msgProcCompleted = false;
                showCancelConfirmationDialog(); // confirm cancel and continue
            }
        }
    };
    
    /**
     * Checks user's selected number of profiles for removing and
     * validate it against allowed number of profiles.
     */
    private boolean validateExtraProfiles() {
        boolean result = true;
        int numSelected = 0;
        for (int i = 0; i < arrExtraProfilesStatus.length; i++) {
            if (arrExtraProfilesStatus[i]) {
                numSelected++;
            }
        }
        // Exactly maxProfilesNum checked profiles is allowed; for example, with a limit of 2,
        // three checked profiles give false.
        if (numSelected > maxProfilesNum) {
            result = false;
        }
        return result;
    }
    
    /** Return newly entered profile's name. */
    public String getNewProfileName() {
        return this.newProfileName;
    }    
    
    /** Return index of selected profile which has to be overwritten */
    public int getSelectedProfileIndex() {
        return selectedProfileIndex;
    }
    /** Set index of selected profile which has to be overwritten */
    public void setSelectedProfileIndex(int newIndex) {
        this.selectedProfileIndex = newIndex;
    }
    
    /** Set whether DataProcessorService is started. */
    public void setDataProcServiceStarted(boolean isStarted) {
        this.isDataProcServiceStarted = isStarted;
    }
    
    /** Set message content. */
    public void setMessage(String message) {
        this.message = message;
    }
    
    /** Set title (of dialog). */
    @Override
    public void setTitle(CharSequence title) {
        // This overrides Activity.setTitle and only stores the title for the next dialog; the
        // activity's own title is never set here.
        this.title = title;
    }
    
    /** Set icon ID*/
    public void setIcon(int iconId) {
        this.iconId = iconId;
    }
    
    /**
     * Set message processing flag.
     * It is used for finishing activity (exiting Activity).
     */
    public void setMsgProcCompleted(boolean msgProcCompleted) {
        this.msgProcCompleted = msgProcCompleted;
    }
}
