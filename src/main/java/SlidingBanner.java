/*
 * Animates a banner that slides between the right screen edge and centerX, with an optional
 * overlay frame and a speech bubble whose text goes through Dialog. slideIn and slideOut set
 * targetX and a moving state. slide(dt), called each frame, steps rect[0][0] toward targetX and
 * switches state on arrival. In the bubble state set by showBubble, paint also draws the bubble
 * tiles and the dialog. setEffect picks the overlay frame and may open a message chosen at random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Banner that slides in from the right edge to centerX and back out. state 0 is idle, 2 sliding
 * in, 3 arrived, 4 showing the bubble and message, and 6 sliding out.
 */
public final class SlidingBanner {
    public static final int screenWidth;
    public static final int centerX;
    public int state;
    public String message;
    public TileMap bubble;
    /**
     * Selects the 35-pixel-wide frame of bodyImage; effectIndex does the same in overlayImage,
     * with -1 drawing none.
     */
    public int frameIndex;
    public int effectIndex;
    static Image bodyImage;
    static Image overlayImage;
    /**
     * rect[0] holds the current x and y, and y stays 40. rect[1] holds the right edge and bottom,
     * updated by slide. savedRect keeps the previous rect from before each step.
     */
    public int[][] savedRect;
    public int[][] rect;
    /**
     * Clip limits for drawClippedImage, taken from the screen size.
     */
    public int maxWidth;
    public int maxHeight;
    private int targetX;
    public Random random;

    public SlidingBanner() {
        this.bubble = new TileMap(8, ResourceManager.loadImage(7), 10, 10);
        
        this.state = 0;
        bodyImage = ResourceManager.loadImage(-2147483642);
        overlayImage = ResourceManager.loadImage(-2147483639);
        this.random = new Random(System.currentTimeMillis());
        this.savedRect = new int[2][2];
        this.rect = new int[2][2];
        // Starts just off the right edge at y 40.
        this.rect[0][0] = screenWidth;
        this.rect[0][1] = 40;
        this.rect[1][0] = screenWidth;
        this.rect[1][1] = 40;
        this.targetX = 0;
        this.effectIndex = -1;
        this.maxWidth = DCDuckMain.screenWidth;
        this.maxHeight = DCDuckMain.screenHeight;
    }

    public final void slide(int dt) {
        switch(this.state) {
        case 0:
            return;
        case 2:
        case 6:
            if (this.rect[0][0] != this.targetX) {
                // The cap on dt keeps one slow frame from making a long jump. The step is dt * 100
                // >> 10, so dt 125 moves 12 pixels and dt 50 moves 4.
                if (dt > 125) {
                    dt = 125;
                }

                this.savedRect[0][0] = this.rect[0][0];
                this.savedRect[0][1] = this.rect[0][1];
                this.savedRect[1][0] = this.rect[1][0];
                this.savedRect[1][1] = this.rect[1][1];
                this.rect[1][1] = 40 + bodyImage.getHeight();
                if (this.state == 6) {
                    this.rect[0][0] += dt * 100 >> 10;
                    // Clamping to targetX makes the inequality test above end exactly at the
                    // target.
                    if (this.rect[0][0] > this.targetX) {
                        this.rect[0][0] = this.targetX;
                    }
                } else {
                    this.rect[0][0] -= dt * 100 >> 10;
                    if (this.rect[0][0] < this.targetX) {
                        this.rect[0][0] = this.targetX;
                    }
                }

                this.rect[1][0] = this.rect[0][0] + bodyImage.getWidth();
                return;
            } else {
                // On arrival, a slide-out returns to idle and a slide-in moves to state 3.
                if (this.state == 6) {
                    this.state = 0;
                    return;
                }

                this.state = 3;
                return;
            }
        // Keeps the body on frame 0 while the bubble is shown.
        case 4:
            this.frameIndex = 0;
        default:
        }
    }

