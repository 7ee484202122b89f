package com.software.dsp.youtuberearth;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.software.dsp.youtuberearth.model.Message;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment used to send messages
 * @see Fragment
 */

public class MessageFragment extends Fragment implements View.OnClickListener{
    private OnMessageInteractionListener listener;
    private boolean online = true;
    private AlertDialog confirmDialog;
    private String sourceId;
    private EditText nameField;
    private EditText emailField;
    private EditText issueField;
    private EditText descriptionField;
    private Button sendButton;
    private Message pendingMessage;
    private MessageFragment fragment;

    //Fragment's construtor
    public MessageFragment() {
    }

    //Factory method with a parameter
    public static MessageFragment newInstance(String sourceId) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString("param1", sourceId);
        // The argument bundle is attached through setArguments, and onCreate reads "param1" back
        // from getArguments() into sourceId, so the key must match on both sides.
        fragment.setArguments(args);
        return fragment;
    }

    //Inflate or check the fragment layout if the user is connected or not
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=null;
        // The online flag is set once in onCreate, so the layout reflects the connection state at
        // creation, not at each inflate.
        if(!online){
            rootView = inflater.inflate(R.layout.fragment_no_online, container, false);
        }else{
            rootView = inflater.inflate(R.layout.fragment_messages, container, false);
            nameField=(EditText) rootView.findViewById(R.id.name);
            emailField=(EditText) rootView.findViewById(R.id.email);
            issueField=(EditText) rootView.findViewById(R.id.issue);
            descriptionField=(EditText) rootView.findViewById(R.id.description);
            sendButton=(Button) rootView.findViewById(R.id.btnSend);
            sendButton.setOnClickListener(this);
        }
        return rootView;
    }

    //Show confirmation dialog when send button clicked
    public void showConfirmDialog(AlertDialog confirmDialog, Context context, Activity activity){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setMessage(activity.getString(R.string.messages_confirm_send)).setCancelable(true)
                .setPositiveButton(R.string.global_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Sends the message stored by the last onClick, so the fields must
                                // have been read and checked before the dialog appears.
                                new SendMessageTask().execute(pendingMessage);
                            }
                        })
                .setNegativeButton(R.string.global_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        // The result goes into the parameter, not the field, so the confirmDialog field is never
        // assigned here.
        confirmDialog = builder.create();
        confirmDialog.show();
    }


    //Method to act as inteface between container activity and the fragment
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, otherwise attaching fails at
        // once with a RuntimeException.
        if (context instanceof OnMessageInteractionListener) {
            listener = (OnMessageInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    //Initialize variables
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sourceId = getArguments().getString("param1");
        }
        fragment=this;
        // Checked before onCreateView so the layout choice there can rely on it.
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
    public interface OnMessageInteractionListener {
    }


    //If send button pressed get input data, check if fields are blank and the email format is correct,
    // build the message and ask for confirmation before sending it.
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnSend){
            String name=nameField.getText().toString();
            String email=emailField.getText().toString();
            String issue=issueField.getText().toString();
            String description=descriptionField.getText().toString();
            boolean letContinue=true;
            if(Utils.isBlank(name)){
                Toast.makeText(getActivity(), getString(R.string.messages_error_name), Toast.LENGTH_LONG).show();
                letContinue=false;
            }else if(Utils.isBlank(issue)){
                Toast.makeText(getActivity(), getString(R.string.messages_error_issue), Toast.LENGTH_LONG).show();
                letContinue=false;
            }else if(Utils.isBlank(description)){
                Toast.makeText(getActivity(), getString(R.string.messages_error_description), Toast.LENGTH_LONG).show();
                letContinue=false;
            }
            // Email is optional: a blank value skips the format check, while a non-blank one must
            // match the pattern below.
            if(!Utils.isBlank(email)){
                Pattern pattern;
                Matcher matcher;
                pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                matcher = pattern.matcher(email);
                if(!matcher.find()){
                    Toast.makeText(getActivity(), getString(R.string.global_error_email), Toast.LENGTH_LONG).show();
                    letContinue=false;
                }
            }
            try {
                // A failure while building the Message cancels sending, and pendingMessage keeps
                // whatever value the constructor call left it with.
                pendingMessage=new Message(sourceId, name, email, issue, description, AppConstants.deviceId, AppConstants.token, AppConstants.appVersion);
            } catch (Exception e) {
                e.printStackTrace();
                letContinue=false;
            }
            // The dialog is shown only when every check passed and the Message was built; each
            // failed check shows its own toast and clears letContinue.
            if(letContinue) showConfirmDialog(confirmDialog, fragment.getContext(), getActivity());
        }
    }

    //Task used to send the message to the web service and then confirm it to the user
    public class SendMessageTask extends AsyncTask<Message,Double,Double>{
        protected Double postMessage(Message... message){
            try {
                MediaType mediaType
                        = MediaType.parse("application/json; charset=utf-8");
                String url = AppConstants.configHost + AppConstants.messagesPath + AppConstants.newMessageAction;
                // Timeouts of 10, 10 and 20 seconds keep a stalled request from holding the
                // background thread indefinitely.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10 , TimeUnit.SECONDS)
                        .writeTimeout(10 , TimeUnit.SECONDS)
                        .readTimeout(20 , TimeUnit.SECONDS)
                        .build();
                // The body is the Message's toString output, sent as UTF-8 JSON, so that method
                // decides the wire format.
                RequestBody body = RequestBody.create(mediaType, message[0].toString());
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                // Only an answer with a success status returns a value; an exception or an error
                // status returns null, which the caller shows as a failure.
                Response response = client.newCall(request).execute();
                response.close();
                if (response.isSuccessful()) return 1d;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        //Show the sent confirmation and clear the form
        protected void onMessageSent(Double result) {
            super.onPostExecute(result);
            // Nothing is shown once the user has left the form. A failure keeps the form filled.
            if (!isAdded()) return;
            if (result == null) {
                Toast.makeText(fragment.getActivity(), getString(R.string.global_error_general), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(fragment.getActivity(), getString(R.string.messages_confirm_sent), Toast.LENGTH_LONG).show();
            nameField.setText(AppConstants.emptyString);
            emailField.setText(AppConstants.emptyString);
            issueField.setText(AppConstants.emptyString);
            descriptionField.setText(AppConstants.emptyString);
        }

        @Override
        protected Double doInBackground(Message... params) {
            return postMessage(params);
        }

        @Override
        protected void onPostExecute(Double result) {
            onMessageSent(result);
        }
    }

}
