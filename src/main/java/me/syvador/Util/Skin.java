package me.syvador.Util;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Looks up the "textures" property of a profile on Mojang's session server, or on the server that
 * the system property skin.server names. With no profile or no answer, all three values stay null.
 */
public class Skin {

	private String skinName;
	private String skinValue;
	private String skinSignatur;

	public Skin(String uuid) {
		try {
			URL url = new URL(System.getProperty("skin.server", "https://sessionserver.mojang.com")
					+ "/session/minecraft/profile/" + uuid + "?unsigned=false");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Any status other than 200, including the 204 sent for an unknown profile, returns
			// with all three values null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			JSONObject profile = (JSONObject) new JSONParser().parse(new InputStreamReader(con.getInputStream(), "UTF-8"));
			// A profile without "properties" throws here and ends up in the catch block, so the
			// values stay null.
			for (Object o : (Iterable<?>) profile.get("properties")) {
				JSONObject property = (JSONObject) o;
				// If several "textures" entries exist, the last one wins.
				if ("textures".equals(property.get("name"))) {
					skinName = (String) property.get("name");
					skinValue = (String) property.get("value");
					skinSignatur = (String) property.get("signature");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getSkinName() {
		return skinName;
	}

	public String getSkinValue() {
		return skinValue;
	}

	public String getSkinSignatur() {
		return skinSignatur;
	}
}
