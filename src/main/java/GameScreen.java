import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * This is the interface used by all "screens" of the Game system
 *  
 */
public interface GameScreen {
   
	/**
	 * Every screen must implement all six methods; the interface gives no default behaviour.
	 */
	public void onCommand(Command command);
   public void tick();   
   public void paint(Graphics g, boolean t);

   public void start() ;

   public void update(int delta, int elapsed);

   public void keyPressed(int key, int gameAction) ;
   

}
