package me.brireza.ecotrophies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** What a player does with trophies, driven through console lines as a player would. */
class TrophyJobsTest extends ServerTest {

    @Test
    void trophiesArmorAndSlotGrantsSurviveARestart() throws Exception {
        start();
        placeTrophy();
        equip("iron", "helmet");
        run("/ecotrophy slots add Alice 2", "slots added");
        // Base 10 + one iron piece at 3 = 13.
        assertTrue(run("Alice /ecotrophy info").contains("13 money/min"));
        // The same temporary folder is reused, so the trophy, its helmet and the slot grant must
        // come back from saved data.
        restart();
        assertTrue(server.output().contains("Loaded 1 trophies and 1 player slot grants."));
        run("join Alice");
        // On the fresh server the respawned stand is numbered #1 again and still wears the helmet.
        assertTrue(run("entities").contains("#1 ARMOR_STAND world 0.50 64.00 3.50 \"Trophy earning Coins\" IRON_HELMET"));
        assertTrue(run("Alice /ecotrophy info").contains("13 money/min"));
        assertTrue(run("/ecotrophy slots info Alice").contains("3 base + 2 extra"));
    }

    @Test
    void giveTrophiesAndArmor() throws Exception {
        start();
        run("join Alice op");
        assertTrue(run("Alice /ecotrophy give Alice trophy gold").contains("Gave Alice a gold trophy."));
        // Naming no piece gives the whole set: all four diamond pieces.
        assertTrue(run("Alice /ecotrophy give Alice armor diamond").contains("Gave Alice tier 5 Diamond armor."));
        run("Alice /ecotrophy give Alice armor leather boots");
        String inventory = run("Alice inv");
        assertTrue(inventory.contains("ARMOR_STAND x1 \"Golden Trophy\" | A trophy that earns coins."));
        for (String piece : new String[] {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"}) {
            assertTrue(inventory.contains("DIAMOND_" + piece + " x1"), piece);
        }
        assertTrue(inventory.contains("LEATHER_BOOTS x1 \"Leather Boots (tier 1)\""));
        assertTrue(run("Alice /ecotrophy give Alice trophy ruby").contains("Unknown trophy type ruby."));
        assertTrue(run("Alice /ecotrophy give Alice armor wood").contains("Unknown armor set wood."));
        run("join Bob");
        // Bob is not op, so give is refused.
        assertTrue(run("Bob /ecotrophy give Bob trophy gold").contains("[Bob] You don't have permission"));
    }

    @Test
    void placingUsesTheItemAndRespectsSlotsAndSpace() throws Exception {
        start();
        placeTrophy();
        assertTrue(run("entities").contains("#1 ARMOR_STAND world 0.50 64.00 3.50"));
        // Placing uses up the trophy item.
        assertFalse(run("Alice inv").contains("ARMOR_STAND"));
        run("Alice /ecotrophy give Alice trophy gold");
        assertTrue(run("Alice use 0 63 3 UP").contains("There is already a trophy here."));
        assertTrue(run("Alice use 5 60 5 UP").contains("A trophy cannot be placed here."));
        run("Alice use 2 63 3 UP", "Trophy placed.");
        run("Alice /ecotrophy give Alice trophy gold");
        run("Alice use 4 63 3 UP", "Trophy placed.");
        run("Alice /ecotrophy give Alice trophy gold");
        // The 3 base slots are full after three trophies, so the fourth trophy stays in the
        // inventory.
        assertTrue(run("Alice use 6 63 3 UP").contains("You have placed 3 of 3 trophies."));
        assertTrue(run("Alice inv").contains("ARMOR_STAND x1"));
    }

    @Test
    void tieredArmorRaisesTheRateAndAFullSetAddsItsBonus() throws Exception {
        start();
        placeTrophy();
        equip("iron", "helmet", "chestplate", "leggings");
        // 10 + 3 × 3 iron = 19.
        assertTrue(run("Alice /ecotrophy info").contains("19 money/min"));
        equip("golden", "boots");
        // The golden boots add 4 (19 + 4 = 23), and no set is complete.
        assertTrue(run("Alice /ecotrophy info").contains("23 money/min"));
        equip("iron", "boots");
        // Iron boots replace the golden ones and complete the iron set: 10 + 4 × 3 + 6 bonus = 28.
        assertTrue(run("Alice /ecotrophy info").contains("28 money/min"));
        assertTrue(run("Alice inv").contains("GOLDEN_BOOTS x1"), "the replaced piece comes back");
        // A plain IRON_HELMET, not one given by the armor command, is refused.
        Bukkit.getPlayerExact("Alice").getInventory().setItemInMainHand(new ItemStack(Material.IRON_HELMET));
        assertTrue(run("Alice interact 1").contains("Only tiered trophy armor can be put on a trophy."));
    }

    @Test
    void productionFillsUpToTheCapacityAndIsSaved() throws Exception {
        // A capacity of 25 is lower than five minutes at 10/min (50), so storage stops at 25.
        start("base-capacity: 500", "base-capacity: 25");
        placeTrophy();
        server.tick(1200);
        assertTrue(run("Alice /ecotrophy info").contains("10 money stored"));
        server.tick(1200 * 4);
        assertTrue(run("Alice /ecotrophy info").contains("25 money stored"));
        Path database = folder.resolve("plugins/EcoTrophies/trophies.db");
        double stored = 0;
        // The save runs off the main thread: read until it has landed, ticking about 1 ms apart, for 10 s at most.
        for (long deadline = System.currentTimeMillis() + 10_000; stored != 25.0 && System.currentTimeMillis() < deadline; Thread.sleep(1)) {
            server.tick(1);
            // A fresh connection on each pass reads whatever the plug-in has committed so far.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
                 ResultSet row = connection.createStatement().executeQuery("SELECT stored_income FROM trophies")) {
                assertTrue(row.next());
                stored = row.getDouble(1);
            }
        }
        // If the deadline passes first, this fails with the last value read.
        assertEquals(25.0, stored);
    }

