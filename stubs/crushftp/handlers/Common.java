/*
 * Stand-in for the host server's class crushftp.handlers.Common. The host server is not
 * to be had here; this holds only the members that the plug-in calls, doing their work
 * in the plainest way so that the plug-in builds and runs. It is left out of the jar.
 */
package crushftp.handlers;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

public class Common {
	static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final SecureRandom random = new SecureRandom();

	/** A random string of that many letters and digits. */
	public static String makeBoundary(int len){
		StringBuilder sb = new StringBuilder();
		for(int x=0;x<len;x++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return sb.toString();
	}

	/** The user's folder for a server item: <users folder>/<serverItem>/<user>/, the users folder named by -Dhost.users. */
	public static String get_real_path_to_user(String serverItem, String user){
		String users = System.getProperty("host.users", "users/");
		if(!users.endsWith("/")) users += "/";
		return users+serverItem+"/"+user+"/";
	}

	/** Writes a Properties, or a Vector of them, to an XML file; the root name is not used by this format. */
	public void writeXMLObject(String path, Object o, String root) throws Exception{
		try(XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(path)))){
			out.writeObject(o);
		}
	}

	/** Reads back what writeXMLObject wrote; null when the file is missing or unreadable. */
	public static Object readXMLObject(String path){
		try(XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(path)))){
			return in.readObject();
		}catch(Exception e){
			return null;
		}
	}

	public static String replace_str(String master_string, String search_data, String replace_data){
		return master_string.replace(search_data, replace_data);
	}

	/** Deletes the folder and all under it; the flag is not used here. */
	public static void recurseDelete(String path, boolean flag){
		File f = new File(path);
		File[] list = f.listFiles();
		if(list != null) for(File child : list) recurseDelete(child.getPath(), flag);
		f.delete();
	}

	/** The host's log, on standard output. */
	public static void debug(int level, String s){
		System.out.println(s);
	}

	public static void debug(int level, Exception e){
		e.printStackTrace(System.out);
	}
}
