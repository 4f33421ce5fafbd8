/*
 * A canvas that asks for full-screen mode when constructed and records in fullScreen whether the
 * request succeeded; its paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FullScreenCanvas extends Canvas{
	public boolean fullScreen = false;

	public FullScreenCanvas(){
		try{
			setFullScreenMode(true);
			fullScreen = true;
		}
		catch(Exception e){ fullScreen = false; }
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public final void paint(Graphics g){
	}
}
