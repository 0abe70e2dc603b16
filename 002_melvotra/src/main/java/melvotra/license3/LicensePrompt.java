/*
 * Builds a modal reminder dialog for an expiring license, with an icon and link on the left and,
 * on the right, a header, welcome text, notice, day labels and a progress bar, plus Register and
 * OK buttons. checkRenewPrompt decides whether to show it and hides any splash screen first.
 * Register runs the supplied action and then hides the dialog; OK only hides it.
 */
package melvotra.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.SplashScreen;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiURLLabel;

public class LicensePrompt extends guiDialog
{
    private final LicenseManager d_lm;
    private JProgressBar progressBar;
    private guiLabel labelImg;
    private guiURLLabel labelLink;
    private guiLabel labelHeader;
    private guiLabel labelWelcome;
    private guiLabel labelDays;
    private guiLabel labelNotice;
    private JButton btnLicense;
    private JButton btnOK;

    public static enum Type { PURCHASE, RENEW }
    
    /**
     * Label that turns on text antialiasing before normal painting; it is used for the large bold
     * header.
     */
    private class SmoothLabel extends guiLabel
    {
        public SmoothLabel(String txt) {
            super(txt);
        }
        
        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paintComponent(g);
        }
    }
    
    public LicensePrompt(JFrame frmParent, LicenseManager lm, Type promptType, final String productName,
        String urlLink, int reminderLimit, Icon icon, final Action registerAction)
    {
        super(frmParent, String.format(Intl.__("%s License"), productName), 0);

        guiPanel dlgPane = getDialogPane();
        dlgPane.setLayout(new BorderLayout());

        String header = Intl.__("Welcome");
        String welcome = "";
        String notice = "";

        // promptType only changes the welcome text, because both branches build the same notice.
        if (promptType == Type.PURCHASE) {
            welcome = String.format(Intl.__("<html>Thank you for evaluating %1$s.<br><br>If you have already purchased %1$s, please enter your site<br>code using the <b>Register</b> button below.</html>"),
                productName);
            notice = String.format(Intl.__("<html><b>NOTICE:</b>&nbsp;&nbsp;%s will stop functioning when your license expires.</html>"),
                productName);
        } else {
            welcome = String.format(Intl.__("<html>Thank you for using %1$s.<br><br>To renew your %1$s license, click the <b>Register</b> button below.</html>"),
                productName);
            notice = String.format(Intl.__("<html><b>NOTICE:</b>&nbsp;&nbsp;%s will stop functioning when your license expires.</html>"),
                productName);
        }

        // Days are read from lm while the dialog is built, so the manager must already hold a
        // license at this point.
        int daysLeft = lm.getDaysRemaining();
        d_lm = lm;

        labelHeader = new SmoothLabel(header);
        labelHeader.setFont(labelHeader.getFont().deriveFont(Font.BOLD, 18));
        btnLicense = new JButton(Intl.__("Register"));
        labelWelcome = new guiLabel(welcome);
        labelNotice = new guiLabel(notice);
        btnLicense.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // The register action runs while this prompt is still visible and only then hides
                // it.
                registerAction.actionPerformed(evt);
                setVisible(false);
            }
        });
        labelImg = new guiLabel(icon);
        labelLink = new guiURLLabel(urlLink);
        labelLink.setHorizontalAlignment(guiLabel.CENTER);
        // The bar fills as expiry nears. For example, with a limit of 30 and 12 days left it shows
        // 18 of 30; more days than the limit give a negative value, which the bar clamps to its
        // minimum.
        progressBar = new JProgressBar(0, reminderLimit);
        progressBar.setValue(reminderLimit-daysLeft);
        progressBar.setStringPainted(false);
        progressBar.setForeground(Color.BLUE);
        btnOK = new JButton(Intl.__("OK"));
        btnOK.setPreferredSize(btnLicense.getPreferredSize());
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });

        // LEFT
        guiPanel left = new guiPanel(new GridBagLayout());
        GridBagUtil.add(left, labelImg,  0,0, 1,1, 0,0, 12, 0, 0,1.0,0.0);
        GridBagUtil.add(left, labelLink, 0,1, 1,1, 0,0, 12, 0, 2,1.0,0.0);
        
        // The days row shows 0 on the left and the limit on the right, with the remaining-days
        // text centred between them as a scale for the bar below.
        guiLabel remaining = new guiLabel(daysLeft + " days left");
        remaining.setHorizontalAlignment(guiLabel.CENTER);
        guiPanel days = new guiPanel(new GridBagLayout());
        GridBagUtil.add(days, new guiLabel(String.valueOf(0)), 0,0, 1,1, 0,0, 0,0);
        GridBagUtil.add(days, remaining, 1,0, 1,1, 0,0, 0,0, 2,1.0,0.0);
        GridBagUtil.add(days, new guiLabel(String.valueOf(reminderLimit)), 2,0, 1,1, 0,0, 0,0);

        // RIGHT
        guiPanel right = new guiPanel(new GridBagLayout());
        GridBagUtil.add(right, labelHeader, 0,0, 1,1, 0,0, 12, 0,0,0.0,0.0, 18);
        GridBagUtil.add(right, labelWelcome,0,1, 1,1, 0,0, 12, 0,0,0.0,0.0, 18);
        GridBagUtil.add(right, labelNotice, 0,2, 1,1, 0,0, 12, 0,0,0.0,0.0, 18);
        GridBagUtil.add(right, days,        0,3, 1,1, 0,0, 2, 0,2,0.0,0.0, 15);
        GridBagUtil.add(right, progressBar, 0,4, 1,1, 0,0, 12, 0,2,0.0,0.0, 11);
        GridBagUtil.addGlue(right);

        // DEFINE
        JButton[] buttons = new JButton[] {btnLicense, btnOK};
        // Both buttons are handed to the base dialog's own button area rather than to the panels
        // built here.
        setButtons(buttons);
        
        // LAYOUT
        guiPanel top = new guiPanel(new GridBagLayout());
        GridBagUtil.add(top, left,  0,0, 1,1, 0,0, 0, 18,  0, 0.0,0.0,18);
        GridBagUtil.add(top, right, 1,0, 1,1, 0,0, 0, 0, 1, 1.0,0.0,18);
        // Stacks the two-column area above a horizontal separator in the centre of the dialog
        // pane.
        Box all = new Box(BoxLayout.Y_AXIS);
        all.add(top);
        all.add(new JSeparator(SwingConstants.HORIZONTAL));
        dlgPane.add(all, BorderLayout.CENTER);
    }

    public static void checkRenewPrompt(JFrame parent, final LicenseManager lm, final String productName,
                final String urlLink, final Icon icon, final Action registerAction, final int reminderLimit,
                SplashScreen splash)
    {
        boolean userHasBeenNotified = false;
        // This assert, like the later one, checks authorization only when Java assertions are
        // enabled.
        assert(lm.isAuthorized());
        
        int numLeft = lm.getDaysRemaining();
        // Prompts only for 1 to reminderLimit days inclusive, because zero days means an unlimited
        // license. For example, with a limit of 30, 30 days prompts but 31 or 0 does not; roaming
        // licenses never prompt.
        boolean underLimit = (numLeft <= reminderLimit) && (numLeft != 0);
        if (!userHasBeenNotified && underLimit && !lm.isRoaming()) {
            userHasBeenNotified = true;

            // Any splash screen is hidden before the modal prompt blocks.
            if( splash!=null )
                splash.hideSplash();
            assert(lm.isAuthorized());
            LicensePrompt prompt = new LicensePrompt(parent, lm, LicensePrompt.Type.RENEW,
                productName, urlLink, reminderLimit, icon, registerAction);
            // Blocks until the user presses Register or OK; the returned status is not used.
            prompt.doModal();
        }
    }
}
