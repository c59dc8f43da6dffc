// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

/** Cancelled means that the clicked block is not used; cancelling denies both uses. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useItemInHand = Result.DEFAULT;
    /**
     * Starts as DEFAULT whatever was clicked, unlike Bukkit, which starts it at DENY when no block
     * was clicked, so an air click reads as cancelled there.
     */
    private Result useInteractedBlock = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public void setUseItemInHand(Result result) {
        useItemInHand = result;
    }

    public void setUseInteractedBlock(Result result) {
        useInteractedBlock = result;
    }

    @Override
    public boolean isCancelled() {
        return useInteractedBlock == Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : Result.DEFAULT);
        setUseItemInHand(cancel ? Result.DENY : Result.DEFAULT);
    }
}
