package be.callevex.scramble.facebook;

import com.restfb.BinaryAttachment;
import com.restfb.Connection;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.types.Album;
import com.restfb.types.Photo;
import com.restfb.types.User;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Libraries used: 
 *  - Restfb
 */
public class Facebook {
	
	private FacebookClient client = null;
	private String access_token = null;
	
	/**
	 * Gets a new Access Token from Facebook for the given Facebook-Application.
	 * @param authCode Facebook-Authentication-Code
	 * @return an access Token
	 */
	public static String getToken(String authCode){
		String token = null;
		String query[] = {"access_token", "expires"};
		
		// get facebook auth code
		if(authCode == null){
			String address = FacebookData.getLoginRedirectURL();
			BrowserHandler br = new BrowserHandler(address);
			String codeUrl = br.getReturnUrl();
			String[] parms = codeUrl.split("code=");
			// without a code, e.g. when the user declines, there is no token
			if(parms.length < 2)
				return null;
			authCode = parms[1];
		}		
				
		String authAddress = FacebookData.getAuthURL(authCode);
		        
        try {
	            URL url = new URL(authAddress);
	            String result = readURL(url);
	            // The response is form-encoded. For example, "access_token=abc&expires=60" gives
	            // "abc". Only access_token is kept, and a pair without exactly one "=" throws.
	            String pairs[] = result.split("&");
	            for (String pair : pairs) {
	                String tmp[] = pair.split("=");
	                if (tmp.length != 2){
	                    throw new RuntimeException("Unexpected auth response");
	                }
	                if (tmp[0].equals(query[0])) {
	                    token = tmp[1];
	                }
	            }
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		// Null if the URL was malformed, reading failed, or no access_token pair was present.
		return token;
	}
	
	private static String readURL(URL url) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = url.openStream();
        int r;
        while ((r = is.read()) != -1) {
            baos.write(r);
        }
        is.close();
        // Bytes are decoded with the platform default charset.
        return new String(baos.toByteArray());
    }
	
	/**
	 * Loads the token from the file "access_token" in the working directory. The whole file
	 * content, including any trailing line break, becomes the token. On any exception, it falls
	 * back to an interactive login and stores the new token.
	 */
	public Facebook(){
		boolean foundToken = false;
		try{
			FileReader fin = new FileReader("access_token");
			int rd;
			String tmp = "";
			while((rd = fin.read()) != -1){
				tmp += String.valueOf((char) rd);
			}
			access_token = tmp;
			foundToken = true;
			fin.close();
			
		} catch(Exception e){
			foundToken = false;
		}
		// no file found, search for new token
		if(!foundToken){
			access_token = getToken(null);
			// writeTokenToFile writes the field, so the field must be assigned before this call.
			// A failed sign-in gives no token, and none is stored.
			if(access_token != null)
				writeTokenToFile(access_token);
		}
		client = newClient(access_token);
	}
	
	public Facebook(String access_token){
		this.access_token = access_token;
		client = newClient(this.access_token);
		// Overwrites any stored token with the given one.
		writeTokenToFile(this.access_token);
	}
	
	/**
	 * A client on the Graph address of FacebookData.
	 */
	private static FacebookClient newClient(String access_token){
		return new DefaultFacebookClient(access_token){
			@Override
			protected String getFacebookGraphEndpointUrl(){
				return FacebookData.getGraphURL();
			}
		};
	}
	
