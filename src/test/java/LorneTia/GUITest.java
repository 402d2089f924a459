/*
 * Drives the Start plug-in's preferences panel through its Swing components. panel() loads the
 * defaults plus a url and the recent flag into the plug-in, then builds the panel. find locates
 * controls by their visible text. Each test edits controls, then checks what getSettings or get
 * report back.
 */
package LorneTia;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.JTextField;
import org.junit.Test;

public class GUITest {
	Start plugin = new Start();

	// the panel's part that shows this text
	static Component find(Container c, String text){
		// Depth-first search: a button or text field is matched by exact text, and any container,
		// a text field included, is searched into. The first hit wins; null means nothing shows
		// that text.
		for(Component child : c.getComponents()){
			if(child instanceof AbstractButton && ((AbstractButton)child).getText().equals(text)) return child;
			if(child instanceof JTextField && ((JTextField)child).getText().equals(text)) return child;
			Component found = child instanceof Container ? find((Container)child, text) : null;
			if(found != null) return found;
		}
		return null;
	}

	Container panel() throws Exception{
		Properties p = plugin.getDefaults();
		// The %key% placeholder is kept as literal text so the test can find the URL field by that
		// exact value.
		p.put("url", "http://example.invalid/%key%");
		p.put("recent", "true");
		plugin.setSettings(p);
		return plugin.getPrefsPanel();
	}

	@Test public void panelShowsAndReturnsSettings() throws Exception{
		Container g = panel();
		assertTrue(((AbstractButton)find(g, "Only use most recent item.")).isSelected());
		((JTextField)find(g, "http://example.invalid/%key%")).setText("http://example.invalid/done");
		((AbstractButton)find(g, "Enabled")).setSelected(true);
		Properties back = plugin.getSettings();
		assertEquals("http://example.invalid/done", back.getProperty("url"));
		assertEquals("true", back.getProperty("enabled"));
		// server_item is never set by the test, so lookup_21 must be the value that came from
		// getDefaults.
		assertEquals("lookup_21", back.getProperty("server_item"));
	}

	@Test public void testButtonPushesPanelSettings() throws Exception{
		Container g = panel();
		((AbstractButton)find(g, "Debug")).setSelected(true);
		// Ticking the box alone leaves the plug-in's debug value at false; the value is expected
		// to change once Test is clicked.
		assertEquals("false", plugin.get("debug"));
		((AbstractButton)find(g, "Test")).doClick();
		assertEquals("true", plugin.get("debug"));
	}
}
