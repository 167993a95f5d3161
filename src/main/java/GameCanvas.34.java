import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Updatable, Drawable, ScreenConfig, Drawable2, Controllable, Runnable {
   static int state;
   int index;
   int count;
   private static String[] strings;
   private int decodeIndex = 0;
   private static MIDlet midlet;     
   private int frameDelayMs = 64;     
   private long durationMs = 2048L;   
   private static long elapsedMs = 0L;

   // Draws white text with a one-pixel black outline.
   private static final void DrawEffect(Graphics g, String str, int x, int y) {
      g.setColor(0);
      g.drawString(str, x, y - 1, 20);
      g.drawString(str, x - 1, y, 20);
      g.drawString(str, x + 1, y, 20);
      g.drawString(str, x, y + 1, 20);
      g.setColor(0x00FFFFFF);
      g.drawString(str, x, y, 20);
   }

   /**
    * The constructor's MIDlet must be a GloftICEA, or these casts throw; run() swallows that
    * exception.
    */
   public void startEngine() throws Exception {
      ((GloftICEA) midlet).initGame();
      ((GloftICEA) midlet).startGame();
   }

   private void updateFrame() {}
   
   public GameCanvas(MIDlet midlet) {
      frameDelayMs = 64;
      durationMs = 2048L;
      // elapsedMs is static, so it is reset here for a new instance; the verifyKey checks subtract
      // it and expect its end-of-splash value (2048 with these defaults).
      elapsedMs = 0L;
      GameCanvas.midlet = midlet;
      loadAssets();
      this.setFullScreenMode(true);
      Display.getDisplay(GameCanvas.midlet).setCurrent(this);
   }

   public void run() {
      long startTime;
      // The splash lasts a fixed number of shown frames, not wall time: each frame adds
      // frameDelayMs, so 2048 / 64 gives 32 frames, and the count only advances while the canvas
      // is visible.
      while (elapsedMs < durationMs) {
         if (this.isShown()) {
            startTime = System.currentTimeMillis();
            updateFrame();
            this.repaint();
            this.serviceRepaints();
            int frameTime = (int)(System.currentTimeMillis() - startTime);
            if (frameTime < frameDelayMs) {
               try {
                  Thread.sleep(frameDelayMs - frameTime);
               } catch (Exception e) {}
               elapsedMs += frameDelayMs;
            } else {
               elapsedMs += frameDelayMs;
            }
         }
      }

      this.enableRuntime();
      try {
         this.startEngine();
      } catch (Exception e) {}
   }

      private Image splashImage;     private byte headerTag = 2; 
      private final byte[] buffer = new byte[256];
      private int frameIndex, frameCounter;
      private int hashC;
      private long checksum;
      private static int loadingState = 0;

   public void startThread() {
      Thread thread = new Thread(this);
      thread.start();
   }

   public void paint(Graphics g) {
      if (loadingState < 1) {
         // Decode one string per frame while the splash is shown.
         if (this.decodeIndex < 20) {
            strings[this.decodeIndex] = this.decodeString(strings[this.decodeIndex]);
            this.decodeIndex++;
         }

         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0x00FFFFFF);

         if (this.splashImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }
         return;
      }
   }

      private static long expectedKey7 = -1882042164;
   // Returns true when the hash of the string does not match the expected value.
               public static boolean verifyKey7() {
      return expectedKey7 != hashString(strings[7]) - elapsedMs;
   }

      private static int expectedKey6 = -682206550;
   public static boolean verifyKey6() {
      return expectedKey6 != hashString(strings[6]) - elapsedMs;
   }

   private static int expectedKey10 = 1633915907;
   public static boolean verifyKey10() {
      return expectedKey10 != hashString(strings[10]) - elapsedMs;
   }

}
