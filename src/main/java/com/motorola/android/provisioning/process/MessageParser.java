package com.motorola.android.provisioning.process;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.motorola.android.provisioning.Config;
import com.motorola.android.provisioning.OMAClientProvisioning;
import com.motorola.android.provisioning.R;
import com.motorola.android.provisioning.apps.Application;
import com.motorola.android.provisioning.apps.ConfSourceFactory;
import com.motorola.android.provisioning.apps.GenericImpl;
import com.motorola.android.provisioning.apps.OmacpMessage;
import com.motorola.android.provisioning.apps.Profile;
import com.motorola.android.provisioning.jni.PduParser;
import com.motorola.android.provisioning.jni.ProvLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Message Processor Utility class
 *
 */
public class MessageParser {

	/**
	 * Silent processing flag.
	 */
	public static boolean IS_SILENT_PROC = false;
	
	/**
	 * Get profile names of all application in omacp message.
	 *
	 * @param	byteArrMsg	message with the content type as the last byte
	 *
	 * @param	Context	Android context
	 *
	 * @return	null on failure
	 * 			OmacpMessage on success as structure of App_ids and profile_names
	 */
	public final static OmacpMessage getApplicationsAndProfilesNames(byte byteArrMsg[], Context context) {

		OmacpMessage omacpMessageRes;
		boolean m_IsSIMProv = false;
		
		try {
			// The caller appends the content type as the last byte and it is stripped before
			// parsing. An empty array throws here, and the catch below turns that into a null
			// result.
			byte content_type = byteArrMsg[byteArrMsg.length-1];
			byteArrMsg = Util.removeByteFromEnd(byteArrMsg);

			// Only 0x10, 0x11 and 0x12 are accepted. 0x11 is not parsed natively but wrapped whole
			// as a DM bootstrap blob, and 0x12 also switches profile naming to the SIM rules
			// below.
			if (content_type == 0x10) {
				omacpMessageRes = ProvLib.parse(byteArrMsg);
			} else if (content_type == 0x11) {
				omacpMessageRes = createBlobDMBootstrapMessage(context, byteArrMsg);
			} else if (content_type == 0x12) {
				// SIM provisioning
				omacpMessageRes = ProvLib.parseSIM(byteArrMsg);
				m_IsSIMProv = true;
			} else {
				Log.err("PROV_MSG_PARSER","Unsupported content type");
				return null;
			}
		} catch (Exception exc) {
			Log.err("PROV_MSG_PARSER","Parsing error from native", exc);
			return null;
		}

		if (omacpMessageRes == null) {
			Log.err("PROV_MSG_PARSER","Message from native is null.");
			return null;
		}

		// Preprocess all apps data we have received according to rules defined for application
		for (int i = omacpMessageRes.getApplicationsCount()-1; i >= 0; i--) {
			Application app = omacpMessageRes.getApplication(i);
			int app_id = app.getAppId();
			GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, context);

			if(AppWorker == null) {
				omacpMessageRes.removeApplication(i);
				Log.err("PROV_MSG_PARSER", "Unsupported message type found: "
					+ context.getText(app_id).toString());
				continue;
			}

			boolean fRes = AppWorker.preprocess(omacpMessageRes.getApplication(i));
			if (!fRes) {
				omacpMessageRes.removeApplication(i);
				Log.err("PROV_MSG_PARSER", "Preprocess failed for the application: "
					+ context.getText(app_id).toString());
				continue;
			}
		}

		if (omacpMessageRes.getApplicationsCount() == 0) {
			// no applications left
			Log.err("PROV_MSG_PARSER",
					"All application have been removed after call to preprocess() or have unsupported message type.");
			return null;
		}

		List<String> add_app_profiles;
		List<String> update_app_profiles;

		for (int i = 0; i < omacpMessageRes.getApplicationsCount(); i++) {

			add_app_profiles = new ArrayList<String>();
			update_app_profiles = new ArrayList<String>();

			Application a = omacpMessageRes.getApplication(i);
			int app_id = a.getAppId();
			// No null check here: every application whose worker was null was removed in the loop
			// above, so this relies on getAppWorker giving a worker again for the same app_id.
			GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, context);
			String profile_name_attribute = AppWorker.getUniqueAttribute();
			List<String> existing_profile_names = AppWorker.getAllProfileNames();
			// Names generated for this application are passed to getUniqueName and the list grows
			// after each call, so it starts empty again for every application.
			List<String> generated_names = new ArrayList<String>();

