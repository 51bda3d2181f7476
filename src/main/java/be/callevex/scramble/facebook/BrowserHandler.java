package be.callevex.scramble.facebook;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

/**
 * Shows the sign-in address to the user and reads back the address the browser ended on.
 */
public class BrowserHandler {

	public BrowserHandler(String address) {
		System.out.println("Sign in at: " + address);
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(address));
			}
		} catch (Exception e) {
			// no browser: the user opens the address by hand
			System.out.println(e.getMessage());
		}
	}

	/**
	 * @return the address the browser ended on (it holds "code=..."), pasted as one line
	 */
	public String getReturnUrl() {
		System.out.println("Paste the address the browser ended on:");
		try {
			return new BufferedReader(new InputStreamReader(System.in)).readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
