/*
 * A MIDlet that runs a three-screen flow: a live camera view, a picker that shows one captured
 * frame, and a pointer screen driven by its own thread. Screens and commands are built lazily and
 * cached, so commandAction can match them by identity. Capture passes the camera frame to the
 * picker. The picker reports a colour through notifyPickerFinished, which hands it to the pointer
 * canvas and starts a fresh pointer thread. One Camera is made in startApp and shared with the
 * pointer canvas, so it must exist before getPointerCanvas is first called.
 */
package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class mainMidlet extends MIDlet implements CommandListener {
	private boolean midletPaused = false;

	/**
	 * An anonymous GameCanvas that draws nothing itself; startApp passes it to the Camera.
	 */
	GameCanvas cameraCanvas = null;
	PickerCanvas pickerCanvas = null;
	PointerCanvas pointerCanvas = null;
	Thread pointerThread = null;

	Camera camera = null;

	Command exitCommand = null;
	Command pickCommand = null;
	Command captureCommand = null;
	Command switchCamCommand = null;
	Command pickerCommand = null;
	Command nextModeCommand = null;

	Image capturedImage = null;

	public Command getExitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Exit", Command.EXIT, 0);
		}
		return exitCommand;
	}
	public Command getPickCommand() {
		if (pickCommand == null) {
			pickCommand = new Command("Pick", Command.OK, 1);
		}
		return pickCommand;
	}
	public Command getCaptureCommand() {
		if (captureCommand == null) {
			captureCommand = new Command("Capture", Command.OK, 1);
		}
		return captureCommand;
	}
	public Command getPickerCommand() {
		if (pickerCommand == null) {
			pickerCommand = new Command("Picker", Command.SCREEN, 3);
		}
		return pickerCommand;
	}
	public Command getSwitchCamCommand() {
		if (switchCamCommand == null) {
			switchCamCommand = new Command("Switch Camera", Command.SCREEN, 2);
		}
		return switchCamCommand;
	}
	public Command getNextModeCommand() {
		if (nextModeCommand == null) {
			nextModeCommand = new Command("Switch Mode", Command.SCREEN, 1);
		}
		return nextModeCommand;
	}

	/**
	 * The screen fields stay null until their getter runs, so commandAction never sees a screen
	 * that was not built.
	 */
	GameCanvas getCameraCanvas() {
		if (null==cameraCanvas) {
			cameraCanvas = new GameCanvas(false) {};
			cameraCanvas.addCommand(getExitCommand());
			cameraCanvas.addCommand(getCaptureCommand());
			cameraCanvas.addCommand(getSwitchCamCommand());
			cameraCanvas.setCommandListener(this);
		}
		return cameraCanvas;
	}

	PickerCanvas getPickerCanvas() {
		if (null==pickerCanvas) {
			pickerCanvas = new PickerCanvas(this);
			pickerCanvas.addCommand(getExitCommand());
			pickerCanvas.addCommand(getPickCommand());
			pickerCanvas.setCommandListener(this);
		}
		return pickerCanvas;
	}

	PointerCanvas getPointerCanvas() {
		if (null==pointerCanvas) {
			pointerCanvas = new PointerCanvas(this, camera);
			pointerCanvas.addCommand(getExitCommand());
			pointerCanvas.addCommand(getPickerCommand());
			pointerCanvas.addCommand(getSwitchCamCommand());
			pointerCanvas.addCommand(getNextModeCommand());
			pointerCanvas.setCommandListener(this);
		}
		return pointerCanvas;
	}

	/**
	 * A Thread can be started only once, so each start needs a new Thread over the same canvas.
	 * join blocks the caller, the UI event thread included, until the previous run returns.
	 */
	Thread getPointerThread() {
		try {
		// run() clears the flag on entry, so the old loop must end before the new one starts.
		if (pointerThread != null)
			pointerThread.join();
		pointerThread = new Thread(getPointerCanvas());
		} catch (Exception ex) {
			alert(ex.getMessage());
		}
		return pointerThread;
	}

	public mainMidlet() {
	}



	/**
	 * The colour is set on both the canvas and its camPointer before the screen switch and thread
	 * start, so the loop has it from its first pass.
	 */
	public void notifyPickerFinished(int reqColor) {
		try {
			getPointerCanvas().reqColor = reqColor;
			getPointerCanvas().camPointer.reqColor = reqColor;
			getDisplay().setCurrent(getPointerCanvas());
			getPointerThread().start();
		} catch (Exception ex) {
			alert(ex.getMessage());
		}
	}

	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	public void startMIDlet() {
		getDisplay().setCurrent(getCameraCanvas());
	}

	/**
	 * The camera is closed and the pointer canvas told to exit before the display is cleared;
	 * destroyApp does nothing, so notifyDestroyed ends the MIDlet.
	 */
	public void exitMIDlet() {
		try {
			camera.close();
			getPointerCanvas().notifyExit();
			getDisplay().setCurrent(null);
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
			alert(ex.getMessage());
		}
	}

	protected void startApp() throws MIDletStateChangeException {
		// On a resume the camera is there already, and the current screen stays.
		if (camera == null) {
			// The camera canvas is made current before the Camera is built on it.
			startMIDlet();
			camera = new Camera(this, getCameraCanvas());
		}
		camera.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	private void initialize() {
	}

	public void resumeMIDlet() {
	}

	public void commandAction(Command command, Displayable displayable) {
		// This test is not chained with the screen checks below, so they still run after
		// exitMIDlet, though none matches exitCommand.
		if (command == exitCommand) {
			exitMIDlet();
		}
		if (displayable == cameraCanvas) {
			if (command == captureCommand) {
				// The frame is kept in capturedImage and given to the picker before the picker is
				// shown.
				capturedImage = camera.getNiceImage();
				getPickerCanvas().image = capturedImage;
				getDisplay().setCurrent(getPickerCanvas());
			} else if (command == switchCamCommand) {
				camera.switchCamera();
				camera.start();
			}

		} else if (displayable == pickerCanvas) {
			if (command == pickCommand) {
			    pickerCanvas.notifyPickCommand();
			}
		} else if (displayable == pointerCanvas) {
			// The Picker command goes back to the camera view to take a new frame. The pointer
			// thread is stopped but not joined here; the next getPointerThread call waits for it.
			if (command == pickerCommand ) {
				getPointerCanvas().stop();
				getDisplay().setCurrent(getCameraCanvas());
			} else if (command == switchCamCommand) {
				// The pointer loop is stopped before the camera changes. getPointerThread then
				// waits for the old thread and starts a new one on the switched camera.
				pointerCanvas.stop();
				camera.switchCamera();
				camera.start();
				getPointerThread().start();
			} else if (command == nextModeCommand) {
				getPointerCanvas().nextMode();
			}
		}
	}

	public void alert(String msg) {
		Alert al = new Alert("Error:",msg,null,null);
		// The alert stays until dismissed; setCurrent with an Alert then returns to the screen
		// shown before it.
		al.setTimeout(Alert.FOREVER);
		getDisplay().setCurrent(al);
	}

	public void alert(Object msg) {
		alert(String.valueOf(msg));
	}

	public void alert(int msg) {
		alert(String.valueOf(msg));
	}
}