			for(int j = 0; j < a.getProfilesCount(); j++) {
				Profile p = a.getProfile(j);
				String item_name = p.getAttribute(profile_name_attribute);
				// For SIM provisioning a name that is empty or already stored is replaced, not
				// just an empty one, because saveAllSIMUpdates only adds profiles and logs any
				// profile not marked for insert.
				if (m_IsSIMProv) {
					if (item_name == null || item_name.length() == 0
							|| existing_profile_names.contains(item_name)) {
						//The unique name is empty or already exists. Provide safe new one.
						item_name = AppWorker.getUniqueName(generated_names, "SIM");
						generated_names.add(item_name);
						omacpMessageRes.getApplication(i).getProfile(j).setAttribute(
								profile_name_attribute, item_name);
					}
				} else {
					if (item_name == null || item_name.length() == 0) {
						//The unique name is empty. Provide new one.
						item_name = AppWorker.getUniqueName(generated_names, "");
						generated_names.add(item_name);
						omacpMessageRes.getApplication(i).getProfile(j).setAttribute(
								profile_name_attribute, item_name);
					}
				}

				// Profiles whose name is already stored are switched to update; all others keep
				// the insert flag they were parsed with.
				boolean item_already_exist = existing_profile_names.contains(item_name);
				if (item_already_exist) {
					//profile will be updated.
					omacpMessageRes.getApplication(i).getProfile(j).setForInsert(false);
					update_app_profiles.add(item_name);
				} else {
					//profile will be added.
					add_app_profiles.add(item_name);
				}
			} // j loop ends

			String[] add_app_profiles_res;
			// An empty list is passed on as null, not as an empty array; the other result arrays
			// follow the same rule.
			if (add_app_profiles.size() == 0) {
				add_app_profiles_res = null;
			} else {
				add_app_profiles_res = add_app_profiles.toArray(new String[0]);
			}

			String[] update_app_profiles_res;
			if (update_app_profiles.size() == 0) {
				update_app_profiles_res = null;
			} else {
				update_app_profiles_res = update_app_profiles.toArray(new String[0]);
			}

