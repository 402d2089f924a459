/*
 * Exercises Start's event handling against real temporary folders. setUp points the Common stub at
 * a temporary users folder through host.users and enables the plug-in. event builds the info map
 * the host would pass to run; add sends a (connect) add request as bob, and download sends
 * (download) items. Results are checked by reading the VFS folder and the VFS.XML file under
 * users/lookup_21/bob, and by a local HTTP server that records the completion call.
 */
package LorneTia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import crushftp.handlers.Common;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Start plugin = new Start();
	File users, a, b;

	@Before public void setUp() throws Exception{
		users = tmp.newFolder("users");
		// Set before any event, since the Common stub reads this property on each call; each test
		// thus gets its own empty users folder.
		System.setProperty("host.users", users.getPath());
		a = tmp.newFile("a.txt");
		b = tmp.newFile("b.txt");
		Properties p = plugin.getDefaults();
		p.put("enabled", "true");
		// With enabled left off, events do nothing, as disabledDoesNothing shows.
		plugin.setSettings(p);
	}

	// raises an event as the host does; returns the user_info that the plug-in answers in
	Properties event(String actions, Properties post, Vector items){
		Properties event = new Properties(), user = new Properties(), user_info = new Properties(), info = new Properties();
		event.put("name", "LorneTia");
		event.put("event_user_action_list", actions);
		user.put("user_name", "bob");
		user_info.put("user_name", "bob");
		if(post != null) user_info.put("post_parameters", post);
		info.put("action", "event");
		info.put("event", event);
		info.put("user", user);
		info.put("user_info", user_info);
		info.put("items", items);
		// run must return null for an event, so the plug-in's answer is read from eventResultText
		// in user_info instead.
		assertNull(plugin.run(info));
		return user_info;
	}

	String add(String... pairs){
		Properties post = new Properties();
		post.put("callEvent", "LorneTia");
		post.put("pluginAction", "add");
		post.put("ftpUser", "bob");
		// Arguments alternate between name and value, and a later pair overrides the defaults
		// above; for example, add("ftpUser", "..") replaces bob.
		for(int x=0;x<pairs.length;x+=2) post.put(pairs[x], pairs[x+1]);
		return event("(connect)", post, new Vector()).getProperty("eventResultText");
	}

	void download(String... paths){
		Vector items = new Vector();
		for(String path : paths){
			Properties item = new Properties();
			// Splits at the last slash, which stays on the path: "/k1/a.txt" gives path "/k1/" and
			// name "a.txt".
			item.put("the_file_path", path.substring(0, path.lastIndexOf('/')+1));
			item.put("the_file_name", path.substring(path.lastIndexOf('/')+1));
			items.addElement(item);
		}
		event("(download)", null, items);
	}

	/**
	 * lookup_21 is the default server_item, and each key is a folder under bob's VFS folder.
	 */
	File vfs(String path){ return new File(users, "lookup_21/bob/VFS/"+path); }
	Properties permissions(){ return (Properties)Common.readXMLObject(new File(users, "lookup_21/bob/VFS.XML").getPath()); }

	@Test public void settingsComeBackWithVersion() throws Exception{
		Properties p = new Properties();
		p.put("url", "http://example.invalid/");
		plugin.setSettings(p);
		assertEquals("http://example.invalid/", plugin.getSettings().getProperty("url"));
		// The URL given comes back unchanged, and version 4.1 appears although it was not in the
		// settings passed in.
		assertEquals("4.1", plugin.getSettings().getProperty("version"));
	}

	@Test public void addMakesKeyFolderAndGrantsRead() throws Exception{
		// Each ftpRedirect and ftpRedirect1 becomes one file in the key folder, named after its
		// target. The file holds an XML Vector whose first item carries the target's file URL. The
		// key gets read, resume and view under its upper-cased path /K1/.
		assertEquals("status:added\r\nftpKey:k1\r\n", add("ftpKey", "k1", "ftpRedirect", a.getPath(), "ftpRedirect1", b.getPath()));
		assertTrue(vfs("k1/b.txt").exists());
		Properties item = (Properties)((Vector)Common.readXMLObject(vfs("k1/a.txt").getPath())).elementAt(0);
		assertEquals(a.toURI().toURL().toExternalForm(), item.getProperty("url"));
		assertEquals("(read)(resume)(view)", permissions().getProperty("/K1/"));

		String random = add("randomKey", "true", "randomKeyLength", "12", "ftpRedirect", a.getPath());
		// The generated key follows "ftpKey:"; trim drops the trailing CRLF, leaving its 12
		// characters.
		String key = random.substring(random.indexOf("ftpKey:")+7).trim();
		assertEquals(12, key.length());
		assertTrue(vfs(key+"/a.txt").exists());

		// refused: bad user names, a key that leaves the VFS folder; a call for another event is ignored
		assertEquals("status:plugin_called\r\n", add("ftpUser", "..", "ftpKey", "k2", "ftpRedirect", a.getPath()));
		assertEquals("status:plugin_called\r\n", add("ftpUser", "x/bob", "ftpKey", "k2", "ftpRedirect", a.getPath()));
		// The user names ".." and "x/bob", and a key climbing out of VFS, each still get
		// plugin_called. The listing below proves no folder other than bob's was made.
		assertEquals("status:plugin_called\r\n", add("ftpKey", "../../eve", "ftpRedirect", a.getPath()));
		// A callEvent naming another plug-in gets no eventResultText at all.
		assertNull(add("callEvent", "Other", "ftpKey", "k3", "ftpRedirect", a.getPath()));
		assertArrayEquals(new String[]{"bob"}, new File(users, "lookup_21").list());
		assertFalse(vfs("k2").exists() || vfs("k3").exists());
	}

	@Test public void downloadTakesKeyAwayAndCallsUrl() throws Exception{
		List<String> calls = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			calls.add(ex.getRequestURI()+" "+new String(readAll(ex.getRequestBody()), "UTF-8"));
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		try{
			Properties p = plugin.getSettings();
			// Port 0 lets the system pick a free port, which is read back here. %key% and
			// %the_file_name% are filled in per download, as the recorded call shows.
			p.put("url", "http://127.0.0.1:"+server.getAddress().getPort()+"/done?key=%key%&file=%the_file_name%");
			p.put("post_data", "user=%user_name%&key=%key%");
			plugin.setSettings(p);
			add("ftpKey", "k1", "ftpRedirect", a.getPath(), "ftpRedirect1", b.getPath());

			download("/k1/a.txt");
			// Downloading one item removes just that file, and the URL is not called while the key
			// folder still holds files.
			assertFalse(vfs("k1/a.txt").exists());
			assertTrue(vfs("k1/b.txt").exists());
			assertTrue(calls.isEmpty());

			download("/k1/b.txt");
			// The last file takes the folder and its /K1/ permission with it. The URL then gets
			// exactly one call, recorded as path and query, then body.
			assertFalse(vfs("k1").exists());
			assertFalse(permissions().containsKey("/K1/"));
			assertEquals(1, calls.size());
			assertEquals("/done?key=k1&file=b.txt user=bob&key=k1", calls.get(0));

			// only the most recent item
			p.put("recent", "true");
			add("ftpKey", "k2", "ftpRedirect", a.getPath(), "ftpRedirect1", b.getPath());
			// With recent on, only the last item of the download, b.txt, is taken; a.txt stays.
			download("/k2/a.txt", "/k2/b.txt");
			assertTrue(vfs("k2/a.txt").exists());
			assertFalse(vfs("k2/b.txt").exists());

			// a key outside the VFS folder is skipped
			File other = new File(users, "lookup_21/eve");
			new File(other, "x").mkdirs();
			// The path resolves outside bob's VFS folder to eve's folder, which must survive, and
			// no further URL call is made.
			download("/../../eve/x");
			assertTrue(new File(other, "x").exists());
			assertEquals(1, calls.size());
		}finally{
			// Runs even when an assertion fails, so the server and its port are released.
			server.stop(0);
		}
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies the request body until read reports no more bytes.
		for(int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test public void disabledDoesNothing() throws Exception{
		plugin.getSettings().put("enabled", "false");
		// With enabled false, an add gets no eventResultText and creates no key folder.
		assertNull(add("ftpKey", "k1", "ftpRedirect", a.getPath()));
		assertFalse(vfs("k1").exists());
	}

	@Test public void debugLogsOnlyWhenOn() throws Exception{
		PrintStream old = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try{
			add("ftpKey", "k1", "ftpRedirect", a.getPath());
			// Nothing is printed while debug is off. The Common stub's debug writes to standard
			// output, so swapping System.out captures the log.
			assertEquals("", log.toString());
			plugin.getSettings().put("debug", "true");
			add("ftpKey", "k2", "ftpRedirect", a.getPath());
			assertTrue(log.toString().contains("LorneTia:Adding virtual item:"+a.getPath()));
		}finally{
			// Restores the real standard output, even after a failed assertion, so later tests
			// print normally.
			System.setOut(old);
		}
	}
}