    @Test
    void trophyGuiClaimsShowsTheLogAndTakesArmorOff() throws Exception {
        start();
        placeTrophy();
        equip("iron", "helmet");
        server.tick(1200);
        run("Alice hold 8");
        // With slot 8 in hand, the right-click opens the trophy menu instead of equipping armor.
        assertTrue(run("Alice interact 1").contains("[Alice] opened \"Trophy\" (27 slots)"));
        String view = run("Alice view");
        // Slot 4 shows the rate and storage: one minute at 13/min has stored 13.
        assertTrue(view.contains("4: EMERALD x1 \"Golden Trophy\" | Rate: 13 Coins/min | Stored: 13 / 800 Coins"));
        assertTrue(view.contains("10: IRON_HELMET x1 \"Iron Helmet (tier 3)\""));
        // Slot 0 is filler, and clicking it moves no item into the inventory.
        run("Alice click 0");
        assertFalse(run("Alice inv").contains("GRAY_STAINED_GLASS_PANE"), "clicks move no item");
        // Slot 16 claims: the 13 go to the Vault balance, with a level-up sound.
        String claim = run("Alice click 16", "Claimed");
        assertTrue(claim.contains("[Alice] sound ENTITY_PLAYER_LEVELUP"));
        assertTrue(claim.contains("[Alice] Claimed 13 Coins."));
        assertTrue(run("balance Alice").contains("= 13.0"));
        // Slot 15 opens the claim log, whose entries show the amount, the claimer and a timestamp.
        run("Alice click 15", "opened \"Claim log\"");
        assertTrue(run("Alice view").matches("(?s).*10: PAPER x1 \"13 money\" \\| Claimed by Alice \\| \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*"));
        run("Alice click 22");
        // The trophy menu is opened again, and its slot 10 takes the helmet back off.
        run("Alice interact 1");
        run("Alice click 10", "Trophy armor updated.");
        assertTrue(run("Alice inv").contains("IRON_HELMET x1"));
        // Without the helmet the rate falls back to the base of 10.
        assertTrue(run("Alice /ecotrophy info").contains("10 money/min"));
    }

