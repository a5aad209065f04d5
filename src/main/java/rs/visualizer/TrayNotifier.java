/*
 * Runs a dedicated SWT display thread that owns the system-tray icon, its pop-up menu and the
 * About window, and shows messages from other threads in message boxes. The constructor starts the
 * thread and blocks until run has built the tray and set ready. showBalloon then appends to the
 * shared messageQueue, and the event loop takes one entry each time it wakes idle. A helper thread
 * wakes the display every second so the queue is polled even without UI events. AlertDialog reads
 * the static display field to run its dialogs on this thread.
 */
package rs.visualizer;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import app.ChannelManager;
import app.Config;
import app.ResourceStrings;

/**
 * システムトレイのポップアップバルーン表示のためのクラス
 */
public class TrayNotifier extends Thread implements SelectionListener , ArmListener {

	/**
	 * Shared by callers of showBalloon and the display thread. Every access is synchronized on the
	 * list itself.
	 */
	private static final ArrayList messageQueue = new ArrayList();
	
	/**
	 * Static and set only once the tray is built. showBalloon drops messages while it is false.
	 */
	private static boolean ready = false;
	/**
	 * Created on this thread in run. Widgets for it must be made and used here, which is why other
	 * code hands work over through syncExec.
	 */
	static Display display;
	private String iconPath;
	/**
	 * Guards showAboutDialog against re-entry, which its nested event loop would otherwise allow.
	 */
	private boolean aboutOpen = false;
	private MenuItem exitItem;
	private MenuItem aboutItem;
	private MenuItem stateItem;
	private static ChannelManager controller;
	private boolean aboutAcknowledged = false;
	
