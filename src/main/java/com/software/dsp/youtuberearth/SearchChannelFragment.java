/*
 * Lets the user type a free-text channel query and hands it to SearchChannelResultActivity under
 * the "txtFreeSearch" extra, from either the search button or the keyboard's send action. onAttach
 * requires the host to implement OnSearchInteractionListener, onCreate stores the fragment in self
 * before onCreateView wires the callbacks that use it, and onDetach clears the listener. The view
 * also carries a banner ad.
 */
package com.software.dsp.youtuberearth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Fragment used to search for a channel
 * @see Fragment
 */
public class SearchChannelFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private String param1;
    private String param2;

    private OnSearchInteractionListener listener;
    /**
     * Set in onCreate, which runs before onCreateView, so the click and editor callbacks can reach
     * the fragment's activity through it.
     */
    private SearchChannelFragment self;
    private AutoCompleteTextView freeSearchInput;
    private Button searchButton;
    AdView adView;

    public SearchChannelFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_channel, container, false);
        // A new ad request is loaded each time the view is inflated.
        this.adView = (AdView)rootView. findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        searchButton=(Button) rootView.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(this);
        freeSearchInput=(AutoCompleteTextView) rootView.findViewById(R.id.textFreeSearch);
        freeSearchInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Only the send action is consumed; returning false for any other action
                        // leaves it to the text view's default handling.
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            Intent i = new Intent(self.getActivity(), SearchChannelResultActivity.class);
                            i.putExtra("txtFreeSearch", freeSearchInput.getText().toString());
                            // Started from the activity rather than the fragment, so the result
                            // for request code 0 goes to the activity's onActivityResult. The
                            // query is passed as typed, even when it is empty.
                            self.getActivity().startActivityForResult(i, 0);
                            handled = true;
                        }
                        return handled;
                    }
                });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the interface fails at once with a RuntimeException.
        if (context instanceof OnSearchInteractionListener) {
            listener = (OnSearchInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        self=this;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener=null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnSearch) {
            // Same launch as the keyboard send action in onCreateView, so both ways of searching
            // send the query alike.
            Intent i = new Intent(self.getActivity(), SearchChannelResultActivity.class);
            i.putExtra("txtFreeSearch", freeSearchInput.getText().toString());
            self.getActivity().startActivityForResult(i, 0);
        }
    }

    public interface OnSearchInteractionListener {
    }

}
