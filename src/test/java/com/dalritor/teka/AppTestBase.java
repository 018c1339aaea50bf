package com.dalritor.teka;

import java.net.URL;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/**
 * Starts the back-end stand-in on the port that teka.api_server names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected String base;

    @Before
    public void startBackend() throws Exception {
        base = AppServer.start(new URL(Const.API_SERVER).getPort());
    }

    /**
     * Stores the stand-in's first server and English in prefs "param", as a first start does.
     */
    protected void saveServer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("param", 0).edit()
                .putString("server_id", "1").putString("server_name", "Teka Global")
                .putString("server_url", base + "/app_server/1").putString("language_id", "1")
                .putString("language_name", "English").putString("language_code", "en").commit();
    }
}
