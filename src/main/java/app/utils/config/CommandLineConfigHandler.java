/*
 * Turns the process arguments into JVM system properties and AppConfig context parameters, then
 * reloads the configuration and prints a startup banner. parseCmdLineAndPrintBanner declares one
 * long option per supported setting. It passes the raw arguments through a DefaultParser subclass
 * that keeps only recognised options and collects the rest in a shared list. Each option that is
 * present is copied into System.setProperty, mostly under its own name. Unrecognised arguments of
 * the form --key=value become context parameters. Order matters: every property and context
 * parameter is set before AppConfig.reload, and the banner is printed last, so its location can
 * come from the command line or from the reloaded configuration.
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; the public method writes JVM-wide system properties and can end the
 * process, so each call affects the whole application.
 */
public class CommandLineConfigHandler {
    private static final Logger LOG = LoggerFactory.getLogger(CommandLineConfigHandler.class);

    /**
     * Appears in the help listing as --<key>=<value>; real key=value arguments that match no
     * declared option are handled by the extraArgs loop near the end of
     * parseCmdLineAndPrintBanner.
     */
    private static final String CONTEXT_PARAM = "<key>=<value>";
    private static final String CONTEXT = "context";
    /**
     * The option is named with a dot, but its value is stored under the property key "stat_port".
     */
    private static final String STAT_PORT = "stat.port";
    private static final String PID = "pid";
    /**
     * This name and SPRING_CONFIG_ADDITIONAL_LOCATION take the same kind of value; each value is
     * written back as a property under whichever of the two names was used.
     */
    private static final String CONFIG_ADDITIONAL_LOCATION = "config.additional-location";
    /**
     * The value is stored under the property "cbp.agent.config", not under this option name.
     */
    private static final String CBP_AGENT_CONFIG_LOCATION = "cbp.agent.config-location";
    private static final String SPRING_CONFIG_ADDITIONAL_LOCATION = "spring.config.additional-location";

    /**
     * From here on, each option name is also the system property key its value is copied to.
     */
    private static final String SERVER_PORT = "server.port";
    private static final String MANAGEMENT_ENDPOINTS_SECURED = "management.endpoints.secured";
    private static final String SECURITY_USER_NAME = "security.user.name";
    private static final String SECURITY_USER_PASSWORD = "security.user.password";
    private static final String SECURITY_ENABLED = "security.enabled";
    private static final String SECURITY_TYPE = "security.type";
    private static final String SECURITY_JWT_KEYSTORE_TYPE ="security.jwt.keystore.type";
    private static final String SECURITY_JWT_KEYSTORE_URL ="security.jwt.keystore.url";
    private static final String SECURITY_JWT_KEYSTORE_FILE ="security.jwt.keystore.file";
    private static final String SECURITY_JWT_KEYSTORE_PASSWORD ="security.jwt.keystore.password";
    private static final String SECURITY_JWT_KEYSTORE_ALIAS ="security.jwt.keystore.alias";
    private static final String SECURITY_JWT_AUDIENCE = "jwt.audience";

    private static final String MANAGEMENT_SERVER_BASE_PATH = "management.server.base-path";
    private static final String MANAGEMENT_ENDPOINTS_WEB_EXPOSURE_INCLUDE = "management.endpoints.web.exposure.include";
    private static final String MANAGEMENT_ENDPOINT_PROMETHEUS_ENABLED = "management.endpoint.prometheus.enabled";
    private static final String LOGGING_CONFIG = "logging.config";
    private static final String BANNER = "banner";
    private static final String EXPOSE_OPEN_API = "exposeOpenApi";