    public final void paint(Graphics g) {
        int srcY = 0;
        int overlaySrcY = 0;
        int x = this.rect[0][0];
        int srcX = this.frameIndex * 35;
        int height = bodyImage.getHeight();
        int y = this.rect[0][1] - 5;
        this.drawClippedImage(g, bodyImage, x, y, 35, height, srcX, srcY);
        // The overlay is skipped once the banner's right edge, x + 35, is at or left of 0.
        if (this.effectIndex != -1 && this.rect[0][0] + 35 > 0) {
            srcX = this.effectIndex * 35;
            this.drawClippedImage(g, overlayImage, x, y, 35, height, srcX, overlaySrcY);
        }

        y += 5;
        if (this.state == 4) {
            y -= 40;
            // Centres the 80 by 40 bubble horizontally, directly above the banner, so y ends at
            // rect[0][1] - 40.
            x = this.maxWidth - 80 >> 1;
            this.bubble.drawTiles(g, x, y, 80, 40);
            g.setClip(x, y, 80, 40);
            Dialog.setMode(0);
            Dialog.paint(g);
        }

    }

    private void drawClippedImage(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        boolean visible = true;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int rightEdge = x + width;
        if (rightEdge > this.maxWidth) {
            if (x > this.maxWidth) {
                visible = false;
            }

            width = this.maxWidth - x;
            if (width <= 0) {
                visible = false;
            }
        }

        int bottomEdge = y + height;
        if (bottomEdge > this.maxHeight) {
            if (y > this.maxHeight) {
                visible = false;
            }

            height = this.maxHeight - y;
            if (height <= 0) {
                visible = false;
            }
        }

        if (visible) {
            // Overhang left of 0 is trimmed from the clip; for example, x = -10 with width 35
            // clips 0 to 25.
            if (x < 0) {
                g.setClip(0, y, width + x, height);
            } else {
                g.setClip(x, y, width, height);
            }

            g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

	public final void showMessage(String message) {
		this.message = message;
		short boxWidth = 80;
		short boxHeight = 34;
		// Centred horizontally: on a 176-pixel screen boxX = (176 - 80) >> 1 = 48. The box sits 2
		// pixels above the bubble top.
		int boxX = GameMIDlet.screenWidth - boxWidth >> 1;
		int boxY = this.rect[0][1] - 40 - 2;
		Dialog.open(boxX, boxY, boxWidth, boxHeight, 0, 4, null);
		Dialog.setText(this.message);
	}

    /**
     * Bit 1 of the roll drawn first picks between two message strings. Case 3 draws again to
     * choose overlay 4 or 0. -1 clears the overlay, and any other value leaves it unchanged. A
     * message opens only when withMessage is set.
     */
    public final void setEffect(int effect, boolean withMessage) {
        int roll = this.random.nextInt();
        switch(effect) {
        case -1:
            this.effectIndex = -1;
            return;
        case 0:
            this.effectIndex = 1;
            if (withMessage) {
            	
                if ((roll & 2) == 0) {
                    this.showMessage(ResourceManager.getString(70));
                    return;
                }

                this.showMessage(ResourceManager.getString(71));
            }
            break;
        case 1:
            this.effectIndex = 3;
            if (withMessage) {
            	
                if ((roll & 2) == 0) {
                    this.showMessage(ResourceManager.getString(76));
                    return;
                }

                this.showMessage(ResourceManager.getString(77));
            }
            break;
        case 2:
            this.effectIndex = 2;
            if (withMessage) {
            	
                if ((roll & 2) == 0) {
                    this.showMessage(ResourceManager.getString(81));
                    return;
                }

                this.showMessage(ResourceManager.getString(82));
            }
            break;
        case 3:
            if ((this.random.nextInt() & 1) == 0) {
                this.effectIndex = 4;
                if (withMessage) {
                	
                    if ((roll & 2) == 0) {
                        this.showMessage(ResourceManager.getString(87));
                        return;
                    }

                    this.showMessage(ResourceManager.getString(87));
                }
                
                break;
            } else {
                this.effectIndex = 0;
                if (withMessage) {
                	
                    if ((roll & 2) == 0) {
                        this.showMessage(ResourceManager.getString(83));
                        return;
                    }

                    this.showMessage(ResourceManager.getString(84));
                    
                }
            }
        default:
        	break;
        }

        
    }

    /**
     * slide then moves the banner left until it reaches centerX.
     */
    public final void slideIn() {
        this.targetX = centerX;
        this.state = 2;
    }

    public final void showBubble() {
        this.state = 4;
        this.frameIndex = 0;
    }

    public final void slideOut() {
        this.targetX = screenWidth;
        this.state = 6;
    }

    static {
        // Copied once when the class is initialised, so DCDuckMain's screenWidth and centerX
        // must be set before SlidingBanner is first used.
        screenWidth = DCDuckMain.screenWidth;
        centerX = DCDuckMain.centerX;
    }
}
