/*
 * Shows the first-launch tips; pressing its button records in the default shared preferences that
 * the tips were seen and closes the dialog.
 */
package com.software.dsp.youtuberearth;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.software.dsp.youtuberearth.util.AppConstants;

public class InitialHelpDialog extends DialogFragment {

    private Button tipsButton;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View v = inflater.inflate(R.layout.initial_help_dialog, container, false);

        tipsButton = (Button) v.findViewById(R.id.btnInitialTips);
        tipsButton.setOnClickListener(new HelpClickListener());

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        return v;
    }

    private class HelpClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btnInitialTips){
                // Any non-blank value here stops GdprDialog from opening this dialog again, since
                // it checks only for a blank value under this same key.
                prefs.edit().putString("firtsAccess", AppConstants.NO_FLAG).apply();
                getDialog().dismiss();
            }
        }
    }

}
