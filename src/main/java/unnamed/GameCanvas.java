/*
 * Runs a MIDP game's canvas: it owns the screen object, the frame loop thread, key and touch
 * input, fades, soft-key drawing, text helpers, resource loading and saved settings and progress.
 * A single instance is built through initialize. startGameThread then calls updateFrame about
 * every 15 ms. updateFrame turns the queued key events into the static keyState bitmask and ticks
 * the current screen, fade and sounds. paint draws the screen and the fade overlay and clears
 * repaintPending, which lets the loop schedule the next frame. Settings and progress live in two
 * record stores, each as record 1 starting with the marker 12.
 */
package unnamed;

import com.ea.wolverine.WolverineApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas
{
  /**
   * Shifting right by one gives the integer half, so an odd width of 241 yields 120.
   */
  public final int halfWidth () { return getWidth() >> 1; }

  public final int halfHeight () { return getHeight() >> 1; }

  /**
   * Replaces the shared instance that getInstance returns; getInstance gives null until this has
   * run.
   */
  public static void initialize (WolverineApp paramParty)
  {
    instance = new GameCanvas(paramParty);
  }

  public static GameCanvas getInstance ()
  {
    return instance;
  }

  public boolean introPending = true;

  public boolean vibrationOn = true;

  /**
   * Order matters here. resetData sets defaults before loadData overwrites them from storage.
   * loadSettings runs before loadResources because the stored languageId feeds the language
   * choice. waitForResources blocks until every loadTable entry sharing bit 0 or bit 24 of its
   * mask is loaded, and only then does finishLoad run on the atlas.
   */
  private GameCanvas (WolverineApp paramParty)
  {
    this.app = paramParty;
    this.running = false;
    this.keyQueue = new int[8];
    this.keyCount = 0;
    this.gcPending = false;
    this.loader = new ResourceLoader();
    this.uiAtlas = new ImageBank();
    this.soundManager = new SoundManager(this.loader);
    this.uiAtlas.loadBank(this.loader, 1065185);
    this.uiAtlas.load(this.loader);
    resetData();
    loadData();
    loadSettings();
    loadResources();
    waitForResources(16777217);
    this.uiAtlas.finishLoad(this.loader);
  }

  public final void pause ()
  {
    clearSoftKeys();
    resetKeyState();
    this.soundManager.pause();
    stopMusic();
    if (this.screen != null) this.screen.onPause();
    this.paused = true;
  }

  public final void resume ()
  {
    this.soundManager.resume();
    this.soundManager.muteDelay = 1000;
    clearSoftKeys();
    resetKeyState();
    this.keyCount = 0;
    this.paused = false;
  }

  public final synchronized void showMenu ()
  {
    if (languageId == -1) {}
    changeScreen(1);
    this.paused = false;
  }

  /**
   * Clears the static running flag, so the game thread leaves its loop and destroys the app. If a
   * screen exists, this polls every 20 ms until it reports loaded, and any exception ends the
   * wait. It then saves settings and progress and forces a collection.
   */
  public final void shutdown ()
  {
    running = false;

    if (this.screen != null) {
      // wait until the current screen reports it has finished loading
      boolean bool = !this.screen.loaded;
      while (bool)
      {
        try
        {
          wait(20L);
          bool = !this.screen.loaded;
        } catch (Exception localException) {
          bool = false;
        }
      }
      this.screen.onShutdown();
    }
    saveSettings();
    saveData();
    setGcPending(true);
  }

  /**
   * Synchronized. A Throwable from the screen is printed rather than thrown, so the fade overlay
   * still draws and repaintPending is still cleared. Without that clear, the game thread would
   * stop producing frames.
   */
  public final synchronized void paint (Graphics g)
  { 
    LocalizedStrings.setGraphics(g);
    if ((this.screen != null) && (this.running)) {
      try { this.screen.paint(g);
      }
      catch (Throwable localThrowable) {
        localThrowable.printStackTrace();
      }
        
    }
    
  if (this.fading) {
    drawFade(g);
    if (isFadeDone()) this.fading = false;
  }

  this.repaintPending = false;
  }

  public final void showNotify ()
  {
    if (this.paused) resume();
  }

  public final void hideNotify ()
  {
    // Leaving the display while the main menu is in state 10 marks the app for exit before
    // pausing.
    if (MenuScreen.currentState == 10) {
             exitRequested = true;
    }
    pause();
  }
   

  /**
   * The loop starts a new frame only when the game is not paused and the previous repaint has been
   * painted. Each frame receives the real milliseconds since the last one, which tick caps at 100.
   * Once running goes false, the thread destroys the app.
   */
  public final void startGameThread() {
    this.running = true;

    this.gameThread = new Thread() {
      long lastTimestamp = System.currentTimeMillis();

      public final synchronized void run()
      {
        while (GameCanvas.running) {
          if ((!GameCanvas.this.paused) && (!GameCanvas.this.repaintPending)) {
            GameCanvas.this.repaintPending = true;
            long l = System.currentTimeMillis();
            updateFrame((int)(l - this.lastTimestamp));
            this.lastTimestamp = l;
            GameCanvas.this.repaint();
          }
          try {
            Thread.sleep(15L);
          } catch (InterruptedException localInterruptedException) {
          }
        }
        if (!GameCanvas.running) 
          GameCanvas.this.app.destroyApp(true);
      }
    };
    this.gameThread.start();
  }

  /**
   * Exceptions from a frame are swallowed, so one bad frame does not stop the loop. A collection
   * requested through setGcPending(false) runs here after the tick.
   */
  public final void updateFrame(int delta)
  {
    try {
      int i = consumeKeys();
      tick(delta);
      clearKeyState(i);
      if (!this.gcPending) 
       return;
      gcAndYield();
      this.gcPending = false;
    }
    catch (Exception localMIDPError) {
    }
  }

  /**
   * keyQueue holds action bits, positive for presses and negative for releases. Releases are
   * applied first, then presses. So a key pressed and released within the same frame is still held
   * during that frame's tick. The returned mask of released bits is then cleared by updateFrame.
   * Every queue slot is zeroed and keyCount reset, whatever was read.
   */
  private synchronized int consumeKeys()
  {
    // released keys (negative entries) clear their bits first
    for (int i = this.keyCount - 1; i >= 0; i--) {
      if (this.keyQueue[i] < 0) 
      {
        keyState &= ~(-this.keyQueue[i]);
        if( (-this.keyQueue[i] == 131072) || (-this.keyQueue[i] == 262144) || (-this.keyQueue[i] == 524288) )
        {
            // Releasing any soft key cancels the pending soft-key action.
            softKeyState = 0;
        }
      }
    }

    // pressed keys set their bits; soft keys also select the soft-key action
    for (int i = this.keyCount - 1; i >= 0; i--) {
      if (this.keyQueue[i] > 0) { 
    	  keyState |= this.keyQueue[i];
        int j;
        // The right-hand code 524288 always yields action 4, while the two soft keys yield
        // whatever setSoftKeyActions last stored.
        if (this.keyQueue[i] == 524288) { 
        	j = 4;
        }
        else if (this.keyQueue[i] == 262144) 
        	j = this.leftSoftAction;
        else {
          if (this.keyQueue[i] != 131072) 
        	  continue;
          j = this.rightSoftAction;
        }
        softKeyState = j;
      }
    }
    // Builds the mask of released action bits to return; pressed entries only matter when the mask
    // equals a single bit.
    int i = 0;
    for (int j = 1; j <= 18; j++) 
    {
      for (int k = 0; k < this.keyCount; k++) {
        if (this.keyQueue[k] < 0) { 
        	i |= (-this.keyQueue[k]); 
        }
        else if ((i == 1 << j) && (this.keyQueue[k] > 0)) {
        	i &= (this.keyQueue[k] ^ 0xFFFFFFFF);
         }
        this.keyQueue[k] = 0;
      }
    }
    this.keyCount = 0;
    return i;
  }

  /**
   * elapsedMillis grows by the uncapped delta, but screen logic and fading see at most 100 ms.
   * During a fade, input is not passed to the screen. The fade moves by fadeStep times fadeRate
   * times delta/8, so with a rate of 4000 and a 40 ms frame the level changes by 20000. It is
   * clamped at 0 or 16777215.
   */
  private final void tick(int paramInt)
  {
    elapsedMillis += paramInt;
    if (paramInt > 100) 
    	paramInt = 100;
    if (this.screen != null) {
      if (this.fading) {
        this.fadeLevel += this.fadeStep * this.fadeRate * (paramInt >> 3);
        if ((this.fadeStep > 0) && (this.fadeLevel >= 16777215))
          this.fadeLevel = 16777215; 
        else if ((this.fadeStep < 0) && (this.fadeLevel <= 0)) {
          this.fadeLevel = 0;
        }
      }
      else {
        this.screen.handleKey(keyState, softKeyState);
      }
      // The screen is read again because the key handler runs first.
      if (this.screen != null) {
        this.screen.update(paramInt);
      }
    }
    if (this.soundManager != null)
      this.soundManager.update(paramInt);
  }

  /**
   * Maps a device key code to a single action bit; 0 means the key is ignored. Codes 48 to 57, 35
   * and 42 are the MIDP number, pound and star keys. The three negative codes map to the soft-key
   * bits. Any other code falls back to the game action, for example UP gives 8192.
   */
  private int keyToAction(int paramInt)
  {
    switch (paramInt)
    {
    case 48:
      return 1; 

    case 51:
      return 8; 
    case 52:
      return 16; 
    case 49:
      return 2; 
    case 50:
      return 4; 
    case 53:
      return 32; 
    case 55:
      return 128; 
    case 56:
      return 256; 
    case 54:
      return 64; 
    case 57:
      return 512; 

    case 35:
      return 1024; 
    case 42:
      return 2048; 
    
    case -6:
      return 262144; 

    case -7:
      return 131072; 

    case -8:
      return 524288; 
    default:
      switch (getGameAction(paramInt))
      {
      case UP:
        return 8192;
      case LEFT:
        return 32768;
      case RIGHT:
        return 65536;
      case DOWN:
        return 16384;
      case FIRE:
        return 4096;
      default:
        return 0;
      }
    }
  }

  /**
   * Touch regions are fixed pixel rectangles mapped to key codes. The bottom-left and bottom-right
   * corners act as the two soft keys, and three more boxes act as keys 1, 3 and pound. The first
   * matching box wins.
   */
  public final void pointerPressed (int x, int y)
  {
    if ((x < 50) && (y > 280)) {
      keyPressed(-6);
      return;
    }
    if ((x < 240) && (x > 190) && (y < 320) && (y > 280)) {
      keyPressed(-7);
      return;
    }
    
    if ((x < 40) && (x > 10) && (y < 200) && (y > 170)) {
			keyPressed(49);
		 return;
		 }
    if ((x < 230) && (x > 200) && (y < 200) && (y > 170)) {
      keyPressed(51);
      return;
    }
    if ((x < 135) && (x > 105) && (y < 315) && (y > 185)) {
    		keyPressed(35);
    		return;
    }
  }

  /**
   * Mirrors pointerPressed so each touch region queues the matching release; both soft-key checks
   * run before the other boxes.
   */
  public final void pointerReleased (int x, int y)
  {
    if ((x > 0) && (x < 50) && (y < 320) && (y > 280)) {
      keyReleased(-6);
    }
    if ((x < 240) && (x > 190) && (y < 320) && (y > 280)) {
      keyReleased(-7);
    }
    
    if ((x < 40) && (x > 10) && (y < 200) && (y > 170)) {
			keyReleased(49);
		 return;
		 }
    if ((x < 230) && (x > 200) && (y < 200) && (y > 170)) {
      keyReleased(51);
      return;
    }
    if ((x < 135) && (x > 105) && (y < 315) && (y > 185)) {
    		keyReleased(35);
    		return;
    }
  }

  /**
   * Input is dropped while the more-games panel is active. Once eight events are queued before the
   * next frame drains them, further events are lost.
   */
  public final synchronized void keyPressed (int paramInt)
  {
	System.out.println(new StringBuffer("key = ").append(paramInt).toString());
    if ((this.moreGames != null) && (this.moreGames.active)) {
      return;
    }
    int i;
    if ((i = keyToAction(paramInt)) != 0) {
      if (this.keyCount < this.keyQueue.length)
      {
    	  this.keyQueue[(this.keyCount++)] = i;
      }
    }
  }

  public final void keyRepeated (int paramInt)
  {
  }

  /**
   * A release is queued as the negated action bit, which consumeKeys uses to tell it from a press.
   */
  public final synchronized void keyReleased (int paramInt)
  {
    int i;
    if ((i = keyToAction(paramInt)) != 0)
      if (this.keyCount < this.keyQueue.length)
    	  this.keyQueue[(this.keyCount++)] = (-i);
  }

  /**
   * XOR with all ones is the complement, so this clears exactly the given bits from the held-key
   * mask.
   */
  public static void clearKeyState (int paramInt)
  {
    keyState &= (paramInt ^ 0xFFFFFFFF);
  }

  public static void resetKeyState()
  {
    keyState = 0;
  }

  /**
   * Drops the pending soft-key action and the 524288 bit, so a soft press is not acted on twice.
   */
  public final void clearSoftKeys ()
  {
    softKeyState = 0;
    clearKeyState(524288);
  }

  /**
   * Draws a progress box centred on the canvas, sized by frame 0 of sprite 179; paramInt is a
   * percentage. The filled area is a right triangle from the bottom-left corner whose legs are
   * twice the percentage of the box. With a 100x20 box at 50%, the legs are 100 and 20 and half
   * the box is filled. At 100%, the hypotenuse passes through the top-right corner, so the clip
   * shows a full box. The caller's clip is restored at the end.
   */
  public final void drawProgressBar (Graphics paramGraphics, int paramInt)
  {
    ImageBank bank = this.uiAtlas;

    int i = paramGraphics.getClipX();
    int j = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    int n = bank.getFrameWidth(179, 0);
    int i1 = bank.getFrameHeight(179, 0);
    int i2 = (getWidth() - n) >> 1;
    int i3 = (getHeight() - i1) >> 1;

    paramGraphics.setClip(i2, i3, n, i1);
    paramGraphics.setColor(30, 30, 30);
    paramGraphics.fillRect(i2, i3, n, i1);

    this.uiAtlas.draw(paramGraphics, 4);

    int i4 = (paramInt * i1) / 100;

    int i5 = (paramInt * n) / 100;

    paramGraphics.fillTriangle(i2, i3 + i1, i2 + (i5 << 1), i3 + i1, i2, i3 + i1 - (i4 << 1));

    bank.drawAt(paramGraphics, 179, 0, i2, i3);

    paramGraphics.setClip(i, j, k, m);
  }

  /**
   * Requests collection, yields and sleeps 30 ms; this blocks the caller.
   */
  public static final void gcAndYield ()
  {
    System.gc();
    Thread.yield();
    try {
      Thread.sleep(30L); } catch (InterruptedException localInterruptedException) {
      }
  }

  /**
   * true collects immediately and clears the pending flag; false defers the collection to the next
   * updateFrame.
   */
  private void setGcPending(boolean paramBoolean) {
    if (paramBoolean) {
      gcAndYield();
      this.gcPending = false;
    }
    else {
      this.gcPending = true;
    }
  }

  public final void changeScreen(int paramInt) { switchScreen(paramInt, -1); }
  
  /**
   * Stops music and clears the old screen before the collection, so its memory can be reclaimed.
   * Id 1 builds the main menu screen and id 2 the game screen, each given paramInt2. Held keys and
   * soft keys are reset so that input from the old screen does not carry over.
   */
  public final void switchScreen(int paramInt1, int paramInt2) {
    if (this.screen != null) {
    	stopMusic();
      screenChanged = true;
    }
    this.screen = null;

    resetFade();
    setGcPending(true);
    switch (paramInt1) {
    case 1:
      this.screen = new MenuScreen(this, paramInt2);
      break;
    case 2:
      this.screen = new GameScreen(this, paramInt2);
    }

    this.screen.init();
    resetKeyState();
    clearSoftKeys();
  }

  public static Image strengthIcon = null;
  public static Image healingIcon = null;

  /**
   * Icons load once on first use; if loading fails they stay null. Only text starting with one of
   * the two fixed prefixes gets an icon, drawn 3 px higher with TOP|LEFT anchoring (20).
   */
  public static void drawStatusIcon(Graphics g, String s, int x, int y)
  {
    try {
      if (strengthIcon == null) {
        strengthIcon = Image.createImage("/strength.png");
      }
      if (healingIcon == null) {
        healingIcon = Image.createImage("/healing.png");
      }
      
    }
    catch (IOException localIOException)
    {
    }

    if (s.startsWith("\u529b\u91cf", 0)) {
      g.drawImage(strengthIcon, x, y - 3, 20);
    } 
    else {
      if (!s.startsWith("\u6cbb\u7597", 0)) {
    	 return;
      }
      g.drawImage(healingIcon, x, y - 3, 20);
    }
  }

  /**
   * With the system font, the raw string is drawn in white, 7 px up, anchored TOP|LEFT. Otherwise
   * the localized text loaded into the shared currentText is drawn with the bitmap font.
   */
  public final void drawMenuText(Graphics g, int strId, int x, int y, int anchor) {
    if (strId >= 0) {
      selectFont(0);
      LocalizedStrings.getString(strId, currentText);

      g.setFont(font);

      if (WolverineApp.useSystemFont) {
        g.setColor(16777215);
    	int before = g.getColor();
        g.setColor(16777215);

        g.drawString(WolverineApp.texts[strId], x, y - 7, 20);
        g.setColor(before);
      } 
      else {
        drawText(currentText, x, y, anchor);
      }
    }
  }

  private void drawText(MenuItem paramDisplayText, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramDisplayText != null) {
      selectFont(0);

      // Bit 2 is the MIDP VCENTER anchor; the text is moved up by half the baseline so it sits
      // centred on y.
      if ((paramInt3 & 0x2) != 0) {
        paramInt2 -= (LocalizedStrings.getBaselinePosition() >> 1);
      }

      LocalizedStrings.drawString(paramDisplayText, paramInt1, paramInt2, paramInt3);
    }
  }

  /**
   * style picks one of three colours. When highlightEnabled is set, it overrides them: string 26
   * turns red and every other string white. Anchor 3 and anchor 33 centre the text horizontally at
   * 7 and 14 px above y. All other anchors draw TOP|LEFT at 7 px above y. The previous colour is
   * restored afterwards.
   */
  public final void drawListItem(Graphics g, int style, int strId, int x, int y, int anchor)
  {
    if (strId >= 0) {
      LocalizedStrings.getString(strId, currentText);

      g.setFont(font);

      if (WolverineApp.useSystemFont) {
        int saved = g.getColor();
        g.setColor(16777215);
        switch (style) {
        case 0:
          g.setColor(16777215);
          break;
        case 1:
          g.setColor(16025600);
          break;
        case 2:
          g.setColor(7551232);
        }

        if (WolverineApp.highlightEnabled) {
          g.setColor(strId == 26 ? 16711680 : 16777215);
        }

        if (anchor == 3)
          g.drawString(WolverineApp.texts[strId], x, y - 7, 17);
        else if ((anchor == 6) || (anchor != 33))
          g.drawString(WolverineApp.texts[strId], x, y - 7, 20);
        else {
          g.drawString(WolverineApp.texts[strId], x, y - 14, 17);
        }

        g.setColor(saved);
      } 
      else {
    	drawTextObject(g, currentText, x, y);
      }
    }
  }

  public static void drawTextObject(Graphics g, MenuItem t, int x, int y)
  {
    g.setFont(font);
    String s = t.toString();
    if (s != null) {
      g.drawString(s, x, y, 20);
    }
  }

  /**
   * Replaces the shared currentText, so a later drawMenuText or drawListItem overwrites it again.
   */
  public final void drawFormattedText(Graphics g, String s, int x, int y, int anchor)
  {
    currentText = new MenuItem(s);
    drawText(currentText, x, y, anchor);
  }

  public final void drawTextAt(Graphics paramGraphics, int paramInt1, String paramString, int paramInt2, int paramInt3, int paramInt4)
  {
    selectFont(paramInt1);
    drawFormattedText(paramGraphics, paramString, paramInt2, paramInt3, paramInt4);
  }
  
  /**
   * Allocates the shared 2600-byte buffer that readResource needs, then frees it at the end. If no
   * language can be chosen, texts and fonts load for language 0 but languageId stays -1, so the
   * choice remains open when settings are saved. The bitmap font comes from a path prefix chosen
   * per language; if the image fails to load, fontImage stays as it was.
   */
  private void loadResources () {
	  byte lang ;
    buffer = new byte[2600];    
    languageCount = LocalizedStrings.loadTextHeader(readResource("/hdr"));
    
    GameCanvas target;
    byte value;
    if ((lang = (byte)LocalizedStrings.chooseLanguage(this.languageId)) >= 0)
    {
      target = this;
      value = lang;
    } else {
      lang = 0;
      target = this;
      value = -1;
    }
    target.languageId = value;
    loadTextChunks(lang);

    String s1 = new StringBuffer("/").append(LocalizedStrings.getFontDifferentiator(lang)).toString();
    byte[] rff = readResource(new StringBuffer(String.valueOf(s1)).append("font_m_1.rff").toString());
    try {
        fontImage = Image.createImage(new StringBuffer(String.valueOf(s1)).append("font_m_1.png").toString());
  	  }
  	catch (IOException e){
  	System.out.println(new StringBuffer("ERR ").append(e).toString());
  	  }
	
  	
    fontHandle = LocalizedStrings.createImageFont(fontImage, rff);
    LocalizedStrings.setFont(this.fontHandle);
    LocalizedStrings.setCharSpacing(1);
    LocalizedStrings.setLeadingSpacing(2);
    LocalizedStrings.setFont(this.fontHandle);

    buffer = null;
    gcAndYield();
  }

  /**
   * Only index 0 is handled; any other index leaves the current font unchanged.
   */
  public final void selectFont (int paramInt)
  {
   switch (paramInt)
    {
    case 0:
      LocalizedStrings.setFont(fontHandle);
    }
  }

  /**
   * Sets the language first, because each chunk load reads that language's strings; chunk 1 loads
   * last.
   */
  private static void loadTextChunks (int paramInt)
  {
    LocalizedStrings.setCurrentLanguage(paramInt);

    LocalizedStrings.loadStringsChunk(2);
    LocalizedStrings.loadStringsChunk(3);
    LocalizedStrings.loadStringsChunk(4);
    LocalizedStrings.loadStringsChunk(5);
    LocalizedStrings.loadStringsChunk(6);
    LocalizedStrings.loadStringsChunk(7);
    LocalizedStrings.loadStringsChunk(8);
    LocalizedStrings.loadStringsChunk(9);
    LocalizedStrings.loadStringsChunk(10);
    LocalizedStrings.loadStringsChunk(11);
    LocalizedStrings.loadStringsChunk(1);

  }

  // reads a resource into the shared 2600-byte buffer and returns a trimmed copy
  private static byte[] readResource(String paramString)
  {
    byte[] arrayOfByte = null;
    InputStream localInputStream = null;
    try {
      if ((localInputStream = GameCanvas.class.getResourceAsStream(paramString)) != null) {
        int i = localInputStream.read(buffer);
        int j = 0; 
        int n = 2600;
        while (i > 0) {
          j += i;
          n -= i;
          i = localInputStream.read(buffer, j, n);
        }

        arrayOfByte = new byte[j];
        System.arraycopy(buffer, 0, arrayOfByte, 0, j);
        localInputStream.close();
      }
    } catch (IOException localIOException) {
    }
    return arrayOfByte;
  }

  // formats milliseconds as m:ss
  public static MenuItem formatTime(long millis)
  {
    int seconds = Math.max(0, (int) (millis / 1000L));
    int minutes = seconds / 60;
    int rest = seconds % 60;
    return new MenuItem(new StringBuffer(String.valueOf(minutes)).append(":").append(rest < 10 ? "0" : "").append(rest).toString());
  }

  /**
   * Estimates width at 15 px per character, so a 6-character string counts as 90 px.
   */
  public static int textWidth(int i) {
    return WolverineApp.texts[i].length() * 15;
  }

  public static String getString(int id) {
    return WolverineApp.texts[id];
  }

  /**
   * A new text object holding text id, which the caller may append to.
   */
  public static MenuItem buildText(int id) {
    return new MenuItem(WolverineApp.texts[id]);
  }

  /**
   * Ids of 0 or below give zero lines, and lines keeps its previous contents. Otherwise the static
   * lines array is replaced, and lineCount matches it.
   */
  public final int wrapItemText(int strId, int maxWidth) {
    this.lineCount = 0;
    if (strId <= 0) {
      return 0;
    }
    lines = TextWrapper.wrap(WolverineApp.texts[strId], font, maxWidth);
    this.lineCount = lines.length;
    return this.lineCount;
  }

  public final int wrapText(String paramString, int paramInt) {
    this.lines = TextWrapper.wrap(paramString, font, paramInt);
    this.lineCount = this.lines.length;
    return this.lineCount;
  }

  public final void drawWrappedText (Graphics g, int x, int y, int anchor) {
    g.setFont(font);

    for (int i = 0; i < this.lineCount; i++) {
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(16777215);

      if (anchor == 3)
        g.drawString(this.lines[i], x, y + i * 20 - 15, 17);
      else
        g.drawString(this.lines[i], x, y + i * 20, 0);
    }
  }

  /**
   * Draws at most lineCount lines starting from startLine, never past the wrapped total. The first
   * drawn line sits at y, or 30 px higher when centred.
   */
  public final void drawWrappedPage (Graphics g, int x, int y, int anchor, int startLine, int lineCount) {
    g.setFont(font);

    for (int i = startLine; i < Math.min(startLine + lineCount, this.lineCount); i++) {
      g.setClip(0, 0, getWidth(), getHeight());
      
      g.setColor(16777215);
      if (anchor == 3)
        g.drawString(this.lines[i], x, y + (i - startLine) * 20 - 30, 17);
      else
        g.drawString(this.lines[i], x, y + (i - startLine) * 20, 0);
    }
  }

  /**
   * The right action comes first. consumeKeys reads these fields when a soft key is pressed, and
   * drawSoftKeys reads them to choose icons.
   */
  public final void setSoftKeyActions (int rightAction, int leftAction) {
    if (leftAction != this.leftSoftAction) {
      this.leftSoftAction = leftAction;
    }
    if (rightAction != this.rightSoftAction) {
      this.rightSoftAction = rightAction;
    }
  }

  private int leftSoftAction;

  private int rightSoftAction;

  // icon frame for a soft-key action, -1 for none
  private static int mapSoftKey (int key) {
    switch (key) {
    case 0:
      return -1;
    case 1:
      return 4;
    case 2:
      return 2;
    case 4:
      return 3;
    case 8:
      return 0;
    case 16:
      return 0;
    case 64:
      return 1;
    case 128:
      return 0;
    case 256:
      return 1;
    case 512:
      return 0;
    case 1024:
      return 3;
    case 4096:
      return 5;
    default:
      return -1;
    }
  }

  /**
   * The 15 px strip along the bottom is filled after uiAtlas.draw(g, 0) and before the buttons.
   */
  public final void drawSoftKeyBar (Graphics g, boolean withBackground) {
    if (withBackground) {
      this.uiAtlas.draw(g, 0);
      g.fillRect(0, getHeight() - 15, getWidth(), 15);
    }
    drawSoftKeys(g);
  }

  /**
   * Dims the play field under an in-game menu or dialog: every second row is drawn black.
   */
  public final void drawFrameBackground(Graphics g) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    for (int y = getHeight() - 1; y >= 0; y -= 2) {
      g.drawLine(0, y, getWidth(), y);
    }
  }

  /**
   * The left button sits half a button width plus 2 px from the left edge, mirrored for the right
   * button, both at the canvas height. Each button is a background sprite (183 left, 182 right)
   * with an icon frame of sprite 181 on top.
   */
  public final void drawSoftKeys (Graphics g) {
    int cancelIcon = mapSoftKey(rightSoftAction);
    int actionIcon = mapSoftKey(leftSoftAction);

    int w = getWidth();
    int h = getHeight();
    int keyW = getSoftKeyWidth();
    int actionX = (keyW >> 1) + 2;
    int cancelX = w - actionX;
    int actionY = h;
    int cancelY = h;

    ImageBank atlas = this.uiAtlas;
    if (actionIcon != -1) {
      atlas.drawAt(g, 183, 0, actionX, actionY);
      atlas.drawAt(g, 181, actionIcon, actionX, cancelY);
    }
    if (cancelIcon != -1) {
      atlas.drawAt(g, 182, 0, cancelX, actionY);
      atlas.drawAt(g, 181, cancelIcon, cancelX, cancelY);
    }
  }

  private int getSoftKeyWidth() {
    return this.uiAtlas.getFrameWidth(182, 0);
  }

  // loadTable holds pairs of (resource id, group mask)
  private void waitForResources(int paramInt)
  {
    int i = 0;
    ResourceLoader localResourceLoader = this.loader;
    ImageBank bank = this.uiAtlas;
    while (i < loadTableLength) {
      if ((loadTable[((i << 1) + 1)] & paramInt) != 0) {
        while (!bank.load(localResourceLoader, loadTable[(i << 1)]))
        {
          gcAndYield();
          try {
            Thread.sleep(100L);
          }
          catch (Exception localException)
          {
          }
        }
      }
      i++;
    }
  }

  /**
   * Unloads entries in group paramInt1 unless they also belong to paramInt2. With paramInt1 = 4
   * and paramInt2 = 2, an entry with mask 4 is unloaded and one with mask 6 is kept.
   */
  public final void unloadResources(int paramInt1, int paramInt2)
  {
    int i = 0;
    ImageBank bank = this.uiAtlas;

    while (i < loadTableLength) {
      if (((loadTable[((i << 1) + 1)] & paramInt2) == 0) && ((loadTable[((i << 1) + 1)] & paramInt1) != 0))
      {
        bank.unload(loadTable[(i << 1)]);
      }
      i++;
    }

    gcAndYield();
    try {
      Thread.sleep(200L); } catch (Exception localException) {
      }
  }

  private WolverineApp app = null;

  /**
   * Static, so the game thread, shutdown and stopRunning all share one flag.
   */
  public static boolean running = false;

  private BaseScreen screen = null;

  public boolean paused = false;

  public ResourceLoader loader = null;

  public ImageBank uiAtlas = null;

  private boolean gcPending = false;

  private static GameCanvas instance = null;

  public static boolean exitRequested = false;

  private Thread gameThread = null;

  private boolean repaintPending = false;

  public static long elapsedMillis = 0L;

  /**
   * Bitmask of actions currently held, in keyToAction's bit values; static and shared by every
   * screen.
   */
  private static int keyState = 0;

  private static int softKeyState = 0;

  private int[] keyQueue;

  public int keyCount = 0;

  public static boolean screenChanged = false;
 
  public static void stopRunning()
  {
    running = false;
  }

  /**
   * The level starts at the top of the range and counts down to 0 as tick advances; isFadingOut
   * reports this direction.
   */
  public final void fadeOut()
  {
    this.fadeLevel = 16777215;
    this.fadeStep = -1;
    this.fading = true;
  }

  public final void fadeIn()
  {
    this.fadeLevel = 0;
    this.fadeStep = 1;
    this.fading = true;
  }

  /**
   * Sets the same starting values as fadeOut but leaves fading off, so no overlay is drawn
   * after a screen change.
   */
  private void resetFade()
  {
    this.fadeLevel = 16777215;
    this.fadeStep = -1;
    this.fading = false;
  }

  /**
   * True once the level has reached the end of the range in the direction of fadeStep; paint then
   * switches fading off.
   */
  public final boolean isFadeDone()
  {
    if (((this.fadeStep > 0) && (this.fadeLevel >= 16777215)) || ((this.fadeStep < 0) && (this.fadeLevel <= 0)))
    {
      return true;
    }
    return false;
  }

  public final boolean isFadingOut() {
    if ((this.fading) && (this.fadeStep == -1)) {
      return true;
    }
    return false;
  }

  public final void setFadeRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    this.fade.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * fade.progress only follows fadeLevel while fadeStage is 0.
   */
  private void drawFade(Graphics g) {
    if (this.fadeStage == 0) {
      this.fade.progress = this.fadeLevel;
    }
    this.fade.paint(g);
  }

  public final void drawFadeWithLevel(Graphics g, int x, int y, int w, int h, int level) {
    this.fade.setBounds(x, y, w, h);
    this.fade.progress = level;
    this.fade.paint(g);
  }

  private int fadeLevel;

  private int fadeStage;

  private int fadeStep;

  public int fadeRate;

  private ProgressBar fade = new ProgressBar();

  public boolean fading;

  public MoreGamesPanel moreGames;

  /**
   * readResource needs the shared buffer, so it exists only during the load. All five page fonts
   * use the one bitmap font handle.
   */
  public final void initMoreGames()
  {
   this.moreGames = new MoreGamesPanel(getWidth(), getHeight())
    {
    };
    buffer = new byte[2600];
    this.moreGames.load(readResource("/moregames"));
    buffer = null;
 
    Object[] fonts = new Object[5];
    fonts[0] = this.fontHandle;
    fonts[2] = this.fontHandle;
    fonts[3] = this.fontHandle;
    fonts[4] = this.fontHandle;
    fonts[1] = this.fontHandle;
    this.moreGames.setPages(fonts);
  }

  private int itemIndex;

  public int visibleRows;

  private int scrollX;

  public int scrollTotal;

  public int scrollOffset;

  private int listX;

  private int listY;

  /**
   * The list is the canvas width minus 26 px; its height comes from the layout that setupLayout
   * computes.
   */
  public final void openTextPage(int paramInt1, int paramInt2)
  {
    this.itemIndex = paramInt2;
    initScrollbars();
    int i = getWidth() - 26;
    MenuScreen.setPanelBounds(this.itemIndex, 59, 13, 31, 13);
    initList(i, MenuScreen.contentHeight, paramInt1); }

  public final void openHelpMenu(int paramInt1, int paramInt2) { this.itemIndex = paramInt2;
    initScrollbars();
    int i = getWidth() - 26;
    MenuScreen.setPanelBounds(this.itemIndex, 30, 13, 45, 13);
    initList(i, MenuScreen.contentHeight, paramInt1); }

  public final void drawTextPage(Graphics g)
  {
    drawListItem(g, 0, this.itemIndex, 30, 59, 6);
    selectFont(0);
    drawList(g, 13, MenuScreen.contentTop); }

  public final void drawHelpMenu(Graphics g) {
    MenuScreen.drawInfoPanel(g, this.itemIndex, 30, 13, 45, 13, true);
    selectFont(0);
    drawList(g, 13, MenuScreen.contentTop);
  }

  public final void scrollList(int paramInt1, int paramInt2) {
    scrollByKeys(paramInt1);
  }

  public final void scrollToItem(int paramInt) {
    updateScrollbars(paramInt);
  }

  public ArrowButton upArrow = null;

  public ArrowButton downArrow = null;

  public byte languageId = -1;

  public boolean atLastLevel = false;

  public boolean vibrateEnabled;

  public byte levelIndex;

  public static int coins;

  public static int potionCount;

  public static int gemCount;

  public static int totalScore;

  public static int bestScore;

  public final void initScrollbars()
  {
    this.downArrow = new ArrowButton(this.uiAtlas);
    this.upArrow = new ArrowButton(this.uiAtlas);
    this.upArrow.play(170, true, false);
    this.downArrow.play(168, true, false);
    this.scrollOffset = 0;
  }

  /**
   * Text wraps 12 px narrower than the list, leaving room for the scrollbar. Rows are 20 px after
   * a 12 px margin, so a 112 px list shows 5 rows. scrollTotal is the wrapped line count.
   */
  public final void initList(int paramInt1, int paramInt2, int paramInt3) {
    this.listX = paramInt1;
    this.listY = paramInt2;
    this.scrollX = (paramInt1 - 12);
    wrapItemText(paramInt3, this.scrollX);

    this.visibleRows = ((paramInt2 - 12) / 20);
    this.scrollTotal = this.lineCount;
  }

  /**
   * The scrollbar only appears when lines overflow. The thumb's offset and length are proportional
   * to scrollOffset and visibleRows over scrollTotal. With a 100 px track, 10 lines, 4 visible and
   * offset 3, the thumb starts 30 px down and is 40 px long. It is clamped to the track.
   */
  public final void drawList(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (this.visibleRows < this.scrollTotal) {
      ImageBank bank = this.uiAtlas;

      int i = paramInt2 + this.listY - 4;
      int j = paramInt2;
      int k = bank.getFrameHeight(170, 0);
      int m = bank.getFrameWidth(170, 0);
      int n = paramInt1 + this.listX;
      int i1 = j + k;
      int i2 = i - k;
      int i3 = i2 - i1;
      int i4 = i1 + i3 * this.scrollOffset / this.scrollTotal;
      int i5 = this.visibleRows * i3 / this.scrollTotal;

      if (i5 > i3) i5 = i3;

      bank.draw(paramGraphics, 6);
      paramGraphics.fillRect(n, i4, m, i5);
      paramGraphics.drawRect(n, i1, m - 1, i3 - 1);

      this.upArrow.draw(paramGraphics, n, i1);
      this.downArrow.draw(paramGraphics, n, i2 + 1);
    }
    drawWrappedPage(paramGraphics, paramInt1, paramInt2 + 6, 20, this.scrollOffset, this.visibleRows);
  }

  public final void scrollByKeys(int paramInt)
  {
    ArrowButton paramSequencer1;
    int k;
    // 0x2004 is the UP bit plus action 4, and 0x4100 the DOWN bit plus action 256. Each match
    // clears its bits, so one press moves the list by a single line. Up stops at 0 and down at
    // scrollTotal minus visibleRows. The arrow then plays its pressed frame, 171 or 169.
    if ((paramInt & 0x2004) != 0) {
		clearKeyState(8196);
    	if (this.scrollOffset <= 0) {
        return;
      }
      this.scrollOffset -= 1;
      paramSequencer1 = this.upArrow;
      k = 171;
    } else if ((paramInt & 0x4100) != 0) {
		clearKeyState(16640);
      if (this.scrollOffset >= this.scrollTotal - this.visibleRows) {
        return;
      }
      this.scrollOffset += 1;
      paramSequencer1 = this.downArrow;
      k = 169;
    }
    else
    {
      return;
    }
    paramSequencer1.play(k, true, false);
  }

  /**
   * Any arrow animation that has not finished restarts from its idle frame; both arrows then
   * advance by paramInt.
   */
  public final void updateScrollbars(int paramInt)
  {
    if (!this.upArrow.playing) this.upArrow.play(170, true, true);
    if (!this.downArrow.playing) this.downArrow.play(168, true, true);
    this.upArrow.update(paramInt);
    this.downArrow.update(paramInt);
  }

  /**
   * Sets the list window up for a menu of count rows without wrapping any text: rows are 20 px
   * after a 12 px margin, as in initList. The scroll position is kept, only pulled back when the
   * menu got shorter. The arrows are made on first use.
   */
  public final void setupScroll(int w, int h, int count)
  {
    if (this.upArrow == null) initScrollbars();
    this.listX = w;
    this.listY = h;
    this.visibleRows = ((h - 12) / 20);
    this.scrollTotal = count;
    if (this.scrollOffset > count - this.visibleRows) this.scrollOffset = Math.max(0, count - this.visibleRows);
  }

  /**
   * The scrollbar part of drawList, without the wrapped text: thumb and arrows, only when the rows
   * overflow the window.
   */
  public final void drawScrollBar(Graphics g, int x, int y)
  {
    if (this.visibleRows < this.scrollTotal) {
      ImageBank bank = this.uiAtlas;
      int k = bank.getFrameHeight(170, 0);
      int m = bank.getFrameWidth(170, 0);
      int n = x + this.listX;
      int top = y + k;
      int bottom = y + this.listY - 4 - k;
      int track = bottom - top;
      int thumbH = this.visibleRows * track / this.scrollTotal;
      if (thumbH > track) thumbH = track;
      bank.draw(g, 6);
      g.fillRect(n, top + track * this.scrollOffset / this.scrollTotal, m, thumbH);
      g.drawRect(n, top, m - 1, track - 1);
      this.upArrow.draw(g, n, top);
      this.downArrow.draw(g, n, bottom + 1);
    }
  }

  /**
   * Moves the window the least needed to show row index.
   */
  public final void scrollTo(int index)
  {
    if (index < this.scrollOffset) this.scrollOffset = index;
    else if (index >= this.scrollOffset + this.visibleRows) this.scrollOffset = index - this.visibleRows + 1;
  }

  public final void setSelectedIndex(int paramInt)
  {
    // Only the upper bound is enforced; indexes at or beyond the level count become the last
    // level.
    this.selectedIndex = (paramInt >= GameScreen.levelCount() ? GameScreen.levelCount() - 1 : paramInt);
  }

  public final void setLevelIndex(int paramInt) {
    this.levelIndex = (byte)paramInt;
  }

  private void resetSettings() {
    this.vibrateEnabled = true;
    this.soundManager.enabled = true;
    this.languageId = -1;
  }

  public final void resetData() {
    this.levelIndex = 0;
    setSelectedIndex(0);

    coins = 0;

    totalScore = 0;
    bestScore = 0;
    experience = 0;
    pendingRank = 0;
    statPoints = 0;
    baseFirstStat = 0;
    baseSecondStat = 0;
    totalPoints = 0;
    totalPickups = 0;
  }

  /**
   * A missing store resets defaults without writing them. A marker other than 12 resets and
   * rewrites the record. Any other failure leaves the fields unchanged. The closes run even if the
   * streams are null, and their exceptions are ignored.
   */
  private void loadSettings()
  {
    RecordStore localRecordStore = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    DataInputStream localDataInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("Wol_sett", false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);
      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);
      if (localDataInputStream.readInt() == 12) {
        this.vibrateEnabled = localDataInputStream.readBoolean();
        this.soundManager.enabled = localDataInputStream.readBoolean();
        this.languageId = localDataInputStream.readByte();
      } else {
        resetSettings();
        saveSettings();
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      resetSettings();
    } 
    catch (Exception localException) {
    }
    try { localDataInputStream.close(); } catch (Exception localException1) {
    }
    try { localByteArrayInputStream.close(); } catch (Exception localException2) {
    }
    if (localRecordStore != null)
      try { localRecordStore.closeRecordStore();
      } catch (Exception localException3) {
      }
  }

  /**
   * Returns true only if every step succeeded. The first save adds the record, which becomes id 1
   * in a new store; later saves overwrite record 1. The field order must match loadSettings.
   */
  public final boolean saveSettings()
  {
    boolean bool = false;

    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    RecordStore r = null;
    try {
      localDataOutputStream.writeInt(12);
      localDataOutputStream.writeBoolean(this.vibrateEnabled);
      localDataOutputStream.writeBoolean(this.soundManager.enabled);

      localDataOutputStream.writeByte(this.languageId);

      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      r = RecordStore.openRecordStore("Wol_sett", true);

      if (r.getNumRecords() == 0)
        r.addRecord(arrayOfByte, 0, arrayOfByte.length);
      else {
        r.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
    }
    catch (Exception localException1) {
      bool = true;
    }
    try { localDataOutputStream.close(); } catch (Exception localException2) {
      bool = true;
    }
    try { localByteArrayOutputStream.close(); } catch (Exception localException3) {
      bool = true;
    }
    if (r != null)
      try { r.closeRecordStore(); } catch (Exception localException4) {
        bool = true;
      }
    return bool ? false : true;
  }

  /**
   * Same recovery rules as loadSettings. The four counts are stored as single bytes, so they keep
   * their value across a save only within -128 to 127.
   */
  public void loadData()
  {
    RecordStore localRecordStore = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    DataInputStream localDataInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("Wol_data", false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);
      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);
      if (localDataInputStream.readInt() == 12) {
        this.levelIndex = localDataInputStream.readByte();
        coins = localDataInputStream.readByte();
        gemCount = localDataInputStream.readByte();
        potionCount = localDataInputStream.readByte();
        totalScore = localDataInputStream.readInt();
        bestScore = localDataInputStream.readInt();
        experience = localDataInputStream.readInt();
        statPoints = localDataInputStream.readInt();
        baseFirstStat = localDataInputStream.readInt();
        baseSecondStat = localDataInputStream.readInt();
        totalPoints = localDataInputStream.readInt();
        totalPickups = localDataInputStream.readInt();
      } else {
        resetData();
        saveData();
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      resetData();
    } 
    catch (Exception localException) {
    }
    try { localDataInputStream.close(); } catch (Exception localException1) {
    }
    try { localByteArrayInputStream.close(); } catch (Exception localException2) {
    }
    if (localRecordStore != null)
      try { localRecordStore.closeRecordStore();
      } catch (Exception localException3) {
      }
  }

  /**
   * The field order here must match loadData exactly; the return follows the same rule as
   * saveSettings.
   */
  public final boolean saveData()
  {
    boolean bool = false;

    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    RecordStore r = null;
    try
    {
      localDataOutputStream.writeInt(12);
      localDataOutputStream.writeByte(this.levelIndex);
      localDataOutputStream.writeByte(coins);
      localDataOutputStream.writeByte(gemCount);

      localDataOutputStream.writeByte(potionCount);
      localDataOutputStream.writeInt(totalScore);
      localDataOutputStream.writeInt(bestScore);
      localDataOutputStream.writeInt(experience);
      localDataOutputStream.writeInt(statPoints);
      localDataOutputStream.writeInt(baseFirstStat);
      localDataOutputStream.writeInt(baseSecondStat);
      localDataOutputStream.writeInt(totalPoints);
      localDataOutputStream.writeInt(totalPickups);
      
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      r = RecordStore.openRecordStore("Wol_data", true);

      if (r.getNumRecords() == 0)
        r.addRecord(arrayOfByte, 0, arrayOfByte.length);
      else {
        r.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
    }
    catch (Exception localException1) {
      bool = true;
    }
    try { localDataOutputStream.close(); } catch (Exception localException2) {
      bool = true;
    }
    try { localByteArrayOutputStream.close(); } catch (Exception localException3) {
      bool = true;
    }
    if (r != null)
      try { r.closeRecordStore(); } catch (Exception localException4) {
        bool = true;
      }
    return bool ? false : true;
  }

  public final void updateLastLevelFlag()
  {
    this.atLastLevel = (this.selectedIndex == GameScreen.levelCount() - 1);
  }

  /**
   * Stored scores are six times the shown value, so 600 reads as 100.
   */
  public static int getTotalScore()
  {
    return totalScore / 6;
  }

  public static int getBestScore()
  {
    return bestScore / 6;
  }

  public static int getCoins()
  {
    return coins;
  }

  /**
   * Experience from cleared campaign levels; each 5 is a rank, up to rank 3 at 15. Saved with the
   * progress, as are the stat and total fields below.
   */
  public static int experience;

  /**
   * The rank the last award reached (2 and 3 show a rank-up notice), or 0 if it reached none.
   */
  public static int pendingRank;

  public static int statPoints;

  /**
   * The committed values of the two stats, strength and healing, 0 to 75 each.
   */
  public static int baseFirstStat;

  public static int baseSecondStat;

  public static int totalPoints;

  public static int totalPickups;

  public static int getStatPoints()
  {
    return statPoints;
  }

  /**
   * A cleared campaign level adds its points, which the results and experience screens show as
   * the bonus, to experience and to the stat points still to allocate.
   */
  public static void awardExperience()
  {
    int rank = getRank();
    experience += GameScreen.points;
    statPoints += GameScreen.points;
    pendingRank = getRank() > rank ? getRank() : 0;
  }

  public static int getRank()
  {
    return Math.min(3, experience / 5);
  }

  /**
   * The healing stat in steps of 15 (0 to 5); it raises the player's regeneration.
   */
  public static int getHealingLevel()
  {
    return baseSecondStat / 15;
  }

  /**
   * The strength stat in steps of 15 (0 to 5); it raises the value each of the player's hits carries.
   */
  public static int getStrengthLevel()
  {
    return baseFirstStat / 15;
  }

  /**
   * Scratch space for readResource, allocated only around a load and nulled afterwards.
   */
  private static byte[] buffer;

  public int lineCount = 0;

  public static String[] lines;

  private Image fontImage;
  
  private Object fontHandle;

  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Pairs of (resource id, group mask), read by waitForResources and unloadResources.
   */
  public static final int[] loadTable;

  public static final byte loadTableLength;

  public int languageCount;

  public static MenuItem currentText = new MenuItem();

  public boolean skipFrame = false;

  public int selectedIndex;

  public int cursor;

  /**
   * 1 while playing the campaign (continue or new game), 0 for a level picked in level select.
   */
  public int focus;

  /**
   * When set, panels keep a 16 px strip free at the top of the screen.
   */
  public boolean notifyShown = false;

  /** MainMenuScreen's first-load flag: its loading screen draws the progress box while set. */
  public boolean loading = true;

  /** Set when saved progress must be read again before MainMenuScreen uses it. */
  public static boolean needsRefresh;

  public SoundManager soundManager;

  private int currentTrack = -1;

  /**
   * Bit j+1 of the mask selects sound j, so a mask of 6 loads sounds 0 and 1.
   */
  public final void loadSounds(int paramInt)
  {
    int i = SoundIds.ids.length;
    for (int j = 0; j < i; j++) {
      if ((paramInt & 1 << j + 1) != 0) {
        System.out.println(new StringBuffer("loadAllSounds ").append(j).toString());
        this.soundManager.load(j, 1);
      }
    }
  }

  public final void stopAllSounds() {
    this.soundManager.stopAll();
  }

  /**
   * Does nothing while sound is disabled. A new id is only accepted if it is loaded. A track that
   * is already playing is never restarted.
   */
  public final void playSound(int paramInt1, int paramInt2)
  {
    if (this.soundManager.enabled) {
      if (paramInt1 != this.currentTrack) {
        if (!this.soundManager.isLoaded(paramInt1))
          return;
        this.currentTrack = paramInt1;
        if (this.soundManager.isPlaying(this.currentTrack)) {
          return;
        }
      } else if (this.soundManager.isPlaying(this.currentTrack)) {
        return;
      }
      this.soundManager.play(this.currentTrack, paramInt2);
    }
  }

  /**
   * Forgetting the track lets the next playSound with the same id start it again.
   */
  public final void stopMusic() {
    this.currentTrack = -1;
    this.soundManager.stopCurrent();
  }

  /**
   * Vibrates for ms milliseconds when the vibration option is on.
   */
  public final void vibrate(int ms) {
    if (this.vibrateEnabled) {
      Display.getDisplay(this.app).vibrate(ms);
    }
  }

  static
  {
    loadTable = new int[] { 59, 150994946, 44, 2, 6, 2, 20, 2, 48, 2, 13, 2, 54, 2, 49, 4, 41, 4, 24, 4, 53, 4, 28, 4, 43, 4, 25, 4, 11, 4, 22, 8388608, 55, 67108864, 52, 33554432, 10, 256, 42, 64, 46, 128, 4, 2097152, 27, 2097152, 56, 1, 45, 4096, 2, 16384, 16, 131072, 50, 524288, 9, 65536, 33, 32768, 30, 8192, 35, 4194304, 26, 4194304, 31, 262144, 23, 262272, 15, 8, 36, 8, 5, 8, 14, 16, 51, 64, 12, 64, 21, 64, 1, 64, 8, 64, 34, 64, 37, 64, 19, 128, 32, 128, 40, 128, 17, 128, 39, 128, 38, 33554432, 18, 128, 0, 128, 0, 0 };

    // Counts pairs; the closing (0, 0) pair has an empty mask, so neither waitForResources nor
    // unloadResources selects it.
    loadTableLength = (byte)(loadTable.length >> 1);
  }
}
