/*
 * Undisguises the sender through SkinChanger.unDis, but only for a player holding
 * syvador.disguise.player; other senders get no reply.
 */
package me.syvador.cmd;

import me.syvador.API.SkinChanger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class unDisguise implements CommandExecutor{

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if (sender instanceof Player) {
			Player p = (Player)sender;
			if (p.hasPermission("syvador.disguise.player")) {
				SkinChanger.unDis(p);
			}
		}
		
		// Returning true even when nothing was done keeps Bukkit from showing the command's usage
		// text.
		return true;
	}

}
