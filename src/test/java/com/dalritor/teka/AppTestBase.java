package com.dalritor.teka;

import java.net.URL;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

/**
 * Starts the back-end stand-in on the port that teka.api_server names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() throws Exception {
        AppServer.start(new URL(Const.API_SERVER).getPort());
    }
}