    /**
     * Runs in three phases: declare options, parse with unknown arguments set aside, then publish
     * values. A ParseException prints the help and is rethrown unchecked. --help prints the help
     * and exits before anything is published.
     */
    @SuppressWarnings("squid:S106")
    public static void parseCmdLineAndPrintBanner(String[] args) {


        // The only option with a short name, so both -h and --help are recognised.
        Option help = Option.builder("h").longOpt("help").desc("print this message").build();

        Option contextParam = Option.builder()
            .longOpt(CONTEXT_PARAM)
                .desc("To override a context parameter or a property")
            .build();

        Option context = Option.builder()
                .longOpt(CONTEXT)
                .desc("To set the context name")
                .hasArg()
                .build();

        Option statPort = Option.builder()
                .longOpt(STAT_PORT)
                .desc("To set statistic port number")
                .hasArg()
                .build();

        Option pid = Option.builder()
                .longOpt(PID)
                .desc("To force pid of the job")
                .hasArg()
                .build();

        // hasArgs with a ',' separator splits "--config.additional-location=a.yml,b.yml" into the
        // values a.yml and b.yml; these are joined back with commas when stored as a property.
        Option configAdditionalLoc = Option.builder()
                .longOpt(CONFIG_ADDITIONAL_LOCATION)
                .desc("To set the additional configuration files to read, separated by ','")
                .hasArgs().valueSeparator(',')
                .build();
        Option cbpAgentConfigLoc = Option.builder()
                .longOpt(CBP_AGENT_CONFIG_LOCATION)
                .desc("File location of CBP agent config file, separated by ','")
                .hasArgs().valueSeparator(',')
                .build();

        Option configAdditionalLocLegacy = Option.builder()
            .longOpt(SPRING_CONFIG_ADDITIONAL_LOCATION)
                .desc(String.format("Alias for %s. To set the additional configuration files to read, separated by ','", CONFIG_ADDITIONAL_LOCATION))
            .hasArgs().valueSeparator(',')
            .build();

        // Declared with hasArgs, but only the first value is read later through getOptionValue, as
        // with the other hasArgs options below that are not comma-separated.
        Option serverPort = Option.builder()
            .longOpt(SERVER_PORT)
                .desc("The port on which the server will listen")
                .hasArgs()
                .build();

        Option managementEndpointsSecured = Option.builder()
                .longOpt(MANAGEMENT_ENDPOINTS_SECURED)
                .desc("Disable security for the mannagement endpoints")
                .hasArgs()
                .build();

        Option securityUserName = Option.builder()
            .longOpt(SECURITY_USER_NAME)
                .desc("Security user name for management endpoints")
                .hasArgs()
                .build();

        Option securityUserPassword = Option.builder()
            .longOpt(SECURITY_USER_PASSWORD)
                .desc("Security user password for management endpoints")
                .hasArgs()
                .build();

        Option securityEnabled = Option.builder()
            .longOpt(SECURITY_ENABLED)
                .desc("Enable security")
                .hasArgs()
                .build();

        Option securityType = Option.builder()
                .longOpt(SECURITY_TYPE)
                .desc("Security Type")
                .hasArgs()
                .build();

        Option securityJwtKeystoreType = Option.builder()
                .longOpt(SECURITY_JWT_KEYSTORE_TYPE)
                .desc("Security Jwt Keystore Type")
                .hasArgs()
                .build();

        Option securityJwtKeystoreURL = Option.builder()
                .longOpt(SECURITY_JWT_KEYSTORE_URL)
                .desc("Security Jwt Keystore URL")
                .hasArgs()
                .build();

        Option securityJwtKeystoreFile = Option.builder()
                .longOpt(SECURITY_JWT_KEYSTORE_FILE)
                .desc("Security Jwt Keystore File")
                .hasArgs()
                .build();

        Option securityJwtKeystorePassword = Option.builder()
                .longOpt(SECURITY_JWT_KEYSTORE_PASSWORD)
                .desc("Security Jwt Keystore Password")
                .hasArgs()
                .build();

        Option securityJwtKeystoreAlias = Option.builder()
                .longOpt(SECURITY_JWT_KEYSTORE_ALIAS)
                .desc("Security Jwt Keystore Password")
                .hasArgs()
                .build();

        Option securityJwtAudience = Option.builder()
                .longOpt(SECURITY_JWT_AUDIENCE)
                .desc("Security Jwt Keystore Audience")
                .hasArgs()
                .build();

        Option managementServerBasePath = Option.builder()
                .longOpt(MANAGEMENT_SERVER_BASE_PATH)
                .desc("Management server base path")
                .hasArgs()
                .build();

        Option managementEndpointsWebExposureInclude = Option.builder()
                .longOpt(MANAGEMENT_ENDPOINTS_WEB_EXPOSURE_INCLUDE)
                .desc("Management server base path")
                .hasArgs()
                .build();

        Option managementEndpointPrometheusEnable = Option.builder()
                .longOpt(MANAGEMENT_ENDPOINT_PROMETHEUS_ENABLED)
                .desc("Enable prometheus metrics")
                .hasArgs()
                .build();

        Option loggingConfig = Option.builder()
            .longOpt(LOGGING_CONFIG)
                .desc("Location of the logging configuration file")
                .hasArgs()
                .build();

        Option banner = Option.builder()
            .longOpt(BANNER)
                .desc("To set the location of the banner file")
                .hasArg()
                .build();

        Option exposeOpenAPI = Option.builder()
                .longOpt(EXPOSE_OPEN_API)
                .desc("Expose Open API (Swagger)")
                .hasArg()
                .build();


        // The help listing holds every declared option except the legacy spring alias.
        Options helpOptions = new Options();
        helpOptions
                .addOption(help)
                .addOption(contextParam)
                .addOption(context)
                .addOption(statPort)
                .addOption(pid)
                .addOption(configAdditionalLoc)
                .addOption(cbpAgentConfigLoc)
                .addOption(serverPort)
                .addOption(securityUserName)
                .addOption(securityUserPassword)
                .addOption(securityEnabled)
                .addOption(securityType)
                .addOption(securityJwtKeystoreType)
                .addOption(securityJwtKeystoreURL)
                .addOption(securityJwtKeystoreFile)
                .addOption(securityJwtKeystorePassword)
                .addOption(securityJwtKeystoreAlias)
                .addOption(securityJwtAudience)
                .addOption(managementEndpointsSecured)
                .addOption(managementServerBasePath)
                .addOption(managementEndpointsWebExposureInclude)
                .addOption(managementEndpointPrometheusEnable)
                .addOption(loggingConfig)
                .addOption(banner)
                .addOption(exposeOpenAPI)
        ;

        // The legacy alias is accepted but not shown in the help output
        Options allOptions = new Options();
        // allOptions is what the parser checks against, so the alias is accepted on input even
        // though help never shows it.
        for (Option op : helpOptions.getOptions()) {
            allOptions.addOption(op);
        }
        allOptions.addOption(configAdditionalLocLegacy);
        allOptions.addOption(cbpAgentConfigLoc);

        // Filled by the parser subclass as a side effect of parse, and read only after
        // parser.parse has returned.
        List<String> extraArgs = new ArrayList<>();

        // Passes only known options to the parser; unknown arguments are collected in extraArgs
        CommandLineParser parser = new DefaultParser() {
            @Override
            public CommandLine parse(Options options, String[] arguments) throws ParseException {
                // A null array gives an empty CommandLine, so no property is set and only the
                // reload and banner steps run.
                if (null == arguments) {
                    return new CommandLine.Builder().build();
                }
                List<String> knownArgs = new ArrayList<>();

                for (int i = 0; i < arguments.length; i++) {
                    String a = arguments[i];
                    // For "name=value" arguments, the name is the text before the first '='.
                    // Options.hasOption strips leading hyphens, so "--server.port=8080" is kept
                    // whole for DefaultParser to split, while "--foo=bar" goes to extraArgs.
                    if (a.contains("=")) {
                        String aName = a.split("=")[0];
                        if (options.hasOption(aName)) {
                            knownArgs.add(a);
                        } else {
                            extraArgs.add(a);
                        }
                    } else {
                        // A bare known option also pulls in the next element when it takes a
                        // value. The loop does not skip that element: "--pid 42" puts "--pid" and
                        // "42" in knownArgs, and on the next pass "42" also goes to extraArgs,
                        // where the final loop ignores it because it lacks "--" and "=".
                        if (options.hasOption(a)) {
                            knownArgs.add(a);
                            if (i + 1 < arguments.length && options.getOption(a).hasArg()) {
                                knownArgs.add(arguments[i + 1]);
                            }
                        } else {
                            extraArgs.add(a);
                        }
                    }
                }

                // DefaultParser sees only recognised options and their values, so unknown
                // arguments cannot make it throw. A value-taking option given last, such as a
                // trailing "--pid", still reaches it without a value and fails there.
                return super.parse(options, knownArgs.toArray(new String[0]));
            }
        };

        HelpFormatter helper = new HelpFormatter();
        // The "=" separator makes help print options as --server.port=<arg>, and the width of 300
        // keeps the long option names and descriptions from wrapping.
        helper.setSyntaxPrefix("Usage: ");
        helper.setLongOptSeparator("=");
        helper.setWidth(300);

        try {
            CommandLine cmd = parser.parse(allOptions, args);
            // Help wins over everything else: it is printed and the process exits with status 0
            // before any property is written.
            if (cmd.hasOption(help)) {
                helper.printHelp(" ", helpOptions);
                killJVM();
            }

            // AppConfig is given the file list directly, and the same list is also published as a
            // comma-joined property.
            if (cmd.hasOption(configAdditionalLoc)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLoc);
                AppConfig.addAdditinalConfigFileLocation(configFiles);
                System.setProperty(CONFIG_ADDITIONAL_LOCATION, String.join(",", configFiles));
            }

            // Only the first comma-separated value is used, so "--cbp.agent.config-location=a,b"
            // sets cbp.agent.config to "a".
            if (cmd.hasOption(cbpAgentConfigLoc)) {
                String configFile = cmd.getOptionValue(cbpAgentConfigLoc);
                System.setProperty("cbp.agent.config", configFile);
            }

            // Same AppConfig call as the primary option, but the property keeps the
            // spring-prefixed key.
            if (cmd.hasOption(configAdditionalLocLegacy)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLocLegacy);
                AppConfig.addAdditinalConfigFileLocation(configFiles);
                System.setProperty(SPRING_CONFIG_ADDITIONAL_LOCATION, String.join(",", configFiles));
            }

