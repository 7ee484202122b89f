/*
 * Asks for consent to the data conditions before the app is used. Accepting stores the consent
 * flag in the default shared preferences and, on the first run, opens the initial help dialog and
 * sets the default map type. Closing the dialog instead sends the app to the background and ends
 * its process.
 */
package com.software.dsp.youtuberearth;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;

public class GdprDialog extends DialogFragment {

    private Button acceptButton;
    private ImageView closeButton;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View v = inflater.inflate(R.layout.gdpr, container, false);

        acceptButton = (Button) v.findViewById(R.id.btnAceptar);
        acceptButton.setOnClickListener(new GdprClickListener());

        closeButton = (ImageView) v.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new GdprClickListener());

        // Preferences are fetched when the view is built, so the click listener relies on
        // onCreateView having run first.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        return v;
    }

    private class GdprClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            switch(view.getId()){

                case R.id.btnAceptar:

                    prefs.edit().putString("gdprConditions", AppConstants.yesFlag).apply();
                    getDialog().dismiss();

                    // Read under the same key that InitialHelpDialog writes, so the spelling must
                    // match there; the value stays blank until that dialog's button is pressed.
                    String firstInitialHelp = prefs.getString("firtsAccess", null);

                    // First launch: show the initial tips dialog
                    if(Utils.isBlank(firstInitialHelp)){
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        InitialHelpDialog initialTipsDialog = new InitialHelpDialog();
                        // Not cancelable, so the user can only leave it through its own button,
                        // which is what records that the help was seen.
                        initialTipsDialog.setCancelable(false);
                        initialTipsDialog.show(fm, AppConstants.emptyString);
                        // commit writes synchronously, unlike the apply call above; the map type
                        // is stored as the terrain constant's number in string form.
                        prefs.edit().putString("mapType", String.valueOf(GoogleMap.MAP_TYPE_TERRAIN)).commit();
                    }
                    break;

                case R.id.btnClose:
                    // Refusing the conditions ends the app: the task is moved to the back, then
                    // the process is killed, so nothing after this runs.
                    getActivity().moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                    break;

            }

        }
    }

}
