package com.motorola.android.provisioning.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.android.provisioning.Config;
import com.motorola.android.provisioning.OMAClientProvisioning;
import com.motorola.android.provisioning.R;
import com.motorola.android.provisioning.apps.Application;
import com.motorola.android.provisioning.apps.ConfSourceFactory;
import com.motorola.android.provisioning.apps.GenericImpl;
import com.motorola.android.provisioning.apps.OmacpMessage;
import com.motorola.android.provisioning.apps.Profile;
import com.motorola.android.provisioning.service.DMProvDataProcessService;
import com.motorola.android.provisioning.service.DMProvSilentServiceConfirmedUI;
import com.motorola.android.provisioning.service.DMProvSilentServiceMinUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainProcess {

  // Handler for sending and getting events
  private Handler mHandler = null;
  /**
   * Reset to true whenever the final result text is built, and cleared only by failed profiles.
   */
  private boolean updateSuccess = true;
  /**
   * Null means setMessage fetches the next queued message; otherwise the named message is re-read.
   * The name is also used to remove the message once it is processed.
   */
  private String currentMessageName = null;
  // Next executed step (after current completing execution)
  private int lastState = 2;
  // Current attempt of user enter PIN
  private int userPinAttempts = 1;
  // Index from applications array in the AppDialogData
  private int countApps = 0;
  // Index from addProfile array in the AppDialogData
  private int countProfsAdd = 0;
  // Index from updateProfile array in the AppDialogData
  private int countProfsUpd = 0;
  // Number of the updated applications profiles(which is added as new)
  public int numUpdatedProfsAsNew = 0;
  /**
   * Snapshot that validateContentConsistency compares against; null turns the check off.
   */
  private String contentAsString = null;
  // Type of UI dialogs(min. UI; User Confirmation UI or MAIN UI)
  private int uiFlag = 3;
  // Flag for authentication type of application
  private boolean isUserPinReq = false;
  // List of all existing profiles for current selected application
  private List<String> existingProfiles = null;
  // Current message
  private OmacpMessage omacpMessage = null;
  /**
   * Dialog data per application, indexed by countApps. Building the final result replaces it with
   * result data.
   */
  private List<AppDialogData> applications = null;
  // Returned from bridge message
  private byte[] byteArrMessage = null;
  
  /**
   * Null when built from a plain Context.
   */
  private OMAClientProvisioning mainActivity = null;
  private final Context context;
  
  private final String TAG = "PROV_MAIN_PROC";
  
  /**
   * Creates process working with the given context only (no UI).
   */
  public MainProcess (Context context) {
      // No handler or activity is set up here. This instance is only for the service entry points;
      // steps that show dialogs or post through the handler need the activity constructor.
      this.context = context;
      initUIFlag();
  }
  /**
   * Creates process driven by the given main activity.
   */
  public MainProcess (OMAClientProvisioning mainActivity) {
      this.mainActivity = mainActivity;
      context = mainActivity;
      // Handler() binds to the looper of the calling thread, so posted steps run on the thread
      // that built this object.
      initHandler();
      initUIFlag();
  }

  /**
   * Initialize Handler object for this class.
   */
  private final void initHandler() {
      if (mHandler == null) {
          mHandler = new Handler() {

              @Override
              public void handleMessage(Message msg) {
                  // Only this message code triggers a step; other codes are ignored. The step is
                  // chosen from lastState at the moment the message is handled, not at the moment
                  // it is sent.
                  if (11259375 == msg.what) {
                      executeNextStep();
                  }
              }
          };
      }
  }
  
  /**
   * Sent event to the handler for execution next step.
   * 
   * @param nextState - next step which should be executed after this.
   */
  private final void sentEventForNextStep(int nextState) {
      // save last step, to help handle process in some cases
      lastState = nextState;
      // put the appropriate message which will be used
      // by mHandler to know which action to do
      Message msg = mHandler.obtainMessage(11259375, Integer.valueOf(0));
      // Sent an event with appropriate HandleMessage ID.
      mHandler.sendMessage(msg);
  }

  
  /**
   * Initialise UI flag from the configuration.
   */
  private final void initUIFlag() {
      // Config must be initialised before the flag is read. A value of 1 selects minimum UI and 2
      // confirmed UI; any other value uses the full dialogs.
      Context locContext = getContext();
      Config.init(locContext);
      uiFlag =  Config.getUIFlag();
  }


  //============================================================================//
  // PROVISIONING PROCESS ASPECTS                                               //
  //============================================================================//  
  
  /**
   * Executes SIM provisioning process.
   * 
   * Get next message, parse it and save all data.
   */
  public void startSIMProvFromService () {    
      Log.info(TAG, "Start SIM provisioning process.");
      boolean bRet = false;
      
      bRet = setSIMMessage();
      if (bRet) {
          bRet  = validateAll();
      }
      
      // The message is removed after this block whether processing succeeded or not, so a failing
      // SIM message is not processed again.
      if (bRet) {
          // This must run before saveAllUpdates or saveAllSIMUpdates so that profiles over the
          // limit are already marked as ignored when the data is saved.
          setIgnoreExtraProfilesAuto();

          // Parsing message and save all data
          MessageParser.saveAllSIMUpdates(omacpMessage, context);
          
          // Get Final result message
          getFinalResultMsg(true);
          if (updateSuccess) { 
              Log.info(TAG, "SIM provisioning ended with success.");
          } else {
              Log.info(TAG, "SIM provisioning ended with partial success.");
          }
        
      } else {
          Log.err(TAG, "SIM provisioning failed");
      }
          
      // Remove processed message
      MessageRetriver.removeMessage(context, currentMessageName);  
  }
  
  /**
   * Executes provisioning process from Data Processing Service.
   * 
   * Get message from Shared Preferences, parsing and save all data to Shared Preferences.
   */
  public void startUpdatesFromService() {
      Log.info(TAG, "Start silent provisioning process.");
      boolean bRet = false;
      // Get next message from the Shared Preferences
      while (MessageRetriver.hasMoreMessages(context) && !MessageRetriver.getIsNextMsgReqUserPin(context)) {
          // A fresh Cache clears currentMessageName, so setMessage fetches the next queued message
          // instead of re-reading the previous one.
          setFromCache(new Cache()); // clean current cache
          // This must come after setFromCache, because setFromCache calls initUIFlag and would
          // overwrite the value with the one from the configuration. Forcing 1 makes every message
          // in this loop run in the minimum-UI mode.
          this.uiFlag = 1;
          // A message that cannot be set or validated is still removed by name below, so the loop
          // moves on instead of retrying it.
          bRet = setMessage();
          if (bRet) {
              bRet = validateAll();              
          } else {
              Log.err(TAG, "Cannot set message.");
          }
          
          if (bRet) {
              setIgnoreExtraProfilesAuto();
    
              // Parsing message and save all data into Shared Preferences
              MessageParser.saveAllUpdates(omacpMessage, context);
              
              // Get Final result message
              String strResultOfTest = getFinalResultMsg(true);
              if (Log.isLoggable(android.util.Log.DEBUG)) {
                  Log.dbg(TAG, strResultOfTest);
              }
              if (updateSuccess) { 
                  Log.info(TAG, "Silent provisioning ended with success.");
              } else {
                  Log.info(TAG, "Silent provisioning ended with partial success.");
              }              
          } 
          
          // Remove processed message
          MessageRetriver.removeMessage(context, currentMessageName);  
          
          // Runs once per message, so a DM session requested while saving this message starts
          // before the next message is taken.
          messsagePostProcess();
      }            
  }
  
  /**
   * Executes provisioning process from DMProvSilentServiceMinUI.
   * 
   * Get message from Shared Preferences, parsing and save all data to Shared Preferences.
   * 
   * @return one of the following status code
   *         - 1 - provisioned success
   *         - 2 - provisioned failed
   *         - 3 - DM is locked by another operation
   */
  public int startUpdatesFromServiceMinUI() {
      Log.info("DM_PROVISIONING", "Start silent provisioning process for minimum UI.");
      boolean bRet = false;
      boolean dmIsLocked = false;
      
      setFromCache(new Cache()); // clean current cache
      // Prepare data for provisioning
      bRet = setMessage();
     
      if (bRet) {
          // The lock is checked after the message is set but before validation. When DM is locked,
          // the stored lock and server ids are cleared, and nothing is saved.
          dmIsLocked = getSharedPreferencesErr_isDMLocked();
          if (dmIsLocked) {
              // Clean the shared preferences for the current activation
              cleanSharedPreferencesForDM();
              return 3;
          }
          
          bRet = validateAll();
        
          if (bRet) {
              setIgnoreExtraProfilesAuto();
    
              // Parsing message and save all data into Shared Preferences
              MessageParser.saveAllUpdates(omacpMessage, context);
              
              // Get Final result message
              String strResultOfTest = getFinalResultMsg(true);
              if (Log.isLoggable(android.util.Log.DEBUG)) {
                  Log.dbg(TAG, strResultOfTest);
              }
              if (updateSuccess) { 
                  Log.info(TAG, "Silent provisioning for minimum UI ended with success.");
              } else {
                  Log.info(TAG, "Silent provisioning for minimum UI ended with partial success.");
              }
              
              // Partial success (updateSuccess false) still returns 1. Only a set or validation
              // failure returns 2. This method does not remove the message.
              return 1;
          } 
      } else {
          Log.err(TAG, "Parsing error. Cannot set message.");                
      }                
      return 2;
  }
  
  /**
   * Executes provisioning process from DMProvSilentServiceConfirmedUI.
   * 
   * Get message from Shared Preferences, parsing and save all data to Shared Preferences.
   * 
   * @return one of the following status code
   *         - 1 - provisioned success
   *         - 2 - provisioned failed
   *         - 3 - DM is locked by another operation
   */
  public int startUpdatesFromServiceConfirmedUI() {
      if (Log.isLoggable(android.util.Log.DEBUG)) {
          Log.dbg(TAG, "Start silent provisioning process for Confirmed and Result UI.");
      }
      boolean bRet = false;
      boolean dmIsLocked = false;

      setFromCache(new Cache()); // clean current cache
      // Prepare data for provisioning
      bRet = setMessage();
      
      if (bRet) {
          dmIsLocked = getSharedPreferencesErr_isDMLocked();
          if (dmIsLocked) {
              // Clean the shared preferences for the current activation
              cleanSharedPreferencesForDM();
              return 3;
          }
          
          bRet = validateAll();
        
          if (bRet) {
              setIgnoreExtraProfilesAuto();
    
              // Parsing message and save all data into Shared Preferences
              MessageParser.saveAllUpdates(omacpMessage, context);
              
              // Unlike the minimum-UI variant, no result text is built, so updateSuccess is left
              // unchanged.
              return 1;
          } 
      } else {
          Log.err(TAG, "Parsing error. Cannot set message.");                
      }                
      
      return 2;
  }
  
  /**
   * Execute some actions after finishing provisioning process.
   */
  public void messsagePostProcess() {
      messsagePostProcessDM();
  }
  
  /**
   * Execute some actions after the provisioning confirmation.
   * 
   * In case of DM activation: 
   *  - retrieve SERVER_ID from the SharedPreferences
   *  - launch new Session with this SERVER_ID by DM Client.
   */
  private void messsagePostProcessDM() {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      String serverId = sharedPref.getString("START_SESSION_SERVER_IDS", null);
      if (serverId == null) {
          if (Log.isLoggable(android.util.Log.DEBUG)) {
            Log.dbg(TAG, "ServerId in messsagePostProcessDM() is null");
        }
      } else {  
          // The server id is removed and committed before the service is started, so a repeated
          // call does not start a second session for the same id.
          SharedPreferences.Editor editor = sharedPref.edit();
          editor.remove("START_SESSION_SERVER_IDS");
          editor.commit();          
          if (Log.isLoggable(android.util.Log.DEBUG)) {
              Log.dbg(TAG, "starting DM Client session serverId=" + serverId);
          }
          Intent intent = new Intent("com.motorola.android.dm.service.Launch");
          intent.putExtra("RequestID", System.currentTimeMillis());
          intent.putExtra("Type", 6);
          intent.putExtra("ServerID", serverId );
          context.startService(intent);
      }
  }
  
  
  /**
   * Setting all extra profiles for ignoring for all application, which exceeds maximum
   * number of profiles for provisioning client.
   * Used in silent processes, so all extra profiles are ignored automatically.
   */
  private void setIgnoreExtraProfilesAuto() {
      
      // Silent processing gives no chance to ask the user, so new profiles beyond the
      // per-application maximum are marked to be ignored. This relies on applications being in the
      // same order as the message's applications and being at least as long.
      final Context locContext = getContext();
      Config.init(locContext);
      
      for (int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
          Application application = this.omacpMessage.getApplication(i);
          AppDialogData app = applications.get(i);
          final int maxProfilesNum = Config.getMaxProfilesNum(application.getAppId());
          final int newProfilesCount = (app.addAppProfiles == null) ? 0 : app.addAppProfiles.length;
          final int existingProfilesCount = MessageParser.getExistingProfilesCount(application.getAppId(), locContext); 
          List<String> newProfilesNameForIgnoring = new ArrayList<String>();
          
          // total number of new and existing is greater than possible
          if (newProfilesCount > (maxProfilesNum - existingProfilesCount)) {
              // ignore every new profile exceeding the maximum
              for (int j = 0; j < newProfilesCount; j++) {
                  // Worked example: with a maximum of 5, 3 existing profiles and 4 new ones, 4 > 5
                  // - 3. Here j = 0 and j = 1 give 4 and 5, which fit. j = 2 and j = 3 give 6 and
                  // 7, so the last two names are ignored. If the existing count already reaches
                  // the maximum, every new profile is ignored.
                  if (j + 1 + existingProfilesCount > maxProfilesNum) {
                      newProfilesNameForIgnoring.add(app.addAppProfiles[j]); 
                  }
              }
              
              MessageParser.setExtraProfilesForIgnoringAuto(newProfilesNameForIgnoring, i, omacpMessage, locContext);            
          }

      }
      
  }
  
  /**
   * Executes the last saved step.
   */
  public void executeNextStep() {
      // Used by the handler. Whatever lastState holds when the queued message is handled decides
      // the step, so a setLastState call in between changes which step runs.
      executeNextStep(lastState);
  }
  
  /**
   * Executes next step after current execution of step.
   */
  public void executeNextStep(int state) {

      Log.err(TAG, " == Current Step: " + state);
      // Every case except 0, 1, 30 and 31 records itself in lastState before running. This lets
      // setToCache capture the step in progress and lets executeNextStep() re-enter it later.
      // Those four leave lastState at the previous step. Unknown values are only logged.
      switch (state) {

      case 2:
          // save last executed step, it is very necessary for handling some cases
          lastState = 2;
          stepShowUpdateSoftwareNotice();
          break;

      case 6:
          lastState = 6;
          stepGetPinFromUser();
          break;

      case 7:
          lastState = 7;
          stepPinAuthenticationFailed();
          break;

      case 8:
          lastState = 8;
          stepPinAuthenticationFailed3Times();
          break;

      case 9:
          lastState = 9;
          stepAskToOverwriteProvile();
          break;

      case 10:
          lastState = 10;
          stepOverwriteExistingProfile();
          break;

      case 11:
          lastState = 11;
          stepAskForNewNameForExistingProfile();
          break;

      case 12:
          lastState = 12;
          stepSetNewNameForExistingProfile();
          break;
          
      case 13:
          lastState = 13;
          stepInvalidNameForExistProfile();
          break;

      case 14:
          lastState = 14;
          stepNameExistsForExistingProfile();
          break;

      case 15:
          lastState = 15;
          stepValidateMaxNumNewProfiles();
          break;

      case 16:
          lastState = 16;
          stepMaxNumberNewProfilesReached();
          break;

      case 17:
          lastState = 17;
          showOverwriteProfileDialog();
          break;
          
      case 18:
          lastState = 18;
          stepProfHasBeenOverwrittenForNewUpdates();
          break;
          
      case 19:
          lastState = 19;
          stepConfirmDeletingFromOverwriting();
          break;
          
      case 5:
          lastState = 5;
          stepCheckIfAuthRequired();
          break;      

      case 3:
          lastState = 3;
          stepShowConfirmDeleting();
          break;
          
      case 20:
          lastState = 20;
          stepSaveAllUpdates();
          break;
          
      case 29:
          lastState = 29;
          stepGeneralUpdatesFailed();
          break;

      case 21:
          lastState = 21;
          stepShowFinalResult();
          break;
          
      case 22:
          lastState = 22;
          stepParsingError();
          break;

      case 23:
          lastState = 23;
          stepAfterParsingError();
          break;
          
      case 24:
          lastState = 24;
          stepContentHasBeenChanged();
          break;

      case 25:
          lastState = 25;
          stepAfterContentHasBeenChanged();
          break;
          
      case 26:
          lastState = 26;
          stepPromptRemoveExtraProfiles();
          break;

      case 27:
          lastState = 27;
          stepPrepareRemoveExtraProfiles();
          break;
          
      case 0:
          stepRemoveCurrentMessage();
          break;

      case 1:
          stepPostpond();
          break;
          
      case 28:
          lastState = 28;
          stepSkipNewProfile();
          break;
          
      case 30:
          stepValidateFinalResult();
          break;
          
      case 31:
          stepSystemBusy();
          break;
          
      default:
          Log.err(TAG, "Error! Undefind Step: " + state);
          break;
      }
  }

  /**
   * Show dialog with list of applications names and  
   * number of profiles for each application, which will be added or updated.
   */
  private void stepShowUpdateSoftwareNotice() {
      // In minimum-UI mode the summary dialog is skipped and the flow goes straight to the PIN
      // dialog.
      if (uiFlag == 1) {
          stepGetPinFromUser();
      } else {
        
          StringBuffer msg = new StringBuffer();
          msg.append(mainActivity.getText(R.string.omacp_updates_notification_message1)).append("\n\n");
          for (int i = 0; i < applications.size(); i++) {
              AppDialogData app = applications.get(i);
              // appId also serves as a string resource id for the application's display name.
              msg.append(mainActivity.getText(app.appId)).append(":\n");
              String[] tmpArr = app.addAppProfiles;
              if (tmpArr != null) {
                  for (int j = 0; j < tmpArr.length; j ++) {
                      msg.append("   ").append(mainActivity.getText(R.string.action_add));
                      msg.append(": ").append(tmpArr[j]).append("\n");
                  }
              }
              tmpArr = app.updateAppProfiles;
              if (tmpArr != null) {
                  for (int j = 0; j < tmpArr.length; j ++) {
                      msg.append("   ").append(mainActivity.getText(R.string.action_update));
                      msg.append(": ").append(tmpArr[j]).append("\n");
                  }
              }
          }
          msg.append("\n").append(mainActivity.getText(R.string.omacp_updates_notification_message2)
                                     + "\n");
          showDialog(
                  1,
                  mainActivity.getText(R.string.omacp_updates_notification_title),
                  msg.toString(), R.drawable.icon);
      }
  }
  
  /**
   * Check if authentication needed and choose appropriate case
   * for be executed as next step after.
   */
  private void stepCheckIfAuthRequired() {
      // The PIN step runs right away. Step 9 is posted through the handler instead.
      if (isUserPinReq) {
          executeNextStep(6);
      } else {
          sentEventForNextStep(9);
      }
  }
  
  /**
   * Show dialog with EditText and ask user to enter user's PIN,
   * when authentication required.
   */
  private void stepGetPinFromUser() {
      // Dialog 21 is used in minimum-UI mode and dialog 4 otherwise.
      if (uiFlag == 1) {
          showDialog(
                  21,
                  mainActivity.getText(R.string.omacp_user_pin_entry_min_ui_dialog_title),
                  null, R.drawable.icon);
      } else {
          showDialog(
                  4,
                  mainActivity.getText(R.string.omacp_user_pin_entry_dialog_title),
                  null, R.drawable.icon);
      }
  }
  
  /**
   * Dialog telling the user PIN authentication failed.
   */
  private void stepPinAuthenticationFailed() {
      CharSequence msg = mainActivity.getText(R.string.omacp_user_pin_authentication_failed_message);
      showDialog(
              5,
              mainActivity.getText(R.string.omacp_user_pin_authentication_failed_title),
              msg.toString(), R.drawable.icon);
  }
  
  /**
   * Dialog telling the user PIN has been entered incorrectly too many times.
   */
  private void stepPinAuthenticationFailed3Times() {
      CharSequence msg = mainActivity.getText(R.string.omacp_user_pin_authentication_failed_3times_message);
      showDialog(
              6,
              mainActivity.getText(R.string.omacp_user_pin_authentication_failed_3times_title),
              msg.toString(), R.drawable.icon);
  }
  

  /**
   * Provides logic for validation entered PIN.
   */
  public void validateUserPin(String userPin) {

      // Requires the activity constructor, because mainActivity is used as the context.
      Config.init(mainActivity);

      int maxNumPwdTry = Config.getMaxPasswordRetries();
      
      // check is PIN valid
      if (MessageParser.validateSecurity(getContext(), userPin, byteArrMessage)) {
        
          // A correct PIN in minimum-UI mode hands the message to the minimum-UI service and
          // finishes the activity. Other modes go on to step 9 through the handler.
          if (uiFlag == 1) {
              // start Data Processor Minimum UI Service to proceed silent updates
              startServiceMinUI();
          } else {
              sentEventForNextStep(9);
          }
          
      } else { // otherwise > show appropriate dialogs
          // userPinAttempts starts at 1, so the number of wrong entries allowed equals
          // maxNumPwdTry. Example: with 3, the first two failures show step 7 and raise the count
          // to 2 and then 3. The third failure shows step 8. With a maximum of 1 or less, the
          // first failure goes straight to step 8.
          if (userPinAttempts >= maxNumPwdTry) {
              executeNextStep(8);
          } else {
              // increase number of progressed attempts
              userPinAttempts++;
              executeNextStep(7);
          }
      }
  }

  /**
   * Start DMProvSilentServiceMinUI (Data Process Minimum UI Service), which proceeds message.
   */
  private void startServiceMinUI() {
      // set flag ProcessStarted == true 
      // for prevent ability to open main UI activity before DataProcessService has been finished.
      mainActivity.setDataProcServiceStarted(true);
      ComponentName cn = null;
      Intent intent = new Intent(mainActivity, DMProvSilentServiceMinUI.class);
      // A null result means the service was not started. The general error step then runs, and the
      // activity is not finished.
      cn = mainActivity.startService(intent);
      if (cn == null) {
          Log.err("ERROR_DM_PROV", "From MainProcess: Cannot start DMProvSilentServiceMinUI to proceed WAP push message.");
          executeNextStep(29);
      } else {
          // Here we just finish activity because all necessary variables will be taken
          // from cache and so on.
          mainActivity.finish();      
      }
  }

  /**
   * Start DMProvSilentServiceConfirmedUI (Data Process Confirmed UI Service), which proceeds message.
   */
  private void startServiceConfirmedUI() {
      // set flag ProcessStarted == true 
      // for prevent ability to open main UI activity before DataProcessService has been finished.
      mainActivity.setDataProcServiceStarted(true);
      ComponentName cn = null;
      Intent intent = new Intent(mainActivity, DMProvSilentServiceConfirmedUI.class);
      cn = mainActivity.startService(intent);
      if (cn == null) {
          Log.err("ERROR_DM_PROV", "From MainProcess: Cannot start DMProvSilentServiceConfirmedUI to proceed WAP push message.");
          executeNextStep(29);
      } else {
          // Here we just finish activity because all necessary variables will be taken
          // from cache and so on.
          mainActivity.finish();      
      }
  }
  
  /**
   * Dialog asking the user to confirm deleting the updates.
   */
  private void stepShowConfirmDeleting() {
      CharSequence msg = mainActivity.getText(R.string.omacp_updates_deleted_confirmation_message);
      showDialog(
              3,
              mainActivity.getText(R.string.omacp_updates_deleted_confirmation_title),
              msg.toString(), R.drawable.icon);
  }

  /**
   * Dialog telling the entered profile name is invalid.
   */
  private void stepInvalidNameForExistProfile() {
      CharSequence msg = mainActivity.getText(R.string.omacp_invalid_profile_name_message);
      showDialog(
              9,
              mainActivity.getText(R.string.omacp_invalid_profile_name_title),
              msg.toString(), R.drawable.icon);
  }
  
  /**
   * Dialog telling the new profile name for existing profile is already in use.
   */
  private void stepNameExistsForExistingProfile() {
      String tmpStrMsg = mainActivity.getText(R.string.omacp_new_profile_name_exists_message).toString();
      tmpStrMsg = tmpStrMsg.replace("%1", mainActivity.getNewProfileName());
      showDialog(
              10,
              mainActivity.getText(R.string.omacp_new_profile_name_exists_title),
              tmpStrMsg, R.drawable.icon);      
  }
  
  /**
   * Reset all global counters.
   */
  private void resetGlobalCounters() {
      countApps = 0;
      countProfsAdd = 0;
      countProfsUpd = 0;
      numUpdatedProfsAsNew = 0;
  }
  
  /**
   * Increase counter of updated applications profiles.
   * 
   * @return <code>true</code> if current application has more profiles to update,
   *         otherwise - <code>false</code> .
   */
  private boolean increaseUpdateGlobalCounters() {        
      // Advances only countProfsUpd within the current application and never moves to another
      // application. Example: with 3 update profiles, index 1 becomes 2 and the method returns
      // true; at index 2 it returns false and changes nothing. If countApps is already past the
      // end, all counters are reset and false is returned.
      boolean isLastUpdatedApp = false;
      
      // Here can happen situation when we want to increase counters, but there are no more
      // applications. Provides return false whenever counters have been resetted. 
      if (countApps >= applications.size()) {
          resetGlobalCounters();
          return isLastUpdatedApp;
      }
       
      AppDialogData app = applications.get(countApps);
      if (app.updateAppProfiles != null && countProfsUpd < app.updateAppProfiles.length - 1) {
          countProfsUpd++;
          if (countApps >= applications.size()) {
              resetGlobalCounters();
              return isLastUpdatedApp;
          }
          isLastUpdatedApp = true;
      }
      
      return isLastUpdatedApp;
  }
  
  /**
   * Increase counter of added applications profiles and all related counters.
   * 
   * @return <code>true</code> if exist more applications with added profiles
   *         otherwise - <code>false</code> .
   */
  private boolean increaseAddGlobalCounters() {        
      // Advances within the current application's add profiles. Otherwise it moves to the next
      // application, clears countProfsAdd, countProfsUpd and numUpdatedProfsAsNew and drops the
      // loaded profile list; countProfsAdd is then 0, and the caller goes on with step 9 of that
      // application. Example: with 2 add profiles, index 0 becomes 1 and the method returns true.
      // At index 1, countApps is incremented, and the method returns true if another application
      // exists. Otherwise all counters are reset and it returns false.
      boolean isLastAddedApp = false;
      
      // Here can happen situation when we want to increase counters, but there are no more
      // applications. Provides return false whenever counters have been resetted. 
      if (countApps >= applications.size()) {
          resetGlobalCounters();
          return isLastAddedApp;
      }
      
      AppDialogData app = applications.get(countApps);
      if (app.addAppProfiles != null && countProfsAdd < app.addAppProfiles.length - 1) {
          countProfsAdd++;
          numUpdatedProfsAsNew++;
      } else {
          // move to the next application
          countApps++;
          countProfsAdd = 0;
          countProfsUpd = 0;
          numUpdatedProfsAsNew = 0;
          existingProfiles = null;
      }
      
      if (countApps >= applications.size()) {
          resetGlobalCounters();
          return isLastAddedApp;
      }
      isLastAddedApp = true;
      return isLastAddedApp;
  }
  
  /**
   * Show dialog for ask user for overwriting profile with specific profile name.
   */
  private void stepAskToOverwriteProvile() {
      // if confirmed UI is used, we start the confirmed UI Service and exit 
      // because flow will be continue in special Service.
      if (uiFlag == 2) {
          // The confirmed-UI mode hands the rest of the message to DMProvSilentServiceConfirmedUI,
          // whatever the counters hold.
          startServiceConfirmedUI();
          return;
      }
      
      // too many profiles for the current application - ask user to remove extra ones
      if (!validateNumProfilesExceedMaximum()) {
          executeNextStep(26);
          return;
      }
      
      // All applications have been handled, so the counters are reset and the updates are saved.
      if (countApps >= applications.size()) {
          resetGlobalCounters();
          executeNextStep(20);
          return;
      } 

      // The current application has no update profiles left, so the flow continues with adding its
      // new profiles in step 15.
      if (applications.get(countApps).updateAppProfiles == null
              || countProfsUpd >= applications.get(countApps).updateAppProfiles.length) {
          executeNextStep(15);
          return;
      }
     
      AppDialogData app = applications.get(countApps);
      // numUpdatedProfsAsNew tells the parser how many profiles of this application have already
      // been counted as new.
      boolean profCanBeAdded = MessageParser.checkIfNewProfileCanBeAdded(
              app.appId, numUpdatedProfsAsNew, mainActivity);
                      
      // if exists free places for new profile show simple dialog for overwrite
      if (profCanBeAdded) {
          String tmpSApp = mainActivity.getText(app.appId).toString();
          String profsUpd = app.updateAppProfiles[countProfsUpd];
          String tmpStrMsg = mainActivity.getText(
                  R.string.omacp_application_profile_overwrite_message).toString().
                  replace("%1", profsUpd).replaceAll("%2", tmpSApp);
          CharSequence tmpChrSTitle = 
              mainActivity.getText(R.string.omacp_application_profile_overwrite_title).toString();
          showDialog(7,
                      tmpChrSTitle, tmpStrMsg, R.drawable.icon);

      // otherwise tell the user the profiles will be overwritten
      } else {
          // The counters below move on as soon as the dialog is shown, without waiting for an
          // answer. With no add profiles the flow goes to the next application. Otherwise
          // countProfsUpd is set to the length, so the next visit to step 9 goes to step 15.
          String tmpStr = mainActivity.getText(R.string.
                  omacp_application_profile_will_be_overwritten_message).toString();
          tmpStr = tmpStr.replaceAll("%1", mainActivity.getText(app.appId).toString());
          showDialog(
                  15,
                  mainActivity.getText(R.string.omacp_application_profile_will_be_overwritten_title),
                  tmpStr, R.drawable.icon);
          
          // no new profiles for this application, so we skip it from consideration.
          if (applications.get(countApps).addAppProfiles == null) {
              countApps++;
              countProfsUpd = 0;
              countProfsAdd = 0;
              numUpdatedProfsAsNew = 0;
          } else { 
              // jump to the end of the update profiles of current application
              countProfsUpd = applications.get(countApps).updateAppProfiles.length;
          }
      }
  }
  
  /**
   * Validate total number of profiles of current application with maximum.
   * 
   * @return <code>true</code> if total number of profiles is not exceeding maximum,
   *         otherwise - <code>false</code>.
   */
  private boolean validateNumProfilesExceedMaximum() {
      // A true result means the application is within its maximum, despite the method name.
      // Example: a maximum of 3 with 4 profiles in the message gives false. If countApps is past
      // the end, or the application is not in the message, the result is true.
      boolean bRet = true;
      
      if (countApps < applications.size()) {
          AppDialogData app = applications.get(countApps);
          
          Config.init(mainActivity);
          int maxProfiles = Config.getMaxProfilesNum(app.appId);
          
          for (int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
              Application application = omacpMessage.getApplication(i);
              if (application.getAppId() == app.appId) {
                  if (maxProfiles < application.getProfilesCount()) {
                      bRet = false;
                  }
                  return bRet;
              }
          }

          Log.err(TAG, "Error! Cannot find application by Application ID.");
      }
      
      return bRet;
  }
  
  /**
   * Check if there are still profiles for updates.
   */
  private void checkForOverwriteProfiles() {
      // check if there are still profiles for updates.
      if (increaseUpdateGlobalCounters()) {
          executeNextStep(9);
      } else {
          executeNextStep(15);              
      }
  }
  
  
  /**
   * Continue with the next profile after the user agreed to overwrite the existing one.
   */
  private void stepOverwriteExistingProfile() {
      checkForOverwriteProfiles();      
  }

  /**
   * Add new applications profiles as new until maximum number of profiles will be reached.
   */
  private void stepValidateMaxNumNewProfiles() {
      // reset profiles index values
      mainActivity.setSelectedProfileIndex(0);
      
      AppDialogData app = applications.get(countApps);
      // An application without new profiles is skipped. Step 9 then either handles the next
      // application or, once past the end, saves.
      if (app.addAppProfiles == null) {
          countApps++;
          countProfsUpd = 0;
          countProfsAdd = 0;
          numUpdatedProfsAsNew = 0;
          executeNextStep(9);
          return;
      }
      
      
      // We are trying to understand is it possible to add current profile in list 
      // of existing profiles as new or no.
      boolean profCanBeAdded = MessageParser.checkIfNewProfileCanBeAdded(
              app.appId, numUpdatedProfsAsNew, mainActivity);
      
      if (profCanBeAdded) {
          
          // Counters of add profiles will be increase when new profiles exist
          if (increaseAddGlobalCounters()) {
              sentEventForNextStep(countProfsAdd == 0 ? 9 : 15);
              return;
          } 
          
          // there are NO still profiles for add, so go to the end.
          executeNextStep(20);
          return;
      } 

      // we can't add one new profile
      executeNextStep(16);       
  }
  
  /**
   * Profile will be updated as new.
   * Step for case when user select profile for replacing and choose replacing.
   */
  private void stepProfHasBeenOverwrittenForNewUpdates() {
      int selectedProfileIndex = mainActivity.getSelectedProfileIndex();
      // The index comes from the activity's profile selection. It must be within existingProfiles,
      // which was filled by showOverwriteProfileDialog.
      String profileNameToBeReplaced = existingProfiles.get(selectedProfileIndex);
      
      AppDialogData app = applications.get(countApps);
      String newProfileName =
          app.addAppProfiles[countProfsAdd];
      MessageParser.setExistingProfileForReplacingWithNew(
              app.appId, profileNameToBeReplaced, newProfileName, omacpMessage, mainActivity);
      // Removing the chosen name keeps it from being offered again for a later new profile of the
      // same application.
      existingProfiles.remove(selectedProfileIndex);
      numUpdatedProfsAsNew++;
      
      // Counters of add profiles will be increase when new profiles exist
      if (increaseAddGlobalCounters()) {
          executeNextStep(countProfsAdd == 0 ? 9 : 15);
          return;
      } 
      
      // there are NO still profiles for add, so go to the end.
      executeNextStep(20);
  } 

  /**
   * Step for set skipping current profile.
   */
  private void stepSkipNewProfile() {
      AppDialogData app = applications.get(countApps);
      String profileNameForSkipping = app.addAppProfiles[countProfsAdd];
      MessageParser.setProfileForSkipping(
              app.appId, profileNameForSkipping, omacpMessage, mainActivity);
      
      // Counters of add profiles will be increase when new profiles exist
      if (increaseAddGlobalCounters()) {
          executeNextStep(countProfsAdd == 0 ? 9 : 15);
          return;
      } 
      
      // there are NO still profiles for add, so go to the end.
      executeNextStep(20);
  }
  
  /**
   * Show warning dialog about overwriting existing profile.
   */
  private void stepMaxNumberNewProfilesReached() {
      AppDialogData app = applications.get(countApps);
      CharSequence tmpChrSApp = mainActivity.getText(app.appId);
      String newProfileName = app.addAppProfiles[countProfsAdd];
      String strMsg = mainActivity.getText(
              R.string.omacp_application_profile_update_warning_message).toString();
      strMsg = strMsg.replaceAll("%1", tmpChrSApp.toString()).replace("%2", newProfileName);
      showDialog(
              14,
              mainActivity.getText(R.string.omacp_application_profile_update_warning_title),
              strMsg, R.drawable.icon);      
  }

  /**
   * Show Dialog with list of profiles for the application and ask user to select
   * profile for overwriting.
   */
  private void showOverwriteProfileDialog() {
      AppDialogData app = applications.get(countApps);
      // The list is loaded once for each application and then reused. Names removed in
      // stepProfHasBeenOverwrittenForNewUpdates therefore stay removed when the dialog is shown
      // again for the same application.
      if (existingProfiles == null) {
          existingProfiles = MessageParser.getProfilesForApplication(
                  app.appId, omacpMessage, mainActivity);
      }
      // This local array shadows the field of the same name. It is only the CharSequence copy
      // passed to the dialog.
      CharSequence[] existingProfiles = new CharSequence[this.existingProfiles.size()];
      this.existingProfiles.toArray(existingProfiles);
      
      String appName = mainActivity.getText(app.appId).toString();
      String strTitle = mainActivity.getText(R.string.
                  omacp_application_select_profile_for_overwriting_title).toString().
              replaceAll("%1", appName);
      
      // show Create Dialog with list of applications profiles
      mainActivity.showOverwriteProfileDialog(R.drawable.icon, strTitle, existingProfiles);
  }

  
  /**
   * Step for setting new profile name for existing profile.
   */
  private void stepSetNewNameForExistingProfile() {
      if (!validateNewName(mainActivity.getNewProfileName())) {
          executeNextStep(13);
          return;
      }

      AppDialogData app = applications.get(countApps);
      String oldProfileName = app.updateAppProfiles[countProfsUpd];
      // The application index countApps is passed here, not an application id. A false result
      // means the new name is already in use, which leads to step 14.
      boolean profCanBeAdded = MessageParser.setNewNameForExistingProfile(
             countApps,  oldProfileName, omacpMessage, mainActivity);
      if (profCanBeAdded) {
          numUpdatedProfsAsNew++;
      } else {
          executeNextStep(14);
          return;
      }
      checkForOverwriteProfiles();      
  }
  
  /**
   * Show dialog with EditText, in which user enter new name of profile.
   */
  private void stepAskForNewNameForExistingProfile() {
      showDialog(
              8,
              mainActivity.getText(R.string.omacp_new_name_for_existing_profile_title),
              null, R.drawable.icon);
  }
  
  
  /**
   * Dialog asking the user to confirm deleting the updates (from overwriting flow).
   */
  private void stepConfirmDeletingFromOverwriting() {
      CharSequence msg = mainActivity.getText(R.string.omacp_updates_deleted_confirmation_message);
      showDialog(
              16,
              mainActivity.getText(R.string.omacp_updates_deleted_confirmation_title),
              msg.toString(), R.drawable.icon);
  }
  
  /**
   * Dialog telling a general update error occurred.
   */
  private void stepGeneralUpdatesFailed() {
      CharSequence msg = mainActivity.getText(R.string.omacp_general_update_error_message);
      showDialog(
              2,
              mainActivity.getText(R.string.omacp_general_update_error_title),
              msg.toString(), R.drawable.icon);
  }
  
  /**
   * Start DMProvDataProcessService (Data Process Service), which proceeds message.
   */
  private void stepSaveAllUpdates() {
      // set flag ProcessStarted == true 
      // for prevent ability to open main UI activity before DataProcessService has been finished.
      mainActivity.setDataProcServiceStarted(true);
      // save current state so the service can take it from the cache
      saveStateToCache();

      // The state must already be in the cache file here, because the activity finishes right
      // after a successful start and the service reads its data from the cache.
      ComponentName cn = null;
      Intent intent = new Intent(mainActivity, DMProvDataProcessService.class);
      cn = mainActivity.startService(intent);
      // startService returns null when the service cannot be found. The activity then stays open
      // and shows the general error dialog.
      if (cn == null) {
          Log.err("ERROR_DM_PROV", "From MainProcess: Cannot start DMProvDataProcessService to proceed WAP push message.");
          executeNextStep(29);
      } else {
          // Here we just finish activity because all necessary variables will be taken
          // from cache and so on.
          mainActivity.finish();      
      }
  }
  
  /**
   * Show final result of processing.
   */
  private void stepShowFinalResult() {
      if (uiFlag == 1) {
          // without UI            
          getFinalResultMsgForMinUI();
          
          // Set true and call proccedNextMessage() to proceed remaining definitions, if they exist
          mainActivity.setMsgProcCompleted(true);
          mainActivity.proccedNextMessage(); 
      
      } else {
        
          int title = R.string.omacp_application_update_complete_title;
          // The result text is built before resetAllResources runs, so that the reset cannot
          // affect what is shown.
          String strMsg = getFinalResultMsg(false);
            
          // Reset all resources after successful or failed processing
          mainActivity.resetAllResources();
          
          mainActivity.setMsgProcCompleted(true);
          showDialog(13, 
                     mainActivity.getText(title), strMsg, R.drawable.icon);
      }                 
          
  }
  
  /**
   * @return <code>true</code> if result contains changes and no errors.
   */
  private boolean getFinalResultMsgForMinUI() {
      boolean containUpdates = false;
      boolean containErr = false;
      final Context locContext = getContext();
      
      // This replaces applications with the result data from the parser. Any step that indexes
      // applications afterwards sees results, not the original dialog data.
      applications = MessageParser.getUpdatingResult(omacpMessage, locContext);
      
      for (int i = 0; i < applications.size(); i++) {
          
          // SET UPDATES PROFILES REASULT 
          AppDialogData app = applications.get(i);
          
          String[] tmpArr = app.addAppProfiles;
          if (tmpArr != null) containUpdates = true;                                         
          tmpArr = app.updateAppProfiles;
          if (tmpArr != null) containUpdates = true;                
          tmpArr = app.failedProfiles;
          if (tmpArr != null) containErr = true; 
          tmpArr = app.skippedAppProfiles;
          if (tmpArr != null) containErr = true; 

      }
      
      // True only if at least one application added or updated profiles and none reported failed
      // or skipped ones. An empty result list gives false.
      return (containUpdates && !containErr);
  }
  
  /**
   * Get final result of message processing.
   * 
   * @param isModeSilent - this flag indicate WHO call this method;
   *                       in case <code>true</code> - it is silent processing.
   * @return message contains final result.
   */
  private String getFinalResultMsg(boolean isModeSilent) {
      StringBuffer msg = new StringBuffer();
      Context locContext = getContext();
      // applications is replaced with the result data here as well. updateSuccess starts as true
      // on every call and is cleared only by failed profiles. Skipped or ignored profiles leave it
      // true.
      applications = MessageParser.getUpdatingResult(omacpMessage, locContext);
      updateSuccess = true;
      
      for (int i = 0; i < applications.size(); i++) {

          // SET UPDATES PROFILES REASULT 
          AppDialogData app = applications.get(i);
          // Each application yields one block: the application name followed by ":", one indented
          // line per added, updated, replaced, failed and skipped profile, then a blank line.
          msg.append(locContext.getText(app.appId)).append(":\n");

          String[] tmpArr = app.addAppProfiles;
          if (tmpArr != null) {
              for (int j = 0; j < tmpArr.length; j ++) {
                  String tmpStr = locContext.getText(
                          R.string.omacp_application_update_complete_message_added).toString();
                  msg.append("   ").append(tmpStr.replace("%1", tmpArr[j])).append("\n");
              }
          }
          tmpArr = app.updateAppProfiles;
          if (tmpArr != null) {
              for (int j = 0; j < tmpArr.length; j ++) {
                  String tmpStr = locContext.getText(
                          R.string.omacp_application_update_complete_message_updated).toString();
                  msg.append("   ").append(tmpStr.replace("%1", tmpArr[j])).append("\n");
              }
          }
          tmpArr = app.replacedAppProfiles;
          if (tmpArr != null) {
              for (int j = 0; j < tmpArr.length; j ++) {
                  String tmpStr = locContext.getText(
                          R.string.omacp_application_update_complete_message_replaced).toString();
                  msg.append("   ").append(tmpStr.replace("%1", tmpArr[j])).append("\n");
              }
          }
          tmpArr = app.failedProfiles;
          if (tmpArr != null) {
              updateSuccess = false;
              for (int j = 0; j < tmpArr.length; j ++) {
                  String tmpStr = locContext.getText(
                          R.string.omacp_application_update_complete_message_failed).toString();
                  msg.append("   ").append(tmpStr.replace("%1", tmpArr[j])).append("\n");
              }
          }
          tmpArr = app.skippedAppProfiles;
          if (tmpArr != null) {
              // different messages for ignored profiles
              // (silent mode) and other skipping profiles.
              int messageId = isModeSilent 
                                      ? R.string.omacp_application_update_complete_message_ignored
                                      : R.string.omacp_application_update_complete_message_skipped;
              for (int j = 0; j < tmpArr.length; j ++) {
                  String tmpStr = locContext.getText(messageId).toString();
                  msg.append("   ").append(tmpStr.replace("%1", tmpArr[j])).append("\n");
              }
          }
          
          msg.append("\n");
 
      }
      return msg.toString();
  }
  
  /**
   * Show dialog telling the amount of profiles for the application
   * is greater than maximum number.
   */
  private void stepPromptRemoveExtraProfiles() {
      AppDialogData app = applications.get(countApps);
      CharSequence tmpChrSApp = mainActivity.getText(app.appId);
      String strMsg = mainActivity.getText(R.string.omacp_ask_remove_extra_profiles_message).toString();
      strMsg = strMsg.replaceAll("%1", tmpChrSApp.toString());
      showDialog(
              19,
              mainActivity.getText(R.string.omacp_ask_remove_extra_profiles_title),
              strMsg, R.drawable.icon);      
  }

  
  /**
   * Step which prepares all necessary data for future ListCheckBoxDialog 
   * and then - call method for show this dialog.
   */
  private void stepPrepareRemoveExtraProfiles() {
      
      // If no worker exists for the application, or the application is not in the message, the
      // dialog is still shown with empty lists.
      CharSequence[] arrProfNames = new CharSequence[0];
      boolean[] arrProfStatus = new boolean[0];
      
      AppDialogData app = applications.get(countApps);
      Config.init(mainActivity);
      final int maxProfiles = Config.getMaxProfilesNum(app.appId);
      
      final GenericImpl dataWorker = 
          ConfSourceFactory.getAppWorker(app.appId, mainActivity);
      if (dataWorker != null) {
          final String profileNameAttribute =  dataWorker.getProfileNameAttribute();
              
          for (int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
              Application application = omacpMessage.getApplication(i);
              if (application.getAppId() == app.appId) {
                  // 1. get number of profiles
                  int profCount = application.getProfilesCount();
                  arrProfNames = new CharSequence[profCount];
                  arrProfStatus = new boolean[profCount];
                  
                  for (int j = 0, count = 0; j < profCount; j++) {
                      // 2. get every profile and it's name
                      Profile profile = application.getProfile(j); 
                      // The first maxProfiles profiles are pre-checked to be kept. Example: with a
                      // maximum of 2 and 4 profiles, the flags are true, true, false, false.
                      arrProfNames[j] = profile.getAttribute(profileNameAttribute);
                      // set possible profiles in appropriate cells
                      arrProfStatus[j] = ++count <= maxProfiles ? true : false; 
                  }
                  
                  // application found
                  break;
              }
          }
      }
      
      // Create ListCheckBoxDialog and show it
      mainActivity.showRemoveExtraProfilesDialog(R.drawable.icon, 
                                                  R.string.omacp_extra_profiles_list_title,
                                                  arrProfNames, 
                                                  arrProfStatus, 
                                                  maxProfiles);
      
  }
  
  /**
   * Remove all profiles (which have been unchecked by user) for current application. 
   * @param arrExtraProfilesStatus - status of every profile. 
   *                  If flag is true - save profile, otherwise - remove.
   */
  public void removeExtraProfiles(boolean[] arrExtraProfilesStatus) {
      AppDialogData app = applications.get(countApps);
      
      // 1. Find necessary application and remove all extra profiles
      for (int i = 0; i < omacpMessage.getApplicationsCount(); i++) {

          Application application = this.omacpMessage.getApplication(i);

          if (application.getAppId() != app.appId) {
              // skip to find necessary application
              continue;
          }

          // Profiles are removed from the highest index down, so removing one never shifts the
          // indices of profiles still to be checked. The status array is read by the original
          // profile order, as built in stepPrepareRemoveExtraProfiles, and must hold at least
          // getProfilesCount() entries.
          for (int j = application.getProfilesCount() - 1; j >= 0; j--) {
              if (arrExtraProfilesStatus[j] == false) {
                  // remove profile
                  omacpMessage.getApplication(i).removeProfile(j);                             
              }
          }
          
          // 2. create appropriate AppDialogData and replace appropriate field for current App. 
          AppDialogData appDialogData = 
              MessageParser.getAppDialogDataForApplication(application, mainActivity);
          omacpMessage.replaceAppDialogData(i, appDialogData);
          // 3. Save current state to the cache. 
          saveStateToCache();
          Cache cache = getCache();
          setFromCache(cache);
          break;
      }
  }
  
  /**
   * Dialog telling the settings cannot be received.
   */
  private void stepParsingError() {
      CharSequence msg = mainActivity.getText(R.string.omacp_parsing_error_message);
      showDialog(
              17,
              mainActivity.getText(R.string.omacp_parsing_error_title),
              msg.toString(), R.drawable.icon);
  }
  
  /**
   * Information dialog telling the message contents have been changed.
   */
  private void stepContentHasBeenChanged() {
      AppDialogData data = applications.get(countApps);
      CharSequence text = mainActivity.getText(data.appId);
      String s = mainActivity.getText(R.string.omacp_invalid_content_changed_message).toString();
      s = s.replaceAll("%1", text.toString());
      showDialog(
              18,
              mainActivity.getText(R.string.omacp_invalid_content_changed_title),
              s, R.drawable.icon);
  }
  
  /**
   * Remove appropriate message and go to the next message 
   * after parsing error. 
   */
  private void stepAfterParsingError() {
      // Remove message, because there is no way to parse (understand) this message
      if (currentMessageName != null) {
          // Without a message name, the message at the top of the queue is removed instead.
          MessageRetriver.removeMessage(mainActivity, currentMessageName);
      } else {
          // Just remove top message in the queue.
          MessageRetriver.removeTopMessage(mainActivity);
      }

      // proceed remaining definitions, if they exist
      mainActivity.proccedNextMessage();
  }

  
  /**
   * Remove cache and continue process after content has been changed.
   */
  private void stepAfterContentHasBeenChanged() {
      // call runProcess method from parent activity
      // which checks is any message exist and run new process. 
      mainActivity.clearCache();
      mainActivity.runProcess();
  }
  
  /**
   * Reset resources and go to the next message.
   */
  private void stepRemoveCurrentMessage() {
      // Reset all resources after successful or failed processing
      mainActivity.resetAllResources();
      // call runProcess method from parent activity
      // which checks is any message exist and run new process. 
      mainActivity.runProcess();
  }

  /**
   * Postpond current work.
   */
  private void stepPostpond() {
      // tell parent activity to finish work
      mainActivity.finishMe();
  }
  
  /**
   * Provides showing of appropriate dialog. Method takes all necessary parameters,
   * and then call equivalent method from parent activity for showing dialog.
   */
  private void showDialog(int dialogId, CharSequence title, String message, int iconId) {
      
      // Only the dialog id is passed to createUIDialog, so icon, title and message must be stored
      // on the activity first.
      mainActivity.setIcon(iconId);
      mainActivity.setTitle(title);
      mainActivity.setMessage(message);
      mainActivity.createUIDialog(dialogId);
  }
  
  /**
   * Validate given name for existing profile for some specific application.
   * 
   * @return <code>true</code> if new Name is Valid, otherwise - <code>false</code>.
   */
  private boolean validateNewName(String profileName) {
      // empty OR consists only from spaces
      if (profileName == null || profileName.trim().length() == 0) {
          // Null, empty and whitespace-only names are rejected; any other name is accepted here.
          return false;
      }
      
      return true;
  }

  //============================================================================//
  // CACHE USAGE ASPECTS                                                        //
  //============================================================================//

  /**
   * Save current variables from MainProcess to the cache file.
   * Runs in a different thread started by saveStateToCache().
   */
  private void saveStateToCacheInNewThread() {
      FileOutputStream os=null;
      ObjectOutputStream oos=null;
      Context context = getContext();
      try {
          Cache cache = setToCache();
          // One fixed file in the app-private "cache" directory. Every save overwrites the
          // previous state.
          String cacheDirName = context.getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
          String cacheFile = cacheDirName + File.separator + "cacheFile";
          os = new FileOutputStream(cacheFile);
          oos = new ObjectOutputStream(os);
          oos.writeObject(cache);
          oos.flush();
      } catch (Exception ex) {
          Log.err(TAG, "Error during saving state into the cache.", ex);
      } finally {
          // The object stream is closed first, and it also flushes into the file stream. Closing
          // the file stream again afterwards has no further effect.
          if (oos != null) {
              try{
                  oos.close();
              } catch (Exception ex) {
                  //ignored
              }
          }
          if (os != null) {
              try{
                  os.close();
              }catch (Exception ex) {
                  //ignored
              }
          }
      }
  }
  
  /**
   * This class used for save data into cache in different thread.
   */
  class SaveStateToCacheRunnable implements Runnable {
      
      private volatile boolean saveStateToCacheSemaphore = false;
      
      public SaveStateToCacheRunnable() {
          
      }
      
      @Override
      public void run() {
          saveStateToCacheInNewThread();
          // The flag is set only after saveStateToCacheInNewThread has returned. Because that
          // method catches and logs every Exception, a failed save still sets the flag and
          // releases the waiting caller.
          saveStateToCacheSemaphore = true;
      }
      
      public boolean getSemaphore() {
          return saveStateToCacheSemaphore;
      }
      
      public void resetSemaphore() {
          saveStateToCacheSemaphore =  false;
      }
  }

  /**
   * Run the external thread and save state to cache.
   * This method creates the new thread for saving state and waits until it has finished.
   */
  public void saveStateToCache() {
      // Blocks the calling thread until the save attempt has returned, busy-waiting with
      // Thread.yield() rather than sleeping. Callers depend on this: stepSaveAllUpdates and
      // removeExtraProfiles go on to start a service, finish the activity or read the file back,
      // and each of those needs the cache file already written.
      SaveStateToCacheRunnable r = new SaveStateToCacheRunnable();
      Thread t = new Thread(r);
      // start saving state
      t.start();
      // wait until saving state has been finished
      while (!r.getSemaphore()) {
          // relinquish control to other threads
          Thread.yield();
      }
      // reset semaphore
      r.resetSemaphore();
      // complete external thread and relese resources.
      if (t != null && t.isAlive()) {
          t.interrupt();
      }
  }
  
  /**
   * Put all current data into the Cache instance.
   *  
   * @return Cache object, which stores all variables from current state.
   */
  public Cache setToCache() {
      
      Cache cache = new Cache();
      
      cache.currentMessageName = this.currentMessageName;
      cache.lastState = this.lastState;
      cache.userPinAttempts = this.userPinAttempts;
      cache.countApps = this.countApps;
      cache.countProfsAdd = this.countProfsAdd;
      cache.countProfsUpd = this.countProfsUpd;
      cache.existingProfiles = this.existingProfiles;
      cache.numUpdatedProfsAsNew = this.numUpdatedProfsAsNew;

      // refresh UI flag from the configuration
      initUIFlag();            
      // The cached uiFlag is written only. setFromCache does not read it back and takes the flag
      // from the configuration again.
      cache.uiFlag = this.uiFlag;
      cache.isUserPinReq = this.isUserPinReq;
      // Save to cache content of message (as String)
      cache.contentAsString = contentAsString;

      // Save to cache omacpMessage               
      cache.omacpMessage = this.omacpMessage;
      
      return cache;
  }
  
  /**
   * Save data from Cache instance to variables of current instance of class
   * MainProcess.
   * 
   * @param c - object of Cache class which store all necessary data
   */
  public void setFromCache(Cache c) {
      final Context locContext = getContext();
      
      // 1 - Set current message name to get the same message from parent activity
      this.currentMessageName = c.currentMessageName;
      
      // 2 - Set last state to continue from it
      this.lastState = c.lastState;
      this.userPinAttempts = c.userPinAttempts;
      this.countApps = c.countApps;
      this.countProfsAdd = c.countProfsAdd;
      this.countProfsUpd = c.countProfsUpd;
      // Set omacpMessage for getting applications and profiles names
      this.omacpMessage = c.omacpMessage;
      this.existingProfiles = c.existingProfiles;
      this.numUpdatedProfsAsNew = c.numUpdatedProfsAsNew;

      // uiFlag is always reloaded from the configuration rather than restored from the cache.
      this.initUIFlag();            
      this.isUserPinReq = c.isUserPinReq;
      
      // set contentAsString value (necessary for validation purposes)
      if (c.contentAsString == null && this.omacpMessage != null) {
          // get it through MessageParser logis
          this.contentAsString = MessageParser.getContentAsString(this.omacpMessage, locContext);
      } else {
          // get it directly from cache
          this.contentAsString = c.contentAsString;
      }
    
      // get all applications from the OmacpMessage
      if (c.omacpMessage != null) {
          this.applications = c.omacpMessage.getAppDialogData();
      }
  }
  
  
  /**
   * Read all variables stored in the cache.
   * 
   * @return a Cache object, which contains all necessary variables of this class 
   *         which have been saved into the cache before.
   */
  public Cache getCache() {
      Cache cache = new Cache();
      FileInputStream is=null;
      Context context = getContext();
      
      String cacheDirName = context.getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
      String cacheFileName = cacheDirName + File.separator + "cacheFile";
      File cacheFile = new File(cacheFileName);
      // A missing file or a read failure yields a fresh Cache. Callers cannot tell an empty cache
      // from a failed read.
      if (cacheFile.exists()) {
          ObjectInputStream ois = null;
          try {
              is = new FileInputStream(cacheFileName);
              ois = new ObjectInputStream(is);
              cache = (Cache)ois.readObject();
          } catch (Exception ex) {
              Log.err(TAG, "Error during reading cache", ex);
          } finally {
              if (ois != null) {
                  try{
                      ois.close();
                  } catch (Exception ex) {
                      //ignored
                  }
              }
              if (is != null) {
                  try{
                      is.close();
                  }catch (Exception ex) {
                      //ignored
                  }
              }
          }
      }
      
      return cache;
  }
  
  
  //============================================================================//
  // SETTERS AND GETTERS ASPECTS                                                //
  //============================================================================//

  /**
   * Set variables which came from WBXML message:
   * - <code>byte[] byteArrMessage</code> - byte array which represents WBXML - message.
   * Necessary for future parsing and get applications names.
   * - <code>OmacpMessage omacpMessage</code> - bean object which stores all data from same
   * message.
   * - <code>boolean isUserPinReq</code> - is user needed to enter PIN-code.
   * 
   * @return <code>true</code> - if the message has been set successfully, 
   *         otherwise - <code>false</code>. 
   */
  public boolean setMessage() {
      // There are three paths. With no message name, the next queued message is fetched. With a
      // name but missing data, as after a restore, the message is re-read by name and parsed
      // again. When everything is present, only the raw bytes are reloaded if they are missing.
      final Context context = getContext();
      // get message if we are at the beginning of a process 
      if (currentMessageName == null) {
          Map<String, byte[]> messages = MessageRetriver.getNextMessage(context);
          // An empty queue returns true without setting anything. validateAll then fails on the
          // null message name.
          if (messages.size() > 0) {
              Set<String> messageNames = messages.keySet();
              Iterator<String> iter = messageNames.iterator();
              if (iter.hasNext()) {
                  // Only the first entry of the returned map is used.
                  currentMessageName = iter.next();
                  
                  byteArrMessage = messages.get(currentMessageName);
                  if (byteArrMessage == null) {
                      Log.err(TAG, "Byte array with message is null");
                      return false;
                  }
                  // store current message in this object
                  omacpMessage = MessageParser.
                                      getApplicationsAndProfilesNames(byteArrMessage, context);
              }
              // message could not be parsed
              if (omacpMessage == null) {
                  return false;
              }
              applications = omacpMessage.getAppDialogData();
          }                      
      } else {
          // name of the message already exist so we can take it
          if (applications == null || omacpMessage == null) {
            byteArrMessage = MessageRetriver.getMessage(context, currentMessageName);
            if (byteArrMessage == null) {
                Log.err(TAG, "Cannot read message");
                return false;
            }
            omacpMessage = MessageParser.
                                getApplicationsAndProfilesNames(byteArrMessage, context);
            if (omacpMessage == null) {
                return false;
            }
            // sync applications array with one received from Message object
            applications = omacpMessage.getAppDialogData();
          } else {
              // We already have everything, no need to rebuild
              if (byteArrMessage == null) {
                  byteArrMessage = MessageRetriver.getMessage(context, currentMessageName);
                  if (byteArrMessage == null) {
                      return false;
                  }
              } 
          }
      }
      
      // Recomputed from the raw bytes on every call, so a value restored from the cache is
      // overwritten.
      isUserPinReq = MessageParser.isUserPinRequired(byteArrMessage);      
      return true;
  }
     
  
  /**
   * Set variables for SIM-message:
   * - <code>byte[] byteArrMessage</code> - byte array which represents WBXML - message.
   * Necessary for future parsing and get applications names.
   * - <code>OmacpMessage omacpMessage</code> - bean object which stores all data from same
   * message.
   * - <code>boolean isUserPinReq</code> - is user needed to enter PIN-code.
   * Automaticly set to <code>false</code>.
   * 
   * @return <code>true</code> - if the message has been set successfully, 
   *         otherwise - <code>false</code>. 
   */
  public boolean setSIMMessage() {
      // Returns true even when the queue is empty; validateAll reports the missing name
      // afterwards. SIM messages never require a user PIN.
      final Context locContext = getContext();

      Map<String, byte[]> messages = MessageRetriver.getNextMessage(locContext);
      if (messages.size() > 0) {
          Set<String> messageNames = messages.keySet();
          Iterator<String> iter = messageNames.iterator();
          if (iter.hasNext()) {
              this.currentMessageName = iter.next();
              
              this.byteArrMessage = messages.get(currentMessageName);
              if (this.byteArrMessage == null) return false;
              this.omacpMessage = MessageParser.getApplicationsAndProfilesNames(byteArrMessage, locContext);
              if (this.omacpMessage == null) return false;
              this.applications = this.omacpMessage.getAppDialogData();
          }
      }
      
      this.isUserPinReq = false;
      return true;
  }
  
  /**
   * Validate if all necessary variables have been set before.
   * 
   * @return <code>true</code> - if all variables have initialised
   *         correctly, otherwise <code>false</code>
   */
  public boolean validateAll() {
      // Checks are made in this order, and only the first missing value is logged.
      boolean bRet = false;

      if (currentMessageName == null) {
          Log.err(TAG, "Validation failed. Name of message is null.");
      } else if (applications == null) {
          Log.err(TAG, "Validation failed. List of applications is null.");
      } else if (omacpMessage == null) {
          Log.err(TAG, "Validation failed. OMACP Message is null.");
      } else if (byteArrMessage == null) {
          Log.err(TAG, "Validation failed. Message (byte array) is null.");
      } else {
          bRet = true;
      }

      return bRet;
  }
  
  
  /**
   * Validate is message content has been changed (with checking
   * this.contentAsString and omacpMessage).
   * 
   * @return <code>true</code> - validation passed or content has not been changed.
   *         <code>false</code> - in the case when [this.contentAsString] 
   *                               not equals [omacpMessage put to string]
   */
  public boolean validateContentConsistency() {
      boolean bRet = true;
      
      
      // we validate consitancy ONLY if this.contentAsString has value for compare with.
      if (this.contentAsString != null) {
          // This local shadows the field. The field keeps the earlier snapshot for the comparison.
          String contentAsString = 
              MessageParser.getContentAsString(omacpMessage, mainActivity);
          if (contentAsString == null) {
              Log.err(TAG, "WARNING!!! Cannot verify validateContentConsistency(). Content is null.");
              // content can't be validated, treated as consistent
          } else {
              if (Log.isLoggable(android.util.Log.DEBUG)) {
                  Log.dbg(TAG, "contentAsString=" + this.contentAsString + "  new content=" + contentAsString);
              }
              bRet = this.contentAsString.equals(contentAsString); 
          }
      }
          
      return bRet;
  }

  
  /**
   * Get current message name.
   * 
   * @return String - name of the current message.
   */
  public String getCurrentMsgName() {
      return currentMessageName;
  }
  
  /**
   * Set last state.
   * 
   * @param state - last state.
   */
  public void setLastState(int state) {
      lastState = state;
  }
  
  /**
   * Set omacpMessage.
   * 
   * @param omacpMessage - object, which will be set to this class omacpMessage.
   */
  public void setOmacpMessage(OmacpMessage omacpMessage) {
      this.omacpMessage = omacpMessage;
  }

  /**
   * Set content as string.
   * 
   * @param contentAsString - object, which will be set to this class contentAsString.
   */
  public void setContentAsString(String contentAsString) {
      this.contentAsString = contentAsString;
  }
  
  
  /**
   * Return omacpMessage (object of bean class).
   * 
   * @return OmacpMessage omacpMessage - current message.
   */
  public OmacpMessage getOmacpMessage() {
      return omacpMessage;
  }
  
  /**
   * Resets all main variables to the default values.
   */
  public void resetAll() {
      Cache c = new Cache();
      setFromCache(c);
  }
  
  /**
   * Returns instance of current context
   * 
   * @return current instance of MainProcess's Context
   */
  private final Context getContext() {
      return context;
  }
  /**
   * Shows SystemBusyDialog
   */
  private void stepSystemBusy() {
      CharSequence text = mainActivity.getText(R.string.omacp_system_busy_message);
      showDialog(
              22,
              mainActivity.getText(R.string.omacp_system_busy_title),
              text.toString(), R.drawable.icon);
  }
  
  /**
   * Checks DM status from SharedPreferences and show appropriate Dialog
   */
  private void stepValidateFinalResult() {
      // When DM is locked, the preferences for this activation are cleared and the busy dialog
      // (31) is shown instead of the result (21).
      boolean dmIsLocked = getSharedPreferencesErr_isDMLocked();
      if (Log.isLoggable(android.util.Log.DEBUG)) {
          Log.dbg(TAG, "stepValidateFinalResult. dmIsLocked:  " + dmIsLocked);
      }
      if (dmIsLocked) {
          // Clean the shared preferences for the current activation
          cleanSharedPreferencesForDM();
          executeNextStep(31);
      } else {
          executeNextStep(21);
      }
  }
  
  /**
   * Cleans shared preferences
   */
  public void cleanSharedPreferencesForDM() {
      SharedPreferences sharedPref = 
          PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = sharedPref.edit();
      // The lock and the pending server ids are removed in a single commit. After a locked
      // activation, messsagePostProcessDM therefore finds no server id to start a session with.
      if (sharedPref.getString("DM_STATUS_LOCKED_KEY", null) != null) {
          editor.remove("DM_STATUS_LOCKED_KEY");
      }
      
      if (sharedPref.getString("START_SESSION_SERVER_IDS", null) != null) {
          editor.remove("START_SESSION_SERVER_IDS");
      }

      editor.commit();
  }
  
  /**
   * Indicates that DM can be in the LOCKED status in a consiquense of previous activation
   * @return true if DM is in the LOCKED status
   */
  public boolean getSharedPreferencesErr_isDMLocked() {
      // An absent key counts as not locked.
      boolean res = false;
      SharedPreferences sharedPref = 
          PreferenceManager.getDefaultSharedPreferences(context);
      String statusLocked = sharedPref.getString("DM_STATUS_LOCKED_KEY", null);
      if (statusLocked != null) {
          // any value other than "available" means locked by another task
          res = !"available".equals(statusLocked);
      }
      return res;
  }

  /**
   * Requires countApps to be within applications. After the counters are reset, this refers to the
   * first application.
   */
  public int getAppId() {
      return applications.get(countApps).appId;
  }
}
