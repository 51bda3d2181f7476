/*
 * Holds the app identifiers, redirect address and requested permissions. It builds two addresses
 * of the sign-in flow on the Graph base: the login address that getToken opens in a browser to
 * obtain a code, and the token address that exchanges that code for an access token.
 */
package be.callevex.scramble.facebook;

/**
 * This class contains all necessary Data to be authorized by Facebook.
 */

public class FacebookData {
			
		private static final String app_secret = "YOUR_APP_SECRET";
		private static final String app_id = "YOUR_APP_ID";
		private static final String redirect_uri = "https://www.facebook.com/connect/login_success.html";
		private static final String[] permissions = {"user_photos", "friends_photos", "publish_stream", "offline_access"};
		
		public static String getSecret(){
			return app_secret;
		}

		/**
		 * The Graph address: the system property facebook.url (a stand-in) where it is set.
		 */
		public static String getGraphURL(){
			// When the property is unset this returns the public Graph host; setting it moves both
			// the client in Facebook and these sign-in addresses.
			return System.getProperty("facebook.url", "https://graph.facebook.com");
		}

		public static String getLoginRedirectURL(){
			String allPerms = "";
			for(String perms : permissions){
				allPerms += perms + ",";
			}
			// Drops the trailing comma left by the loop, turning a,b, into a,b. An empty
			// permissions array would make this substring throw.
			allPerms = allPerms.substring(0, allPerms.length()-1);
			
		    return getGraphURL() + "/oauth/authorize?client_id=" + app_id + 
		    "&display=page&redirect_uri=" + redirect_uri + "&scope=" + allPerms;
		}
		
		public static String getAuthURL(String authCode) {
		    return getGraphURL() + "/" + "oauth/access_token?client_id=" + app_id + 
		    "&redirect_uri=" + redirect_uri + "&client_secret=" + app_secret + "&code=" + authCode;
		}
		
		
}
