/*
 * Handles server events as a plugin. For one kind of event it gives a user a keyed virtual folder
 * that links to given files; for a download event it removes that folder's grant and calls a
 * configured URL. Settings are kept in a Properties object that the optional GUI panel mirrors:
 * getSettings pulls from the panel when one exists, and setSettings pushes into it. run branches
 * on the event's action list. A connect event whose post parameters name this event performs the
 * add. A download event walks the items, revokes each key and sends the postback, with
 * placeholders filled by replace_vars. isWithin keeps every key inside the user's VFS folder.
 */
package LorneTia;

import crushftp.handlers.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Start implements Serializable{
	Properties settings = new Properties();
	/**
	 * Written into the settings by both getDefaults and getSettings.
	 */
	String version = "4.1";
	
	GUI g = null;
	Properties miniUrlTracker = new Properties();
	Properties server_settings = null;
	Common common_code = new Common();
	
	
	/**
	 * Supplies every key that the panel and run read; server_item defaults to lookup_21.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("url", "");
		p.put("server_item", "lookup_21");
		p.put("post_data", "");
		p.put("recent", "false");
		p.put("version", version);
		return p;
	}
	
	public void setSettings(Properties p)throws Exception{
		settings=p;
		if(g!=null){
			g.setSettings(settings);
		}
	}
	
	/**
	 * When the panel exists, its values replace settings entirely, so any key the panel does not
	 * write is dropped before version is added back.
	 */
	public Properties getSettings(){
		if(g!=null){
			settings = g.getSettings();
		}
		settings.put("version",version);
		return settings;
	}
	
	/**
	 * Reuses a single panel across calls, re-binds it to this instance and reloads it from
	 * settings each time, which discards unsaved edits.
	 */
	public JPanel getPrefsPanel(){
		if(g==null){
			g = new GUI();
		}
		g.setParent(this);
		g.setSettings(settings);
		return g;
	}
	
	/**
	 * User name, real path, file path, file name and error are URL-encoded as UTF-8, so a
	 * user_name of "a b" becomes "a+b". Size, speed, start and end go in raw. Each encoded
	 * replacement has its own try, so a failure leaves only that placeholder in place.
	 */
	public String replace_vars(String the_line, Properties user_info, Properties p){
		try{
			the_line = replace_str(the_line, "%user_name%", URLEncoder.encode(user_info.getProperty("user_name", ""), "UTF-8"));
		}catch(Exception e){}
		
		String path = "";
        try
        {

            // The real path comes from the url entry of the item p, not from the plugin's url
            // setting; if it is missing or malformed the path stays empty.
            path = new URL(p.getProperty("url", "")).getPath();
        }
        catch (Exception e)
        {

        }

        // On Windows the path goes through getCanonicalPath, giving it the platform's absolute
        // form; if that fails the raw path is kept.
        if (machine_is_windows() == true)
        {

            try
            {

                path = new File(path).getCanonicalPath();
            }
            catch (Exception e)
            {

            }
        }
		try{
			the_line = replace_str(the_line, "%the_real_path%", URLEncoder.encode(path, "UTF-8"));
		}catch(Exception e){}
		try{
			the_line = replace_str(the_line, "%the_file_path%", URLEncoder.encode(p.getProperty("the_file_path", ""), "UTF-8"));
		}catch(Exception e){}
		try{
			the_line = replace_str(the_line, "%the_file_name%", URLEncoder.encode(p.getProperty("the_file_name", ""), "UTF-8"));
		}catch(Exception e){}
		the_line = replace_str(the_line, "%the_file_size%", p.getProperty("the_file_size", ""));
		the_line = replace_str(the_line, "%the_file_speed%", p.getProperty("the_file_speed", ""));
		the_line = replace_str(the_line, "%the_file_start%", p.getProperty("the_file_start", ""));
		the_line = replace_str(the_line, "%the_file_end%", p.getProperty("the_file_end", ""));
		try{


			the_line = replace_str(the_line, "%the_file_error%", URLEncoder.encode(p.getProperty("the_file_error", ""), "UTF-8"));
		}catch(Exception e){}
		
		return the_line;
	}
	
	/**
	 * Does nothing unless enabled is "true", and returns null in every case; an exception during
	 * event handling is only logged through msg.
	 */
	public Object run(Properties info){
		if(settings.getProperty("enabled").equalsIgnoreCase("true")==false)
			return null;
		if(info.containsKey("server_settings"))
			server_settings = (Properties)info.get("server_settings");
		try{
			if(info.getProperty("action","").equals("event")){
				msg("Event called.");
				Vector items = (Vector)info.get("items");
				Properties user = (Properties)info.get("user");
				Properties user_info = (Properties)info.get("user_info");
				Properties post_parameters = (Properties)user_info.get("post_parameters");
				Properties event = (Properties)info.get("event");
				msg("Post Parameters:"+post_parameters);
				if(event.getProperty("event_user_action_list").indexOf("(connect)")>=0 && post_parameters!=null){
					msg("Event called for plugin:"+post_parameters.getProperty("callEvent","")+" and our name is:"+event.getProperty("name"));
					// check if this is for us
					if(post_parameters.getProperty("callEvent","").equals(event.getProperty("name"))){
						// Set before the action runs, so the caller sees that the plugin was
						// reached even when the action is not add or fails.
						user_info.put("eventResultText", "status:plugin_called\r\n");
						String pluginAction = post_parameters.getProperty("pluginAction");
						String ftpKey = post_parameters.getProperty("ftpKey");
						Vector ftpRedirect = new Vector();
						ftpRedirect.addElement(post_parameters.getProperty("ftpRedirect",""));
						// Collects ftpRedirect, then ftpRedirect1, ftpRedirect2 and so on,
						// stopping at the first missing number or after ftpRedirect499. Keys
						// ftpRedirect, ftpRedirect1 and ftpRedirect3 give two entries, because the
						// missing 2 stops the loop.
						for(int x=1;x<500;x++){
							if(post_parameters.containsKey("ftpRedirect"+x)){
								ftpRedirect.addElement(post_parameters.getProperty("ftpRedirect"+x,""));
							}else{
								break;
							}
						}
						String ftpUser = post_parameters.getProperty("ftpUser","");
						String randomKey = post_parameters.getProperty("randomKey","");
						String randomKeyLength = post_parameters.getProperty("randomKeyLength","");
						// With randomKey true, the supplied ftpKey is replaced by
						// Common.makeBoundary of the parsed length. randomKeyLength must then be
						// an integer, or parseInt throws and the add is abandoned.
						if(randomKey.equalsIgnoreCase("true")){
							ftpKey = Common.makeBoundary(Integer.parseInt(randomKeyLength));
						}
						if(pluginAction.equalsIgnoreCase("add")){
							// create the key folder in the user's VFS and grant read access to it
							if(ftpUser.equals("") || ftpUser.equals(".") || ftpUser.equals("..") || !new File(ftpUser).getName().equals(ftpUser)){
								throw new Exception("Invalid user name:"+ftpUser);
							}
							String uVFS_home = Common.get_real_path_to_user(get("server_item"), ftpUser)+"VFS/";
							// The key must resolve strictly inside the VFS folder, so a key such
							// as ../x, or one naming the folder itself, is refused.
							if(ftpKey==null || !isWithin(uVFS_home, ftpKey)){
								throw new Exception("Invalid ftpKey:"+ftpKey);
							}
							Properties permissions = new Properties();
							new File(uVFS_home+ftpKey).mkdirs();
							// VFS.XML, next to the VFS folder, holds the per-path permissions. An
							// existing file is loaded and added to, so grants for other keys
							// survive.
							if(new File(uVFS_home+"/../VFS.XML").exists()){
								permissions = (Properties)Common.readXMLObject(uVFS_home+"/../VFS.XML");
							}
							if(permissions==null)
								permissions = new Properties();
							// Permission paths are upper-cased and wrapped in slashes, so key ab12
							// becomes /AB12/; the download branch removes the same form.
							permissions.put("/"+ftpKey.toUpperCase()+"/", "(read)(resume)(view)");
							
							for(int x=0;x<ftpRedirect.size();x++){
								// drop the file into the VFS folder
								Properties dir_item = new Properties();
								// Each redirect becomes one XML entry in the key folder, named
								// after the target's file name and pointing at the target as a
								// file URL of type file.
								dir_item.put("url", new File(ftpRedirect.elementAt(x).toString()).toURL().toExternalForm());
								dir_item.put("type", "file");
								Vector v = new Vector();
								v.addElement(dir_item);
								common_code.writeXMLObject(uVFS_home+ ftpKey+"/" + new File(ftpRedirect.elementAt(x).toString()).getName(), v, "VFS");
								msg("Adding virtual item:"+ftpRedirect.elementAt(x).toString());
							}
							common_code.writeXMLObject(uVFS_home+"/../VFS.XML", permissions, "VFS");
							user_info.put("eventResultText", "status:added\r\n"+"ftpKey:"+ftpKey+"\r\n");
							
						}
						
					}
				}else if(event.getProperty("event_user_action_list").indexOf("(download)")>=0){
					msg("Download event called.");
					msg("item list size:"+items.size());
					msg("items:"+items);
					for(int x=0;x<items.size();x++){
						// With recent set to "false" every item is processed; with "true" only the
						// last one, where x equals size-1; any other value processes none.
						if(settings.getProperty("recent", "").equals("false") || (settings.getProperty("recent", "").equals("true") && x==(items.size()-1))){
							Properties p = (Properties)items.elementAt(x);
							msg("p:"+p);
							// The key is the item's path, or the_command_data when there is no
							// path, with one leading and one trailing slash removed: /ab12/ gives
							// ab12.
							String ftpKey = p.getProperty("the_file_path",p.getProperty("the_command_data"));
							if(ftpKey.startsWith("/"))
								ftpKey = ftpKey.substring(1);
							if(ftpKey.endsWith("/"))
								ftpKey = ftpKey.substring(0, ftpKey.length()-1);
							msg("ftpKey="+ftpKey);
							msg(p.toString());
							//now remove the vfs link.
							String uVFS_home = Common.get_real_path_to_user(get("server_item"), user.getProperty("user_name"))+"VFS/";
							if(!isWithin(uVFS_home, ftpKey)){
								msg("Invalid ftpKey:"+ftpKey);
								continue;
							}
							Properties permissions = new Properties();
							new File(uVFS_home+ftpKey).mkdirs();
							if(new File(uVFS_home+"/../VFS.XML").exists()){
								permissions = (Properties)Common.readXMLObject(uVFS_home+"/../VFS.XML");
							}
							if(permissions==null)
								permissions = new Properties();
							permissions.remove("/"+ftpKey.toUpperCase()+"/");
							boolean ok = true;
							if(new File(uVFS_home+"/"+ftpKey+"/").exists()){
								// this means it's a directory, delete it and VFS link as well.
								msg("Deleting:"+uVFS_home+"/"+ftpKey+"/");
								// Counts entries whose names do not start with a dot. At most one
								// means this was the last file, so the whole key folder is deleted
								// and ok stays true. With three entries, only this file is deleted
								// and ok becomes false. In that case the permissions are not
								// rewritten and no URL is called until the last file goes.
								String[] listing = new File(uVFS_home+"/"+ftpKey+"/").list();
								int count = 0;
								for(int xx=0;xx<listing.length;xx++){
									if(listing[xx].startsWith(".")==false){
										count++;
									}
								}
								msg("Found "+count+" items in this ftpKey.");
								if(count<=1){
									msg("Deleting entire folder:"+uVFS_home+"/"+ftpKey+"/");
									Common.recurseDelete(uVFS_home+"/"+ftpKey+"/", false);
								}else{
									// Delete JUST this item.
									msg("Deleting single file item:"+uVFS_home+"/"+ftpKey+"/"+p.getProperty("the_file_name"));
									(new File(uVFS_home+"/"+ftpKey+"/"+p.getProperty("the_file_name"))).delete();
									ok = false;
								}
							}
							if(ok){
								common_code.writeXMLObject(uVFS_home+"/../VFS.XML", permissions, "VFS");
								String url = settings.getProperty("url");
								String post_data = settings.getProperty("post_data","");
								url = replace_vars(url,user_info,p);
								post_data=replace_vars(post_data,user_info,p);
								// %key% is filled in after replace_vars, and unlike the other
								// placeholders it is not URL-encoded.
								url = Common.replace_str(url, "%key%", ftpKey);
								post_data = Common.replace_str(post_data, "%key%", ftpKey);
								msg("url before:"+settings.getProperty("url"));
								msg("post_data before:"+settings.getProperty("post_data"));
								msg("url after:"+url);
								msg("post_data after:"+post_data);
								// call the configured url, posting post_data if there is any
								URLConnection connection = null;
								try{
									connection = new URL(url).openConnection();
									// Only non-empty post_data turns on output, which for HTTP
									// makes the request a POST; otherwise reading the input sends
									// a plain GET.
									if(post_data.length()>0){
										connection.setDoOutput(true);
										try(OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream())){
											out.write(post_data);
										}
									}
		        
									// Reading the response is what completes the request; each
									// line is only logged.
									try(BufferedReader in =	new BufferedReader(new InputStreamReader(connection.getInputStream()))){
										String decodedString;
										while ((decodedString = in.readLine()) != null) 
										{
											msg(decodedString);
										}
									}
								}catch(Exception e){
									msg(e);
								}finally{
									// Disconnect applies only to HTTP connections and runs even
									// after a failure.
									if(connection instanceof HttpURLConnection)
										((HttpURLConnection)connection).disconnect();
								}
								msg("PostBack\r\nThis url was just called:\r\n"+url+"\r\n\r\n"+post_data);
							}
						}
					}
				}
			}
		}catch(Exception e){
			msg(e);
		}
		
		
		return null;
	}
	
	/**
	 * Shows "OK" in a dialog without checking anything; the panel's Test button calls it after
	 * pushing its values in.
	 */
	public void testSettings(){
			String error = "OK";
			JOptionPane.showMessageDialog(null,error,"Alert",javax.swing.JOptionPane.ERROR_MESSAGE);
	}
	public String get(String key){
		return settings.getProperty(key);
	}
	/**
	 * Canonicalizes both paths, resolving .. and links, then requires the child to start with base
	 * plus a separator. Base itself fails, and so does a sibling that only shares the prefix, such
	 * as VFS2 next to VFS. Throws IOException if canonicalization fails.
	 */
	private static boolean isWithin(String base, String child) throws IOException{
		String basePath = new File(base).getCanonicalPath();
		String childPath = new File(base, child).getCanonicalPath();
		return childPath.startsWith(basePath + File.separator);
	}
	/**
	 * Logs only when debug is exactly "true", which is case-sensitive, unlike the enabled check.
	 */
	public void msg(String s){
		if(settings.getProperty("debug").equals("true"))
			Common.debug(0, "LorneTia:"+s);
	}
	public void msg(Exception e){
		if(settings.getProperty("debug").equals("true"))
			Common.debug(0, e);
	}
	
	/**
	 * Replaces each occurrence from left to right; each new search starts at the spot where the
	 * replacement was made, in the rebuilt string. A null argument is caught and the string is
	 * returned as it stood.
	 */
	public static String replace_str(String master_string, String search_data, String replace_data)
  {
    int start_loc = 0;
    int end_loc = 0;

    try
    {
      start_loc = master_string.indexOf(search_data);

      while (start_loc >= 0)
      {
        end_loc = start_loc + search_data.length();
        master_string = master_string.substring(0, start_loc) + 
            replace_data + master_string.substring(end_loc);
        start_loc = master_string.indexOf(search_data, start_loc);
      }
    }
    catch (Exception e)
    {
    }

    return master_string;
  }

  /**
   * Checks os.name for WINDOWS without regard to case; any exception yields false.
   */
  public static boolean machine_is_windows()
  {
    try
    {
      if (System.getProperties().getProperty("os.name").toUpperCase().indexOf(
          "WINDOWS") >= 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Exception e)
    {
    }

    return false;
  }
}
