/*
 * Settings screen loaded from the preferences XML resource: it shows the installed package's
 * version name as the about entry's summary, and makes the donate entry open a donation web page
 * and show a thank-you toast.
 */
package com.jallatix.fontchanger;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class Preferences extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.app_name) + " Settings");
		addPreferencesFromResource(R.xml.preferences);

		// Both keys must match entries in the loaded XML; otherwise findPreference returns null
		// and the calls below throw.
		Preference aboutPref = findPreference(getString(R.string.pref_about));
		try {
            PackageInfo packageinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            aboutPref.setSummary(packageinfo.versionName);
		
		} catch (PackageManager.NameNotFoundException e) {
            aboutPref.setSummary("Not available.");
		}
		
		Preference donatePref = findPreference(getString(R.string.pref_donate));
		donatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=DONATION_ACCOUNT_ID&lc=US&item_name=sample_developer&currency_code=GBP&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHosted"));
				startActivity(intent);
				Toast.makeText(getApplicationContext(), "You are being redirected to PayPal.\nThank you for your support.", Toast.LENGTH_LONG).show(); 
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
	
}