	/**
	 * Writes the content of 'access_token' to the file 'access_token'.
	 * @param token
	 * 			the token that has to be written
	 * @return
	 * 		true if writing succeeded
	 */
	private boolean writeTokenToFile(String token){
		boolean success = false;
		FileWriter fout;
		try {
			fout = new FileWriter("access_token");
			// Writes the field access_token. The token parameter is not read.
			fout.write(access_token);
			fout.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Gets the Facebook-Id of the Friends of current user. They are 
	 * only accessible if this Facebook Application has the rights to do so.
	 * @return
	 * 		An array which contains Facebook-Identifiers (as String) of the 
	 * 		Friends of the current Facebook-User.
	 */
	public String[] getListOfFriends(){
		String[] friendsList = null;
		
    	Connection<User> friends = client.fetchConnection("me/friends", User.class);
        // getData holds only the page returned by this single request.
        friendsList = new String[friends.getData().size()];
        for(int i = 0; i < friends.getData().size(); ++i){
        	friendsList[i] = friends.getData().get(i).getId();
        }
		
		return friendsList;
	}
	
	/**
	 * Gets the URL of a friend's picture by album name and picture name
	 * @param friendId
	 * 			Facebook-Id of the friend
	 * @param albumName
	 * 			Name of the album that contains the Photo
	 * @param pictureName
	 * 			Name of the picture 
	 * @return
	 * 			URL of the image
	 */
	public String getPictureOfFriend(String friendId, String albumName, String pictureName){
		String photoURL = null;
	
		// get the albums of that user the application has the rights to see.
		// There has to be one with the name 'albumName'.
		Connection<Album> albums = client.fetchConnection(friendId + "/albums", Album.class);
		
		// find the ID of the album with specified albumName. If there is no album with that name
		// albumId will be null!!
		String albumId = null;
		for(int i = 0; i < albums.getData().size(); ++i){
			// If several albums share the name, the last one wins.
			if(albums.getData().get(i).getName().equals(albumName)){
				albumId = albums.getData().get(i).getId();
			}
		}
		
		// get the pictures of that album
		if(albumId != null){
			// there is an album with that name
			Connection<Photo> photos = client.fetchConnection(albumId + "/photos", Photo.class);
			
			//find a picture with the specified name
			for(int i = 0; i < photos.getData().size(); ++i){
				// If several photos share the name, the last one wins. The result stays null if
				// none match.
				if(pictureName.equals(photos.getData().get(i).getName())){
					photoURL = photos.getData().get(i).getSource();
				}
			}
			
			return photoURL;
		} else {
			// there was no album with that name
		
			return photoURL;
		}
	}
	
	/**
	 * Publish a picture to an album in a user's Facebook
	 * @param filePath
	 * 			Path to the picture
	 * @param pictureName
	 * 			Name of the picture
	 * @param albumName
	 * 			Name of the Album. If albumName does not exist,
	 * 			the picture is posted to 'me'
	 * @return
	 * 			true if publishing succeeded
	 */
	public boolean postPicture(String filePath, String pictureName, String albumName){
		boolean success = false;

		// get the albums the application has the rights to see.
		// There has to be one with the name 'albumName'.
		String albumId = null;
		// A null album name skips the lookup and posts to "me".
		if(albumName != null){
			Connection<Album> albums = client.fetchConnection("me/albums", Album.class);
			
			// find the ID of the album with specified albumName. If there is no album with that name
			// albumId will be null!!
			for(int i = 0; i < albums.getData().size(); ++i){
				if(albums.getData().get(i).getName().equals(albumName)){
					albumId = albums.getData().get(i).getId();
				}
			}
		}
		
		// if there is no album with that name, post it to the 'me'-album of the user
		if(albumId == null){
			albumId = "me";
		}

		// upload the picture
		try(FileInputStream file = new FileInputStream(filePath)){
			BinaryAttachment bin = BinaryAttachment.with(filePath, file);
			client.publish(albumId + "/photos", Photo.class, bin ,
						 Parameter.with("name", pictureName));
			success = true;
		} catch (Exception e){
			// Any exception gives false, including a missing file or a rejected upload.
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Gets the Name of the Facebook-User with Facebook-Id 'userId'
	 * (if there is no such profile or if there is no permission to
	 * the profile, name is NULL!)
	 * @param userId
	 * 			Facebook-Id as String
	 * @return
	 * 			name of the Facebook-User with Facebook-Id 'userId'
	 */
	public String getNameFromId(String userId){
		String name = null;
		User user = client.fetchObject(userId, User.class);
		if(user != null){
			name = user.getName();
		}
		return name;
	}
	
	/**
	 * Gets the Phone-Number of the Facebook-user with name
	 * 'friendName'. Not implemented.
	 * @param friendName
	 * @return
	 * 		always NULL
	 */
	public String getPhoneNumber(String friendName){
		return null;
	}
	 		

}
