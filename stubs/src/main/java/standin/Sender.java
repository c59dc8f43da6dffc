// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

/** A sender that keeps and prints what it is sent; the console is one, a player another. */
public class Sender implements CommandSender {
    protected final StandInServer server;
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;

    public Sender(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    /** A value set for this sender wins, then the registered permission's default, then being op. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<String> getMessages() {
        return messages;
    }
}