            // Each property below is written only when its option is present; any value already
            // set in the JVM is otherwise left untouched.
            if (cmd.hasOption(serverPort)) {
                System.setProperty(SERVER_PORT, cmd.getOptionValue(serverPort));
            }

            if (cmd.hasOption(securityUserName)) {
                System.setProperty(SECURITY_USER_NAME, cmd.getOptionValue(securityUserName));
            }

            if (cmd.hasOption(securityUserPassword)) {
                System.setProperty(SECURITY_USER_PASSWORD, cmd.getOptionValue(securityUserPassword));
            }

            if (cmd.hasOption(securityEnabled)) {
                System.setProperty(SECURITY_ENABLED, cmd.getOptionValue(securityEnabled));
            }

            if (cmd.hasOption(securityType)) {
                System.setProperty(SECURITY_TYPE, cmd.getOptionValue(securityType));
            }

            if (cmd.hasOption(securityJwtKeystoreType)) {
                System.setProperty(SECURITY_JWT_KEYSTORE_TYPE, cmd.getOptionValue(securityJwtKeystoreType));
            }

            if (cmd.hasOption(securityJwtKeystoreURL)) {
                System.setProperty(SECURITY_JWT_KEYSTORE_URL, cmd.getOptionValue(securityJwtKeystoreURL));
            }

