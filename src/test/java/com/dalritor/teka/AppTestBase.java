package com.dalritor.teka;

import android.support.v4.content.FileProvider;

import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
        // Each test has its own storage folder, while FileProvider keeps the first roots it saw.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
