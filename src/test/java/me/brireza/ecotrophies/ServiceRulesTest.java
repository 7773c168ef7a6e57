/*
 * Drives error paths of the running plug-in: a trophy item with broken stored-income tags, a
 * deposit that fails after income was produced, and slot changes that hit the cap or a locked
 * database. Besides console lines, the tests reach into the plug-in's persistent data keys, the
 * CoinsEngine test API and the SQLite file in the data folder.
 */
package me.brireza.ecotrophies;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import su.nightexpress.coinsengine.api.CoinsEngineAPI;

/** The rules and error paths of the services, through the running plug-in. */
class ServiceRulesTest extends ServerTest {

    @Test
    void recoveryBalanceOnAnItemMustBeValidAndInTheTrophysCurrency() throws Exception {
        start();
        run("join Alice op");
        run("Alice /ecotrophy give Alice trophy gold");
        Player alice = Bukkit.getPlayerExact("Alice");
        Plugin plugin = Bukkit.getPluginManager().getPlugin("EcoTrophies");
        ItemStack item = alice.getInventory().getItemInMainHand();
        ItemMeta meta = item.getItemMeta();
        // Only the income tag is set, with no currency tag, so placing is refused as an invalid
        // balance.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "trophy_stored_income"), PersistentDataType.DOUBLE, 5.0);
        item.setItemMeta(meta);
        alice.getInventory().setItemInMainHand(item);
        assertTrue(run("Alice use 0 63 3 UP").contains("This trophy item carries an invalid balance"));
        // With a currency that differs from the gold trophy's money, the refusal is a mismatch
        // instead. Neither attempt spawns a stand.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "trophy_stored_currency"), PersistentDataType.STRING, "gems");
        item.setItemMeta(meta);
        alice.getInventory().setItemInMainHand(item);
        assertTrue(run("Alice use 0 63 3 UP").contains("This item carries gems, but the trophy earns money."));
        assertTrue(run("entities").contains("no entities"));
    }

    @Test
    void aFailedDepositRestoresTheStoredIncome() throws Exception {
        // Switching to COINS_ENGINE before the first boot makes the gem trophy usable.
        start("provider: VAULT", "provider: COINS_ENGINE");
        run("join Alice op");
        run("Alice /ecotrophy give Alice trophy gem");
        run("Alice use 0 63 3 UP", "Trophy placed.");
        server.tick(1200);
        // This is called after one minute of production. The claim below then fails, and the 2
        // gems stay stored.
        CoinsEngineAPI.reset(List.of());
        run("Alice hold 8");
        run("Alice interact 1");
        String claim = run("Alice click 16", "Nothing could be claimed.");
        assertTrue(claim.contains("[Alice] sound ENTITY_VILLAGER_NO"));
        assertTrue(run("Alice /ecotrophy info").contains("2 gems stored"));
        assertTrue(run("Alice /ecotrophy remove").contains("Right-click"));
        // Remove mode still refuses a trophy that holds stored income.
        assertTrue(run("Alice interact 1").contains("Claim the stored income before picking the trophy up."));
    }

    @Test
    void slotGrantsStopAtTheCapAndRefuseWhileBusy() throws Exception {
        start();
        run("join Alice");
        // Both add and set are checked against the cap of 5.
        assertTrue(run("/ecotrophy slots add Alice 6").contains("Alice cannot hold more than 5 extra slots."));
        assertTrue(run("/ecotrophy slots set Alice 6").contains("Alice cannot hold more than 5 extra slots."));
        // A second connection holding an exclusive SQLite transaction blocks the plug-in's writes
        // to the same file.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/EcoTrophies/trophies.db"))) {
            lock.createStatement().execute("BEGIN EXCLUSIVE");
            // This add is accepted but cannot finish while the lock is held. The next add and
            // reset-all are refused because a change is still pending.
            run("/ecotrophy slots add Alice 1");
            assertTrue(run("/ecotrophy slots add Alice 1").contains("Trophy slots are being changed"));
            assertTrue(run("/ecotrophy slots reset-all confirm").contains("Trophy slots are being changed"));
            lock.createStatement().execute("ROLLBACK");
        }
        // After the rollback the pending add completes. The info shows exactly 1 extra slot, so
        // the refused add never ran later.
        server.await("slots added");
        assertTrue(run("/ecotrophy slots info Alice").contains("3 base + 1 extra"));
    }
}
