package com.software.dsp.youtuberearth;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AddCustomChannelDialog extends DialogFragment {

    public interface OnCustomChannelListener{
        public void onChannelUrlEntered(String url);
    }

    /* The parent fragment set through setParentFragment, or else the host activity, must
       implement this interface in order to receive the entered channel URL. */

    // Use this instance of the interface to deliver action events
    private OnCustomChannelListener callback;

    // Override the Fragment.onAttach() method to instantiate the OnCustomChannelListener
    @Override
    public void onAttach(Context context) {
        // parentFragment is set through setParentFragment before attach; once the system has
        // recreated the dialog, it is the fragment that shows it. Without one the host activity is
        // the callback.
        super.onAttach(context);
        if (parentFragment == null) parentFragment = getParentFragment();
        // Verify that the parent fragment implements the callback interface
        try {
            // Instantiate the OnCustomChannelListener so we can send events to the parent fragment
            callback = (OnCustomChannelListener) (parentFragment != null ? parentFragment : context);
        } catch (ClassCastException e) {
            // The parent fragment doesn't implement the interface, throw exception
            throw new ClassCastException(parentFragment.toString());
        }
    }

    private Fragment parentFragment;

    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    private Button copyButton;
    private Button sendButton;
    private Button cancelButton;
    private EditText urlInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.add_custom_channel_dialog, container, false);

        TextView codeText = (TextView) v.findViewById(R.id.add_channel_custom_code);
        codeText.setText(MyChannelFragment.addChannelCode);

        copyButton = (Button) v.findViewById(R.id.my_channel_custom_copy_code);
        copyButton.setOnClickListener(new ButtonClickListener());

        sendButton = (Button) v.findViewById(R.id.my_channel_custom_send);
        sendButton.setOnClickListener(new ButtonClickListener());

        cancelButton = (Button) v.findViewById(R.id.my_channel_custom_cancel);
        cancelButton.setOnClickListener(new ButtonClickListener());

        urlInput = (EditText) v.findViewById(R.id.add_channel_custom_url);

        return v;
    }

    private class ButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.my_channel_custom_send:
                    // The entered text is passed as is, including an empty string, and the dialog
                    // still closes afterwards.
                    callback.onChannelUrlEntered(urlInput.getText().toString());
                    // falls through: the dialog closes after sending
                case R.id.my_channel_custom_cancel:
                    getDialog().cancel();
                    break;
                case R.id.my_channel_custom_copy_code:
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The code is used both as the clip label and as the copied text.
                    ClipData clip = ClipData.newPlainText(MyChannelFragment.addChannelCode, MyChannelFragment.addChannelCode);
                    clipboard.setPrimaryClip(clip);
                    break;
            }
        }
    }

}
