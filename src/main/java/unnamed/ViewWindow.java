package unnamed;

/**
 * This is the drawing surface that sets the size and header of the puzzle view.
 */
public interface ViewWindow {

	/**
	 * Tells the window to change the header text.
	 * 
	 * @param text new title
	 */
	public void setTitle(String text);
	
	/**
	 * 
	 * @return the width of the drawing canvas in pixels
	 */
	public int getWidth();
	
	/**
	 * 
	 * @return the height of the drawing canvas in pixels
	 */
	public int getHeight();
	
}
