/*
 * Shows a modal dialog where the user chooses how the license manager finds its license: online
 * key activation, a local license folder, or a license server. It also shows the host IDs and the
 * current license status. Choosing a folder or server, or installing a license file, calls
 * refreshLicense, which restarts the LicenseManager on a worker thread while input is blocked,
 * then updates the status labels on the event thread. Online activation sends the key and host IDs
 * through OnlineLicenseReq, writes the returned text to a temp file and copies it into the local
 * folder before doing the same refresh. doModal saves or reverts the folder and server stored in
 * the shared Properties, restarts the manager if anything changed, and exits the program if it is
 * still unlicensed.
 */
package melvotra.license3;

import static melvotra.Intl.__;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.io.ExampleFileFilter;
import melvotra.util.OnlineLicenseReq;
import melvotra.util.Win32Native;

public class ActivationDlg extends guiDialog {
	private static final long serialVersionUID = -5473590092572781810L;
	private guiLabel d_status = null;
	private MultiLineLabel d_details = null;
	private LicenseManager d_lm = null;
	
	private guiRadioButton d_webRadio, d_dirRadio, d_srvRadio;
	private OnlineActivationPanel d_webPanel;
	private DirChooserPanel d_dirPanel;
	private SrvChooserPanel d_srvPanel;
	private MultiLineLabel hostid = null;
	
	private final String d_productName;
	/**
	 * Preferences shared with the caller; d_dirPref and d_srvPref are the keys under which the
	 * local folder and server location are stored.
	 */
	private final Properties d_prefs;
	private final String d_dirPref;
	private final String d_srvPref;
	
	
	public ActivationDlg(JFrame owner, LicenseManager lm, final String productName,
			Icon bannerIcon, Properties prefs, final String dirPref, final String srvPref) {
		// Uses a light blue as the banner's right-hand gradient colour when the caller gives none.
		this(owner,lm,productName,bannerIcon,prefs, dirPref, srvPref, new Color(0.61f, 0.76f, 0.93f));
	}
	
