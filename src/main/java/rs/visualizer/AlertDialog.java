/*
 * Shows a message to the user as an SWT message box, an SWT window with a clickable link, or a
 * Swing option pane. When Config.applicationMode is false, each method only logs the text. The SWT
 * methods first hand themselves to the tray notifier's display thread if it is running on another
 * thread, and they block until the dialog is dismissed. openDisplay reuses the current thread's
 * display, and closeDisplay never disposes the tray's display.
 */
package rs.visualizer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.Config;
import app.ResourceStrings;
import rs.util.BrowserLauncher;

public class AlertDialog {
	
	/**
	 * 
	 * @param message アラートメッセージ
	 */
	public static void showAlert(final String message) {
		// The Runnable re-runs this same method. On the tray thread onTray then returns false, so
		// the dialog is drawn there instead of being handed off again.
		if(Config.applicationMode && onTray(new Runnable() {
			public void run() {
				showAlert(message);
			}
		})) {
			return;
		}
		if(Config.applicationMode) {
			final Display display = openDisplay();
		    final Shell shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.ON_TOP);
			final MessageBox message_dialog = new MessageBox(shell, SWT.OK);
		    message_dialog.setText("UG Live / Ocean Grid"); //$NON-NLS-1$
		    message_dialog.setMessage(message);
		    message_dialog.open();
		    // open() blocks until OK or the close box is used. Afterwards the shell is closed, and
		    // the display is disposed unless it is the tray's.
		    shell.close();
		    closeDisplay(display);
		} else {
			Config.logHandler.info("[Alert]" + message); //$NON-NLS-1$
		}
	}
	
	/**
	 * 
	 * @param message アラートメッセージ
	 */
	public static void showSwingAlert(final String message) {
		// Uses a Swing dialog with no hand-off to the tray thread. setVisible blocks because a
		// JOptionPane dialog is modal.
		if(Config.applicationMode) {
			final JOptionPane optionPane = new JOptionPane(message);
			final JDialog dialog = optionPane.createDialog(null, "Message"); //$NON-NLS-1$
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
		} else {
			Config.logHandler.info("Alerting:" + message); //$NON-NLS-1$
		}
	}

	/**
	 * 接続エラーを表示し、「はい」が選ばれたらダウンロードサイトを開きます。
	 */
	public static void showUpdateAlert() {
		final String message = ResourceStrings.errorCantConnect;
		final String url = ResourceStrings.wmeDownloadSite;
		// Stays -1 unless the box is shown. Only SWT.YES opens the download site; NO and CANCEL do
		// nothing further.
		int result = -1;
		if(Config.applicationMode && onTray(new Runnable() {
			public void run() {
				showUpdateAlert();
			}
		})) {
			return;
		}
		if(Config.applicationMode) {
			final Display display = openDisplay();
		    final Shell shell = new Shell(display, SWT.TITLE | SWT.ON_TOP);
			final MessageBox message_dialog = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL);
		    message_dialog.setText("UG Live / Ocean Grid"); //$NON-NLS-1$
		    message_dialog.setMessage(message);
		    result = message_dialog.open();
		    shell.close();
		    closeDisplay(display);
		    if (result == SWT.YES) {
		    	BrowserLauncher.openUrl(url);
		    }
		} else {
			Config.logHandler.info("[Alert]" + message); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * @param message アラートメッセージ
	 * @param linkedText リンクとして表示するテキスト
	 * @param uri リンク先
	 */
	public static void showAlertWithLink(final String message, final String linkedText, final String uri) {

		if(Config.applicationMode && onTray(new Runnable() {
			public void run() {
				showAlertWithLink(message, linkedText, uri);
			}
		})) {
			return;
		}
		if(Config.applicationMode) {
			
			// A local class so the OK button's listener can set the done flag that ends this
			// window's own event loop.
			class AlertWithLink {
				private boolean done = false;
				
				private void show(final String message, final String linkedText, final String uri) {
					final Display display = openDisplay();
					Shell shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.ON_TOP);
					shell.setText("UG Live / Ocean Grid");
					shell.setSize(450, 170);
					shell.setLocation(400,300);
					final GridLayout layout = new GridLayout();
					shell.setLayout(layout);
					layout.numColumns = 1;
					layout.marginLeft = 15;
					layout.marginRight = 15;
					Text text = new Text(shell, SWT.MULTI);
					text.setText(message + "\n\n");
					text.setLayoutData(new GridData(GridData.FILL_BOTH));
					text.setEditable(false);
					Link link = new Link(shell,SWT.NONE);
					// Wrapping the whole linkedText in one anchor makes all of it clickable. A
					// click opens uri but leaves the window open.
					link.setText("<a>" + linkedText + "</a>");
					link.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
					link.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							BrowserLauncher.openUrl(uri);
					    }
					});
				    Button button = new Button(shell, SWT.PUSH);
				    button.setText("    OK    ");
				    button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
				    button.addSelectionListener(new SelectionAdapter() {
				      public void widgetSelected(SelectionEvent event) {
				    	  done = true;
				      }
				    });
					shell.open();
					shell.forceActive();
					shell.forceFocus();
					// A private event loop that runs until OK sets done or the user closes the
					// shell. Without it, show would return at once and dispose the widgets unseen.
					while (!shell.isDisposed() && !done) {
						if (!display.readAndDispatch()) {
							display.sleep();
						}
					}
					// Leaving through done keeps the shell alive, so the shell and its children
					// are disposed here before the display is released.
					text.dispose(); text = null;
					button.dispose(); button = null;
					link.dispose(); link = null;
					shell.dispose(); shell = null;
					closeDisplay(display);
				}
			}
			final AlertWithLink alert = new AlertWithLink();
			alert.show(message, linkedText, uri);
		    
		} else {
			Config.logHandler.info("Alerting:" + message + " linkedText:" + linkedText + " uri:" + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * GTK ではディスプレイは同時に一つだけ: トレイのディスプレイがあれば, そのスレッドで表示させる。
	 * @return トレイのスレッドに渡したとき true
	 */
	private static boolean onTray(final Runnable alert) {
		final Display tray = TrayNotifier.display;
		// Returns false when there is no live tray display or when already on its thread. The
		// thread check stops a re-entered method from handing itself off forever.
		if (tray == null || tray.isDisposed() || Display.getCurrent() == tray) return false;
		// syncExec blocks the caller until the tray thread has run the whole dialog.
		tray.syncExec(alert);
		return true;
	}

	private static Display openDisplay() {
		return Display.getCurrent() != null ? Display.getCurrent() : new Display();
	}

	private static void closeDisplay(final Display display) {
		// The tray display must outlive every dialog because the notifier's event loop keeps
		// running on it.
		if (display != TrayNotifier.display) display.dispose();
	}
}
