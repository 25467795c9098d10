/*
 * Runs an interactive push-to-talk client that reads lines from a text channel and turns each one
 * that starts with a slash or backslash into a call on a J2SEClient. Most commands reach the
 * client's group list or client list controller and pass a callback object built around this
 * instance, which reports the outcome back through the console. main first parses arguments into
 * the client's own property set, then runs the read loop on the calling thread. startCli and
 * stopCli run the same loop on a separate thread and coordinate with it through the volatile
 * stopped flag. init must run in every constructor so that the client, its properties and its
 * listeners exist before arguments are parsed or the loop starts.
 */
package de.zaldevex.telco.voip.cli;

import com.elvirix.obfuscated.StdioChannel;
import com.elvirix.obfuscated.GroupFavouriteCallback;
import com.elvirix.obfuscated.GroupUpdateCallback;
import com.elvirix.obfuscated.GroupAcceptCallback;
import com.elvirix.obfuscated.GroupRejectCallback;
import com.elvirix.obfuscated.GroupRightsHandler;
import com.elvirix.obfuscated.SwitchGroupResultCallback;
import com.elvirix.obfuscated.GroupJoinCallback;
import com.elvirix.obfuscated.GroupAccessCallback;
import com.elvirix.obfuscated.GroupSearchHandler;
import com.elvirix.obfuscated.GroupCreateCallback;
import com.elvirix.obfuscated.NullClient;
import com.elvirix.obfuscated.ConnectionListener;
import com.elvirix.obfuscated.ClientListWatcher;
import com.elvirix.obfuscated.GroupEventListener;
import com.elvirix.obfuscated.GroupSearchPrinter;
import com.elvirix.obfuscated.UserSearchPrinter;
import com.elvirix.obfuscated.GroupLeaveCallback;
import com.elvirix.obfuscated.TextChannel;
import com.elvirix.obfuscated.StringUtils;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClientProperties;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class PTTCli
  implements Runnable
{
  /**
   * Shared logger for loop startup and shutdown and for thread start and stop errors.
   */
  public static final Log log = LogFactory.getLog(PTTCli.class);
  /**
   * Created in init as a NullClient; props is the object returned by that client's getProps, so
   * every setValue here changes the client's own settings.
   */
  private J2SEClient client = null;
  private J2SEClientProperties props = null;
  /**
   * Volatile because stopCli writes it from another thread. The loop reads it only after readLine
   * returns, so a read that is still blocked delays the stop.
   */
  public volatile boolean stopped = false;
  private TextChannel console = null;
  /**
   * Set by startCli and cleared by stopCli; it stays null when main calls run() directly on its
   * own thread.
   */
  private Thread cliThread = null;

  /**
   * Binds the console to standard input and output through a StdioChannel that is handed this
   * instance.
   */
  public PTTCli()
  {
    this.console = new StdioChannel(this);
    init();
  }

  /**
   * Uses a caller-supplied channel for all input and output; init still has to run after the
   * assignment.
   */
  public PTTCli(TextChannel console_)
  {
    this.console = console_;
    init();
  }

  public J2SEClient getClient()
  {
    return this.client;
  }

  /**
   * These static helpers let the listener and callback objects, which receive only the PTTCli,
   * reach its console and client and reuse the join and create logic.
   */
  public static TextChannel consoleOf(PTTCli cli)
  {
    return cli.console;
  }

  public static J2SEClient clientOf(PTTCli cli)
  {
    return cli.client;
  }

  public static void joinGroupFor(PTTCli cli, String groupname)
  {
    cli.joinGroup(groupname);
  }

  public static void createGroupFor(PTTCli cli, String alias)
  {
    cli.createGroup(alias);
  }

  /**
   * Arguments are written into the client's properties before anything starts. The version flag
   * exits before the client is started, and System.exit after run() ends the process once the loop
   * returns on /exit, end of input or a read error.
   */
  public static void main(String[] args)
  {
    PTTCli cli = new PTTCli();

    parseArguments(cli.props, args);

    if (cli.props.getBoolean(J2SEClientProperties.KEY_PRINTVERSION)) {
      System.out.println(PTTProtocol.VERSION_IMPL.getVersionLine());
      System.exit(0);
    }

    cli.run();
    System.exit(0);
  }

  /**
   * Options that take a value consume the following argument only when one exists. A trailing "-h"
   * with nothing after it matches none of the value branches, reaches the else branch and is
   * skipped. Each value is stored with false as the flag that /connect uses for its store option.
   */
  public static void parseArguments(J2SEClientProperties properties, String[] args)
  {
    boolean usingMD5 = false;
    for (int i = 0; i < args.length; i++) {
      if ((args[i].equals("-?")) || (args[i].equals("--help"))) {
        // Help prints and exits at once, so any arguments after it are never processed.
        System.out.println("Usage: \n    java -jar pttclient.jar -u <username> -x <password> -c <customer> -h <host> -p <port> -L <log4j.properties>\n All params optional. defaults:\n    host: \tptt-server.example\n    port: \t4374\n    log4j: \t" + J2SEClientProperties.LOG4J_PROPERTIES_FILENAME + "\n" + " --- \n" + " Misc Options:\n" + "    -C or --cli         CommandLineInterface       Short-Spec: \n" + "           /ptt    start call\n" + "           /pts    stop call\n" + "\n" + "           /help   print usage info\n" + "\n" + "    -v or --version     prints version information and exits\n" + "    -? or --help        you are seeing me\n");

        System.exit(0);
      }

      if ((args[i].equals("-h")) && (args.length > i + 1))
      {
        properties.setValue("ptt.host", args[(i + 1)], false);
        System.out.println("Using " + args[i + 1] + " as PTTServer");
        i++;
      }
      else if ((args[i].equals("-p")) && (args.length > i + 1))
      {
        properties.setValue("ptt.port", args[(i + 1)], false);
        System.out.println("Using " + args[i + 1] + " as PTTServer port");
        i++;
      }
      else if ((args[i].equals("-u")) && (args.length > i + 1))
      {
        properties.setValue("ptt.user", args[(i + 1)], false);
        i++;
      }
      else if ((args[i].equals("-x")) && (args.length > i + 1))
      {
        properties.setValue("ptt.password", args[(i + 1)], false);
        i++;
        usingMD5 = true;
      }
      else if ((args[i].equals("-c")) && (args.length > i + 1))
      {
        properties.setValue("ptt.customer", args[(i + 1)], false);
        i++;
      }
      else if ((args[i].equals("--cli")) || (args[i].equals("-C")))
      {
        properties.setValue("ptt.cli", "true", false);
      }
      else if ((args[i].equals("-v")) || (args[i].equals("--version")))
      {
        properties.setValue("ptt.printversion", "true", false);
      } else {
        // Unknown arguments are ignored. "-L" does not advance i, so its file name is examined
        // again on the next pass; for "-L log.props", the token "log.props" matches nothing and is
        // skipped.
        if (!args[i].equals("-L") || args.length <= i + 1)
          continue;
        System.out.println("using " + args[(i + 1)] + " as log4j proprties file");

        J2SEClientProperties.LOG4J_PROPERTIES_FILENAME = args[(i + 1)];
      }

    }

    // a password given on the command line is stored as MD5 of password plus lower-case user name
    if (usingMD5) {
      // Hashing happens after the loop, so the user name counts wherever it appears. For example,
      // "-x secret -u Bob" hashes "secretbob".
      String password = properties.getValue("ptt.password");
      String salted_pass = password + properties.getValue("ptt.user").toLowerCase();

      String hashed_pass = MD5.getMD5HexAscii(salted_pass);
      properties.setValue("ptt.password", hashed_pass, false);
    }

    // Logging is reconfigured only when the named file exists. In that case commons-logging is
    // pointed at log4j, log4j is reset, and it is configured from the file; otherwise the current
    // logging setup is kept.
    if (new File(J2SEClientProperties.LOG4J_PROPERTIES_FILENAME).exists()) {
      System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
      System.setProperty("log4j.configuration", J2SEClientProperties.LOG4J_PROPERTIES_FILENAME);

      LogManager.resetConfiguration();
      PropertyConfigurator.configure(J2SEClientProperties.LOG4J_PROPERTIES_FILENAME);
    }
  }

  /**
   * The client comes first and props are taken from it, then the connection, client list and group
   * list listeners are attached. Because of this order, events raised once startClient runs reach
   * handlers that know this instance.
   */
  private void init()
  {
    this.client = new NullClient(this);
    this.props = this.client.getProps();

    this.client.addConnectorListener(new ConnectionListener(this));
    this.client.getClientListController().addListener(new ClientListWatcher(this));
    this.client.getGroupListController().addListener(new GroupEventListener(this));
  }

  /**
   * Clears stopped before starting, so a CLI stopped earlier can be started again. A second call
   * while running only logs an error and returns the existing thread.
   */
  public Thread startCli()
  {
    if (this.cliThread == null) {
      this.stopped = false;
      this.cliThread = new Thread(this, "Sample CommandLineInterface");
      this.cliThread.start();
    }
    else
    {
      log.error("Sample CLI already running.");
    }
    return this.cliThread;
  }

  /**
   * Sets the flag and waits up to two seconds for the loop. The loop checks the flag only between
   * reads, so a thread blocked in readLine is often still alive; it is then interrupted and the
   * client is stopped here. An interrupt during join is ignored and the alive check still runs.
   * cliThread is always cleared, so startCli can create a fresh thread.
   */
  public void stopCli()
  {
    if (this.cliThread != null) {
      this.stopped = true;

      try
      {
        this.cliThread.join(2000L);
      }
      catch (InterruptedException unknown)
      {
      }

      if (this.cliThread.isAlive()) {
        log.error("Sample CLI shutdown not responding. killing.");
        this.cliThread.interrupt();

        if (this.client.isStarted())
          this.client.stopClient();
      }
      this.cliThread = null;
    }
    else
    {
      log.error("Sample CLI was not running");
    }
  }

  /**
   * Reflects only the startCli and stopCli bookkeeping. After the loop ends on its own through
   * /exit or end of input, this still returns true until stopCli is called.
   */
  public boolean isRunning()
  {
    return this.cliThread != null;
  }

  @Override
  public void run()
  {
    // The client is started before the loop and stopped after it, whether the loop ended through
    // the flag, an exit command, a null line (end of input) or an IOException.
    log.info("Sample CommandLineInterface starting up.");

    printUsage();

    this.client.startClient();

    while (!this.stopped) {
      String line = null;
      try {
        line = this.console.readLine();
      }
      catch (IOException e) {
        System.err.println("Broken pipe");
        break;
      }
      if (line == null) {
        break;
      }

      // Lines with any other first character are ignored. substring(1) drops the prefix, so "/join
      // #ops" reaches handleCommand as "join #ops".
      if ((line != null) && (
        (line.startsWith("/")) || (line.startsWith("\\"))))
      {
        handleCommand(line.substring(1));
      }

    }

    log.info("Sample CommandLineInterface shutting down.");

    if (this.client.isStarted())
      this.client.stopClient();
  }

  /**
   * Splits on single spaces and matches the first token with startsWith, testing the commands in
   * the order below; the first match wins. Abbreviations and extensions therefore both work, for
   * example "/j ops" and "/joinnow ops" both join. A bare "/" gives parts [""], which matches no
   * branch and does nothing. "/ " gives an empty array and prints usage.
   */
  public void handleCommand(String line)
  {
    String[] parts = line.split(" ");
    if (parts.length == 0) {
      printUsage();
    }
    else {
      // strip the channel, user and status prefix characters
      for (int i = 0; i < parts.length; i++) {
        // Every token is lower-cased, then at most one each of '#', '@' and '$' is removed, in
        // that order. "#@x" becomes "x", but "@#x" becomes "#x".
        parts[i] = parts[i].toLowerCase();
        if (parts[i].startsWith("#")) {
          parts[i] = parts[i].substring(1);
        }
        if (parts[i].startsWith("@")) {
          parts[i] = parts[i].substring(1);
        }
        if (parts[i].startsWith("$"))
          parts[i] = parts[i].substring(1);
      }
      if (parts[0].startsWith("ptt")) {
        this.client.startGroupCall();
      } else if (parts[0].startsWith("pts")) {
        this.client.stopGroupCall();
      } else if ((parts[0].startsWith("exit")) || (parts[0].startsWith("quit")))
      {
        this.stopped = true;
      }
      else if (parts[0].startsWith("j"))
      {
        String group = null;
        if (parts.length >= 2) {
          group = parts[1];
        }
        joinGroup(group);
      } else if (parts[0].startsWith("create")) {
        String group = null;
        if (parts.length >= 2) {
          group = parts[1];
        }
        if (group == null) {
          this.console.writeLine("groupname not given: /create #exampleGroup");
        }
        else
        {
          createGroup(group);
        }
      } else if (parts[0].startsWith("list")) {
        String groupPrefix = null;
        if (parts.length >= 2) {
          groupPrefix = parts[1];
        }
        // With a prefix the server is searched and results are printed by GroupSearchPrinter.
        // Without one, only the groups held locally by getMyGroups are listed.
        if (groupPrefix != null) {
          this.client.getGroupListController().searchGroups(groupPrefix, true, new GroupSearchPrinter(this));
        }
        else
        {
          Vector groups = this.client.getGroupListController().getMyGroups();
          StringBuffer buffer = new StringBuffer();
          buffer.append("Avaiable Channels: \n");

          Iterator it = groups.iterator();

          while (it.hasNext()) {
            buffer.append("  - " + ((MyGroup)it.next()).group.getGroupName() + "\n");
          }

          this.console.writeLine(buffer.toString());
        }

      }
      else if (parts[0].startsWith("search")) {
        // An empty pattern is sent when none is given, instead of being rejected.
        String searchpattern = "";
        if (parts.length >= 2) {
          searchpattern = parts[1];
        }

        this.client.getClientListController().searchUsers(searchpattern, true, new UserSearchPrinter(this));
      }
      else if (parts[0].startsWith("names")) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Current users:\n");

        Iterator it = this.client.getClientListController().getAllClients().iterator();

        while (it.hasNext()) {
          buffer.append("  - " + ((ClientData)it.next()).getAlias() + "\n");
        }

        this.console.writeLine(buffer.toString());

      }
      else if ((parts[0].startsWith("leave")) || (parts[0].startsWith("part")) || (parts[0].startsWith("wc")))
      {
        String groupname = null;
        if (parts.length >= 2) {
          groupname = parts[1];
        }
        // Defaults to the current group. leaveCurrent compares group ids so the callback knows
        // whether the group being left is the current one.
        MyGroup group = null;
        if (groupname == null) {
          group = this.client.getGroupListController().getCurrentMyGroup();
        }
        else {
          group = this.client.getGroupListController().getMyGroup(groupname);
        }
        if (group != null) {
          boolean leaveCurrent = ((group != null) && (this.client.getGroupListController().getCurrentMyGroup() != null)) ? group.group.getGroupId() == this.client.getGroupListController().getCurrentMyGroup().group.getGroupId() : false;

          this.client.getGroupListController().leaveGroup(group.group.getGroupId(), new GroupLeaveCallback(this, group, leaveCurrent));
        }
        else
        {
          this.console.writeLine("Error: cant leave group (group unknown)");
        }

      }
      else if (parts[0].startsWith("status")) {
        String statusgiven = null;
        if (parts.length >= 2) {
          statusgiven = parts[1];
        }
        // With no argument, lists each status as "id - name". With an argument, a numeric value is
        // used as an id directly.
        if (statusgiven == null) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("Available status: \n");

          Iterator it = Arrays.asList(this.client.getStatusList()).iterator();

          while (it.hasNext()) {
            StatusDescriptor sd = (StatusDescriptor)it.next();
            buffer.append(sd.statusId + " - " + sd.name + "\n");
          }

          this.console.writeLine(buffer.toString());
        }
        else {
          try {
            int statusid = Integer.parseInt(statusgiven);
            this.client.switchStatus(statusid);
          }
          catch (Exception unknownstatus) {
            // not a number: look the status up by name
            Iterator it = Arrays.asList(this.client.getStatusList()).iterator();

            while (it.hasNext()) {
              StatusDescriptor sd = (StatusDescriptor)it.next();

              if (statusgiven.equalsIgnoreCase(sd.name)) {
                this.client.switchStatus(sd.statusId);
                return;
              }
            }

            this.console.writeLine("Error: status not found");
          }

        }

      }
      else if (parts[0].startsWith("fav"))
      {
        String groupname = null;
        if (parts.length >= 2) {
          groupname = parts[1];
        }
        // Targets the current group unless a name is given. A name that getMyGroup does not find
        // leaves currentgroup null, and the command does nothing.
        MyGroup currentgroup = null;
        currentgroup = this.client.getGroupListController().getCurrentMyGroup();

        if (groupname != null) {
          currentgroup = this.client.getGroupListController().getMyGroup(groupname);
        }

        if (currentgroup != null) {
          // The new descriptor sets only the favourite flag, to the opposite of the stored
          // setting; setFav passes that new value to the callback for its report.
          GroupSettingsDescriptor gsd = new GroupSettingsDescriptor();
          if (currentgroup.settings.isFavourite())
            gsd.setFavourite(false);
          else {
            gsd.setFavourite(true);
          }

          boolean setFav = gsd.isFavourite();

          this.client.getGroupListController().updateMyGroupSettings(currentgroup.group.getGroupId(), gsd, new GroupFavouriteCallback(this, currentgroup, setFav));
        }

      }
      else if (parts[0].startsWith("connect"))
      {
        // The arguments are positional: host[:port], customer, user, password, store. For example,
        // "/connect srv:5000 cust bob pw yes" stores host srv, port 5000, customer cust and user
        // bob, plus the password hashed as pw followed by the lower-cased user, and saves them
        // because the sixth token is true. Any argument left out keeps its previous value, and
        // account properties are read again afterwards.
        boolean save = false;
        if ((parts.length > 5) && (J2SEClientProperties.stringIsTrue(parts[5])))
          save = true;
        if (parts.length > 1)
        {
          String[] temp = parts[1].split(":");

          this.props.setValue("ptt.host", temp[0], save);

          if (temp.length > 1)
            this.props.setValue("ptt.port", temp[1], save);
        }
        if (parts.length > 2) {
          this.props.setValue("ptt.customer", parts[2], save);
        }
        if (parts.length > 3) {
          this.props.setValue("ptt.user", parts[3], save);
        }
        if (parts.length > 4) {
          // the password is taken from the line as typed, not lower-cased like parts
          this.props.setValue("ptt.password", MD5.getMD5HexAscii(line.split(" ")[4] + parts[3].toLowerCase()), save);
        }

        this.client.readAccountProperties();
      }
      else if (parts[0].startsWith("disconnect")) {
        // Clearing the account is this client's way of disconnecting.
        this.client.setAccount(null, null);
      } else {
        // Help returns at once; the remaining commands continue in this else branch.
        if ((parts[0].startsWith("help")) || (parts[0].startsWith("?"))) {
          printUsage();

          return;
        }if (parts[0].startsWith("group")) {
          // Every form of /group needs a current group. With no arguments it prints the settings;
          // otherwise it edits the local descriptor and sends it with updateGroup.
          MyGroup mygroup = this.client.getGroupListController().getCurrentMyGroup();
          if (mygroup == null) {
            this.console.writeLine("Can't read current group settings (no group)");
          }
          else if (parts.length == 1) {
            printGroupSettings(mygroup);
          }
          else {
            // The index advances by one, so every token except the last is tried as a key with its
            // successor as the value. In "/group type private temp on", the key "type" sets
            // private and "temp" sets temporary; "private" as a key matches nothing and is
            // skipped.
            for (int i = 1; i+1 < parts.length; i++) {
              String key = parts[i].toLowerCase();
              String value = parts[(i+1)].toLowerCase();

              if ((key.startsWith("mod")) || (key.equals("type")))
              {
                // Named values or a trailing digit pick the type, tested in the order 0, 1, 2. A
                // value that fits none leaves the type unchanged.
                if ((value.equals("public")) || (value.equals("open")) || (value.endsWith("0")))
                {
                  mygroup.group.setType(0);
                }
                else if ((value.equals("private")) || (value.equals("closed")) || (value.endsWith("1")))
                {
                  mygroup.group.setType(1);
                }
                else if ((value.equals("locked")) || (value.equals("invite")) || (value.endsWith("2")))
                {
                  mygroup.group.setType(2);
                }
              }
              else if (key.startsWith("temp")) {
                // temp and persist write the same field in opposite senses: "temp yes" stores 1
                // and "persist yes" stores 0.
                mygroup.group.isTemporary = (StringUtils.isTrue(value) ? 1 : 0);
              }
              else if (key.startsWith("persist")) {
                mygroup.group.isTemporary = (StringUtils.isTrue(value) ? 0 : 1);
              }
              else if (key.startsWith("voice")) {
                mygroup.group.isVoiceModerated = (StringUtils.isTrue(value) ? 1 : 0);
              }
              else if (key.startsWith("text")) {
                mygroup.group.isTextModerated = (StringUtils.isTrue(value) ? 1 : 0);
              }
              else if (key.startsWith("pos")) {
                mygroup.group.isPositionModerated = (StringUtils.isTrue(value) ? 1 : 0);
              }

            }


            this.client.getGroupListController().updateGroup(mygroup.group, new GroupUpdateCallback(this, mygroup));
          }

        }

        else if (parts[0].startsWith("accept")) {
          if (parts.length < 2) {
            this.console.writeLine("Error, no username given: /accept username");
            return;
          }
          // The user name is already lower-cased, and only a request in the current group is
          // looked up.
          String username = parts[1];

          MyRequest currentRequest = this.client.getGroupListController().getRequestForAliasInCurrentGroup(username);

          if (currentRequest == null)
            this.console.writeLine("Error, no pending request in current group found for: " + username);
          else {
            this.client.getGroupListController().acceptRequest(currentRequest, new GroupAcceptCallback(this, username));
          }
        }
        else if (parts[0].startsWith("reject")) {
          if (parts.length < 2) {
            this.console.writeLine("Error, no username given: /reject username");
            return;
          }
          String username = parts[1];

          MyRequest currentRequest = this.client.getGroupListController().getRequestForAliasInCurrentGroup(username);

          if (currentRequest == null)
            this.console.writeLine("Error, no pending request in current group found for: " + username);
          else
            this.client.getGroupListController().rejectRequest(currentRequest, new GroupRejectCallback(this, username));
        }
        else if (parts[0].startsWith("rights")) {
          // The whole token array goes to GroupRightsHandler, which receives the user name and any
          // key and value after the rights are read.
          MyGroup mygroup = this.client.getGroupListController().getCurrentMyGroup();
          if ((mygroup == null) || (parts.length < 2))
            this.console.writeLine("Can't read rights (no group or no username): /rights username [key value]");
          else
            this.client.getGroupListController().readGroupRights(mygroup.group.getGroupId(), new GroupRightsHandler(this, mygroup, parts));
        }
      }
    }
  }

  /**
   * Builds the banner, the version line and the command table into one buffer and writes it with a
   * single writeLine call.
   */
  public void printUsage()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("           _ _ _              \n");
    buffer.append("   ___ ___| | | |___          \n");
    buffer.append("  / __/ _ \\ | | / __|        \n");
    buffer.append(" | (_|  __/ | | \\__ \\ PTT   \n");
    buffer.append("  \\___\\___|_|_|_|___/----.  \n");
    buffer.append("       (c) by Sample Corp |   \n");
    buffer.append("      -------------------'    \n");
    buffer.append("\n");
    buffer.append("     Welcome to Sample Command-Line-Interface.\n");
    buffer.append("     " + PTTProtocol.VERSION_IMPL.getVersionLine() + ")\n");
    buffer.append("\n");
    buffer.append("  Usage:\n");
    buffer.append("    [Commands]     [Params]  [Additionals]   [Meaning]\n");
    buffer.append("    /connect                                 Connect to a PTT Server with given credentials\n");
    buffer.append("                   host:port                   The Host and Port pair to use\n");
    buffer.append("                   customer                    The customer name\n");
    buffer.append("                   username                    The username\n");
    buffer.append("                   password                    The password\n");
    buffer.append("                   store                       Wether to store credentials for later use\n");
    buffer.append("    /disconnect                              Disconnects from a Server if connected\n");
    buffer.append("    /exit                                    Exit the programm\n");
    buffer.append("    /ptt                                     Start a group Call\n");
    buffer.append("    /pts                                     Stop a group Call\n");
    buffer.append("    /create       channel                    Creates a channel (temporary and public)\n");
    buffer.append("    /join         channel                    Switch the current channel\n");
    buffer.append("    /list         <prefix>                   Lists or searches available channels\n");
    buffer.append("    /names                                   Lists all users of the current channel\n");
    buffer.append("    /search       <pattern>                  Performs a Usersearch on the servers database\n");
    buffer.append("    /leave        <channel>                  Leaves the current, or the specified channel\n");
    buffer.append("    /status       <status name or id>        Lists avaiable status (no arg) or changes status\n");
    buffer.append("    /fav          <channel>                  Toggles favorites on current, or the specified channel\n");
    buffer.append("    /group        [<key> <value> ]           Shows or Changes one or several current group settings.\n");
    buffer.append("                                               Keys: Values\n");
    buffer.append("                                                 modus/type: public/open/private/closed/locked/invite\n");
    buffer.append("                                                 temporary/persistent: on/off/1/0/yes/no/true/false/y/n\n");
    buffer.append("                                                 voice    (moderated): on/off/1/0/yes/no/true/false/y/n\n");
    buffer.append("                                                 text     (moderated): on/off/1/0/yes/no/true/false/y/n\n");
    buffer.append("                                                 position (moderated): on/off/1/0/yes/no/true/false/y/n\n");
    buffer.append("    /rights       username   <key> <value>   Shows or Changes user rights (of current group). (keys: operator, moderator, muted, 0wner)\n");

    buffer.append("\n");

    this.console.writeLine(buffer.toString());
  }

  /**
   * A null name switches to group id 0, but only when a current group exists. A name equal to the
   * current group's name returns at once; this comparison is case-sensitive, while the local match
   * below ignores case.
   */
  private void joinGroup(String groupname) {
    if (groupname == null) {
      if (this.client.getGroupListController().getCurrentMyGroup() != null)
        this.client.getGroupListController().switchGroup(0, new SwitchGroupResultCallback(this));
    }
    else
    {
      if ((this.client.getGroupListController().getCurrentMyGroup() != null) && (groupname.equals(this.client.getGroupListController().getCurrentMyGroup().group.getGroupName())))
      {
        return;
      }

      // Groups found locally are handled by membership status: banned stops with a message,
      // invited or participant switches, and requested sends the request again. Any other status,
      // or no local match, falls through to a server search that GroupSearchHandler handles.
      Vector groups = this.client.getGroupListController().localSearch(groupname);
      for (Iterator it = groups.iterator(); it.hasNext(); ) { MyGroup group = (MyGroup)it.next();
        if (group.group.getGroupName().equalsIgnoreCase(groupname))
        {
          if (group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_BANNED) {
            this.console.writeLine("Failed, you are banned in group: " + groupname + " !");
            return;
          }
          if ((group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_INVITED) || (group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_PARTICIPANT)) {
            this.client.getGroupListController().switchGroup(group.group.getGroupId(), new GroupJoinCallback(this, groupname));
            return;
          }

          if (group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_REQUESTED) {
            this.console.writeLine("Info: You already requested access to that group. re-requesting permission");
            this.client.getGroupListController().requestGroup(group.group.getGroupId(), new GroupAccessCallback(this, groupname));
            return;
          }
          break;
        }
      }
      this.client.getGroupListController().searchGroups(groupname, false, new GroupSearchHandler(this, groupname));
    }
  }

  private void createGroup(String alias)
  {
    // Only the name and the temporary flag are set on a new descriptor; every other field keeps
    // the descriptor's default.
    GroupDescriptor gd = new GroupDescriptor();

    gd.setGroupName(alias);
    gd.isTemporary = 1;

    this.client.getGroupListController().createNewGroup(gd, new GroupCreateCallback(this, alias));
  }

  private void printGroupSettings(MyGroup mygroup)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("GroupSettings of \"" + mygroup.group.getGroupName() + "\":");
    // Three conditional appends produce exactly one label for types 0 to 2, and an empty label for
    // any other type.
    buffer.append("\n  Modus: ").append(mygroup.group.type == 0 ? "public" : "").append(mygroup.group.type == 1 ? "private" : "").append(mygroup.group.type == 2 ? "locked" : "");

    buffer.append("\n  Temporary: ").append(mygroup.group.isTemporary() ? "true" : "false");
    buffer.append("\n  Voice/Text/Position Moderated: ").append(mygroup.group.isVoiceModerated() ? "true" : "false").append(mygroup.group.isTextModerated() ? "/true" : "/false").append(mygroup.group.isPositionModerated() ? "/true" : "/false");

    buffer.append("\n");
    this.console.writeLine(buffer.toString());
  }
}
