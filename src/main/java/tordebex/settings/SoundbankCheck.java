/*
 * Makes sure the Java runtime's lib/audio directory holds a soundbank when the object is
 * constructed. If neither soundbank.gm nor soundbank-deluxe.gm exists, it downloads a zip while a
 * non-modal progress dialog is shown. It then extracts the deluxe entry into a ".part" file and
 * renames that file into place. Any failure along the way sets failed, and a modal
 * SoundbankFailedPanel dialog then asks whether to remind again. All of this, including the
 * network transfer, runs inside the constructor on the calling thread, so hasFailed and isRemindOn
 * are final once it returns.
 */
package tordebex.settings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tordebex.control.Controller;

/**
 * Class to check for a internal Soundbank, install if necessary
 * 
 */
public class SoundbankCheck {
	/**
	 * failed becomes true only on an error path; remind stays true unless the failure dialog is
	 * shown and its box is ticked.
	 */
	private Boolean failed = false;
	private Boolean remind = true;

	/**
	 * Check for the Soundbank and download it if missing
	 * 
	 * @param controller
	 */
	public SoundbankCheck(Controller controller) {
		String separator = System.getProperty("file.separator");
		URL soundbank = null;

		// determine Directory of the Soundbank
		File soundbankDir = new File(System.getProperty("java.home") + separator + "lib" + separator
				+ "audio");

		// determine Files of the Soundbank
		File soundbankFile = new File(soundbankDir.getAbsoluteFile() + separator + "soundbank.gm");
		File soundbankDeluxeFile = new File(soundbankDir.getAbsoluteFile() + separator
				+ "soundbank-deluxe.gm");

		// screen
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		GraphicsConfiguration gc = gd.getDefaultConfiguration();
		// The center of the default screen is used to center both the progress dialog and the
		// failure dialog.
		Double centerX = gc.getBounds().getCenterX();
		Double centerY = gc.getBounds().getCenterY();

		// Create Directory
		if (!soundbankFile.exists() && !soundbankDeluxeFile.exists()) {
			if (!soundbankDir.exists()) {
				if (!soundbankDir.mkdir()) {
					failed = true;
				}
			}

			// download file, unzip it
			try {
				soundbank = new URL(
						"https://java.sun.com/products/java-media/sound/soundbank-deluxe.gm.zip");
				// The content length is the denominator for the progress percentage.
				int downloadSize = soundbank.openConnection().getContentLength();
				InputStream is = soundbank.openStream();

				// The archive is written next to the target as soundbank-deluxe.gm.zip and left
				// there after extraction.
				File soundbankZIP = new File(soundbankDeluxeFile.getAbsoluteFile() + ".zip");
				FileOutputStream fos = new FileOutputStream(soundbankZIP);
				BufferedInputStream bis = new BufferedInputStream(is);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte buff[] = new byte[2048];

				int bytesRead;
				int totalBytesRead = 0;
				// dialog
				JDialog downloadDialog = new JDialog(controller.getTordeBex(), "Soundbank", false);
				JLabel progressLabel = new JLabel("Download in progress...   0%");
				JPanel progressPanel = new JPanel(new BorderLayout());
				progressPanel.add(progressLabel, BorderLayout.CENTER);
				downloadDialog.add(progressPanel);
				downloadDialog.pack();
				downloadDialog.setLocation(
						Math.round(centerX.floatValue() - downloadDialog.getWidth() / 2.0f),
						Math.round(centerY.floatValue() - downloadDialog.getHeight() / 2.0f));
				downloadDialog.setVisible(true);
				while ((bytesRead = bis.read(buff, 0, buff.length)) != -1) {
					totalBytesRead += bytesRead;
					// The percentage is cumulative bytes over the reported length, so 1,024 of
					// 4,096 bytes shows 25%.
					progressLabel.setText("Download in progress... "
							+ Math.round((((float) totalBytesRead) / downloadSize) * 100) + "%");
					progressPanel.revalidate();
					downloadDialog.validate();
					bos.write(buff, 0, bytesRead);
					bos.flush();
				}
				downloadDialog.dispose();
				bis.close();
				bos.close();

				// decompress beside the soundbank, which gets its name only once it is complete
				File soundbankPart = new File(soundbankDeluxeFile.getAbsoluteFile() + ".part");
				ZipInputStream zis = new ZipInputStream(new FileInputStream(soundbankZIP));
				ZipEntry entry;
				bos = new BufferedOutputStream(new FileOutputStream(soundbankPart));
				// Only an entry named exactly soundbank-deluxe.gm is copied; every other entry is
				// skipped.
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.getName().equals("soundbank-deluxe.gm")) {
						while ((bytesRead = zis.read(buff, 0, buff.length)) != -1) {
							bos.write(buff, 0, bytesRead);
							bos.flush();
						}
					}
				}
				zis.close();
				bos.close();
				// An empty ".part" file, meaning no matching entry had content, or a rename that
				// fails, marks the installation as failed. Because the final name appears only
				// after a complete extraction, a later run never finds a partial soundbank under
				// the real name.
				if (soundbankPart.length() == 0 || !soundbankPart.renameTo(soundbankDeluxeFile)) {
					failed = true;
				}

			} catch (MalformedURLException mfue) {
				// Both exception types end the same way, by setting failed, which routes into the
				// failure dialog below.
				failed = true;
			} catch (IOException ioe) {
				failed = true;
			}
		}

		if (failed) {
			// display question
			JDialog soundbankDialog = new JDialog(controller.getTordeBex(),
					"Installation of Soundbank failed", true);
			SoundbankFailedPanel soundbankQuestion = new SoundbankFailedPanel();
			soundbankDialog.add(soundbankQuestion);
			soundbankDialog.pack();
			soundbankDialog.setLocation(
					Math.round((centerX.floatValue() - soundbankDialog.getWidth() / 2.0f)),
					Math.round(centerY.floatValue() - soundbankDialog.getHeight() / 2.0f));
			// The dialog is modal, so this call blocks until the panel's OK button disposes the
			// window.
			soundbankDialog.setVisible(true);

			// This runs only after the dialog is disposed, so it reads the user's final checkbox
			// choice.
			remind = soundbankQuestion.isRemindOn();
		}
	}

	/**
	 * Soundbank installation failed
	 * 
	 * @return True if failed, false if successful
	 */
	public Boolean hasFailed() {
		return failed;
	}

	/**
	 * User option if a warning should be displayed again if the installation of the Soundbank fails
	 * 
	 * @return True if remind on, false if remind off
	 */
	public Boolean isRemindOn() {
		return remind;
	}

	// panel with CheckBox to display in a dialog if Soundbank installation failed
	private class SoundbankFailedPanel extends JPanel {
		private static final long serialVersionUID = 1069444189551259657L;
		private JCheckBox checkRemind;
		private JButton okButton;
		/**
		 * Holds the opposite of the checkbox state, starting at true while the box is unticked.
		 */
		private Boolean remind = true;

		public SoundbankFailedPanel() {
			setLayout(new BorderLayout());
			String separator = System.getProperty("file.separator");
			// Rebuilds the same lib/audio path that the constructor uses, for display in the
			// message.
			String soundbankDir = new String(System.getProperty("java.home") + separator + "lib"
					+ separator + "audio");
			JLabel informationLabel = new JLabel(
					"<html>"
							+ "The Soundbank for the internal Java Synthesizer could not be installed. If<br>"
							+ "you want to use the Synthesizer, you have to download it manually from<br>"
							+ "https://java.sun.com/products/java-media/sound/soundbank-deluxe.gm.zip<br>"
							+ "and unzip it to " + soundbankDir + "</html>");
			JPanel information = new JPanel();
			information.add(informationLabel);
			add(information, BorderLayout.NORTH);

			// remind option
			checkRemind = new JCheckBox("Never remind me again");
			checkRemind.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (checkRemind.isSelected()) {
						remind = false;
					} else {
						remind = true;
					}
				}
			});

			// ok button to close the dialog
			okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// close dialog
					Container c = okButton;

					// Walks up the parents until one is a Window, then disposes that window, so
					// the button closes its dialog however deeply the panel is nested.
					while (!(c.getParent() instanceof Window)) {
						c = c.getParent();
					}
					Window w = (Window) c.getParent();
					w.dispose();
				}
			});

			// Panels for a proper design
			JPanel options = new JPanel(new BorderLayout());
			options.add(checkRemind, BorderLayout.WEST);
			options.add(okButton, BorderLayout.EAST);
			add(options, BorderLayout.SOUTH);
		}

		public Boolean isRemindOn() {
			return remind;
		}
	}
}
