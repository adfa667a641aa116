/*
 * A JUnit run listener whose constructor makes and trusts the StandInServer's key, so it is in
 * place before any test connects.
 */
package com.netease.game;

import org.junit.runner.notification.RunListener;

import standin.StandInServer;

/**
 * Listens to the test run (surefire names it in the pom): makes the stand-in server's key for this
 * run and trusts it before any test opens a connection, as the JVM sets up its default TLS context
 * only once.
 */
public class StandInKey extends RunListener {
    public StandInKey() throws Exception {
        StandInServer.trustKey();
    }
}
