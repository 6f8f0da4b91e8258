/*
 * Asks the operating system for a free local port by binding a server socket to port 0 and closing
 * it at once; another process may take the port before it is used.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.IOException;
import java.net.ServerSocket;

public class GetAvailablePort {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(GetAvailablePort.class);

    public static int findAvailablePort() {
        // Fallback returned when the socket cannot be opened.
        int availablePort = 5006;
        try {
            //Port set to 0 lets the system pick a free port
            ServerSocket socket = new ServerSocket(0);
            availablePort = socket.getLocalPort();
            socket.close();
        } catch (IOException e) {
            LOGGER.debug("Error in getting free port method");
        }
        return availablePort;
    }
}
