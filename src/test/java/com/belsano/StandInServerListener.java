package com.belsano;

import com.belsano.stub.StandInServer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.net.URI;
import java.util.Properties;

/**
 * Starts the stand-in server for a test run, on the port, game id and game key of the test config.
 */
public class StandInServerListener extends RunListener {
    private StandInServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/META-INF/belsano.properties"));
        // The port comes from API_HOST in the test config, so the tests' requests reach this
        // server. A URL without a port gives -1.
        server = new StandInServer(URI.create(config.getProperty("API_HOST")).getPort(),
                config.getProperty("NB_GAME_ID"), config.getProperty("NB_GAME_KEY"));
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop();
    }
}
