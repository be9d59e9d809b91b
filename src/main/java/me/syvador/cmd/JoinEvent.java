package me.syvador.cmd;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinEvent implements Listener{

	@EventHandler
	public void on(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		
		// Stores the real name at join, before any disguise, for unDis and /dc to read back.
		p.setCustomName(p.getName());
	}
}