            if (cmd.hasOption(securityJwtKeystoreFile)) {
                System.setProperty(SECURITY_JWT_KEYSTORE_FILE, cmd.getOptionValue(securityJwtKeystoreFile));
            }

            if (cmd.hasOption(securityJwtKeystorePassword)) {
                System.setProperty(SECURITY_JWT_KEYSTORE_PASSWORD, cmd.getOptionValue(securityJwtKeystorePassword));
            }

            if (cmd.hasOption(securityJwtKeystoreAlias)) {
                System.setProperty(SECURITY_JWT_KEYSTORE_ALIAS, cmd.getOptionValue(securityJwtKeystoreAlias));
            }

            if (cmd.hasOption(securityJwtAudience)) {
                System.setProperty(SECURITY_JWT_AUDIENCE, cmd.getOptionValue(securityJwtAudience));
            }

            if (cmd.hasOption(managementEndpointsSecured)) {
                System.setProperty(MANAGEMENT_ENDPOINTS_SECURED, cmd.getOptionValue(managementEndpointsSecured));
            }

            if (cmd.hasOption(managementServerBasePath)) {
                System.setProperty(MANAGEMENT_SERVER_BASE_PATH, cmd.getOptionValue(managementServerBasePath));
            }

            if (cmd.hasOption(managementEndpointsWebExposureInclude)) {
                System.setProperty(MANAGEMENT_ENDPOINTS_WEB_EXPOSURE_INCLUDE, cmd.getOptionValue(managementEndpointsWebExposureInclude));
            }

