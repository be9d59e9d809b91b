/*
 * Handles /dc <player> for senders with syvador.disguisecheck.see. It reports whether the named
 * online player is in Core.dp and, if so, shows their current name and their custom name, which
 * JoinEvent sets to the login name. More than one argument gets a syntax line, and none gets no
 * reply.
 */
package me.syvador.cmd;

import me.syvador.Core;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DisguiseCheck implements CommandExecutor{

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		
	    // getPlayer gives null for a name that matches no online player, and null takes the
	    // not-disguised branch below.
	    Player target = args.length > 0 ? Bukkit.getPlayer(args[0]) : null;
	    if (sender.hasPermission("syvador.disguisecheck.see")) {
	    if (args.length == 1) {
	    	if (Core.dp.contains(target)) {
	    	sender.sendMessage(Core.getPrefix());
	    	sender.sendMessage("§eThis Player's Disguise Name is §6:§3" + target.getName());
	    	sender.sendMessage("§eThis Player's Real Name is §6:§3" + target.getCustomName());
	    	sender.sendMessage(Core.getPrefix());
	    }else if (!Core.dp.contains(target)) {
				sender.sendMessage(Core.getPrefix() + " §cThis guy isn't disguised");
			}
	    }else if(args.length >1){
	    	sender.sendMessage("§cSyntax Error: /dc <Player Name>");
	    }
	    }else if(!sender.hasPermission("syvador.disguisecheck.see")) {
	    	sender.sendMessage(Core.getPrefix() + " §cYou don't have enough permissions to use this command");
	    }
	    			
	    
	    // Returning false makes Bukkit also show the command's usage from plugin.yml, if one is
	    // set, after every call.
	    return false;
	}

}
