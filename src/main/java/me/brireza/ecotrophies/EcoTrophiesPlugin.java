/*
 * Starts the plugin and shuts it down. onEnable loads configuration and builds the storage,
 * economy, service, GUI, listener and command objects in dependency order. It registers them with
 * Bukkit and starts the scheduler before any stored data has arrived. Stored trophies and slot
 * grants are then read asynchronously once the database is initialized, and handed back to the
 * server thread to finish loading; a storage failure logs its deepest cause and disables the
 * plugin. onDisable stops the scheduler, saves the cached trophies if loading finished, and closes
 * the database.
 */
package me.brireza.ecotrophies;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.brireza.ecotrophies.commands.EcoTrophyCommand;
import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.database.ClaimLogDao;
import me.brireza.ecotrophies.database.PlayerSlotDao;
import me.brireza.ecotrophies.database.SQLiteDatabase;
import me.brireza.ecotrophies.database.TrophyDao;
import me.brireza.ecotrophies.economy.EconomyManager;
import me.brireza.ecotrophies.gui.ClaimLogGui;
import me.brireza.ecotrophies.gui.TrophyGui;
import me.brireza.ecotrophies.integration.EcoTrophiesExpansion;
import me.brireza.ecotrophies.listeners.TrophyListener;
import me.brireza.ecotrophies.model.TrophySnapshot;
import me.brireza.ecotrophies.repository.CachedTrophyRepository;
import me.brireza.ecotrophies.repository.TrophyRepository;
import me.brireza.ecotrophies.scheduler.TrophyScheduler;
import me.brireza.ecotrophies.service.HologramService;
import me.brireza.ecotrophies.service.PlayerSlotService;
import me.brireza.ecotrophies.service.TieredArmorService;
import me.brireza.ecotrophies.service.TrophyItemService;
import me.brireza.ecotrophies.service.TrophyService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class EcoTrophiesPlugin extends JavaPlugin {
    private ConfigService configService;
    private SQLiteDatabase database;
    private TrophyRepository repository;
    private EconomyManager economyManager;
    private TrophyService trophyService;
    private TrophyScheduler scheduler;

    @Override
    public void onEnable() {
        configService = new ConfigService(this);
        configService.load();

        database = new SQLiteDatabase(this);
        TrophyDao dao = new TrophyDao(database);
        ClaimLogDao claimLogDao = new ClaimLogDao(database);
        PlayerSlotDao playerSlotDao = new PlayerSlotDao(database);
        repository = new CachedTrophyRepository(dao);

        economyManager = new EconomyManager(this);
        economyManager.load(configService.settings());
        // Runs after the economy is loaded, because the check needs to know whether a provider is
        // available and which currencies it supports.
        warnUnsupportedTrophyTypes();

        TieredArmorService tieredArmor = new TieredArmorService(this, configService);
        TrophyItemService itemService = new TrophyItemService(this, configService, tieredArmor);
        HologramService holograms = new HologramService(this, configService);
        PlayerSlotService playerSlots = new PlayerSlotService(this, configService, playerSlotDao);
        trophyService = new TrophyService(this, configService, repository, economyManager, claimLogDao,
                itemService, tieredArmor, holograms, playerSlots);
        scheduler = new TrophyScheduler(this, configService, repository, trophyService, holograms);
        // One concurrent set of player UUIDs is handed to both the listener and the command, so a
        // toggle made by the command is seen by the listener.
        Set<UUID> removeMode = ConcurrentHashMap.newKeySet();

        ClaimLogGui claimLogGui = new ClaimLogGui(this, configService, claimLogDao);
        TrophyGui gui = new TrophyGui(configService, repository, trophyService, tieredArmor, claimLogGui);
        Bukkit.getPluginManager().registerEvents(claimLogGui, this);
        Bukkit.getPluginManager().registerEvents(gui, this);
        Bukkit.getPluginManager().registerEvents(new TrophyListener(configService, trophyService,
                itemService, tieredArmor, gui, removeMode), this);

        EcoTrophyCommand commandHandler = new EcoTrophyCommand(configService, repository, trophyService,
                itemService, tieredArmor, economyManager, playerSlots, removeMode, this::reloadRuntime);
        PluginCommand command = requireNonNull(getCommand("ecotrophy"), "ecotrophy command");
        command.setExecutor(commandHandler);
        command.setTabCompleter(commandHandler);

        registerPlaceholderApi(playerSlots);
        scheduler.start();

        // Both DAO reads start only after the database reports it is initialized, and they run
        // side by side; thenCombine pairs their results into one StartupData. The result is
        // applied through runTask so the services are updated on the server thread.
        database.initialize()
                .thenCompose(ignored -> dao.findAll().thenCombine(playerSlotDao.findAll(), StartupData::new))
                .thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                    // The plugin may have been disabled while the reads were in flight; in that
                    // case the loaded data is dropped.
                    if (!isEnabled()) return;
                    // Slot grants are handed over before the trophies.
                    playerSlots.finishLoading(data.playerSlots());
                    trophyService.finishLoading(data.trophies().stream().map(TrophySnapshot::toTrophy).toList());
                    getLogger().info("Loaded " + data.trophies().size() + " trophies and "
                            + data.playerSlots().size() + " player slot grants.");
                }))
                .exceptionally(throwable -> {
                    getLogger().severe("EcoTrophies could not initialize storage: " + rootMessage(throwable));
                    // exceptionally may run off the server thread, so disabling is scheduled onto
                    // it.
                    Bukkit.getScheduler().runTask(this, () -> Bukkit.getPluginManager().disablePlugin(this));
                    return null;
                });
    }

    @Override
    public void onDisable() {
        if (scheduler != null) scheduler.stop();
        // Saving only happens once trophyService reports loaded, so a cache that never received
        // the stored trophies is not written back.
        if (repository != null && trophyService != null && trophyService.loaded()) {
            repository.saveAll(repository.all()).exceptionally(throwable -> {
                getLogger().severe("Final trophy save failed: " + rootMessage(throwable));
                return null;
            });
        }
        if (database != null) database.close();
    }

    /**
     * Runs when the reload subcommand fires. Configuration is re-read first, so that the economy
     * settings, the unsupported-type warnings, the calculator and the reconcile pass for each
     * cached trophy all use the new values.
     */
    private void reloadRuntime() {
        configService.load();
        economyManager.load(configService.settings());
        warnUnsupportedTrophyTypes();
        trophyService.reloadCalculator();
        repository.all().forEach(trophyService::reconcile);
    }

    private void registerPlaceholderApi(PlayerSlotService playerSlots) {
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new EcoTrophiesExpansion(repository, playerSlots, getPluginMeta().getVersion()).register();
            getLogger().info("PlaceholderAPI integration enabled.");
        }
    }

    private void warnUnsupportedTrophyTypes() {
        if (!economyManager.available()) {
            return;
        }
        configService.trophyTypes().values().stream()
                .filter(type -> !economyManager.supportsCurrency(type.currency()))
                .forEach(type -> getLogger().warning("Trophy type '" + type.id()
                        + "' is disabled because " + economyManager.providerName()
                        + " does not support currency '" + type.currency() + "'."));
    }

    /**
     * Turns an absent command entry into a startup error that names the missing entry, instead of
     * a later NullPointerException.
     */
    private <T> T requireNonNull(T value, String name) {
        if (value == null) throw new IllegalStateException("Missing " + name + " in plugin.yml");
        return value;
    }

    /**
     * Follows getCause to the innermost exception. For example, a wrapper exception around a
     * database error reports the database error's message, and an exception with no message
     * reports its simple class name.
     */
    private String rootMessage(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor.getCause() != null) cursor = cursor.getCause();
        return cursor.getMessage() == null ? cursor.getClass().getSimpleName() : cursor.getMessage();
    }

    /**
     * Holder for the two startup reads so thenCombine can return them as one value.
     */
    private record StartupData(List<TrophySnapshot> trophies, Map<UUID, Integer> playerSlots) {}
}