	public TrayNotifier(final ChannelManager controller) {
		iconPath = Config.applicationPath + "icon.png"; //$NON-NLS-1$
		TrayNotifier.controller = controller;
		this.start();
		// The ready check runs under the same monitor that run uses to set it, so a notify sent
		// before wait begins is not lost.
		synchronized(this) {
			if(!ready) {
				try{this.wait();} catch(final InterruptedException e) {
					Config.logHandler.error("Balloon#Balloon", e);
				}
			}
		}
	}
	
	
	/**
	 * Balloonのディスプレイスレッドを開始します。
	 */
	public void run() {
		this.setName("Balloon"); //$NON-NLS-1$
		display = new Display();
		(new DisplayWaker()).start();
		final Shell shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.ON_TOP);
		final Image image = new Image(display, iconPath);
		final Tray tray = display.getSystemTray();
		final TrayItem item = new TrayItem(tray, SWT.NONE);
		item.setImage(image);
		item.setToolTipText("UG Live / Ocean Grid"); //$NON-NLS-1$
		item.addSelectionListener(this);
		final Menu menu = new Menu(shell, SWT.POP_UP);
		aboutItem = new MenuItem(menu, SWT.PUSH);
		aboutItem.setText(ResourceStrings.balloonVersion);
		aboutItem.addSelectionListener(this);
		stateItem = new MenuItem(menu, SWT.PUSH);
		stateItem.setText(ResourceStrings.balloonState);
		stateItem.addSelectionListener(this);
		new MenuItem(menu, SWT.SEPARATOR);
		exitItem = new MenuItem(menu, SWT.PUSH);
		exitItem.setText(ResourceStrings.balloonExit);
		exitItem.addSelectionListener(this);
		// Shows the menu on the icon's menu-detect gesture. Selecting the icon itself reaches
		// widgetSelected but matches no item, so nothing happens.
		item.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(final Event event) {
				menu.setVisible(true);
			}}
		);
		synchronized(this) {
			ready = true; 
			this.notifyAll();
		}
		while (!shell.isDisposed()) {
			// The queue is polled only when no UI events are pending and sleep has returned. Each
			// pass takes at most one message.
			if (!display.readAndDispatch()) {
				display.sleep();
				AlertMessage alertMessage = null;
				synchronized(messageQueue) {
					try{
						// remove(0) on an empty list throws, and the catch leaves alertMessage
						// null, so an empty queue is skipped.
						alertMessage = (AlertMessage)messageQueue.remove(0); 
					}catch(final Exception e){}
				}
				if(alertMessage != null) {
					if(alertMessage.type == 1) {
						final MessageBox message_dialog = new MessageBox(shell, SWT.OK);
						message_dialog.setText("UG Live / Ocean Grid"); //$NON-NLS-1$
						message_dialog.setMessage(alertMessage.message);
						message_dialog.open();
					}
				}
			}
		}
	}

	/**
	 * システムトレイにバルーンを表示します。
	 * 
	 * @param text バルーンに表示するテキスト
	 */
	public static void showBalloon(final String text) {
		if(!ready) return;
		if (display != null) {
			// The wake comes before the message is queued, so the loop may find the queue empty.
			// The message is then taken on a later wake, within about a second through
			// DisplayWaker.
			display.wake();
			synchronized(messageQueue) {
				final AlertMessage message = new AlertMessage(1);
				message.message = text;
				messageQueue.add(message);
				messageQueue.notifyAll();
			}
		}
	}
	
	

	public void widgetDefaultSelected(final SelectionEvent e) {
		
	}
	public void widgetSelected(final SelectionEvent e) {
		final Object source = e.getSource();
		if(source != null) {
			// Exceptions from disposing or closing channels are ignored so that System.exit is
			// always reached.
			if(source == exitItem) {
				try{
					display.dispose();
					if(controller != null)
						controller.closeAllChannels();
				}catch(final Exception ignore){}
				System.exit(0);
			} else if(source == aboutItem) {
				showAboutDialog();
			} else if(source == stateItem) {
				if(controller != null) {
					controller.showVisualizer();
				}
			}
		}
	}


	public void widgetArmed(final ArmEvent e) {
		System.exit(0);
	}



	private void showAboutDialog() {
		if(!aboutOpen) {
			aboutOpen = true;
			Shell shell = new Shell(display, SWT.CLOSE);
			shell.setText("バージョン情報");
			shell.setSize(300, 160);
			shell.setLocation(400,300);
			shell.setImage(new Image(display, iconPath));
			GridLayout layout = new GridLayout();
			shell.setLayout(layout);
			layout.numColumns = 1;
			layout.marginLeft = 15;
			layout.marginRight = 15;
			Label l1 = new Label(shell, SWT.NONE);
			l1.setText("UG Live / Ocean Grid\n");
			final Font f1 = new Font(display,"Tahoma",16,SWT.NORMAL);
			l1.setFont(f1);
			Label l2 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
			l2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
			Label l3 = new Label(shell, SWT.NONE);
			l3.setText(Config.version.toString() + "\n");
			Label l4 = new Label(shell, SWT.NONE);
			l4.setText("Copyright (c) Example Developer All Rights Reserved.\n\n");
		    Button button = new Button(shell, SWT.PUSH);
		    button.setText("  OK  ");
		    button.setSize(80, 20);
		    button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		    button.addSelectionListener(new SelectionAdapter() {
			  public void widgetSelected(final SelectionEvent event) {
				aboutAcknowledged = true;
			  }
		    });
		    shell.open();
			// A nested event loop that runs until OK sets aboutAcknowledged or the window is
			// closed. Tray events are still dispatched meanwhile.
			while (!shell.isDisposed() && !aboutAcknowledged) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			l1.dispose(); l1 = null;
			l2.dispose(); l2 = null;
			l3.dispose(); l3 = null;
			l4.dispose(); l4 = null;
			button.dispose(); button = null;
			shell.dispose(); shell = null;
			// Both flags are reset so the next About request opens a fresh window instead of
			// closing at once.
			aboutOpen = false;
			aboutAcknowledged = false;
		}
	}

	
	private class DisplayWaker extends Thread {
	
		public void run() {
			try {
				// Ends when display becomes null or a call throws, for example wake on a disposed
				// display. The exception is logged.
				while(display != null) {
					display.wake();
					Thread.sleep(1000);
				}
			} catch(final Exception e) {
				Config.logHandler.error(null, e);
			}
		}
	}
	
}
