// Stand-in for a Paper server: loads one plug-in, ticks, runs console lines, and is a test harness in-process.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;
import su.nightexpress.coinsengine.api.CoinsEngineAPI;

/**
 * Runs a single plug-in. In-process, time advances only through tick, await or wait; the
 * standalone loop ticks every 50 ms, about Paper's 20 ticks per second. Known players are kept as
 * one name per line in usercache.txt, unlike Paper's usercache.json. Only one such server may run
 * in a process at a time.
 */
public final class StandInServer {
    /** The running server, or null. */
    public static volatile StandInServer current;

    public final World world = new World("world");
    /** Every player who has joined (kept in usercache.txt), online or not. */
    public final Map<UUID, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final ServicesManager servicesManager = new ServicesManager();
    public final StandInEconomy economy = new StandInEconomy();
    public final Thread mainThread;
    final List<PlaceholderExpansion> expansions = new ArrayList<>();
    private final Path folder;
    private final StringBuffer output = new StringBuffer();
    private final Console console = new Console(this);
    private int mark;
    private boolean standalone;
    private long resumeAt;
    private boolean stopped;
    private JavaPlugin plugin;

    private StandInServer(Path folder, List<String> coins) throws IOException {
        if (current != null) throw new IllegalStateException("A stand-in server is already running");
        this.folder = folder.toAbsolutePath();
        this.mainThread = Thread.currentThread();
        current = this;
        servicesManager.register(Economy.class, economy);
        CoinsEngineAPI.reset(coins);
        Path cache = this.folder.resolve("usercache.txt");
        if (Files.exists(cache)) Files.readAllLines(cache).forEach(name -> addPlayer(name, false));
    }

    /** In-process: plugin.yml and the main class from the caller's class path; the caller is the main thread. */
    public static StandInServer start(Path folder, String... coinsCurrencies) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            StandInServer server = new StandInServer(folder, List.of(coinsCurrencies));
            server.load(loader.getResource("plugin.yml"), loader);
            return server;
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Standalone: java -jar paper-standin-1.0.0-all.jar PLUGIN.jar [--coins id,id] */
    public static void main(String[] args) throws Exception {
        List<String> coins = args.length > 2 && args[1].equals("--coins") ? List.of(args[2].split(",")) : List.of();
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()},
                StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(Path.of(""), coins);
        server.standalone = true;
        server.load(loader.findResource("plugin.yml"), loader);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                in.lines().forEach(lines::add);
            } catch (IOException | RuntimeException exception) {
                server.print("[WARNING] Console input failed: " + exception);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (!server.stopped) {
            long next = System.currentTimeMillis() + 50;
            while (!server.stopped && System.currentTimeMillis() >= server.resumeAt && !lines.isEmpty()) {
                server.execute(lines.poll());
            }
            if (!server.stopped) server.scheduler.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    private void load(URL pluginYml, ClassLoader loader) throws IOException {
        if (pluginYml == null) throw new IllegalStateException("No plugin.yml found");
        try (InputStream in = pluginYml.openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(in));
            plugin = (JavaPlugin) Class.forName(description.getMainClass(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(description, folder.resolve("plugins/" + description.getName()).toFile(),
                    logger(description.getName()));
        } catch (ReflectiveOperationException exception) {
            current = null;
            throw new IllegalStateException("Cannot load the plug-in", exception);
        }
        pluginManager.enablePlugin(plugin);
    }

    /** Prints records as "[LEVEL] [NAME] message" and the stack trace of a thrown exception. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : "\n" + trace(record.getThrown())));
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    /** Runs one console line now; returns what was printed during it. */
    public String run(String line) {
        int from = output.length();
        execute(line);
        mark = output.length();
        return output.substring(from, mark);
    }

    /** Advances ticks now, without sleeping. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** Ticks (about 1 ms apart) until what was printed since the last run/await contains text; ~10 s at most. */
    public String await(String text) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            int end = output.length();
            String since = output.substring(mark, end);
            if (since.contains(text)) {
                mark = end;
                return since;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for \"" + text + "\"; printed since: " + since);
            }
            scheduler.tick();
            pause(1);
        }
    }

    /** Everything printed so far. */
    public String output() { return output.toString(); }

    /** Disables the plug-in; a new start may follow. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        pluginManager.disablePlugin(plugin);
        current = null;
    }

    void execute(String line) {
        try {
            console.execute(line);
        } catch (RuntimeException exception) {
            print("[SEVERE] Console line failed: " + line + "\n" + trace(exception));
        }
    }

    /** Standalone: stops reading input for a while; in-process: ticks in real time for that long. */
    void waitSeconds(double seconds) {
        if (standalone) resumeAt = System.currentTimeMillis() + (long) (seconds * 1000);
        else for (int i = 0; i < seconds * 20; i++) {
            scheduler.tick();
            pause(50);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }

    public void print(String line) {
        output.append(line).append('\n');
        System.out.println(line);
    }

    /** Prints through the running server, or only to System.out when none is running. */
    public static void say(String line) {
        StandInServer server = current;
        if (server != null) server.print(line);
        else System.out.println(line);
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String trace(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString().stripTrailing();
    }

    public JavaPlugin plugin() { return plugin; }

    public boolean registerExpansion(PlaceholderExpansion expansion) {
        synchronized (expansions) {
            return expansions.stream().noneMatch(known -> known.getIdentifier().equals(expansion.getIdentifier()))
                    && expansions.add(expansion);
        }
    }

    /** A player who has joined at some time, by name (case-insensitive), or null. */
    public Player knownPlayer(String name) {
        synchronized (players) {
            return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    public OfflinePlayer offlinePlayer(UUID id) {
        Player known = players.get(id);
        return known != null ? known : new UnknownPlayer(id);
    }

    Player addPlayer(String name, boolean remember) {
        Player known = knownPlayer(name);
        if (known != null) return known;
        Player player = new Player(name, new Location(world, 0.5, 64, 0.5));
        players.put(player.getUniqueId(), player);
        try {
            if (remember) Files.writeString(folder.resolve("usercache.txt"), name + "\n", StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException exception) {
            print("[WARNING] Cannot write usercache.txt: " + exception);
        }
        return player;
    }

    private record UnknownPlayer(UUID id) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return null; }
        @Override public boolean isOnline() { return false; }
    }
}
