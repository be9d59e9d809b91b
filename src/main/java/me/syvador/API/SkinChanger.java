/*
 * Disguises a player by rewriting the name and skin textures in their game profile, then killing,
 * respawning and re-announcing them so clients rebuild the player. Disguise and unDis run the same
 * sequence, and unDis takes both name and skin from the custom name that JoinEvent sets to the
 * login name. Core.dp marks disguised players, while Core.dloc, dh and df carry location, health
 * and food across the forced death. Tab-list and spawn packets are sent again 20 ticks later.
 */
package me.syvador.API;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.syvador.Core;
import me.syvador.Util.Skin;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_8_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SkinChanger {
	
	/**
	 * Looked up once when the class loads, and only used as the owner of the delayed tasks.
	 */
	private static Core pl = JavaPlugin.getPlugin(Core.class);

	@SuppressWarnings("deprecation")
	public static void Disguise(final Player p, final String toName, final String toSkin) {
		// dp is a list, so this check keeps a player listed only once when they disguise again.
		if (!Core.dp.contains(p)) {
			Core.dp.add(p);
		}
		
        final CraftPlayer cp = (CraftPlayer) p;
        p.setPlayerListName(toName);
        setNameTag(toName, p);
        
        GameProfile gp = cp.getProfile();
        // Clearing drops the current textures, so if the looked-up skin has no name the player is
        // left with no skin property at all.
        gp.getProperties().clear();
        Skin skin = new Skin(getUUID(toSkin));

        if (skin.getSkinName() != null) {
            gp.getProperties().put(skin.getSkinName(), new Property(skin.getSkinName(), skin.getSkinValue(), skin.getSkinSignatur()));
        }

        // Saved before the death so they can be restored after respawn; the dloc entry also makes
        // JoinEvent keep inventory and level and hide the death message.
        Core.dloc.put(p, p.getLocation());
        Core.dh.put(p, p.getHealth());
        Core.df.put(p, p.getFoodLevel());

        p.setHealth(0.0);

        // Destroy and tab removal go to every online player, the disguised one included, so all
        // clients drop the old profile.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cp.getEntityId()});
        sendPacket(destroy);

        PacketPlayOutPlayerInfo tabremove = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, new EntityPlayer[]{cp.getHandle()});
        sendPacket(tabremove);
        
        p.spigot().respawn();

        // Respawn moves the player to their spawn point, so location, health and food are put back
        // from the saved values, and dloc is cleared only afterwards, which ends the
        // keep-inventory rule.
        p.teleport(Core.dloc.get(p));
        p.setHealth(Core.dh.get(p));
        p.setFoodLevel(Core.df.get(p));
        Core.dh.remove(p);
        Core.dloc.remove(p);


        // After 20 ticks, one second at the normal rate, the player is re-added to the tab list
        // and spawned for every online player whose name differs from theirs.
        Bukkit.getScheduler().runTaskLater(pl, new Runnable() {

            @Override
            public void run() {
                PacketPlayOutPlayerInfo tabadd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, new EntityPlayer[]{cp.getHandle()});
                sendPacket(tabadd);

                PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(cp.getHandle());
                    for (Player other : Bukkit.getOnlinePlayers()) {
                        if (!other.getName().equals(cp.getName())) {
                            ((CraftPlayer) other).getHandle().playerConnection.sendPacket(spawn);
                        }
                    }

                }
            }, 20);
		
        p.sendMessage(Core.getPrefix() + "§c§lWarning! §cThis command is logged!");
        p.sendMessage(Core.getPrefix() + "§eGenerating Random username...");
        p.sendMessage(Core.getPrefix() + "§eYou now appear as §2" + toName);
        p.sendMessage(Core.getPrefix() + "§eTo undisguise, use §8[§e/undisguise§8]");
	}
	
    /**
     * Resolves the name through the server's offline-player lookup and strips the hyphens, so a
     * 36-character UUID string becomes 32 hex characters.
     */
    private static String getUUID(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId().toString().replace("-", "");
    }
    
    /**
     * Reaches the profile through reflection on getHandle and overwrites its private name field.
     * Without authlib on the classpath it broadcasts a warning and changes nothing, and any
     * reflection failure is printed and skipped. Hiding and then showing the player for each
     * online player makes their clients pick up the new name.
     */
    public static void setNameTag(String name, Player player) {
        try {
            Method getHandle = player.getClass().getMethod("getHandle");
            try {
                Class.forName("com.mojang.authlib.GameProfile");
            } catch (ClassNotFoundException e) {
                Bukkit.broadcastMessage("§cDO NOT USE 1.7 OR LOWER!");
                return;
            }
            Object profile = getHandle.invoke(player).getClass().getMethod("getProfile").invoke(getHandle.invoke(player));
            Field ff = profile.getClass().getDeclaredField("name");
            ff.setAccessible(true);
            ff.set(profile, name);
            for (Player players : Bukkit.getOnlinePlayers()) {
                players.hidePlayer(player);
                players.showPlayer(player);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void sendPacket(Packet<?> packet) {
        for (Player all : Bukkit.getOnlinePlayers()) {
            ((CraftPlayer) all).getHandle().playerConnection.sendPacket(packet);
        }
    }
    
    /**
     * Reverses a disguise with the same steps as Disguise, using the custom name for both name and
     * skin; here health is restored before the teleport, and all three saved entries are removed.
     */
    @SuppressWarnings("deprecation")
    public static void unDis(final Player p) {
		Core.dp.remove(p);
		
    	 final CraftPlayer cp = (CraftPlayer) p;
         p.setPlayerListName(p.getCustomName());
         setNameTag(p.getCustomName(), p);
         
         GameProfile gp = cp.getProfile();
         gp.getProperties().clear();
         Skin skin = new Skin(getUUID(p.getCustomName()));

         if (skin.getSkinName() != null) {
             gp.getProperties().put(skin.getSkinName(), new Property(skin.getSkinName(), skin.getSkinValue(), skin.getSkinSignatur()));
         }

         Core.dloc.put(p, p.getLocation());
         Core.dh.put(p, p.getHealth());
         Core.df.put(p, p.getFoodLevel());

         p.setHealth(0.0);

         PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cp.getEntityId()});
         sendPacket(destroy);

         PacketPlayOutPlayerInfo tabremove = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, new EntityPlayer[]{cp.getHandle()});
         sendPacket(tabremove);
         
         p.spigot().respawn();

         p.setHealth(Core.dh.get(p));
         p.teleport(Core.dloc.get(p));
         p.setFoodLevel(Core.df.get(p));
         Core.dh.remove(p);
         Core.dloc.remove(p);
         Core.df.remove(p);


         Bukkit.getScheduler().runTaskLater(pl, new Runnable() {

             @Override
             public void run() {
                 PacketPlayOutPlayerInfo tabadd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, new EntityPlayer[]{cp.getHandle()});
                 sendPacket(tabadd);

                 PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(cp.getHandle());
                     for (Player other : Bukkit.getOnlinePlayers()) {
                         if (!other.getName().equals(cp.getName())) {
                             ((CraftPlayer) other).getHandle().playerConnection.sendPacket(spawn);
                         }
                     }

                 }
             }, 20);
         p.sendMessage(Core.getPrefix() + "§eYou have been undisguised");

    }
}
