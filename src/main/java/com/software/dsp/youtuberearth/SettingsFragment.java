package com.software.dsp.youtuberearth;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.software.dsp.youtuberearth.util.Utils;

/**
 * Fragment that hosts the settings screen
 * @see Fragment
 */
public class SettingsFragment extends Fragment {
    // the fragment initialization parameters
    private String param1;
    private String param2;

    private OnSettingsInteractionListener listener;
    private boolean online = true;

    //Fragment's constructor
    public SettingsFragment() {
    }

    //Inflate or check the fragment layout if the user is connected or not
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = null;
        if(!online){
            rootView = inflater.inflate(R.layout.fragment_no_online, container, false);
        }else{
            rootView=inflater.inflate(R.layout.fragment_settings, container, false);
            // The preference screen goes into the container inside the just-inflated layout, so it
            // has to be committed after inflation and only in the online branch.
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_settings, new SettingsPreferenceFragment())
                    .commit();
        }
        return rootView;
    }

    //Method to act as inteface between container activity and the fragment
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSettingsInteractionListener) {
            listener = (OnSettingsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    //Initialize variables
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        // The result is read by onCreateView to pick between the settings and offline layouts.
        online=Utils.checkInternetConnection(getActivity());
        Utils.openMainActivityIfConnected(getActivity());
    }

    //Release Listener
    @Override
    public void onDetach(){
        super.onDetach();
        listener=null;
    }

    //Inner interface used to communicate this fragment with parent activity
    public interface OnSettingsInteractionListener {
    }

}
