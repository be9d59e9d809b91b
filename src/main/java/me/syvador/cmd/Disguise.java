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
	
	/**
	 * An empty "Names" or "Skins" list makes nextInt throw IllegalArgumentException before the
	 * sender is checked.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		List<String> name = Core.getConfiguration().getStringList("Names");
		Random nar = new Random();
		int noice = nar.nextInt(name.size());
		
		List<String> skin = Core.getConfiguration().getStringList("Skins");
		Random zar = new Random();
		int soice = zar.nextInt(skin.size());
		
		if (sender instanceof Player) {
			Player p = (Player)sender;
			if (p.hasPermission("syvador.disguise.player")) {
				// Name and skin are picked independently, so they need not belong to the same
				// account.
				SkinChanger.Disguise(p, name.get(noice), skin.get(soice));
			}
		}
		
		return true;
	}

}
