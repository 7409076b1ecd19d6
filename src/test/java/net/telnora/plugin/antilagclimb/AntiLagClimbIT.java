/*
 * Integration test that loads the packaged plugin jar into a mocked Bukkit server with a real
 * plugin manager and scheduler, then fires block, swing, world-change and quit events at a mocked
 * player and checks the game mode that results. The player's mode lives in the mode field, which
 * the mocked getter reads and setter writes, so the plugin's changes show up there. The scheduler
 * advances only when tick calls its heartbeat, so timing checks count exact ticks.
 */
package net.telnora.plugin.antilagclimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.BeforeClass;
import org.junit.Test;

/** Loads the built jar the server's way and fires events at it as the server does. */
public class AntiLagClimbIT {

    private static PluginManager manager;
    /**
     * A real scheduler driven by hand, so scheduled restores fire only inside tick.
     */
    private static final CraftScheduler scheduler = new CraftScheduler();
    /**
     * Incremented before each heartbeat, so the first heartbeat sent is tick 1.
     */
    private static int currentTick;

    /**
     * JUnit builds a new instance per test, so each test starts with a fresh player in SURVIVAL.
     */
    private GameMode mode = GameMode.SURVIVAL;
    private final Player player = mock(Player.class);

    @BeforeClass
    public static void loadPlugin() throws Exception {
        Server server = mock(Server.class);
        when(server.getLogger()).thenReturn(Logger.getLogger("Minecraft"));
        when(server.getScheduler()).thenReturn(scheduler);
        Bukkit.setServer(server);
        manager = new SimplePluginManager(server, new SimpleCommandMap(server));
        when(server.getPluginManager()).thenReturn(manager);
        manager.registerInterface(JavaPluginLoader.class);
        // The path is relative to the working directory, so the jar must already be built there
        // before this test runs.
        manager.enablePlugin(manager.loadPlugin(new File("target/AntiLagClimb.jar")));
        // One heartbeat lets any task the plugin scheduled while enabling run before the tests
        // start.
        tick(1);
    }

    public AntiLagClimbIT() {
        // The answer reads the field on each call, so the plugin always sees the current mode,
        // including changes a test makes directly.
        when(player.getGameMode()).thenAnswer(i -> mode);
        // Stores whatever mode the plugin sets back into the field.
        doAnswer(i -> mode = i.getArgument(0)).when(player).setGameMode(any());
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.mainThreadHeartbeat(++currentTick);
        }
    }

    private static Block block(Material type) {
        Block block = mock(Block.class);
        when(block.getType()).thenReturn(type);
        return block;
    }

    private void hit(Material type) {
        // The event gets no item in hand and no instant break.
        manager.callEvent(new BlockDamageEvent(player, block(type), null, false));
    }

    private void swing() {
        manager.callEvent(new PlayerAnimationEvent(player));
    }

    private boolean breakCancelled(Material type) {
        BlockBreakEvent event = new BlockBreakEvent(block(type), player);
        manager.callEvent(event);
        return event.isCancelled();
    }

    @Test
    public void hittingUnlistedBlockGivesAdventureForTwentyTicks() {
        hit(Material.STONE);
        assertEquals(GameMode.ADVENTURE, mode);
        // The hit starts a 20-tick wait: after 19 ticks the mode is still ADVENTURE, and the 20th
        // tick restores SURVIVAL.
        tick(19);
        assertEquals(GameMode.ADVENTURE, mode);
        tick(1);
        assertEquals(GameMode.SURVIVAL, mode);
    }

    @Test
    public void swingsPushBackOnlyAPendingRestore() {
        hit(Material.STONE);
        tick(10);
        // A swing 10 ticks into the wait restarts it, so the restore lands 20 ticks after the
        // swing rather than 10.
        swing();
        tick(19);
        assertEquals(GameMode.ADVENTURE, mode);
        tick(1);
        assertEquals(GameMode.SURVIVAL, mode);
        mode = GameMode.CREATIVE;
        // With no restore pending, a swing schedules nothing, so CREATIVE survives the next 20
        // ticks.
        swing();
        tick(20);
        assertEquals(GameMode.CREATIVE, mode);
    }

    @Test
    public void listedBlocksAndOtherModesKeepTheMode() {
        hit(Material.GLASS);
        hit(Material.CROPS);
        assertEquals(GameMode.SURVIVAL, mode);
        mode = GameMode.CREATIVE;
        hit(Material.STONE);
        assertEquals(GameMode.CREATIVE, mode);
    }

    @Test
    public void survivalBreaksOfUnlistedBlocksAreCancelled() {
        assertTrue(breakCancelled(Material.STONE));
        assertFalse(breakCancelled(Material.TORCH));
        mode = GameMode.CREATIVE;
        assertFalse(breakCancelled(Material.STONE));
    }

    @Test
    public void worldChangeOrQuitRestoresSurvivalAtOnce() {
        hit(Material.STONE);
        manager.callEvent(new PlayerChangedWorldEvent(player, null));
        assertEquals(GameMode.SURVIVAL, mode);
        mode = GameMode.CREATIVE;
        // Forty ticks show that the restore pending from the earlier hit was dropped and does not
        // overwrite CREATIVE later.
        tick(40);
        assertEquals(GameMode.CREATIVE, mode);
        mode = GameMode.SURVIVAL;
        hit(Material.STONE);
        manager.callEvent(new PlayerQuitEvent(player, null));
        assertEquals(GameMode.SURVIVAL, mode);
    }
}
