/*
 * Entry point of the plugin. On enable it loads the config with defaults copied in and saved, and
 * registers the disguise, undisguise and dc executors and the join and death listener. The static
 * maps and list hold per-player disguise state that SkinChanger and the commands share.
 */
package me.syvador;

import java.util.ArrayList;
import java.util.HashMap;

import me.syvador.cmd.Disguise;
import me.syvador.cmd.DisguiseCheck;
import me.syvador.cmd.JoinEvent;
import me.syvador.cmd.unDisguise;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin {
	
	
	/**
	 * Assigned only in onEnable, so getPrefix and getConfiguration depend on the plugin having
	 * been enabled.
	 */
	static FileConfiguration config;

    public static HashMap<Player, Location> dloc = new HashMap<>();
    public static HashMap<Player, Double> dh = new HashMap<>();
    public static HashMap<Player, Integer> df = new HashMap<>();

    public static ArrayList<Player> dp = new ArrayList<>();
  	
  	@Override
  	public void onEnable() {
  		
  		config = getConfig();
  		
  		config.options().copyDefaults(true);
  		
  		saveConfig();
  			
  		
  		// getPluginCommand returns null for a command missing from plugin.yml, which would make
  		// this line throw.
  		Bukkit.getPluginCommand("disguise").setExecutor(new Disguise());
  		Bukkit.getPluginCommand("undisguise").setExecutor(new unDisguise());
  		Bukkit.getPluginCommand("dc").setExecutor(new DisguiseCheck());
  		
  		
  		getServer().getPluginManager().registerEvents(new JoinEvent(), this);
  		
  	}
  	
  	public static String getPrefix() {
		// Turns & colour codes into section signs, so "&6[D]" becomes "§6[D]". If the prefix key
		// is absent, getString returns null and replaceAll throws.
		return getConfiguration().getString("prefix").replaceAll("&", "§");
  	}
  	
  	public static FileConfiguration getConfiguration() {
		return config;
	}
  	
   	

}
