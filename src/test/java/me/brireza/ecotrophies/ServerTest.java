package me.brireza.ecotrophies;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in on the in-process stand-in server, as the server itself enables it. */
abstract class ServerTest {
    @TempDir
    Path folder;
    StandInServer server;

    /** Starts the server (CoinsEngine with the "gems" currency) and waits until the plug-in has loaded its data. */
    String start(String... configEdits) throws IOException {
        Path config = folder.resolve("plugins/EcoTrophies/config.yml");
        // The bundled defaults are copied in first only when there are edits, since edit needs the
        // file to exist.
        if (configEdits.length > 0) {
            if (!Files.exists(config)) {
                Files.createDirectories(config.getParent());
                try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
                    Files.copy(defaults, config);
                }
            }
            edit(configEdits);
        }
        server = StandInServer.start(folder, "gems");
        // Start returns once "Loaded " is printed, which is when the plug-in's data is in.
        return server.await("Loaded ");
    }

    /** Replaces text in the data folder's config.yml: pairs of old and new text. */
    void edit(String... pairs) throws IOException {
        Path config = folder.resolve("plugins/EcoTrophies/config.yml");
        String text = Files.readString(config);
        // Pairs must come in twos; an odd count throws on the missing replacement.
        for (int index = 0; index < pairs.length; index += 2) {
            // Each old text must be present, so a changed default fails here instead of leaving
            // the config silently unedited.
            assertTrue(text.contains(pairs[index]), pairs[index]);
            text = text.replace(pairs[index], pairs[index + 1]);
        }
        Files.writeString(config, text);
    }

    void restart() throws IOException {
        server.stop();
        start();
    }

    String run(String line) {
        return server.run(line);
    }

    /** Runs a line, then ticks until the text has been printed. */
    String run(String line, String expected) {
        String output = server.run(line);
        // Waits only when the text has not been printed yet, so no time is spent waiting for
        // output already seen.
        return output.contains(expected) ? output : output + server.await(expected);
    }

    /** Alice (an op) gets a gold trophy and places it on the block above 0 63 3: its stand is entity #1. */
    void placeTrophy() {
        run("join Alice op");
        run("Alice /ecotrophy give Alice trophy gold");
        run("Alice use 0 63 3 UP", "Trophy placed.");
    }

    /** Alice puts the given pieces of a set on trophy #1, one by one, and waits until each is saved. */
    void equip(String set, String... pieces) {
        for (String piece : pieces) {
            run("Alice /ecotrophy give Alice armor " + set + " " + piece);
            run("Alice hold 0");
            // Interact puts on the item in the held slot, so the given piece must have landed in
            // slot 0.
            assertTrue(run("Alice inv").contains("0: "), "armor in slot 0");
            run("Alice interact 1", "Trophy armor updated.");
        }
    }

    @AfterEach
    void stop() {
        // Null when start was never called or failed before the server came up.
        if (server != null) server.stop();
    }
}
