/*
 * Fetches the server list from Const.API_SERVER and fills two spinners from it. The location
 * spinner gets every server's name, and picking a location fills the language spinner with that
 * server's languages. Both spinners start at the stored server_id and language_id when the list
 * contains them. languageServer links the two: it records which server the language spinner was
 * built for. That lets a repeated selection event leave the list alone, and lets OK read the
 * server and the language from lists that match. When offline, or on any answer but 200, the
 * inherited network error dialog is shown.
 */
package com.dalritor.teka.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalritor.teka.Const;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.Language;
import com.dalritor.teka.model.Server;
import com.dalritor.teka.model.ServerElement;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a location (server) and one of its languages. OK stores both in the "param"
 * preferences, loads that language's labels and closes the screen.
 */
public class SettingActivity extends MainActivity {

    private Spinner spLocation;
    private Spinner spLanguage;

    /**
     * Index of the server whose languages spLanguage shows, or -1 before the list arrives.
     */
    private int languageServer = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupUI();
    }

    /**
     * initialUI has to run before initialParam, because the answer to the server request fills
     * spLocation and spLanguage, which must already be found by then.
     */
    private void setupUI() {
        setLanguagePreferences();
        setLabelString();
        initialUI();
        initialParam();
    }

    private void initialUI() {
        spLocation = (Spinner) findViewById(R.id.spLocation);
        spLanguage = (Spinner) findViewById(R.id.spLanguage);
        spLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setLanguageList(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Resetting to -1 makes the next selection rebuild the language list, even if it
                // names the same server again.
                languageServer = -1;
            }
        });
    }

    private void initialParam() {
        loadServerList();
    }

    private void loadServerList() {
        // The progress dialog opened here is closed by GetServerListListener when any answer
        // arrives, including the -1 that HttpCall reports for a request that could not be made.
        showProgressDialog(Const.LOADING);
        if (isNetworkOnline()) {
            HttpCall.RQ_GET(Const.API_SERVER, new GetServerListListener(), null);
        } else {
            showNetworkError();
        }
    }

    private class GetServerListListener extends HttpRQListener {
        @Override
        public void onComplete(int status, String body, Object tag) {
            hideProgressDialog();
            // Only 200 is parsed; -1 and every other code fall into the error branch.
            if (status == HttpURLConnection.HTTP_OK) {
                ProcessJsonServerList(body);
            } else {
                showNetworkError();
            }
        }
    }

    private void ProcessJsonServerList(String json) {
        // On malformed JSON the method returns before touching serverArray or the spinners, so
        // they stay as they were.
        try {
            allServer = new Server(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        serverArray = new String[allServer.server_list.size()];
        // Stays 0 when no server matches the stored server_id, and with several matches the last
        // one wins; e.g. ids a, b, c with b stored give 1.
        int selected = 0;
        for (int i = 0; i < serverArray.length; i++) {
            serverArray[i] = allServer.server_list.get(i).server_name;
            if (server_id.equals(allServer.server_list.get(i).server_id)) {
                selected = i;
            }
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final int location = selected;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spLocation.setAdapter(newAdapter(serverArray));
                spLocation.setSelection(location);
                // Called directly rather than waiting for onItemSelected, which may come later;
                // when that event does arrive for the same position, the languageServer guard
                // makes it a no-op and the preselected language stays.
                setLanguageList(location);
            }
        });
    }

    private ArrayAdapter<String> newAdapter(String[] items) {
        // The closed spinner draws items with simple_spinner_item, and the open list with
        // simple_spinner_dropdown_item.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Shows the languages of server `position`, with the stored language chosen when it is one of
     * them. Does nothing when they are shown already, so a chosen language stays.
     */
    private void setLanguageList(int position) {
        // Also covers selection events that arrive before the server list, and a position left
        // over from an earlier list.
        if (allServer == null || position < 0 || position >= allServer.server_list.size()
                || position == languageServer) {
            return;
        }
        languageServer = position;
        ServerElement server = allServer.server_list.get(position);
        String[] languageArray = new String[server.language_list.size()];
        // As with servers, 0 is the default when the stored language_id is not among this server's
        // languages.
        int selected = 0;
        for (int i = 0; i < languageArray.length; i++) {
            languageArray[i] = server.language_list.get(i).language_name;
            if (language_id.equals(server.language_list.get(i).language_id)) {
                selected = i;
            }
        }
        spLanguage.setAdapter(newAdapter(languageArray));
        spLanguage.setSelection(selected);
    }

    /**
     * Stores the chosen server and language, reloads the labels through setLanguagePreferences and
     * closes. Before the server list has arrived it only closes.
     */
    public void clickSettingOK(View v) {
        // Brings the language list in line with the shown location first, in case its selection
        // event has not run yet; otherwise the language index could be read against another
        // server's list.
        setLanguageList(spLocation.getSelectedItemPosition());
        // An empty language list leaves spLanguage at a negative position, so nothing is stored
        // and the earlier choice stays.
        if (languageServer >= 0 && spLanguage.getSelectedItemPosition() >= 0) {
            ServerElement server = allServer.server_list.get(languageServer);
            Language language = server.language_list.get(spLanguage.getSelectedItemPosition());
            SharedPreferences.Editor editor = getSharedPreferences("param", MODE_PRIVATE).edit();
            editor.putString("server_id", server.server_id);
            editor.putString("server_name", server.server_name);
            editor.putString("server_url", server.server_url);
            editor.putString("language_id", language.language_id);
            editor.putString("language_name", language.language_name);
            editor.putString("language_code", language.language_code);
            // commit writes before returning, so anything read from the "param" preferences
            // afterwards sees the new choice.
            editor.commit();
            setLanguagePreferences();
        }
        finish();
    }
}
