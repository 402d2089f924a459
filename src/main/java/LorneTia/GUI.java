/*
 * Builds a fixed-position Swing settings panel for the plugin and converts its widget state to and
 * from a Properties object. The owning object, handed in through setParent, gets the current
 * values when Test is pressed. The panel looks up setSettings(Properties) and testSettings() on it
 * by reflection and calls them in that order. getSettings and setSettings share the same six key
 * names, so a round trip through them keeps each value.
 */
package LorneTia;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GUI extends JPanel{
	private JLabel jLabel1 = new JLabel();
	private JTextField url_field = new JTextField();
	/**
	 * Any exception from jbInit is printed rather than thrown, so the constructor still returns a
	 * panel.
	 */
	public GUI(){
		try {
			jbInit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Typed as Object, so the panel needs no compile-time link to its owner;
	 * test_btn_actionPerformed reaches it only through reflection.
	 */
	Object parent = null;
	private JPanel jPanel1 = new JPanel();
	private JCheckBox enabled_cb = new JCheckBox();
	private JCheckBox debug_cb = new JCheckBox();
	private JCheckBox recent_cb = new JCheckBox();
	private JLabel jLabel2 = new JLabel();
	private JLabel jLabel3 = new JLabel();
	private JLabel jLabel4 = new JLabel();
	private JLabel jLabel5 = new JLabel();
	private JTextField post_data_field = new JTextField();
	private JLabel jLabel7 = new JLabel();
	private JLabel jLabel11 = new JLabel();
	private JLabel jLabel6 = new JLabel();
	private JTextField server_item = new JTextField();
	private JButton test_btn = new JButton();

	public void setParent(Object parent){
		this.parent = parent;
	}

	/**
	 * Both this panel and jPanel1 use a null layout, so the Rectangle bounds set here are the only
	 * positioning and nothing resizes with the window.
	 */
	void jbInit() throws Exception{
		jLabel1.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel1.setText("Success Download URL:");
		jLabel1.setBounds(new Rectangle(9, 50, 147, 29));
		this.setLayout(null);
		url_field.setBounds(new Rectangle(153, 52, 388, 22));
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		jPanel1.setBounds(new Rectangle(3, 38, 583, 334));
		jPanel1.setLayout(null);
		enabled_cb.setFont(new Font("Arial", Font.PLAIN, 12));
		enabled_cb.setText("Enabled");
		enabled_cb.setBounds(new Rectangle(6, 6, 100, 22));
		debug_cb.setBounds(new Rectangle(122, 6, 100, 22));
		debug_cb.setFont(new Font("Arial", Font.PLAIN, 12));
		debug_cb.setText("Debug");
		test_btn.setFont(new Font("Arial", Font.PLAIN, 12));
		test_btn.setText("Test");
		test_btn.setBounds(new Rectangle(238, 6, 100, 22));
		test_btn.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e){
				test_btn_actionPerformed(e);
			}
		});
		recent_cb.setFont(new Font("Arial", Font.PLAIN, 12));
		recent_cb.setToolTipText("");
		recent_cb.setText("Only use most recent item.");
		recent_cb.setBounds(new Rectangle(86, 130, 213, 22));
		jLabel2.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel2.setText("If this is for an event where the event happens immediately, and");
		jLabel2.setBounds(new Rectangle(108, 153, 472, 16));
		jLabel3.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel3.setText("not just on logout, this will only process the most recent item.");
		jLabel3.setBounds(new Rectangle(108, 176, 472, 16));
		jLabel4.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel4.setText("Otherwise, it will go through each item executing the command on each.");
		jLabel4.setBounds(new Rectangle(108, 199, 472, 16));
		jLabel5.setFont(new Font("Arial", Font.PLAIN, 9));
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel5.setHorizontalTextPosition(SwingConstants.CENTER);
		// Lists the placeholder tokens that Start.replace_vars substitutes in the URL and post
		// data; a token added there needs adding here too.
		jLabel5.setText("<html><body><center>%user_name%, %the_real_path%, %the_file_path%, %the_file_name%, <br>%the_file_size%, %the_file_speed%, %the_file_start%, %the_file_end%, %the_file_error%</center></body></html>");
		jLabel5.setBounds(new Rectangle(5, 15, 573, 29));
		post_data_field.setBounds(new Rectangle(153, 79, 388, 22));
		jLabel7.setBounds(new Rectangle(9, 76, 72, 29));
		jLabel7.setText("Post Data:");
		jLabel7.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel11.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel11.setText("Enable debug mode to see how the url was called.");
		jLabel11.setBounds(new Rectangle(152, 110, 333, 16));
		jLabel6.setBounds(new Rectangle(9, 244, 147, 29));
		jLabel6.setText("FTP Server Item:");
		jLabel6.setFont(new Font("Arial", Font.PLAIN, 12));
		server_item.setBounds(new Rectangle(153, 246, 175, 22));
		// The Enabled and Debug boxes and the Test button sit directly on this panel, above
		// jPanel1's top edge at y=38. Everything else is inside jPanel1, with coordinates relative
		// to it.
		this.add(jPanel1, null);
		this.add(enabled_cb, null);
		this.add(debug_cb, null);
		this.add(test_btn, null);
		jPanel1.add(jLabel5, null);
		jPanel1.add(jLabel1, null);
		jPanel1.add(url_field, null);
		jPanel1.add(post_data_field, null);
		jPanel1.add(jLabel7, null);
		jPanel1.add(recent_cb, null);
		jPanel1.add(jLabel2, null);
		jPanel1.add(jLabel3, null);
		jPanel1.add(jLabel4, null);
		jPanel1.add(jLabel11, null);
		jPanel1.add(server_item, null);
		jPanel1.add(jLabel6, null);
	}
	/**
	 * Booleans are stored as the strings "true" or "false" by concatenating with "", which is the
	 * form setSettings and Start compare against.
	 */
	public Properties getSettings(){
		Properties p = new Properties();
		p.put("enabled", enabled_cb.isSelected()+"");
		p.put("debug", debug_cb.isSelected()+"");
		p.put("url", url_field.getText());
		p.put("server_item", server_item.getText());
		p.put("post_data", post_data_field.getText());
		p.put("recent", recent_cb.isSelected()+"");

		return p;
	}
	/**
	 * Expects all six keys, as Start.getDefaults supplies them. A missing boolean key makes
	 * getProperty return null, and the equalsIgnoreCase call on it then throws.
	 */
	public void setSettings(Properties p){
		enabled_cb.setSelected((p.getProperty("enabled").equalsIgnoreCase("true")));
		debug_cb.setSelected((p.getProperty("debug").equalsIgnoreCase("true")));
		url_field.setText(p.getProperty("url"));
		server_item.setText(p.getProperty("server_item"));
		post_data_field.setText(p.getProperty("post_data"));
		recent_cb.setSelected((p.getProperty("recent").equalsIgnoreCase("true")));
	}
	/**
	 * Pushes the on-screen values into the parent before asking it to test, so the test sees
	 * unsaved edits. If parent is null or lacks either method, the exception is caught and the
	 * click does nothing.
	 */
	void test_btn_actionPerformed(ActionEvent e){
		Properties p = this.getSettings();
		try{
			java.lang.reflect.Method setSettings = parent.getClass().getMethod("setSettings", new Class[] {Properties.class});
			setSettings.invoke(parent, new Object[] {p});
			java.lang.reflect.Method testSettings = parent.getClass().getMethod("testSettings", new Class[] {});
			testSettings.invoke(parent,new Object[] {});
		}catch(Exception e2){
		}
	}

}
