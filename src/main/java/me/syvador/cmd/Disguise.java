/*
 * Handles /disguise by picking a random entry from the configured Names and Skins lists and
 * passing both to SkinChanger.Disguise. It does this for a player sender with
 * syvador.disguise.player, and other senders get no reply.
 */
package me.syvador.cmd;

import java.util.List;
import java.util.Random;

import me.syvador.API.SkinChanger;
import me.syvador.Core;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Disguise implements CommandExecutor{
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		List<String> names = Core.getConfiguration().getStringList("Names");
		Random random = new Random();
		// nextInt needs a positive bound, so an empty Names or Skins list throws here, before the
		// sender is checked.
		int nameIndex = random.nextInt(names.size());
		
		List<String> skins = Core.getConfiguration().getStringList("Skins");
		int skinIndex = random.nextInt(skins.size());
		
		if (sender instanceof Player) {
			Player p = (Player)sender;
			if (p.hasPermission("syvador.disguise.player")) {
				SkinChanger.Disguise(p, names.get(nameIndex), skins.get(skinIndex));
			}
		}
		
		return true;
	}

}
