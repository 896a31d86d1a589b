/*
 * Decides whether to offer the offline-map upsell. The user must first pass isLanguageEligible,
 * which rejects premium users, a locale that is the default language, and apps not marked paid.
 * After that, the offer shows once the stored visit counter reaches 5, or when an alert marker
 * file named after the app id exists in the Helper folder.
 */
package com.beldario.appid1716.d;

import android.content.Context;

import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.LangHelper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.helper.Settings;

import java.io.File;
import java.util.Locale;

public class OfflineMapAccess {
	
	public boolean shouldShowUpsell(Context context, MyPreferencesManager sp, LangHelper langHelper) {
		boolean shouldShowUpsell = false;
		// Evaluated before the eligibility test, so the file lookup happens on every call.
		boolean hasAlertFlag = hasAlertFlag(context);
		
		if(isLanguageEligible(langHelper)) {
			int numberOfVisits = sp.loadIntPreferences("offline_map_show_calculate_counter");
			// Example: a counter of 4 shows the upsell only if the alert file exists, while a
			// counter of 5 or more shows it either way.
			if(numberOfVisits >= 5) {
				shouldShowUpsell = true;
			} else if(hasAlertFlag) {
				shouldShowUpsell = true;
			}
		}
		
		return shouldShowUpsell;
	}
	
	public boolean isLanguageEligible(LangHelper langHelper) {
		String langKey = Locale.getDefault().getLanguage();
		
		if (Prefs.isPremium()) {
			return false;
		}
		
		if(langHelper.isLangDefLang(langKey)) {
			return false;
		}
		
		if(!Prefs.isAppPaid()) {
			return false;
		}
		
		if(langHelper.isLangDefLang("")) {
			return false;
		}

		return true;
	}
	
	public boolean hasAlertFlag(Context context) {
		boolean result = false;
		
		Settings settings = new Settings();
		String appId = settings.getAppId(context);
		// Without an app id no marker file name can be built, so the result is false.
		if(appId.isEmpty()) {
			return result;
		}
		String fileName = "alert_" + appId;
		
		Helper helper = new Helper(context);
		String alertFlagLocation = helper.getMobotexFolder() + fileName;
		    
		File file = new File(alertFlagLocation);
	    if(file.exists()) {
	    	result = true;
	    }
	    
	    return result;
	}
}