            if (cmd.hasOption(managementEndpointPrometheusEnable)) {
                System.setProperty(MANAGEMENT_ENDPOINT_PROMETHEUS_ENABLED, cmd.getOptionValue(managementEndpointPrometheusEnable));
            }

            if (cmd.hasOption(loggingConfig)) {
                System.setProperty(LOGGING_CONFIG, cmd.getOptionValue(loggingConfig));
            }

            if (cmd.hasOption(context)) {
                System.setProperty(CONTEXT, cmd.getOptionValue(context));
            }

            if (cmd.hasOption(contextParam)) {
                AppConfig.addContextParamProperty(cmd.getOptionValues(contextParam)[0], cmd.getOptionValues(contextParam)[1]);
            }

            // Stored under "banner.location", the key printBanner reads after the reload.
            if (cmd.hasOption(banner)) {
                System.setProperty("banner.location", cmd.getOptionValue(banner));
            }

            if (cmd.hasOption(pid)) {
                System.setProperty(PID, cmd.getOptionValue(pid));
            }

            if (cmd.hasOption(statPort)) {
                System.setProperty("stat_port", cmd.getOptionValue(statPort));
            }

            if (cmd.hasOption(exposeOpenAPI)) {
                System.setProperty(EXPOSE_OPEN_API, cmd.getOptionValue(exposeOpenAPI));
            }

            // Unknown "--key=value" arguments become context parameters
            for (String arg : extraArgs) {
                // Only double-dash arguments containing '=' count. The split limit of 2 keeps
                // later '=' signs in the value, so "--foo=a=b" gives key "foo" and value "a=b",
                // and "--foo=" gives an empty value. Single-dash and bare arguments are dropped.
                if (arg.contains("=") && arg.startsWith("--")) {
                    // replaceFirst takes a regex, but "--" has no special characters. Because of
                    // the startsWith check, its first match is the leading pair.
                    arg = arg.replaceFirst("--", "");
                     String[] param = arg.split("=",2);
                    AppConfig.addContextParamProperty(param[0], param[1]);
                }
            }

            // Must come after every property and context parameter above, so the reloaded
            // configuration sees them all.
            AppConfig.reload();
            // Printed after the reload so that a banner.location set in an additional config file
            // also takes effect.
            printBanner();

        } catch (ParseException e) {
            // The help is shown to explain the failure, and the exception is rethrown unchecked so
            // the caller does not have to declare ParseException.
            helper.printHelp(" ", helpOptions);
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends the JVM with status 0; nothing after the call site runs.
     */
    static void killJVM() {
        System.exit(0);
    }

    private static void printBanner() {
        // Reads the location set by --banner or by the loaded configuration, with
        // config/banner.txt as the default.
        String bannerFileLocation = AppConfig.getNonEmptyString("banner.location", "config/banner.txt");

        try (InputStream resourceAsStream = AppConfig.getFileInputStream(bannerFileLocation)) {
            // A missing banner only logs an error; startup continues without it.
            if(resourceAsStream != null) {
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // whole file as a single token. An empty file makes hasNext false, and nothing is
                // printed.
                try (Scanner scanner = new Scanner(resourceAsStream).useDelimiter("\\A")) {
                    if(scanner.hasNext()) {
                        System.out.println(scanner.next());
                    }
                }
            }else {
                LOG.error("Failed to load banner file " + bannerFileLocation);
            }
        }catch (IOException e) {
            // Read or close failures are logged with the message only and not rethrown, so a
            // banner problem never stops startup.
            LOG.error("Error while reading banner file {}", e.getMessage());
        }
    }
}