    @Test
    void pickupByRemoveModeSneakingHitAndGui() throws Exception {
        start();
        placeTrophy();
        equip("iron", "helmet");
        server.tick(1200);
        run("Alice hold 8");
        // Remove mode arms a pickup for the next right-click, but stored income blocks it until
        // claimed.
        assertTrue(run("Alice /ecotrophy remove").contains("Right-click one of your trophies"));
        assertTrue(run("Alice interact 1").contains("Claim the stored income before picking the trophy up."));
        run("Alice interact 1");
        run("Alice click 16", "Claimed");
        // With the income claimed, remove mode picks the trophy up and its stand is gone.
        run("Alice /ecotrophy remove");
        run("Alice interact 1", "Trophy picked up.");
        assertTrue(run("entities").contains("no entities"));
        // The item records the armor it carried, so placing it again restores 13/min.
        assertTrue(run("Alice inv").contains("Helmet: Iron Helmet (tier 3, +3/min)"));
        run("Alice hold 0");
        run("Alice use 0 63 3 UP", "Trophy placed.");
        assertTrue(run("Alice /ecotrophy info").contains("13 money/min"));
        run("Alice hold 8");
        // The second pickup route is a sneaking hit, on the new stand #2.
        run("Alice sneak on");
        run("Alice hit 2", "Trophy picked up.");
        run("Alice hold 0");
        run("Alice use 0 63 3 UP", "Trophy placed.");
        run("Alice hold 8");
        run("Alice interact 3");
        // The third route is slot 26 of the trophy menu.
        run("Alice click 26", "Trophy picked up.");
        assertTrue(run("Alice inv").contains("ARMOR_STAND x1"));
    }

    @Test
    void unclaimableIncomeTravelsOnTheItem() throws Exception {
        start();
        placeTrophy();
        server.tick(1200);
        // Renaming the Vault currency makes the 10 stored money unclaimable after the reload.
        edit("vault-currency: money", "vault-currency: dollars");
        run("/ecotrophy reload");
        run("Alice hold 8");
        // A plain hit by the owner does nothing, while the sneaking hit below picks the trophy up
        // with its balance.
        run("Alice hit 1");
        run("Alice sneak on");
        run("Alice hit 1", "Trophy picked up; its unclaimed balance stays on the item.");
        assertTrue(run("Alice inv").contains("Unclaimed: 10 money"));
        edit("vault-currency: dollars", "vault-currency: money");
        run("/ecotrophy reload");
        run("Alice hold 0");
        run("Alice use 0 63 3 UP", "Trophy placed.");
        // Back on money, placing the item returns the 10 to storage.
        assertTrue(run("Alice /ecotrophy info").contains("10 money stored"));
    }

    @Test
    void listInfoAndDebug() throws Exception {
        start();
        run("join Alice op");
        assertTrue(run("Alice /ecotrophy list").contains("You have no trophies."));
        assertTrue(run("Alice /ecotrophy info").contains("Look at a trophy within 6 blocks."));
        placeTrophy();
        String list = run("Alice /ecotrophy list");
        assertTrue(list.contains("Your trophies:") && list.contains("- Golden Trophy at world 0 64 3: 0 money"));
        // Yaw 180 faces away from the trophy at z 3.5, and yaw 0 faces it.
        run("Alice tp 0.5 64 0.5 180 0");
        assertTrue(run("Alice /ecotrophy info").contains("Look at a trophy"), "looking away");
        run("Alice tp 0.5 64 0.5 0 0");
        assertTrue(run("Alice /ecotrophy info").contains("Golden Trophy: 10 money/min, 0 money stored"));
        assertTrue(run("/ecotrophy debug").contains("Trophies: 1, linked entities: 1, economy: VAULT, loaded: true"));
        // Debug works from the console, but list needs a player.
        assertTrue(run("/ecotrophy list").contains("Only players can do that."));
    }
}
