// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The server jar's main: loads plugins/*.jar from the current folder, enables them, then ticks 20
 * times a second and reads lines: "join NAME", "quit NAME", "stop", or a command run as the console.
 * The end of input stops the server too.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "StandIn-Console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.equals("stop")) {
                    server.stop();
                    System.out.println("Server stopped.");
                    System.exit(0);
                }
                run(server, line);
            }
            server.getScheduler().tick();
            Thread.sleep(50L);
        }
    }

    private static void run(StandInServer server, String line) {
        String[] parts = line.split(" +");
        if (parts[0].equals("join") && parts.length == 2) {
            server.join(parts[1]);
        } else if (parts[0].equals("quit") && parts.length == 2 && server.getPlayerExact(parts[1]) instanceof StandInPlayer player) {
            server.quit(player);
        } else if (!line.isEmpty()) {
            server.dispatch(server.getConsole(), line.startsWith("/") ? line.substring(1) : line);
        }
    }
}
