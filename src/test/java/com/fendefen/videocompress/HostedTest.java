package com.fendefen.videocompress;

import com.fendefen.videocompress.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the app under the host before each test, with a folder for the test's files. */
abstract class HostedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Host host = new Host();

    @Before
    public void startHost() {
        host.start();
    }
}
