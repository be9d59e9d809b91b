package me.syvador.cmd;

import me.syvador.Core;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinEvent implements Listener{

	@EventHandler
	public void on(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		
		// Stores the real name at join, before any disguise, for unDis and /dc to read back.
		p.setCustomName(p.getName());
	}
	
	@EventHandler
	public void on(PlayerDeathEvent e) {
		// SkinChanger's forced death, while dloc holds the player, keeps items and experience and is
		// not announced.
		if (Core.dloc.containsKey(e.getEntity())) {
			e.setKeepInventory(true);
			e.setKeepLevel(true);
			e.setDroppedExp(0);
			e.setDeathMessage(null);
		}
	}
}
