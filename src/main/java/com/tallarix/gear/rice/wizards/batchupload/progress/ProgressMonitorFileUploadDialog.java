package com.tallarix.gear.rice.wizards.batchupload.progress;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IFileUploadDialog;
import com.tallarix.rice.dashboardsuite.ui.IProgressMonitorDashBoard;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Dialog that displays the Progress of the file transfer.  Uses a {@link IProgressMonitor} 
 * as the UI to store the progress in.
 */
public class ProgressMonitorFileUploadDialog implements IFileUploadDialog {
	private Device device;
	private Thread sendThread;
	private IProgressMonitor progressMonitor;
	private String status;
	private IFileSender sender;
	private volatile int currentPercent = 0;
	private boolean done = false;
	
	
	/**
	 * Creates a File Upload Dialog that reports status and handles cancellation 
	 * via the specified {@link IProgressMonitor}.
	 * @param device the device being uploaded to
	 * @param progressMonitor the progressMonitor to display status in
	 */
	public ProgressMonitorFileUploadDialog ( Device device, IProgressMonitor progressMonitor ) {
		this.device = device;
		this.progressMonitor = progressMonitor;
		// Only dashboard monitors get a cancel handler. Other monitors are cancelled only through
		// a direct call to cancel().
		if ( progressMonitor instanceof IProgressMonitorDashBoard ) { 
			((IProgressMonitorDashBoard ) progressMonitor).setCancelHandler( new Runnable() {
				public void run() {
					cancel();
				}				
			});
		}
	}
	
	/**
	 * Get the device the dialog is made for
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}
	
	/** 
	 * Gets the ProgressMonitor the status is stored in.
	 */
	public IProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}
	
	public void cancel () {
		// Cancels unless the monitor is a dashboard monitor with cancel turned off.
		if ( !(progressMonitor instanceof IProgressMonitorDashBoard ) 
				|| ((IProgressMonitorDashBoard ) progressMonitor).isCancelEnabled() ) {
			// Only the first cancel interrupts the send thread. Any exception from the interrupt
			// is swallowed, including a null send thread before any send has started.
			if ( !progressMonitor.isCanceled()) {
				progressMonitor.setCanceled(true);
				try {
					sendThread.interrupt();
				}
				catch ( Exception e ) {
				}
			}
			updateStatus("Cancelled");
			progressMonitor.setCanceled(true);
		}
	}
	
	public String getStatus() {
		return status;
	}
	
	public boolean isDone() {
		return done;
	}
	
	public boolean isCancelled() {
		return progressMonitor.isCanceled();
	}
	
	public boolean isVisible() {
		return !done && !isCancelled();
	}
	
	public IFileSender getFileSender() {
		return sender;
	}
	
	public void setFileSender(IFileSender sender) {
		this.sender = sender;
		if ( sender != null ) { 
			sender.setDialog(this);
			if ( progressMonitor != null ) {
				// A total of 100 makes each work unit one percent, matching updatePercent.
				progressMonitor.beginTask( "Waiting to upload to "+sender.getDestination() , 100);
			}
		}
	}
	
	/**
	 * Sends the file of the current file sender.  This call blocks until 
	 * the send thread has finished, either canceled or complete. 
	 * @throws IOException thrown if there's a problem in the sending of the file
	 */
	public String sendFile() throws IOException {
		return sendFile(getFileSender());
	}
	/**
	 * Sends the file of the specified file sender.  
	 * This call blocks until the send thread has finished, either canceled
	 * or complete. 
	 * @throws IOException thrown if there's a problem in the sending of the file
	 */
	public String sendFile(IFileSender sender) throws IOException {
		this.sender = sender;
		progressMonitor.beginTask("Uploading file to "+sender.getDestination(), 100);
		currentPercent = 0;
		// Checked before the thread starts, so an earlier cancel never starts a send.
		if ( isCancelled() ) 
			throw new IOException("Cancelled");
		sendThread = new Thread(sender);
		sendThread.start();
		
		// Has no effect here, since setVisible acts only when hiding.
		setVisible(true);
		// Polls every 20 ms until the sender's thread ends. Interrupts of the waiting thread are
		// ignored, so the wait always runs to completion.
		while ( sendThread.isAlive() ) {
			try {
				Thread.sleep(20);
			}
			catch ( Exception e ) {				
			}
		}
		// A sender exception is rethrown only when not cancelled. A cancelled send always ends in
		// a "Cancelled" IOException instead.
		if ( sender.getException() != null && !isCancelled() ) {
			throw sender.getException();
		}
		if ( isCancelled() ) {
			throw new IOException("Cancelled");
		}
		return sender.getReturnString();
	}
	
	public void setCancelEnabled(boolean enable) {
		if ( !progressMonitor.isCanceled() 
				&& progressMonitor instanceof IProgressMonitorDashBoard ) {
			((IProgressMonitorDashBoard ) progressMonitor).setCancelEnabled(enable);
		}
	}
		
	/**
	 * Hiding the dialog marks it done and finishes the progress monitor.
	 */
	public void setVisible ( boolean visible ) {
		if ( !visible ) {
			done = true;
			progressMonitor.done();
		}
	}
	
	/**
	 * Updates the current progress as a percentage of the total file.
	 * @param percent the percent complete (0 to 100)
	 */
	public void updatePercent ( int percent ) {
		// The monitor adds up worked() amounts, so only the increase is passed. Going from 30 to
		// 45 reports 15 of the 100 units.
		progressMonitor.worked( percent - currentPercent );
		currentPercent = percent;
	}
	
	/**
	 * Updates the dialog with the total number of bytes sent.  
	 * Makes the appropriate calculation of percent complete
	 * based on the file length of the current sender.
	 * @param bytesSent
	 */
	public void updateProgress ( int bytesSent ) {
		if ( sender != null ) { 
			// Multiplying by 100.0 keeps the division in floating point, so 512 of 2048 bytes
			// gives 25. A zero file length gives infinity or NaN, which the int cast turns into
			// Integer.MAX_VALUE or 0.
			updatePercent( (int ) ((bytesSent * 100.0) / sender.getFileLength()));
		}
	}
	
	/**
	 * Returns the current progress as an percentage of completion (0 to 100)
	 * @return the percent complete
	 */
	public int getProgressPercent ( ) {
		return currentPercent;
	}
	
	/**
	 * Updates the dialog with the current status message.
	 * @param text a string that represents the current status of the file transfer.
	 */
	public void updateStatus(String text) {
		status = text;
		progressMonitor.subTask(getStatus());
	}
}
