package app;

import app.utils.config.CommandLineConfigHandler;

/**
 * Starts the program: parses the command line, loads the configuration and prints the banner.
 */
public class Main {
    /**
     * A bad command line surfaces here as a RuntimeException wrapping the parse error.
     */
    public static void main(String[] args) {
        CommandLineConfigHandler.parseCmdLineAndPrintBanner(args);
    }
}
