package me.brireza.ecotrophies;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** What an admin or the server does: reload, slots, tab completion, holograms, chunks, protection, economy. */
class AdminJobsTest extends ServerTest {

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        start();
        placeTrophy();
        // With no armor the rate is just the base, so 50 money/min can only come from the reloaded
        // value.
        edit("base-production: 10", "base-production: 50");
        assertTrue(run("Alice /ecotrophy reload").contains("EcoTrophies reloaded."));
        assertTrue(run("Alice /ecotrophy info").contains("50 money/min"));
    }

    @Test
    void slotsInfoAddRemoveSetResetAndResetAll() throws Exception {
        start();
        run("join Alice");
        // Free slots are total minus placed: 3 base + 0 extra - 0 placed = 3.
        assertTrue(run("/ecotrophy slots info Alice").contains("Alice: 0/3 trophies, 3 base + 0 extra slots (max extra 5), 3 free"));
        // Slot changes report later, so this run ticks until "slots" has been printed.
        assertTrue(run("/ecotrophy slots add Alice 2", "slots").contains("Alice's slots added: 3 base + 2 extra"));
        // With no amount, remove takes one slot: 2 extra becomes 1.
        assertTrue(run("/ecotrophy slots remove Alice", "slots").contains("Alice's slots removed: 3 base + 1 extra"));
        assertTrue(run("/ecotrophy slots set Alice 4", "slots").contains("Alice's slots set: 3 base + 4 extra"));
        assertTrue(run("/ecotrophy slots reset Alice", "slots").contains("Alice's slots reset: 3 base + 0 extra"));
        // Gives Alice extra slots, so reset-all has exactly one player to reset.
        run("/ecotrophy slots set Alice 3", "slots set");
        // Without confirm nothing is reset, and only the prompt is printed.
        assertTrue(run("/ecotrophy slots reset-all").contains("Run /ecotrophy slots reset-all confirm"));
        assertTrue(run("/ecotrophy slots reset-all confirm", "Reset").contains("Reset the extra slots of 1 players."));
        assertTrue(run("/ecotrophy slots info Alice").contains("+ 0 extra"));
        assertTrue(run("/ecotrophy slots info Nobody").contains("Unknown player Nobody."));
        assertTrue(run("/ecotrophy slots add Alice two").contains("The amount must be a whole number"));
        // Alice joined here without op, so the admin command is refused. The console lines above
        // name no player and pass.
        assertTrue(run("Alice /ecotrophy slots info Alice").contains("You don't have permission"));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        run("join Alice op");
        // Alice joined as op, so every subcommand is offered.
        assertTrue(run("Alice tab ecotrophy ").contains("[give, slots, remove, reload, list, info, debug]"));
        assertTrue(run("Alice tab ecotrophy give A").contains("[Alice]"));
        assertTrue(run("Alice tab ecotrophy give Alice t").contains("[trophy]"));
        // Only gold is offered, since with the default VAULT provider the gem type is disabled at
        // startup, as the economy test shows.
        assertTrue(run("Alice tab ecotrophy give Alice trophy ").contains("[gold]"));
        assertTrue(run("Alice tab ecotrophy give Alice armor ir").contains("[iron]"));
        assertTrue(run("Alice tab ecotrophy give Alice armor iron b").contains("[boots]"));
        assertTrue(run("Alice tab ecotrophy slots re").contains("[remove, reset, reset-all]"));
        assertTrue(run("Alice tab ecotrophy slots reset-all ").contains("[confirm]"));
        assertTrue(run("Alice tab ecotrophy slots set Alice ").contains("[0, 1, 5]"));
    }

    @Test
    void hologramShowsTheConfiguredText() throws Exception {
        start();
        placeTrophy();
        // The stand is centred on the block above 0 63 3, at 0.5 64 3.5. Its name is listed as
        // plain text, without the config's colour tags.
        assertTrue(run("entities").contains("#1 ARMOR_STAND world 0.50 64.00 3.50 \"Trophy earning Coins\""));
        // Only the start of the text value is replaced, so the part that gives "Coins" stays.
        edit("text: \"<gold>Trophy</gold> <gray>earning</gray>", "text: \"<red>Now earning");
        run("/ecotrophy reload");
        assertTrue(run("entities").contains("\"Now earning Coins\""));
    }

    @Test
    void chunkLoadRespawnsMissingStandsAndRemovesStrays() throws Exception {
        start();
        placeTrophy();
        // Removes the trophy's own stand, so the chunk load has a missing stand to respawn.
        run("kill 1");
        World world = Bukkit.getWorld("world");
        NamespacedKey idKey = new NamespacedKey(Bukkit.getPluginManager().getPlugin("EcoTrophies"), "trophy_id");
        // Spawns a stand tagged with a random trophy_id that no trophy has: a stray, entity #2,
        // which the chunk load is expected to remove.
        world.spawn(new Location(world, 5.5, 64, 5.5), ArmorStand.class, stand -> stand.getPersistentDataContainer()
                .set(idKey, PersistentDataType.STRING, UUID.randomUUID().toString()));
        run("chunk unload 0 0");
        run("chunk load 0 0");
        String entities = run("entities");
        // Entity ids keep counting, so the respawned stand is #3, at the trophy's saved position.
        assertTrue(entities.contains("#3 ARMOR_STAND world 0.50 64.00 3.50 \"Trophy earning Coins\""), entities);
        assertFalse(entities.contains("#2"), entities);
        // Exactly one link remains: the respawned stand, not the stray.
        assertTrue(run("Alice /ecotrophy debug").contains("Trophies: 1, linked entities: 1"));
    }

    @Test
    void trophyStandsAreProtected() throws Exception {
        start();
        placeTrophy();
        run("join Bob");
        // Bob does not own the stand, so both hitting it and right-clicking it are refused.
        assertTrue(run("Bob hit 1").contains("[Bob] This is not your trophy."));
        assertTrue(run("Bob interact 1").contains("[Bob] This is not your trophy."));
        // Alice hits her own trophy without sneaking, so it is not picked up and #1 remains.
        run("Alice hold 8");
        run("Alice hit 1");
        assertTrue(run("entities").contains("#1 ARMOR_STAND"));
        // The trophy stand is the only entity in chunk 0 0.
        ArmorStand stand = (ArmorStand) Bukkit.getWorld("world").getChunkAt(0, 0).getEntities()[0];
        // This event is fired by hand, and the test expects the plug-in to cancel it for a trophy
        // stand.
        PlayerArmorStandManipulateEvent manipulate = new PlayerArmorStandManipulateEvent(Bukkit.getPlayerExact("Alice"), stand);
        Bukkit.getPluginManager().callEvent(manipulate);
        assertTrue(manipulate.isCancelled());
        Bukkit.getPlayerExact("Alice").getInventory().setItemInMainHand(new ItemStack(Material.ARMOR_STAND));
        // A plain armor stand placed on the trophy's block never appears. One block over, it
        // spawns as #3.
        run("Alice use 0 63 3 UP");
        assertFalse(run("entities").contains("#2"));
        run("Alice use 2 63 3 UP");
        assertTrue(run("entities").contains("#3 ARMOR_STAND world 2.50 64.00 3.50"));
    }

    @Test
    void placeholders() throws Exception {
        start();
        placeTrophy();
        // 1200 ticks are one minute at 20 ticks per second, so the base 10 money/min has stored
        // 10.
        server.tick(1200);
        // With all 5 extra slots taken, none remain and no further slot can be granted. Dropping
        // to 1 leaves room again.
        run("/ecotrophy slots set Alice 5", "slots");
        assertTrue(run("papi Alice ecotrophies_count").contains("= 1"));
        assertTrue(run("papi Alice ecotrophies_total_rate").contains("= 10"));
        assertTrue(run("papi Alice ecotrophies_stored").contains("= 10"));
        assertTrue(run("papi Alice ecotrophies_extra_slots").contains("= 5"));
        assertTrue(run("papi Alice ecotrophies_max_extra_slots").contains("= 5"));
        assertTrue(run("papi Alice ecotrophies_remaining_extra_slots").contains("= 0"));
        assertTrue(run("papi Alice ecotrophies_can_receive_extra_slot").contains("= no"));
        run("/ecotrophy slots set Alice 1", "slots");
        assertTrue(run("papi Alice ecotrophies_can_receive_extra_slot").contains("= yes"));
    }

    @Test
    void vaultCoinsEngineAndExcellentEconomyProviders() throws Exception {
        // Under the default VAULT provider, the gem type's currency 'gems' is unsupported, so the
        // type is disabled at startup.
        assertTrue(start().contains("Trophy type 'gem' is disabled because VAULT does not support currency 'gems'."));
        run("join Alice op");
        assertTrue(run("Alice /ecotrophy give Alice trophy gem").contains("The economy provider does not support currency gems."));
        edit("provider: VAULT", "provider: COINS_ENGINE");
        String reload = run("/ecotrophy reload");
        assertTrue(reload.contains("Economy provider ready: COINS_ENGINE (gems)"));
        assertTrue(reload.contains("Trophy type 'gold' is disabled because COINS_ENGINE does not support currency 'money'."));
        run("Alice /ecotrophy give Alice trophy gem");
        run("Alice use 0 63 3 UP", "Trophy placed.");
        server.tick(1200);
        run("Alice hold 8");
        // Right-clicking with slot 8 in hand opens the trophy menu, and slot 16 there claims.
        run("Alice interact 1");
        assertTrue(run("Alice click 16", "Claimed").contains("Claimed 2 Gems."));
        // The claim lands in the gems balance, while the Vault balance stays at 0.
        assertTrue(run("balance Alice gems").contains("= 2.0"));
        assertTrue(run("balance Alice").contains("= 0.0"));
        edit("provider: COINS_ENGINE", "provider: EXCELLENT_ECONOMY");
        assertTrue(run("/ecotrophy reload").contains("Economy provider ready: EXCELLENT_ECONOMY (gems)"));
    }
}