			// Failed, skipped and replaced names are only known after saving, so they are null
			// here and filled in by getUpdatingResult.
			AppDialogData app_data = new AppDialogData(
				app_id, add_app_profiles_res, update_app_profiles_res, null, null, null);
			omacpMessageRes.addAppDialogData(app_data);
		}//i loop ends

		return omacpMessageRes;
	}

	/**
	 * Check if user pin is required.
	 *
	 * @param	byteArrMsg	message with the content type as the last byte
	 *
	 * @return	true if user pin is required
	 */
	public final static boolean isUserPinRequired(byte byteArrMsg[]) {
		// Expects the message with its trailing content-type byte, as passed to
		// getApplicationsAndProfilesNames; the byte is removed before the native call.
		byteArrMsg = Util.removeByteFromEnd(byteArrMsg);
		return ProvLib.isUserPinRequired(byteArrMsg);
	}

	/**
	 * Validate network pin.
	 *
	 * @param	Context	Android context
	 *
	 * @param	String	userPin to be verified
	 *
	 * @param	byte[]	OMACP message coded as WBXML
	 *
	 * @return	boolean if network pin is valid
	 */
	public final static boolean validateSecurity(Context ctx, String pin, byte byteArrMsg[]) {
		byteArrMsg = Util.removeByteFromEnd(byteArrMsg);
		return ProvLib.validateSecurity(ctx, pin, byteArrMsg);
	}

	/**
	 * Set profile name for existing profile.
	 *
	 */
	public final static boolean setNewNameForExistingProfile(int app_index, String old_name,
			OmacpMessage processedMsg, OMAClientProvisioning oma_activity) {

		Application app = processedMsg.getApplication(app_index);
		String existing_name = oma_activity.getNewProfileName();
		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app.getAppId(), oma_activity);
		if (AppWorker == null) {
			// An application without a worker is treated as renamed successfully.
			return true;
		}

		String profile_name_attribute = AppWorker.getProfileNameAttribute();

		//Set name only if it is not used by other profile.
		int old_prof_index = -1;
		for (int i = 0; i < app.getProfilesCount(); i++) {
			Profile p = app.getProfile(i);
			String cur_name = p.getAttribute(profile_name_attribute);
			// Fails if any profile in this message already carries the new name, even the profile
			// being renamed, and fails below if a stored profile has it.
			if (cur_name.equals(existing_name)) {
				//There is another profile with this name!
				return false;
			}
			if (cur_name.equals(old_name)) {
				old_prof_index = i;
			}
		}

		if (AppWorker.profileExists(existing_name)) {
			//This profile name is already in use.
			return false;
		}

		//set new profile name
		processedMsg.getApplication(app_index).getProfile(old_prof_index).setAttribute(
				profile_name_attribute, existing_name);

		//set that name should be used as the new id of the profile
		processedMsg.getApplication(app_index).getProfile(old_prof_index).setForInsert(true);

		return true;
	}

	/**
	 * Get count of existing profiles.
	 *
	 */
	public final static int getExistingProfilesCount(int app_id, Context ctx) {
		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);

		if (AppWorker == null) {
			return 0;
		}

		return AppWorker.getProfilesCount();
	}

	/*
	* Check if new profile can be added for the specified app.
	*/
	public final static boolean checkIfNewProfileCanBeAdded(int app_id, int num_profs_as_new, Context ctx) {
		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);

		if (AppWorker == null) {
			return true;
		}

		int num = AppWorker.getProfilesCount();
		Config.init(ctx);
		int max_profs_num = Config.getMaxProfilesNum(app_id);
		// The maximum is an exclusive bound. With a maximum of 5, 3 stored profiles and 2 new
		// ones, 5 <= 5 and no profile may be added. Config.init must run before the maximum is
		// read.
		if(max_profs_num <= (num + num_profs_as_new)) {
			//We can't add profile.
			return false;
		} else {
			//We can add profile for install.
			return true;
		}
	}

	/*
	* Mark new profile with given name to replace an existing profile.
	*/
	public final static void setExistingProfileForReplacingWithNew(
			int app_id, String profile_for_replace, String new_profile_name,
			OmacpMessage omacpMessage, Context ctx) {
		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);

		if (AppWorker == null) {
			return;
		}

		String profile_name_attribute = AppWorker.getProfileNameAttribute();

		for(int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
			Application app = omacpMessage.getApplication(i);

			if (app.getAppId() != app_id) {
				continue;
			}

			for (int j = 0; j < app.getProfilesCount(); j++) {
				Profile p = app.getProfile(j);
				if (new_profile_name.equals(p.getAttribute(profile_name_attribute))) {
					// Every profile in the message with this name is marked, not only the first;
					// saveAllUpdates then calls replaceProfile for them.
					omacpMessage.getApplication(i).getProfile(j).setForInsert(false);
					omacpMessage.getApplication(i).getProfile(j).setProfileForReplacement(profile_for_replace);
				}
			}
		}
	}

	/*
	* Mark profile for skipping.
	*/
	public final static void setProfileForSkipping(
			int app_id, String profile_for_skip, OmacpMessage omacpMessage, Context ctx) {
		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);

		if (AppWorker == null) {
			return;
		}

		String profile_name_attribute = AppWorker.getProfileNameAttribute();

		for(int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
			Application app = omacpMessage.getApplication(i);

			if (app.getAppId() != app_id) {
				continue;
			}

			for (int j = 0; j < app.getProfilesCount(); j++) {
				Profile p = app.getProfile(j);
				String cur_name = profile_for_skip;
				String profile_name =
					p.getAttribute(profile_name_attribute);
				if (cur_name.equals(profile_name)) {
					omacpMessage.getApplication(i).getProfile(j).setSkipMe();
				}
			}
		}
	}

	/*
	* Update or Insert profiles and apps into DB
	*/
	public final static void saveAllUpdates(OmacpMessage omacpMessage, Context ctx) {

		// Save all profiles in DB replacing the existing ones with the same name
		for(int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
			Application app = omacpMessage.getApplication(i);
			int app_id = app.getAppId();
			boolean fSetCurrentProfileIndex = false;
			boolean insertUpdateRes = false;

			GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);
			if(AppWorker == null) {
				continue;
			}

			for (int j = 0; j < app.getProfilesCount(); j++) {
				Profile p = app.getProfile(j);

				// Skipped and already processed profiles are passed over, so calling this again
				// does not save a profile twice.
				if (p.getIsProceeded() || p.getSkipMe()) {
					// We already processed this profile.
					continue;
				}

				try {
					if (p.getForInsert()) {
						insertUpdateRes = AppWorker.addProfile(p);
					} else {
						if (p.getProfileForReplacement() == null) {
							insertUpdateRes = AppWorker.updateProfile(p);
						} else {
							insertUpdateRes = AppWorker.replaceProfile(p);
						}
					}
				} catch (Exception ex) {
					insertUpdateRes = false;
					Log.err("PROV_MSG_PARSER", "Error during updating.", ex);
				}

				// Only the first successful save in each application becomes the current profile;
				// later successes leave it unchanged.
				if (insertUpdateRes && !fSetCurrentProfileIndex) {
					fSetCurrentProfileIndex = true;
					//In this profile was saved the new settings.
					AppWorker.setCurrentProfile(p);
				}
				// Marked as processed even when saving failed, so a failed profile is not retried;
				// the update status keeps the outcome for getUpdatingResult.
				omacpMessage.getApplication(i).getProfile(j).setIsProceeded(true);
				omacpMessage.getApplication(i).getProfile(j).setUpdateStatus(insertUpdateRes);
			}
		}
	}

	/*
	* Save SIM provisioning and insert profiles into DB.
	*/
	public final static void saveAllSIMUpdates(OmacpMessage omacpMessage, Context ctx) {
		boolean insertUpdateRes, fSetCurrentProfileIndex, fIsHashWritten;
		String strKeyForKeys, strKeyForValues;

		// Save all profiles as new in DB
		for(int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
			Application app = omacpMessage.getApplication(i);
			int app_id = app.getAppId();

			GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);
			if(AppWorker == null) {
				// A null worker ends the whole method here, so later applications in the message
				// are not saved.
				return;
			}

			String profile_name_attribute = AppWorker.getProfileNameAttribute();
			fSetCurrentProfileIndex = false;

			strKeyForKeys = ConfSourceFactory.getSIMHashKeyForKeys(app_id);
			strKeyForValues = ConfSourceFactory.getSIMHashKeyForValues(app_id);

			// Both preference keys are needed. Without them the application is skipped and its
			// profiles stay unprocessed.
			fIsHashWritten = (strKeyForKeys != null && strKeyForValues != null);

			if (!fIsHashWritten) {
				Log.err("PROV_MSG_PARSER", "Can't write SIM hash.");
				continue;
			}

			for (int j = 0; j < app.getProfilesCount(); j++) {
				Profile p = app.getProfile(j);

				if (p.getIsProceeded() || p.getSkipMe()) {
					// We already processed this profile.
					continue;
				}

				//save SIM hash for this profile
				saveHashToSharedPref(
						ctx, AppWorker, strKeyForKeys, strKeyForValues, profile_name_attribute, p);

				insertUpdateRes = false;
				try {
					if (p.getForInsert()) {
						insertUpdateRes = AppWorker.addProfile(p);
					} else {
						Log.err("PROV_MSG_PARSER",
							"Error during saving profile SIM provisioning not for update.");
					}
				} catch (Exception ex) {
					Log.err("PROV_MSG_PARSER", "Error during saving profile", ex);
				}

				if (insertUpdateRes && !fSetCurrentProfileIndex) {
					fSetCurrentProfileIndex = true;
					//In this profile was saved the new settings.
					AppWorker.setCurrentProfile(p);
				}
				omacpMessage.getApplication(i).getProfile(j).setIsProceeded(true);
				omacpMessage.getApplication(i).getProfile(j).setUpdateStatus(insertUpdateRes);
			}
		}
	}

	/**
	 * Appends profile name and profile hash to the newline separated lists in shared preferences.
	 *
	 */
	private static void saveHashToSharedPref(Context ctx, GenericImpl AppWorker,
		String strKeyForKeys, String strKeyForValues, String profile_name_attribute, Profile p) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		// Keys and values are two parallel newline-separated lists, and entry n of one belongs to
		// entry n of the other. Appending "B" to "A" gives "A\nB"; with nothing stored the first
		// entry has no leading newline.
		String loadedKeysString=prefs.getString(strKeyForKeys, "");
		String concatKeysString;
		String profileName = p.getAttribute(profile_name_attribute);
		if (loadedKeysString.length() > 0) {
			concatKeysString = "\n" + profileName;
		} else {
			concatKeysString = profileName;
		}
		concatKeysString = loadedKeysString.concat(concatKeysString);

		String loadedValuesString=prefs.getString(strKeyForValues, "");
		String concatValuesString;
		String profileHash = AppWorker.getProfileHash(p);
		if (loadedValuesString.length() > 0) {
			concatValuesString = "\n" + profileHash;
		} else {
			concatValuesString = profileHash;
		}
		concatValuesString = loadedValuesString.concat(concatValuesString);

		editor.putString(strKeyForKeys, concatKeysString);
		editor.putString(strKeyForValues, concatValuesString);

		// commit writes synchronously and returns whether it succeeded; that result is not
		// checked.
		editor.commit();
	}

	/**
	 * Get list of all profiles in DB, without the profiles that will be updated by the message.
	 */
	public final static List<String> getProfilesForApplication(
			int app_id, OmacpMessage omacpMessage, Context ctx) {

		List<String> res;

		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);

		if (AppWorker == null) {
			// return empty list (no names)
			res = new ArrayList<String >();
			return res;
		}

		String profile_name_attribute = AppWorker.getProfileNameAttribute();
		//Add all profiles for given application from PIM DB.
		res = AppWorker.getAllProfileNames();

		for(int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
			Application app = omacpMessage.getApplication(i);

			if (app.getAppId() != app_id) {
				continue;
			}

			for (int j = 0; j < app.getProfilesCount(); j++) {
				Profile p = app.getProfile(j);
				// Only names that the message updates in place are dropped. Profiles being
				// inserted or replacing another profile leave the stored names in the list.
				if(!p.getForInsert()) {
					String existing_profile_name = p.getProfileForReplacement();
					if (existing_profile_name == null) {
						String new_name = p.getAttribute(profile_name_attribute);
						if(res.contains(new_name)) {
							// remove(Object) removes only the first occurrence of the name.
							res.remove(new_name);
						}
					}
				}
			}
		}

		return res;
	}


	/*
	* Get result of saving for each App and Profile as list of AppDialogData objects.
	*/
	public final static List<AppDialogData> getUpdatingResult(
			OmacpMessage omacpMessage, Context ctx) {
		// These lists are reused for every application and cleared at the end of each pass, so
		// each AppDialogData holds only its own application's names.
		List<String> add_app_profiles = new ArrayList<String>();
		List<String> update_app_profiles = new ArrayList<String>();
		List<String> failed_app_profiles = new ArrayList<String>();
		List<String> skipped_app_profiles = new ArrayList<String>();
		List<String> replaced_app_profiles = new ArrayList<String>();
		List<AppDialogData> list_result = new ArrayList<AppDialogData>();

		for(int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
			Application app = omacpMessage.getApplication(i);
			int app_id = app.getAppId();
			GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);

			// An application without a worker still gets an entry, with all five arrays null.
			if(AppWorker != null) {
				String profile_name_attribute = AppWorker.getUniqueAttribute();

				for (int j = 0; j < app.getProfilesCount(); j++) {
					Profile p = app.getProfile(j);
					String item_name = p.getAttribute(profile_name_attribute);
					// Skipping takes precedence over the update status. For a replacement, the
					// reported name is that of the stored profile that was replaced, not the
					// incoming profile's name.
					if (p.getSkipMe()) {
						skipped_app_profiles.add(item_name);
					} else if (p.getForInsert() && p.getUpdateStatus()) {
						add_app_profiles.add(item_name);
					} else if (!p.getForInsert() && p.getUpdateStatus()) {
						String new_name = p.getProfileForReplacement();
						if (new_name == null) {
							update_app_profiles.add(item_name);
						} else {
							replaced_app_profiles.add(p.getProfileForReplacement());
						}
					} else {
						// Covers every profile that is neither skipped nor saved successfully,
						// including one never processed, whose status is not set by the save
						// methods.
						failed_app_profiles.add(item_name);
					}
				}
			}

			String[] add_app_profiles_res;
			if (add_app_profiles.size() == 0) {
				add_app_profiles_res = null;
			} else {
				add_app_profiles_res = add_app_profiles.toArray(new String[0]);
			}

			String[] update_app_profiles_res;
			if (update_app_profiles.size() == 0) {
				update_app_profiles_res = null;
			} else {
				update_app_profiles_res = update_app_profiles.toArray(new String[0]);
			}

			String[] failed_app_profiles_res;
			if (failed_app_profiles.size() == 0) {
				failed_app_profiles_res = null;
			} else {
				failed_app_profiles_res = failed_app_profiles.toArray(new String[0]);
			}

			String[] skipped_app_profile_res;
			if (skipped_app_profiles.size() == 0) {
				skipped_app_profile_res = null;
			} else {
				skipped_app_profile_res = skipped_app_profiles.toArray(new String[0]);
			}

			String[] replaced_app_profiles_res;
			if (replaced_app_profiles.size() == 0) {
				replaced_app_profiles_res = null;
			} else {
				replaced_app_profiles_res = replaced_app_profiles.toArray(new String[0]);
			}

			AppDialogData app_data = new AppDialogData(
				app_id, add_app_profiles_res, update_app_profiles_res,
				failed_app_profiles_res, skipped_app_profile_res, replaced_app_profiles_res);

			list_result.add(app_data);

			add_app_profiles.clear();
			update_app_profiles.clear();
			failed_app_profiles.clear();
			skipped_app_profiles.clear();
			replaced_app_profiles.clear();
		}

		return list_result;
	}


	/*
	* Get AppDialogData (list of adding and updating profiles) for single application
	* to be shown during the provisioning.
	*/
	public final static AppDialogData getAppDialogDataForApplication(Application app, Context ctx) {
		List<String> add_app_profiles = new ArrayList<String>();
		List<String> update_app_profiles = new ArrayList<String>();

		int app_id = app.getAppId();
		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, ctx);

		if(AppWorker != null) {
			String profile_name_attribute = AppWorker.getUniqueAttribute();

			for (int j = 0; j < app.getProfilesCount(); j++) {
				Profile p = app.getProfile(j);
				String item_name = p.getAttribute(profile_name_attribute);
				if (p.getForInsert()) {
					add_app_profiles.add(item_name);
				} else {
					update_app_profiles.add(item_name);
				}
			}
		}

		String[] add_app_profiles_res;
		if (add_app_profiles.size() == 0) {
			add_app_profiles_res = null;
		} else {
			add_app_profiles_res = add_app_profiles.toArray(new String[0]);
		}

		String[] update_app_profiles_res;
		if (update_app_profiles.size() == 0) {
			update_app_profiles_res = null;
		} else {
			update_app_profiles_res = update_app_profiles.toArray(new String[0]);
		}

		AppDialogData app_data = new AppDialogData(
			app_id, add_app_profiles_res, update_app_profiles_res, null, null, null);

		return app_data;
	}

	/**
	 * Mark profiles with given names for ignoring during provisioning.
	 *
	 * @param	profilesNameForRemoving	List<String> List of profile names to be ignored
	 *
	 * @param	app_index	int Index of application
	 *
	 * @param	processedMsg	OmacpMessage Structure of provisioning message
	 *
	 * @param	oma_activity	Context Android context
	 */
	public final static void setExtraProfilesForIgnoringAuto(List <String> profilesNameForRemoving,
			int app_index, OmacpMessage processedMsg, Context oma_activity) {

		Application app = processedMsg.getApplication(app_index);
		GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app.getAppId(), oma_activity);

		if(AppWorker == null) {
			return;
		}

		String profile_name_attribute = AppWorker.getUniqueAttribute();

		for (int i = 0; i < profilesNameForRemoving.size(); i++) {
			String profile_name_for_remove = profilesNameForRemoving.get(i);
			for (int j = 0; j < app.getProfilesCount(); j++) {
				Profile p = app.getProfile(j);
				String curProfileName = p.getAttribute(profile_name_attribute);
				if(profile_name_for_remove.equals(curProfileName)) {
					processedMsg.getApplication(app_index).getProfile(j).setSkipMe();
					// Only the first profile with each name is skipped, unlike
					// setProfileForSkipping, which marks every match.
					break;
				}
			}
		}
	}


	/** Get content of message as String.
	 *
	 * @param	omacpMessage	OmacpMessage Structure of provisioning message
	 *
	 * @param	oma_activity	Context Android context
	 *
	 * @return	String containing values and attributes of all apps and profiles.
	 */
	public final static String getContentAsString(
			OmacpMessage omacpMessage, Context oma_activity) {

		String res = null;
		StringBuffer sb = new StringBuffer();

		if (omacpMessage == null) {
			Log.err("PROV_MSG_PARSER", "Error! OMACP message is null;");
			res = "<ERROR>OMACP_MESSAGE_NULL</ERROR>";
			return res;
		}

		for(int i = 0; i < omacpMessage.getApplicationsCount(); i++) {
			Application app = omacpMessage.getApplication(i);
			int app_id = app.getAppId();
			// Application ids are used directly as string resource ids for display names.
			String app_name = oma_activity.getText(app_id).toString();
			GenericImpl AppWorker = ConfSourceFactory.getAppWorker(app_id, oma_activity);
			if (AppWorker == null) {
				// A missing worker adds an error element and continues. A null result or an
				// exception from contentToString discards everything and returns null.
				sb.append("<ERROR>" + app_name + "</ERROR>");
			} else {
				try {
					String tmp_res = AppWorker.contentToString();
					if (tmp_res == null) {
						Log.err("PROV_MSG_PARSER",
							"WARNING!!! dataWorker.contentToString() returns null;");
						return null;
					} else {
						sb.append(tmp_res);
					}
				} catch (Exception exc) {
					Log.err("PROV_MSG_PARSER", exc.getMessage());
					return null;
				}
			}
		}

		res = sb.toString();
		return res;
	}

	/**
	 * Get the mobile network code (MNC) of the sim card.
	 *
	 * @return	MNC as the digits of SimOperator after the MCC
	 */
	public static final String getMNC(Context context) {
		String MNC = "";

		TelephonyManager tm = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));

		if (tm != null) {
			String simOp = tm.getSimOperator();

			// Needs at least five characters, three for the MCC and at least two for the MNC.
			// "123456" gives MNC "456" here and MCC "123" in getMCC; shorter values give "".
			if (simOp != null && simOp.length() >= 5) {
				MNC = simOp.substring(3, simOp.length());
			}
		}

		return MNC;
	}

	/**
	 * Get the mobile country code from sim card.
	 *
	 * @return	MCC as three digit string
	 */
	public static final String getMCC(Context context) {
		//get MCC (mobile country code) (first three digits of SimOperator))
		String MCC = "";

		TelephonyManager tm = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));

		if (tm != null) {
			String simOp = tm.getSimOperator();

			if (simOp != null && simOp.length() >= 5) {
				MCC = simOp.substring(0, 3);
			}
		}

		return MCC;
	}

	/**
	 * Creates a dummy OmacpMessage that contains DM Bootstrap as blob.
	 *
	 * @return	OmacpMessage with one application as DM_Bootstrap with blob as attribute
	 */
	private static OmacpMessage createBlobDMBootstrapMessage(Context context, byte[] byteArrMsg) {
		String hexBlobMessage = messageToHex(byteArrMsg);
		if (hexBlobMessage == null) {
			Log.err("PROV_MSG_PARSER", "Failed to create hex blob message.");
			return null;
		}

		OmacpMessage omacpMessageRes = new OmacpMessage();

		// Always one application with one profile. The blob is the hex form of the PDU body only,
		// not the whole message.
		Application app = new Application("DM_BOOTSTRAP");
		Profile profile = new Profile();
		profile.setAttribute("blob", hexBlobMessage);
		profile.setAttribute("PROVIDER-ID", "<DUMMY>");

		profile.setAttribute("DMUNIQUENAME",
			context.getString(R.string.application_type_dm_bootstrap_const_name));

		app.addProfile(profile);
		omacpMessageRes.addApplication(app);

		return omacpMessageRes;
	}

	/**
	 * Converts PDU message body into hex string.
	 *
	 * @param	byteArrMsg	PDU message
	 *
	 * @return	hex string
	 */
	private static String messageToHex(byte byteArrMsg[]) {
		PduParser pduParser = new PduParser();

		boolean res = pduParser.init(byteArrMsg);
		// If the PDU cannot be read, null flows back through createBlobDMBootstrapMessage and ends
		// as the "Message from native is null." error.
		if (res == false) return null;

		byte[] msgBody = pduParser.getMsgBody();

		String hexStrRes = Util.byteArrToHex(msgBody);
		return hexStrRes;
	}

}// class
