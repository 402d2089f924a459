/*
 * Stand-in for the host server that loads this plug-in: it does the server's part and no
 * more. It creates LorneTia.Start, hands it its defaults overlaid with the settings saved in
 * LorneTia.properties, then shows the preferences window or raises a (connect) or (download)
 * event. Users' folders come from the Common stand-in (-Dhost.users). Left out of the jar.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import crushftp.handlers.Common;
import LorneTia.Start;

public class PluginHost {
	static final File SETTINGS = new File("LorneTia.properties");

	public static void main(String[] args) throws Exception{
		Start plugin = new Start();
		Properties settings = plugin.getDefaults();
		if(SETTINGS.exists()){
			try(FileInputStream in = new FileInputStream(SETTINGS)){ settings.load(in); }
		}
		plugin.setSettings(settings);
		String command = args.length > 0 ? args[0] : "";
		if(command.equals("prefs")){
			SwingUtilities.invokeLater(() -> prefs(plugin));
		}else if(command.equals("connect")){
			Properties post_parameters = new Properties();
			for(int x=1;x<args.length;x++){
				int eq = args[x].indexOf('=');
				post_parameters.put(args[x].substring(0, eq), args[x].substring(eq+1));
			}
			Properties user_info = new Properties();
			user_info.put("post_parameters", post_parameters);
			plugin.run(event("(connect)", new Properties(), user_info, new Vector()));
			System.out.print(user_info.getProperty("eventResultText", ""));
		}else if(command.equals("download") && args.length > 1){
			Properties user = new Properties();
			user.put("user_name", args[1]);
			Vector items = new Vector();
			for(int x=2;x<args.length;x++){
				int slash = args[x].lastIndexOf('/');
				Properties item = new Properties();
				item.put("the_file_path", args[x].substring(0, slash+1));
				item.put("the_file_name", args[x].substring(slash+1));
				Object vfs = Common.readXMLObject(Common.get_real_path_to_user(plugin.get("server_item"), args[1])+"VFS/"+args[x]);
				if(vfs instanceof Vector && !((Vector)vfs).isEmpty()){
					String url = ((Properties)((Vector)vfs).elementAt(0)).getProperty("url");
					item.put("url", url);
					item.put("the_file_size", ""+new File(new URL(url).toURI()).length());
				}
				items.addElement(item);
			}
			plugin.run(event("(download)", user, (Properties)user.clone(), items));
		}else{
			System.err.println("usage: PluginHost prefs | connect NAME=VALUE... | download USER /KEY/FILE...");
			System.exit(2);
		}
	}

	static Properties event(String action_list, Properties user, Properties user_info, Vector items){
		Properties event = new Properties();
		event.put("name", "LorneTia");
		event.put("event_user_action_list", action_list);
		Properties info = new Properties();
		info.put("action", "event");
		info.put("event", event);
		info.put("user", user);
		info.put("user_info", user_info);
		info.put("items", items);
		return info;
	}

	static void prefs(Start plugin){
		JFrame frame = new JFrame("LorneTia");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(plugin.getPrefsPanel());
		frame.setSize(600, 420);
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent e){
				try(FileOutputStream out = new FileOutputStream(SETTINGS)){
					plugin.getSettings().store(out, "LorneTia settings");
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		frame.setVisible(true);
	}
}
