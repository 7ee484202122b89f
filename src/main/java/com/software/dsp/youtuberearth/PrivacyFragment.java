package com.software.dsp.youtuberearth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.software.dsp.youtuberearth.util.Utils;

/**
 * Fragment used to show the privacy info
 * @see Fragment
 */
public class PrivacyFragment extends Fragment  {
    private boolean online = true;

    //Fragment's constructor
    public PrivacyFragment() {

    }

    //Inflate or check the fragment layout if the user is connected or not
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The connection is checked each time the view is built, and the offline layout is used
        // when there is no connection.
        online=Utils.checkInternetConnection(getActivity());
        Utils.openMainActivityIfConnected(getActivity());
        View rootView = inflater.inflate(online ? R.layout.fragment_privacy : R.layout.fragment_no_online, container, false);
        return rootView;
    }

}