	public ActivationDlg(JFrame owner, LicenseManager lm, final String productName,
			Icon bannerIcon, Properties prefs, final String dirPref, 
			final String srvPref, Color bannerColor) {
		super(owner,productName,9);
		d_lm = lm;
		guiPanel panel = this.getDialogPane();
		d_productName = productName;
		d_prefs = prefs;
		d_dirPref = dirPref;
		d_srvPref = srvPref;
		
		TitleSeparator infoLabel = new TitleSeparator(__("Computer Information"));
		
		// Host IDs go in a label with a highlighter so the Copy button can select all of the text
		// and put it on the clipboard.
		hostid = new MultiLineLabel(d_lm.getHostIDs());
		hostid.setHighlighter(new DefaultHighlighter());
		
		ImageIcon ico1 = guiUtil.loadTeciIcon("Copy16.gif");
		JButton hostidBtn = new JButton(__("Copy"), ico1);
		hostidBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hostid.selectAll();
				hostid.copy();
			}
		});
		
		
		TitleSeparator lmLabel = new TitleSeparator(__("Activation Method"));
		d_webRadio = new guiRadioButton(__("Online Activation"));
		d_webPanel = new OnlineActivationPanel();
		d_webPanel.linkStatus(d_webRadio);
		
		d_dirRadio = new guiRadioButton(__("Local License"));
		d_srvRadio = new guiRadioButton(__("License Server"));
		d_dirPanel = new DirChooserPanel(this, d_dirPref, __("License Location:"));
		d_dirPanel.linkStatus(d_dirRadio);
		
		d_srvPanel = new SrvChooserPanel(this, srvPref, __("Server:"));
		d_srvPanel.linkStatus(d_srvRadio);
		
		
		TitleSeparator licenseSep = new TitleSeparator(__("Current License"));
		guiLabel status = new guiLabel(__("Status:"));
		d_status = new guiLabel(__("Not Licensed"));
		
		JButton installLicense = new JButton(__("Install License File..."));
		installLicense.addActionListener(new ActionListener()	{
				public void actionPerformed(ActionEvent e) {
					installLicenseFile(null);
				}
			});
		LinkStatus.link(d_dirRadio, new Component[]  {installLicense});
		
		guiLabel details = new guiLabel(__("Details:"));
		d_details = new MultiLineLabel("more stuff\nhere...");
		
		
		// The three radios share one group, so only one activation method can be selected at a
		// time.
		ButtonGroup bg = new ButtonGroup();
		bg.add(d_dirRadio);
		bg.add(d_srvRadio);
		bg.add(d_webRadio);
		
		
		// Only the local and server radios restart the license manager when clicked; selecting
		// online activation changes nothing until Activate is pressed.
		OptListener l = new OptListener();
		d_dirRadio.addActionListener(l);
		d_srvRadio.addActionListener(l);
		
		TopBanner banner = new TopBanner(Color.WHITE,bannerColor);
		banner.setTitle(__("Licensing and Activation"));
		banner.setSubTitle("");
		if (bannerIcon != null)
			banner.setIcon(bannerIcon);
		
		
		panel.setLayout(new GridBagLayout());
		GridBagUtil.add(panel, banner, 	0,0,4,1,	-12,-12,12,-12);
		
		GridBagUtil.add(panel, infoLabel, 0,1,4,1,	0,0,12,0);
		GridBagUtil.add(panel,    hostid,0,2,3,1,	0,18,12,0,   2,100,1);
		GridBagUtil.add(panel,hostidBtn,3,2,1,1,	0,0,12,0,   0,1,1);
		
		GridBagUtil.add(panel, lmLabel, 0,3,4,1,	0,0,12,0);
		
		guiPanel panel2 = new guiPanel();
		panel2.setLayout(new GridBagLayout());
		// Rows in panel2 trace as: web radio 0, key row 1, activate 2, local radio 3, folder row
		// 4, install button 5, server radio 6, server row 7.
		int r = 0;
		GridBagUtil.add(panel2,    d_webRadio,0,r++,4,1, 0,18,3,0);
		r = d_webPanel.addToPanel(panel2, r);
		
		GridBagUtil.add(panel2,    d_dirRadio,0,r++,4,1, 0,18,3,0);
		// The folder row is placed at row 4, which matches r after the web section and the local
		// radio, and 5 comes back for the install button.
		r = d_dirPanel.addToPanel(panel2, 4);
		GridBagUtil.add(panel2, installLicense,1,r++,4,1, 0,0,6,0,  0,1,1);

		GridBagUtil.add(panel2,    d_srvRadio,0,r++,4,1, 0,18,3,0);
		r = d_srvPanel.addToPanel(panel2, r);
		
		GridBagUtil.add(panel, panel2,0,4,4,1,		0,0,0,0);
		
		GridBagUtil.add(panel, licenseSep,0, 5, 4,1, 0,0,12,0);
		
		guiPanel panel3 = new guiPanel();
		panel3.setLayout(new GridBagLayout());
		GridBagUtil.add(panel3, status,    0,1,1,1,    0,12,12,0);
		GridBagUtil.add(panel3, d_status,  1,1,1,1,    0,12,12,0, 2,100,1);
		GridBagUtil.add(panel3, details,   0,2,1,1,    0,12,12,0);
		GridBagUtil.add(panel3,d_details,  1,2,1,1,    0,12,12,0, 1,100,100);
		
		GridBagUtil.add(panel, panel3,     0,6,4,1,  	0,0,0,0,   1,100,100);
	
		// loadPrefs picks the local or server radio first; with no active or queued license,
		// online activation overrides that choice. setSelected fires no action event, so no
		// refresh starts here.
		loadPrefs();
		if ((!d_lm.isAuthorized()) && (!d_lm.inQueue()))
			d_webRadio.setSelected(true);	
		updateStatus();
		pack();
	}
	
	/**
	 * Besides the base checks, asks for confirmation only when online is selected and the key
	 * field was edited after the last Activate press; OK returns 0, the same value as YES_OPTION.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (!super.validateData(showWarn,allowModify)) {
			return false;
		}
		if (d_webRadio.isSelected() && d_webPanel.d_keyTF.isModified()) {
			String msg = "Exit without completing online activation?";
			int option = JOptionPane.showConfirmDialog(this,msg, "Online Activation", JOptionPane.OK_CANCEL_OPTION);
			if (option != JOptionPane.YES_OPTION)
				return false;
		}
		return true;
	}
	
	/**
	 * A non-empty stored server selects the server radio; otherwise the local folder radio is
	 * selected.
	 */
	private void loadPrefs() {
		d_dirPanel.load(d_prefs);
		d_srvPanel.load(d_prefs);
		if (0 != d_prefs.getProperty(d_srvPref).length()) {
			d_srvRadio.setSelected(true);
		}
		else {
			d_dirRadio.setSelected(true);
		}
	}
	
	
	/**
	 * Status text ranks authorized above queued above unlicensed. Details turn red whenever the
	 * manager is not authorized, including the queued case.
	 */
	private void updateStatus() {
		if (d_lm.isAuthorized()) {
			d_status.setText(__("Licensed"));
		}
		else if (d_lm.inQueue()) {
			d_status.setText(__("Licensed (Waiting in Queue)"));
		}
		else {
			d_status.setText(__("Not Licensed"));
		}
		d_details.setText(d_lm.getDescription());
		if (!d_lm.isAuthorized()) {
			d_details.setForeground(Color.RED);
		}
		else {
			d_details.setForeground(Color.BLACK);
		}
		pack();
		System.out.println(d_lm.getLicenseLocation());
	}
	
	// Swallows mouse input on the glass pane while the license is being checked.
 	private static final MouseListener MOUSE_TRAP = new MouseAdapter(){};
	/**
	 * Marks the dialog modified so doModal restarts the manager with the final choice. It then
	 * blocks the window and restarts in the background. onUpdateStatus, if given, runs on the
	 * event thread after the labels are refreshed.
	 */
	private void refreshLicense(final Runnable onUpdateStatus) {
		setModified(true);
		d_status.setText(__("Checking for License..."));
		d_details.setText("");
		
		
		final JRootPane root = getRootPane();
		root.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
		
		// The glass pane plus the empty mouse listener catches clicks over the whole dialog until
		// the worker's callback hides it again.
		Component glass = root.getGlassPane();
		glass.addMouseListener(MOUSE_TRAP);
		glass.setVisible(true);
		
		// restartLM runs off the event thread so the wait cursor and blocked input stay visible
		// while the manager restarts.
		Thread t = new Thread()	{
				public void run() {
					restartLM();
					// Cursor, glass pane and label updates are posted back to the event thread, in
					// the reverse order of the setup in refreshLicense.
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								final JRootPane root2 = getRootPane();
								root2.setCursor( Cursor.getDefaultCursor());
								Component glass2 = root2.getGlassPane();
								glass2.removeMouseListener(MOUSE_TRAP);
								glass2.setVisible(false);
								updateStatus();
								if (onUpdateStatus != null)
									onUpdateStatus.run();
							}
						});
				}
			};
		t.start();
	}
	
	/**
	 * Uses the server text when the server radio is selected; any other selection, online
	 * included, uses the local folder text. The old manager session is closed before the new one
	 * starts.
	 */
	private void restartLM() {
		String loc = "";
		if (d_srvRadio.isSelected())
			loc = d_srvPanel.getLicenseSrv();
		else
			loc = d_dirPanel.getLicenseDir();
		d_lm.closeLM();
		d_lm.startLM(loc);
	}
	
	/**
	 * Clears the modified flag so only refreshes made while this dialog is open count. A result of
	 * 1 saves the settings; anything else reloads the stored values into the fields.
	 */
	public int doModal() {
		setModified(false);
		int result = super.doModal();
		if (result == 1) {
			d_dirPanel.save(d_prefs);
			if (d_srvRadio.isSelected()) {
				d_srvPanel.save(d_prefs);
			}
			else {
				d_dirPanel.save(d_prefs);
				// Clearing the server key makes the next loadPrefs select the local folder radio.
				d_prefs.setProperty(d_srvPref, "");
			}
		}
		else {
			loadPrefs();
		}
		// Restarts synchronously with the selection kept or restored above, so the manager matches
		// what was saved.
		if (isModified()) {
			restartLM();
		}
		// An unlicensed outcome ends the application here, so callers only get a result back when
		// a license is active.
		if (!d_lm.isAuthorized()) {
			JOptionPane.showMessageDialog(null,
					String.format(__("%s is not Licensed and will close."), d_productName),
					String.format(__("%s (Unlicensed)"), d_productName), JOptionPane.OK_OPTION);
			Application.getApp().quit();
			System.exit(0);
		}
		return result;
	}
	
	/**
	 * A fixed-height header that paints a horizontal gradient, an optional right-aligned icon, a
	 * bold title and an indented subtitle.
	 */
	private static class TopBanner extends guiPanel {
		private static final long serialVersionUID = -6696244371779433758L;
		
		private Paint d_gradient;
		private String d_title;
		private String d_subTitle;
		private Icon d_icon;
		
		public TopBanner(Color c1, Color c2) {
			// The gradient runs from c1 at x=0 to c2 at x=500, matching the preferred width; wider
			// panels stay c2 past that point.
			d_gradient = new GradientPaint(0,0,c1,500,0,c2);
			setPreferredSize(new Dimension(500,59));
			d_title = null;
			d_subTitle = null;
			d_icon = null;
		}
		
		public void setTitle(String title) 	{ d_title = title; }
		public void setSubTitle(String subTitle) { d_subTitle = subTitle; }
		public void setIcon(Icon img) { d_icon = img; }
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D gfx = (Graphics2D)g;
			
			gfx.setPaint(d_gradient);
			gfx.fillRect(0,0,getWidth(),getHeight());
			
			if (d_icon != null) {
				int wid = d_icon.getIconWidth();
				int ht = d_icon.getIconHeight();
				// The icon is centred vertically, and its right margin equals its top margin. With
				// height 59 and a 32-pixel icon, y=13 and x=width-13-32. When the icon is at least
				// as tall as the panel, y is 0 or less and the margin falls back to 8.
				int y = (getHeight()-ht)/2;
				int x = getWidth() - (y>0?y:8) - wid;
				d_icon.paintIcon	(this, gfx, x, y);
			}
			
			gfx.setFont(getFont());
			FontMetrics fMets = gfx.getFontMetrics();
			Rectangle2D mRect = fMets.getStringBounds("M", gfx);
			gfx.setColor(Color.BLACK);
			
			// Positions are in multiples of the width and height of "M". With a 10x15 "M", the
			// title is drawn at (20,22) and the subtitle at (40,40), because 15*5/4 truncates to
			// 18.
			int x = (int)mRect.getWidth() * 2;
			int y = (int)mRect.getHeight() * 3/2;
			gfx.setFont(getFont().deriveFont(Font.BOLD));
			gfx.drawString(d_title, x, y);
			
			x += (int)mRect.getWidth() * 2;
			y += (int)mRect.getHeight() * 5/4;
			
			gfx.setFont(getFont());
			gfx.drawString(d_subTitle, x, y);
		}
	}
	
	private class OptListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			refreshLicense(null);
		}
	}
	
	/**
	 * Writes the license text to a temp file named after the lower-cased product name, a
	 * twelve-digit timestamp and ".lic". The file is deleted on JVM exit. The copy in the license
	 * folder is what the manager reads.
	 */
	private void installLicenseFromString(final String licenseText, final Runnable onUpdateStatus) {
		try {
			Calendar now = Calendar.getInstance();
			DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String stamp = df.format(now.getTime());
			
			String tmpdir = System.getProperty("java.io.tmpdir");
			File temp = new File(tmpdir,d_productName.toLowerCase()+stamp+".lic");
			temp.deleteOnExit();
			
			PrintWriter out = new PrintWriter(temp);
			out.println(licenseText);
			out.close();
		
			installLicenseFile(temp, onUpdateStatus);
		}
		catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the local folder if needed and copies the file into it under the same name before
	 * refreshing. A copy failure shows a message and skips the refresh.
	 */
	private void installLicenseFile(final File chosenFile, final Runnable onUpdateStatus) {
		File dir = new File(d_dirPanel.getLicenseDir());
		File dest = new File(d_dirPanel.getLicenseDir(), chosenFile.getName());
		try {
			if (!dir.exists()) dir.mkdirs();
			melvotra.io.CopyFile.copy(chosenFile, dest);
			refreshLicense(onUpdateStatus);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, 
					__("Could not copy license file to Local License folder."),
					__("License Copy Error"),
					JOptionPane.OK_OPTION);
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a chooser filtered to .lic files, with all files also allowed; cancelling does
	 * nothing.
	 */
	private void installLicenseFile(final Runnable onUpdateStatus) {
		guiFileChooser fileChooser = new guiFileChooser();
		javax.swing.filechooser.FileFilter filter = new ExampleFileFilter("lic", __("License Files"));
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setFileFilter(filter);
		fileChooser.setMustExist(true);
		int result = fileChooser.showOpenDialog(this);
		switch (result) {
			case JFileChooser.APPROVE_OPTION:
				File chosenFile = fileChooser.getSelectedFile();
				installLicenseFile(chosenFile, onUpdateStatus);
				break;
		}
	}
	
	/**
	 * Activate handler. It runs the network request on the event thread, under a wait cursor that
	 * the finally block always restores.
	 */
	private class ActivateFreeTrial implements ActionListener {
		private guiTextField d_keyField;
		public ActivateFreeTrial(guiTextField keyField) {
			d_keyField = keyField;
		}
		
		public void actionPerformed(ActionEvent evt) {
			Cursor oldCursor = ActivationDlg.this.getCursor();
			try {
				ActivationDlg.this.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Clearing the modified flag first stops validateData from asking again after an
				// attempt. The key is reduced to upper-case hex digits, so " ab-12 cd " becomes
				// "AB12CD".
				String key = d_keyField.getText();
				d_keyField.setModified(false);
				key = key.trim();
				key = key.toUpperCase();
				key = key.replaceAll("[^0-9A-F]","");
				
				OnlineLicenseReq.Response resp = null;
				try {
					// The system proxy settings are copied into the JVM's default proxy properties
					// before the request is made.
					Win32Native.ProxyConfig proxyCfg = Win32Native.getProxyConfig();
					Win32Native.setJVMDefaultProxyProps(proxyCfg);
					resp = OnlineLicenseReq.getAuth(key,
							d_lm.getHostID(),
							d_lm.getEth0("000000000000"));
				} catch (java.net.ConnectException e)	{
					e.printStackTrace();
					resp = new OnlineLicenseReq.Response();
					resp.err = -10;
				} catch (Exception e) {
					e.printStackTrace();
					resp = new OnlineLicenseReq.Response();
					resp.license = e.getClass().getName()+": "+e.getLocalizedMessage();
					resp.err = -1;
				}
				// On success, AuthMessage is passed as the refresh callback, so the result message
				// appears only after the manager has restarted with the new file.
				if (!resp.isError()) {
					installLicenseFromString(resp.getLicenseString(), new AuthMessage());
				}
				else {
					String msg = resp.getErrorString()+"\n"+
					__("For additional information, please contact Thunderhead Engineering.\n");
					if (resp.err == -10) {
						msg = resp.getErrorString()+"\n"+
							__("Your computer may be behind a proxy server. \n"+
							   " To activate your license, please contact Thunderhead Engineering. \n"+
							   "Automated activation is available at: http://www.melvotra.com/license/");
					}
					JOptionPane.showMessageDialog(ActivationDlg.this,
							msg,
							__("Online Authorization Failed"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			} finally {
				ActivationDlg.this.setCursor(oldCursor);
			}
		}
	}
	
	/**
	 * Reports the outcome after a refresh and re-posts itself to the event thread when called from
	 * another thread.
	 */
	private class AuthMessage implements Runnable {
		public void run() {
			if (!EventQueue.isDispatchThread())	{
				try {
					EventQueue.invokeAndWait(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			String msg = __("Authorization Failed");
			if (d_lm.isAuthorized()) {
				int dRem = d_lm.getDaysRemaining();
				// Zero days remaining is shown as unlimited.
				String strRem = (dRem == 0) ? __("Unlimited") : Integer.toString(dRem);
				msg = __("Authorization Successful")+"\n"+
				      String.format(__("Days Remaining: %s"), strRem);
				// Switches to the local radio, where the new license was copied; setSelected fires
				// no action event, so no second refresh starts.
				d_dirRadio.setSelected(true);
			}
			JOptionPane.showMessageDialog(ActivationDlg.this,
					msg,
					__("Online Authorization"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	private class OnlineActivationPanel {
		private guiLabel d_label    = new guiLabel(__("Key:"));
		private guiTextField d_keyTF= new guiTextField("");
		private JButton d_activate  = new JButton(__("Activate"));
		
		public OnlineActivationPanel() {
			d_activate.addActionListener(new ActivateFreeTrial(d_keyTF));
		}
		
		/**
		 * Takes two rows, key label and field, then the Activate button, and returns beginRow+2.
		 */
		public int addToPanel(guiPanel panel, int beginRow) {
			int row = beginRow;
			GridBagUtil.add(panel, d_label, 	0,row,1,1,	0,38,6,6,	0,0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(panel, d_keyTF, 	1,row,2,1,	0,0,6,6,	2,10.0,0.0, GridBagConstraints.WEST);
			++row;
			GridBagUtil.add(panel, d_activate,	1,row,1,1,0,0,6,6,	0,0.0,0.0, GridBagConstraints.WEST);
			++row;
			return row;
		}
		
		/**
		 * Passes the radio and all three of the panel's components to LinkStatus.link.
		 */
		public void linkStatus(guiRadioButton rb) {
			LinkStatus.link(rb, new Component[] {d_label, d_keyTF, d_activate});
		}
	}
	
	/**
	 * Holds the local license folder path. The field is read-only, so it changes only through
	 * getFile or load.
	 */
	private class DirChooserPanel {
		private String d_preferenceKey = "";
		private final guiLabel d_label;
		private final guiTextField d_locationTF;
		private final JButton d_locationBtn;
		
		public DirChooserPanel(final Component parent, final String prefKey,
				               final String desc) {
			d_label = new guiLabel(desc);
			d_preferenceKey = prefKey;
			d_locationTF	= new guiTextField();
			d_locationTF.setEditable(false);
			d_locationTF.setColumns(30);
			d_locationBtn = new JButton("...");
			d_locationBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) 	{
					getFile(parent);
				}
			});
		}
		
		/**
		 * Adds the label and path field on a single row and returns beginRow+1; the browse button
		 * is not placed here.
		 */
		public int addToPanel(guiPanel panel, int beginRow) {
			int row = beginRow;
			GridBagUtil.add(panel,    d_label,  0,row,  1,1,  0,38,6,6,  0,0.0,0.0,  GridBagConstraints.WEST);
			GridBagUtil.add(panel,d_locationTF, 1,row++,2,1,  0,0,6,6,   2,10.0,0.0, GridBagConstraints.WEST);
			return row;
		}
		
		/**
		 * A missing key loads as an empty path.
		 */
		public void load(Properties prefs) {
			String loc = prefs.getProperty(d_preferenceKey);
			if (loc==null) loc = "";
			d_locationTF.setText(loc);
		}
		
		public void save(Properties prefs) {
			String loc = d_locationTF.getText();
			prefs.setProperty(d_preferenceKey, loc);
		}
		
		public String getLicenseDir() 	  { return d_locationTF.getText();    }
		
		
		
		public void linkStatus(guiRadioButton btn) {
			LinkStatus.link(btn, new Component[] {d_label, d_locationTF, d_locationBtn});
		}
		
		/**
		 * Starts the directory chooser at the current path's parent. Approving stores the absolute
		 * path and restarts the manager with it.
		 */
		public void getFile(Component parent) {
			guiFileChooser fileChooser = new guiFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setMustExist(true);
			
			File file = new File(d_locationTF.getText());
			fileChooser.setCurrentDirectory(file.getParentFile());
			fileChooser.setSelectedFile(file);
			int result = fileChooser.showOpenDialog(parent);
			switch (result) {
			case JFileChooser.APPROVE_OPTION:
				File chosenFile = fileChooser.getSelectedFile();
				d_locationTF.setText(chosenFile.getAbsolutePath());
				refreshLicense(null);
				break;
			}
		}
	}
	
	/**
	 * Holds the license server location as "port@server" in a read-only field that changes only
	 * through getServer or load.
	 */
	private class SrvChooserPanel {
		private final String d_preferenceKey;
		private final guiLabel d_label;
		private final guiTextField d_locationTF;
		private final JButton d_locationBtn;
		
		public SrvChooserPanel(final guiDialog parent, 
				               final String prefKey, final String desc) {
			d_preferenceKey = prefKey;
			d_label			= new guiLabel(desc);
			d_locationTF	= new guiTextField();
			d_locationTF.setEditable(false);
			d_locationTF.setColumns(30);
			d_locationBtn = new JButton("...");
			d_locationBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) 	{
					getServer(parent);
				}
			});
		}
		
		/**
		 * Adds the label, field and browse button on a single row and returns beginRow+1.
		 */
		public int addToPanel(guiPanel panel, int beginRow) {
			int row = beginRow;
			GridBagUtil.add(panel,    d_label,    0,row,  1,1,  0,38,12,6,  0,0.0,0.0,  GridBagConstraints.WEST);
			GridBagUtil.add(panel, d_locationTF,  1,row,  2,1,  0,0,12,6,   2,1.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(panel,d_locationBtn,  3,row++,1,1,  0,0,12,0,   0,0.0,0.0,  GridBagConstraints.EAST);
			return row;
		}
		
		public void load(Properties prefs) {
			String loc = prefs.getProperty(d_preferenceKey);
			if (loc==null) loc = "";
			d_locationTF.setText(loc);
		}
		
		public void save(Properties prefs) {
			String loc = d_locationTF.getText();
			prefs.setProperty(d_preferenceKey, loc);
		}
		
		public String getLicenseSrv()	{ return d_locationTF.getText();  }
		
		public void linkStatus(guiRadioButton btn) {
			LinkStatus.link(btn, new Component[] {d_label, d_locationTF, d_locationBtn});
		}
		
		/**
		 * Splits at the first '@' only. "27000@lic1" gives port 27000 and server "lic1", and
		 * "lic1" keeps port 52100. A non-numeric port also keeps 52100. An empty field gives an
		 * empty server name, not localhost.
		 */
		public void getServer(guiDialog parent) {
			String server = "localhost";
			int port = 52100;
			// The location is stored as "port@server".
			String[] parts = d_locationTF.getText().split("@",2);
			if (parts.length == 1) {
				server = parts[0];
			}
			else {
				try {
					port = Integer.parseInt(parts[0]);
				}
				catch (NumberFormatException e) {
				}
				server = parts[1];
			}
			guiDialog serverDlg = new guiDialog(parent, __("License Server"), 9);
			guiPanel panel = serverDlg.getDialogPane();
			
			guiLabel serverLabel = new guiLabel(__("Server:"));
			guiLabel portLabel   = new guiLabel(__("Port:"));
			guiTextField serverName = new guiTextField(server);
			serverName.setColumns(20);
			guiIntField portNum  = new guiIntField(port);
			portNum.setColumns(20);
					
			panel.setLayout(new GridBagLayout());
			int row = 0;
			GridBagUtil.add(panel, serverLabel, 0,row,  1,1, 0,0,12, 6,0,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(panel,  serverName, 1,row++,1,1, 0,0,12, 0,0,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(panel, portLabel,  	0,row,  1,1, 0,0,0, 6,0,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(panel,   portNum,   1,row++,1,1, 0,0,0, 0,0,0.0,0.0,GridBagConstraints.WEST);
			int result = serverDlg.doModal();
			if (result == 1) {
				// Only an accepted dialog rewrites the field in "port@server" form and restarts
				// the manager.
				d_locationTF.setText(portNum.getValue()+"@"+serverName.getValue());
				refreshLicense(null);
			}
			
		}
	}
	
}
