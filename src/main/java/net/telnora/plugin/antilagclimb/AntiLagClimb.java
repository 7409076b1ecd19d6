/*
 * Stops survival players from breaking blocks outside a fixed list of materials: a break event for
 * such a block is cancelled, and as soon as the player starts damaging one they are put in
 * adventure mode for 20 ticks. Two maps keyed by player hold the shared state, a flag that is
 * false while a restore is pending and the scheduled restore task. Arm swings during the pending
 * period push the restore back, and a world change or quit restores survival at once and drops the
 * task.
 */
package net.telnora.plugin.antilagclimb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AntiLagClimb extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        super.onEnable();
        // The plugin is its own listener, so every handler below only runs after this
        // registration.
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * Keyed by Player objects; entries stay until a world change or quit.
     */
    private HashMap<Player, Boolean> isFinished = new HashMap<>();
    private HashMap<Player, BukkitTask> restoreTasks = new HashMap<>();

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        // A survival player's break of a block outside the list is cancelled; listed blocks break.
        if (e.getPlayer().getGameMode() == GameMode.SURVIVAL && !breakables.contains(e.getBlock().getType())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        // A pending restore is done at once on world change and its task dropped, so a task from
        // the old world never flips the player's mode later.
        if (isFinished.containsKey(p)) {
            // False means the timed restore has not run yet; when it is already true the player's
            // current mode is left alone.
            if (!isFinished.get(p)) {
                p.setGameMode(GameMode.SURVIVAL);
            }
            isFinished.remove(p);
        }
        if (restoreTasks.containsKey(p)) {
            restoreTasks.get(p).cancel();
            restoreTasks.remove(p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Quitting settles the player as a world change does, before the player is saved, so both
        // entries are released.
        onWorldChange(new PlayerChangedWorldEvent(e.getPlayer(), e.getPlayer().getWorld()));
    }

    @EventHandler
    public void onBreakBlock(BlockDamageEvent e) {
        final Block b = e.getBlock();
        final Player p = e.getPlayer();

        if (p.getGameMode() != GameMode.SURVIVAL) {
            return;
        }
        if (breakables.contains(b.getType())) {
            // We should not apply adventure mode if a player attempted to break a breakable block!
            return;
        }
        // Adventure mode stops the player from breaking the block they started on, so breaking
        // fails at once instead of only when the break event is cancelled.
        p.setGameMode(GameMode.ADVENTURE);
        isFinished.put(p,false);
        if (restoreTasks.containsKey(p)) {
            restoreTasks.get(p).cancel();
        }
        // Any earlier task was cancelled just above, and put replaces its entry. Survival comes
        // back 20 ticks after the latest damage event.
        restoreTasks.put(p,getRun(p).runTaskLater(this,20));


    }

    @EventHandler
    public void animation(PlayerAnimationEvent e) {
        final Player p = e.getPlayer();
        // The containsKey check must come first, because get returns null for an unknown player
        // and unboxing that null would throw.
        if (isFinished.containsKey(p) && !isFinished.get(p)) {
            if(restoreTasks.containsKey(p)){
                restoreTasks.get(p).cancel();
                // Each swing during the pending period restarts the delay: damage at tick 0
                // schedules the restore for tick 20, and a swing at tick 15 moves it to tick 35.
                restoreTasks.put(p,getRun(p).runTaskLater(this,20));
            }
        }
    }

    /**
     * The runnable holds the player it was made for. Once it runs, the flag is set to true, but
     * the finished task's entry stays in restoreTasks until a world change or quit.
     */
    private BukkitRunnable getRun(final Player player) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                player.setGameMode(GameMode.SURVIVAL);
                isFinished.put(player, true);
            }
        };
    }

    /**
     * The instance initializer of this anonymous ArrayList fills the list when the plugin object
     * is created, and contains checks it by a linear scan.
     */
    private List<Material> breakables = new ArrayList<Material>()  {
        {
            add(Material.SAPLING);
            add(Material.GLASS);
            add(Material.POWERED_RAIL);
            add(Material.DETECTOR_RAIL);
            add(Material.LONG_GRASS);
            add(Material.DEAD_BUSH);
            add(Material.YELLOW_FLOWER);
            add(Material.RED_ROSE);
            add(Material.TORCH);
            add(Material.REDSTONE_WIRE);
            add(Material.CROPS);
            add(Material.LADDER);
            add(Material.RAILS);
            add(Material.LEVER);
            add(Material.REDSTONE_TORCH_OFF);
            add(Material.REDSTONE_TORCH_ON);
            add(Material.STONE_BUTTON);
            add(Material.SNOW);
            add(Material.ICE);
            add(Material.SUGAR_CANE_BLOCK);
            add(Material.GLOWSTONE);
            add(Material.DIODE_BLOCK_OFF);
            add(Material.DIODE_BLOCK_ON);
            add(Material.STAINED_GLASS);
            add(Material.THIN_GLASS);
            add(Material.PUMPKIN_STEM);
            add(Material.MELON_STEM);
            add(Material.VINE);
            add(Material.WATER_LILY);
            add(Material.NETHER_WARTS);
            add(Material.REDSTONE_LAMP_OFF);
            add(Material.REDSTONE_LAMP_ON);
            add(Material.COCOA);
            add(Material.TRIPWIRE_HOOK);
            add(Material.TRIPWIRE);
            add(Material.BEACON);
            add(Material.FLOWER_POT);
            add(Material.CARROT);
            add(Material.POTATO);
            add(Material.WOOD_BUTTON);
            add(Material.SKULL);
            add(Material.REDSTONE_COMPARATOR_OFF);
            add(Material.REDSTONE_COMPARATOR_ON);
            add(Material.ACTIVATOR_RAIL);
            add(Material.STAINED_GLASS_PANE);
            add(Material.CARPET);
            add(Material.PACKED_ICE);
            add(Material.DOUBLE_PLANT);
            add(Material.SIGN);
            add(Material.SIGN_POST);
            add(Material.WALL_SIGN);
        }
    };

}
