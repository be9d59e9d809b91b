package me.syvador;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the packaged plug-in in a real Spigot 1.8.8 server, with stubs/SessionServer.java as the
 * session server, and joins it with two protocol 47 clients: Alice (operator) and Bob.
 */
class DisguiseIT {

    static Path dir;
    static Process stub, server;
    static int port;
    static Client alice, bob;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("server");
        Files.createDirectories(dir.resolve("plugins"));
        Files.createDirectories(dir.resolve("profiles"));
        Files.copy(jarOf(Core.class), dir.resolve("plugins/Disguise.jar"));
        int stubPort = freePort();
        port = freePort();
        Files.writeString(dir.resolve("server.properties"), "online-mode=false\nserver-ip=127.0.0.1\nserver-port=" + port
                + "\nlevel-type=FLAT\nnetwork-compression-threshold=-1\n");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "stubs/SessionServer.java", "" + stubPort, dir.resolve("profiles").toString())
                .inheritIO().start();
        server = new ProcessBuilder(java, "-Dcom.mojang.eula.agree=true", "-Dskin.server=http://127.0.0.1:" + stubPort,
                "-cp", jarOf(org.bukkit.craftbukkit.Main.class).toString(), "org.bukkit.craftbukkit.Main", "--nojline")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        awaitLog("Done (");
        for (String name : config().getStringList("Skins")) {
            profile(name);
        }
        profile("Alice");
        alice = new Client("Alice");
        bob = new Client("Bob");
        console("op Alice");
        awaitLog("Opped Alice");
    }

    @AfterAll
    static void stop() throws Exception {
        console("stop");
        server.waitFor(30, TimeUnit.SECONDS);
        server.destroy();
        stub.destroy();
    }

    @Test
    void enableCopiesTheDefaultConfig() {
        YamlConfiguration config = config();
        assertNotNull(config.getString("prefix"));
        assertFalse(config.getStringList("Names").isEmpty());
        assertFalse(config.getStringList("Skins").isEmpty());
    }

    @Test
    void disguiseShowsAConfiguredNameAndSkinToOthersAndDcNamesTheRealPlayer() throws Exception {
        console("give @a minecraft:diamond");
        awaitLog("Given [Diamond]");
        String name = disguiseAlice();
        console("clear " + name + " minecraft:diamond 0 0");
        awaitLog(name + " has 1 items");
        alice.chat("/dc " + name);
        alice.await(2, t -> t.contains("Disguise Name") && t.contains(name));
        alice.await(2, t -> t.contains("Real Name") && t.contains("Alice"));
    }

    @Test
    void undisguiseBringsBackTheRealNameAndSkin() throws Exception {
        disguiseAlice();
        alice.chat("/undisguise");
        alice.await(2, t -> t.contains("You have been undisguised"));
        bob.await(0x38, t -> t.contains("Alice") && t.contains("textures-of-Alice"));
        alice.chat("/dc Alice");
        alice.await(2, t -> t.contains("isn\\u0027t disguised"));
    }

    @Test
    void dcNeedsOneNameAndThePermission() throws Exception {
        alice.chat("/dc a b");
        alice.await(2, t -> t.contains("Syntax Error"));
        bob.chat("/disguise");
        bob.chat("/dc Alice");
        bob.await(2, t -> t.contains("enough permissions"));
        alice.chat("/dc Bob");
        alice.await(2, t -> t.contains("isn\\u0027t disguised"));
    }

    /** Alice disguises unannounced; Bob is sent her new name with the textures of a skin from the config. */
    static String disguiseAlice() throws Exception {
        alice.chat("/disguise");
        String said = alice.await(2, t -> t.contains("death.") || t.contains("You now appear as"));
        assertFalse(said.contains("death."));
        YamlConfiguration config = config();
        String name = config.getStringList("Names").stream().filter(said::contains).findFirst().orElseThrow();
        List<String> skins = config.getStringList("Skins");
        bob.await(0x38, t -> t.contains(name) && skins.stream().anyMatch(s -> t.contains("textures-of-" + s)));
        return name;
    }

    static YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/Disguise/config.yml").toFile());
    }

    /** Writes the stand-in's profile for the offline-mode UUID of a name. */
    static void profile(String name) throws IOException {
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString().replace("-", "");
        Files.writeString(dir.resolve("profiles/" + uuid + ".json"), "{\"id\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"properties\":[{\"name\":\"textures\",\"value\":\"textures-of-" + name + "\",\"signature\":\"s\"}]}");
    }

    static void console(String line) throws IOException {
        server.getOutputStream().write((line + "\n").getBytes(UTF_8));
        server.getOutputStream().flush();
    }

    static void awaitLog(String text) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (new String(Files.readAllBytes(dir.resolve("server.log")), UTF_8).contains(text)) {
                return;
            }
            Thread.sleep(200);
        }
        fail("server log never showed " + text);
    }

    static Path jarOf(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    record Packet(int id, String text) {
    }

    /** Protocol 47 client, uncompressed; a reader thread answers keep-alives and queues the rest. */
    static class Client {
        final DataOutputStream out;
        final BlockingQueue<Packet> packets = new LinkedBlockingQueue<>();

        Client(String name) throws IOException {
            Socket socket = new Socket("127.0.0.1", port);
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            send(0, 47, "127.0.0.1", (short) port, 2);
            send(0, name);
            while (read(in).id != 2) {
                // Login Success ends the login.
            }
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        Packet packet = read(in);
                        if (packet.id == 0) {
                            send(0, readVarInt(new DataInputStream(new ByteArrayInputStream(packet.text.getBytes(ISO_8859_1)))));
                        } else {
                            packets.add(packet);
                        }
                    }
                } catch (IOException e) {
                    // The connection closed.
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void chat(String line) throws IOException {
            send(1, line);
        }

        /** Reads until a packet of this id whose raw text (JSON, with ' escaped) matches, or fails after 30 s. */
        String await(int id, Predicate<String> match) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            for (Packet p; (p = packets.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (p.id == id && match.test(p.text)) {
                    return p.text;
                }
            }
            return fail("no matching packet " + id);
        }

        static Packet read(DataInputStream in) throws IOException {
            byte[] data = new byte[readVarInt(in)];
            in.readFully(data);
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(data));
            return new Packet(readVarInt(body), new String(body.readAllBytes(), ISO_8859_1));
        }

        synchronized void send(int id, Object... fields) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            writeVarInt(data, id);
            for (Object field : fields) {
                if (field instanceof Integer i) {
                    writeVarInt(data, i);
                } else if (field instanceof Short s) {
                    data.writeShort(s);
                } else {
                    byte[] text = ((String) field).getBytes(UTF_8);
                    writeVarInt(data, text.length);
                    data.write(text);
                }
            }
            writeVarInt(out, body.size());
            body.writeTo(out);
            out.flush();
        }

        static int readVarInt(DataInputStream in) throws IOException {
            int value = 0;
            int shift = 0;
            byte b;
            do {
                b = in.readByte();
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while (b < 0);
            return value;
        }

        static void writeVarInt(DataOutputStream out, int value) throws IOException {
            while ((value & ~0x7F) != 0) {
                out.writeByte(value & 0x7F | 0x80);
                value >>>= 7;
            }
            out.writeByte(value);
        }
    }
}
