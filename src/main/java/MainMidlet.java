/*
 * MIDlet entry point: builds the game canvas once, shows it on start, forwards pause to the
 * canvas's hideNotify, and exit() asks the platform to destroy it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet{
	GameCanvas canvas;
	Display display;
	public MainMidlet(){
		canvas=new GameCanvas(this);
		display=Display.getDisplay(this);
	}
	protected void startApp()throws MIDletStateChangeException{
		display.setCurrent(canvas);

	}
	protected void destroyApp(boolean b)throws MIDletStateChangeException{}
	protected void pauseApp(){
		canvas.hideNotify();//暂停时通知画布
	}
	public void exit() {
		this.notifyDestroyed();
		System.gc();
	}
}
