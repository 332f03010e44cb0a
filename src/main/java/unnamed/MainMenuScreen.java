/*
 * Runs the menu front end as a state machine keyed on the static currentState. update advances the
 * loading steps, the timed splash sequence and the animations; handleKey routes input to a handler
 * for each state; paint draws the matching screen. A transition goes through changeState, which
 * records pendingCommand and sets the soft keys, and then applyState on the next update, which
 * swaps currentState, unloads the old state's atlas entries and builds the new state. requestState
 * starts a fade instead and lets handleKey make the change once the fade ends. Menus are short
 * arrays built by the static helpers, and static panel fields carry layout from the panel setup
 * calls to the drawing code.
 */
package unnamed;

import com.ea.wolverine.WolverineApp;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen {
   /**
    * Milliseconds counted in the splash states 6 to 8 and the flash state 9; reset when entering
    * 6, 7 or 8, and the flash state uses it to blink its prompt.
    */
   private int actionTicks = 0;
   /**
    * Active menu state. Value 0 is both the initial value and the value set just before the portal
    * dialog opens; paint draws a black screen for it.
    */
   public static int currentState = 0;
   /**
    * Screen id passed to changeScreen when state 2 is applied; each path in this class that enters
    * state 2 sets it to 2 first.
    */
   private int returnState = 0;
   /**
    * Target of a fade transition from requestState; 0 means none is pending, so state 0 can't be
    * reached this way.
    */
   private int pendingState = 0;
   public static String[] moreGamesLabels = new String[]{"更多游戏", "你确定访问游戏", "频道，并退出", "游戏吗?"};
   public static String[] moreGamesInfo = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.portal.example"};
   /**
    * The shown menu, in the layout that createMenu describes; rebuilt on entering states 10, 11,
    * 15, 19 and 21 and by resetMenuLayout.
    */
   private short[] menuItems;
   /**
    * Language names, built once by loadItems and then reused.
    */
   private MenuItem[] itemList;
   private int selectedIndex = 0;
   /**
    * During loading, a countdown in milliseconds that gates the next loading step: updateLoading
    * sets it to 64 after each step and to Integer.MAX_VALUE once loading ends.
    */
   private int scrollOffset;
   /**
    * Index of the next pair to read from GameCanvas.loadTable in the table-driven loading step.
    */
   private int scrollCounter;
   /**
    * State chosen by changeState and waiting for applyState; -1 means nothing is pending.
    */
   public int pendingCommand = -1;
   /**
    * Which question state 5 is showing, set by selectSoundOption; handleSoftKey branches on it to
    * act on the answer.
    */
   private int subState = 0;
   /**
    * Title text id of the question panel that drawSlider draws.
    */
   private static int selectedItemId;
   /**
    * Set with touchDirection by handleConfirmKey; handleSoftKey acts only while this is true, and
    * selectSoundOption clears it when a new question opens.
    */
   private boolean touchActive = false;
   /**
    * Answer to the current question: 1 takes the branch that proceeds, 0 the other branch.
    */
   private byte touchDirection;
   /**
    * Layout shared by the static drawers: setupPanel, setupLayout and the non-centred menu paths
    * write these fields, and later drawing reads listTop, listHeight and centerX.
    */
   public static int panelY = 0;
   public static int panelX = 0;
   public static int panelHeight = 0;
   public static int panelWidth = 0;
   public static int centerX = 0;
   public static int listTop = 0;
   public static int listHeight = 0;
   /**
    * Animated background tile, created anew on each entry to state 10 and tiled by drawScrollBar.
    * It is static so the static drawers can reach it, and the screens that call drawScrollBar need
    * it to exist.
    */
   private static ArrowButton listBox = null;
   /**
    * Menu position saved for the flash state; copied into focusX and focusY when that state is
    * left.
    */
   private short savedX;
   private short savedY;
   /**
    * Which menu choice opened the portal dialog (1, 2 or 3); the confirm handling acts on it and
    * then resets it to 0.
    */
   public static int loginResult = 0;
   /**
    * Top-left corner of the non-centred menu, read by drawMenu.
    */
   private static int focusX;
   private static int focusY;
   /**
    * Swaps the two bottom labels on the more-games and exit screens between the left and right
    * corners.
    */
   public static boolean moreGamesFlag = false;
   /**
    * Full-screen image for states 18 and 22, loaded on first paint and set back to null when
    * goBack leaves state 18.
    */
   public static Image logoImage;
   /**
    * Fade rate that was in force before the flash state replaced it; restored when state 9 is
    * left.
    */
   public int savedFadeRate;
   /**
    * Which of the two sliders in state 20 has focus, 0 or 1.
    */
   private int sliderMode = 0;
   /**
    * Working copies edited in state 20: initOptionsData copies them from GameCanvas, and
    * loadOptionsData writes them back only when the edit is confirmed.
    */
   private int pointsLeft = 0;
   private int soundLevel = 0;
   private int musicLevel = 0;
   /**
    * Arrow animations beside the focused slider; handleOptionKey recomputes whether each is shown
    * on every update.
    */
   private ArrowButton sliderLeftIcon;
   private ArrowButton sliderRightIcon;
   private boolean leftIconVisible = false;
   private boolean rightIconVisible = false;
   /**
    * Portal dialog, created on the first call to showPortalDialog and reused after that.
    */
   public AdDialog dialog;

   public MainMenuScreen(GameCanvas owner, int mode) {
      super(owner, mode);
   }

   /**
    * Starts the loading phase: it clears the progress, saves data, sets the fade rate and a
    * full-screen fade rectangle, and repaints. updateLoading carries on from there.
    */
   public final void init() {
      this.loadPercent = 0;
      GameCanvas screen;
      (screen = canvas).saveData();
      screen.fadeRate = 263172;
      screen.setFadeRect(0, 0, ((Displayable)screen).getWidth(), ((Displayable)screen).getHeight());
      screen.repaint();
   }

   /**
    * The list is built only once, one entry per language from header string 0. selectedIndex is
    * refreshed on every call so the highlight follows the current language.
    */
   private void loadItems() {
      if(this.itemList == null) {
         int count;
         MenuItem[] items = new MenuItem[count = GameScreen.canvas.languageCount];

         for(int index = 0; index < count; ++index) {
            items[index] = LocalizedStrings.getHeaderString(index, 0, null);
         }

         this.itemList = items;
      }

      this.selectedIndex = LocalizedStrings.getCurrentLanguage();
   }

   public final void onPause() {
   }

   /**
    * Stops music before resetCanvas releases the soft keys and resources.
    */
   public final void onShutdown() {
      GameScreen.canvas.stopMusic();
      resetCanvas();
   }

   /**
    * Static so that menu resources can be released without an instance; the unload arguments are
    * passed on unchanged.
    */
   public static void resetCanvas() {
      GameScreen.canvas.clearSoftKeys();
      GameScreen.canvas.unloadResources(2, 134217728);
   }

   /**
    * Fills the whole canvas after the atlas call for entry 0; renderLoading and the splash cases
    * make the same pair of calls inline.
    */
   private static void fillBackground(Graphics graphics) {
      GameScreen.canvas.uiAtlas.draw(graphics, 0);
      graphics.fillRect(0, 0, ((Displayable)GameScreen.canvas).getWidth(), ((Displayable)GameScreen.canvas).getHeight());
   }

   /**
    * Until loading has finished, only the loading screen is drawn. Each case draws one state, and
    * states with no case, such as 1, 2 and 17, draw nothing. Exceptions are caught, so a drawing
    * failure does not escape paint.
    */
   public final void paint(Graphics graphics) {
      try {
         if(!loaded) {
            this.renderLoading(graphics);
            return;
         }

         GameCanvas screen = GameScreen.canvas;
         ImageBank tiles;
         switch(currentState) {
         // Paints a fixed 240 by 320 black area rather than reading the canvas size.
         case 0:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            return;
         case 4:
            fillBackground(graphics);
            this.drawItemList(graphics, true);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 5:
            fillBackground(graphics);
            // Question screen: subState 1 leaves out the tiled background, then drawSlider draws
            // the question panel.
            if(this.subState != 1) {
               drawScrollBar(graphics, true, true);
            }

            drawSlider(graphics);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 6:
            (tiles = screen.uiAtlas).draw(graphics, 0);
            graphics.fillRect(0, 0, ((Displayable)screen).getWidth(), ((Displayable)screen).getHeight());
            tiles.drawAt(graphics, 71, 0, screen.halfWidth(), screen.halfHeight());
            return;
         case 7:
            (tiles = screen.uiAtlas).draw(graphics, 0);
            graphics.fillRect(0, 0, ((Displayable)screen).getWidth(), ((Displayable)screen).getHeight());
            tiles.drawAt(graphics, 76, 0, screen.halfWidth(), screen.halfHeight());
            return;
         case 8:
            (tiles = screen.uiAtlas).draw(graphics, 0);
            graphics.fillRect(0, 0, ((Displayable)screen).getWidth(), ((Displayable)screen).getHeight());
            tiles.drawAt(graphics, 72, 0, screen.halfWidth(), screen.halfHeight());
            return;
         case 9:
            this.drawFlashScreen(graphics);
            return;
         case 10:
            fillBackground(graphics);
            drawScrollBar(graphics, true, true);
            drawMenuAt(graphics, this.menuItems, focusX, focusY, false);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 11:
            fillBackground(graphics);
            drawScrollBar(graphics, true, true);
            drawToggleMenu(graphics, this.menuItems, false, false);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 13:
            fillBackground(graphics);
            drawScrollBar(graphics, true, true);
            GameScreen.canvas.drawTextPage(graphics);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 14:
            fillBackground(graphics);
            drawScrollBar(graphics, true, true);
            GameScreen.canvas.drawTextPage(graphics);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 15:
            fillBackground(graphics);
            drawScrollBar(graphics, true, true);
            drawMenuDefault(graphics, this.menuItems);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 16:
            fillBackground(graphics);
            drawStatsScreen(graphics);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 18:
            fillBackground(graphics);
            System.out.println("menuRenderMoreGames");
            // The more-games screen draws its own soft keys and labels inside drawMoreGamesScreen.
            drawMoreGamesScreen(graphics);
            return;
         case 19:
            fillBackground(graphics);
            drawScrollBar(graphics, true, true);
            drawMenuDefault(graphics, this.menuItems);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 20:
            fillBackground(graphics);
            this.drawOptionsScreen(graphics);
            GameScreen.canvas.drawSoftKeys(graphics);
            break;
         case 21:
            fillBackground(graphics);
            drawScrollBar(graphics, true, true);
            drawMenuDefault(graphics, this.menuItems);
            GameScreen.canvas.drawSoftKeys(graphics);
            return;
         case 22:
            fillBackground(graphics);
            drawExitScreen(graphics);
            return;
         default:
            break;
         }

      } catch (Exception e) {
         (new StringBuffer("Exception at render menu:")).append(e).toString();
      }
   }

   /**
    * While canvas.loading is set, the canvas's own progress bar is used; otherwise a bar is drawn
    * here. With a 240 by 320 screen and 45 percent, top = 160 + 80 + 10 = 250 and filled = 45 *
    * 240 / 100 = 108 pixels.
    */
   private void renderLoading(Graphics graphics) {
      GameCanvas screen;
      (screen = GameScreen.canvas).uiAtlas.draw(graphics, 0);
      graphics.fillRect(0, 0, ((Displayable)screen).getWidth(), ((Displayable)screen).getHeight());
      if(screen.loading) {
         screen.drawProgressBar(graphics, this.loadPercent);
         return;
      }

      int width;
      int barWidth = width = ((Displayable)screen).getWidth();
      // barWidth equals the screen width here, so left always comes out as 0.
      int left = width - barWidth >> 1;
      int top = screen.halfHeight() + (screen.halfHeight() >> 1) + 10;
      int filled = this.loadPercent * barWidth / 100;
      screen.uiAtlas.draw(graphics, 1);
      // A track line one pixel below the bar's top, then the filled part, 3 pixels high, on top of
      // it.
      graphics.drawLine(left, top + 1, left + barWidth, top + 1);
      screen.uiAtlas.draw(graphics, 5);
      graphics.fillRect(left, top, filled, 3);
      screen.drawMenuText(graphics, 7, screen.halfWidth() - 20, screen.halfHeight() + (screen.halfHeight() >> 1) - 3, 1);
   }

   /**
    * Ignored until loading is done. A fade requested by requestState ends here: once the canvas is
    * no longer fading and the fade is done, the pending state goes to changeState, soft keys are
    * reset and the call returns without handling the key. While a fade runs, keys are dropped.
    */
   public final void handleKey(int keyCode, int action) {
      if(!loaded) {
         return;
      }

      GameCanvas screen;
      if(!(screen = GameScreen.canvas).fading && screen.isFadeDone() && this.pendingState != 0) {
         this.changeState(this.pendingState);
         screen.repaint();
         this.pendingState = 0;
         screen.setSoftKeyActions(0, 0);
         return;
      }

      if(screen.fading) {
         return;
      }

      switch(currentState) {
      // For states 4 and 5 the answer is recorded first, and handleSoftKey then acts on it in the
      // same call.
      case 4:
      case 5:
         this.handleConfirmKey(keyCode, action);
         this.handleSoftKey();
         return;
      case 9:
         this.handleFlashKey(keyCode, action);
         return;
      case 10:
         this.handleMenuKey(keyCode, action);
         return;
      case 11:
         this.handleMenuKey(keyCode, action);
         return;
      case 21:
         // Case 21 has no return, so after handleMenuKey the same key also reaches
         // handleOverlayKey.
         this.handleMenuKey(keyCode, action);
      case 13:
      case 14:
         this.handleOverlayKey(keyCode, action);
         return;
      case 15:
         this.handleStageMenuKey(keyCode, action);
         return;
      case 16:
         this.handleStatsKey(keyCode, action);
         return;
      case 18:
         this.handleMoreGamesKey(keyCode, action);
         return;
      case 19:
         this.handleMenuKey(keyCode, action);
         return;
      case 20:
         this.handleOptionsInput(keyCode, action);
         break;
      case 22:
         handleExitKey(keyCode, action);
         return;
      default:
         break;
      }
   }

   /**
    * Acts only after handleConfirmKey has set touchActive, and subState tells which question was
    * answered. Question 1 sets sound on or off and goes to splash 7; 2 goes to the exit screen or
    * back to the main menu; 3 may reset saved data before returning to settings; 4 starts from
    * level 0 or returns to the game menu; 5 commits the slider edits or returns to them.
    */
   private void handleSoftKey() {
      GameCanvas screen = GameScreen.canvas;
      if(!this.touchActive) {
         return;
      }

      int nextState;
      switch(this.subState) {
      case 1:
         if(this.touchDirection == 1) {
            screen.soundManager.setEnabled(true);
         } else if(this.touchDirection == 0) {
            screen.soundManager.setEnabled(false);
         }

         // Entering splash 7 directly here skips state 6, so the atlas entries that leaving 6
         // would unload are released by hand.
         this.changeState(7);
         screen.uiAtlas.unload(56);
         screen.uiAtlas.unload(58);
         return;
      case 2:
         if(this.touchDirection == 1) {
            nextState = 22;
            break;
         }

         if(this.touchDirection == 0) {
            nextState = 10;
            break;
         }

         return;
      case 3:
         if(this.touchDirection == 1) {
            // Reset and save happen before returning to settings, so the cleared data is stored.
            screen.resetData();
            screen.saveData();
         }

         nextState = 11;
         break;
      case 4:
         if(this.touchDirection == 1) {
            // Starting over: focus 1, level 0 and selection 0 are set and saved, then state 2
            // hands off through changeScreen(returnState).
            GameScreen.canvas.focus = 1;
            screen.resetData();
            GameScreen.canvas.setLevelIndex(0);
            screen.saveData();
            GameScreen.canvas.setSelectedIndex(0);
            this.returnState = 2;
            nextState = 2;
            break;
         }

         if(this.touchDirection == 0) {
            nextState = 19;
            break;
         }

         return;
      case 5:
         if(this.touchDirection == 1) {
            // Commits the slider values to GameCanvas before the save two lines below writes them;
            // changeState(2) takes effect only on the next update.
            this.loadOptionsData();
            GameScreen.canvas.setSelectedIndex(GameScreen.canvas.levelIndex);
            this.returnState = 2;
            this.changeState(2);
            screen.saveData();
            return;
         }

         if(this.touchDirection == 0) {
            nextState = 20;
            break;
         }

         return;
      default:
         return;
      }

      this.changeState(nextState);
   }

   /**
    * Runs the loading steps until loading is done. After that it first applies any state chosen by
    * changeState, so currentState is up to date before the work for each state. Splash states 6 to
    * 8 each move on after more than 3000 ms through requestState, which fades out first.
    * Exceptions are caught so a failing frame does not escape.
    */
   public final void update(int elapsed) {
      try {
         if(!loaded) {
            this.updateLoading(elapsed);
            return;
         }

         if(this.pendingCommand != -1) {
            this.applyState();
         }

         GameCanvas screen = GameScreen.canvas;
         switch(currentState) {
         case 5:
            // For question 1 there is no background animation to advance.
            if(this.subState != 1 && listBox != null) {
               listBox.update(elapsed);
               return;
            }
            break;
         case 6:
            screen.introPending = false;
            this.actionTicks += elapsed;
            if(this.actionTicks > 3000) {
               this.requestState(7);
               return;
            }
            break;
         case 7:
            this.actionTicks += elapsed;
            if(this.actionTicks > 3000) {
               this.requestState(8);
               return;
            }
            break;
         case 8:
            this.actionTicks += elapsed;
            if(this.actionTicks > 3000) {
               this.requestState(9);
               return;
            }
            break;
         case 9:
            this.actionTicks += elapsed;
            return;
         // The main menu animates its background, reloads sounds when the canvas reports a screen
         // change, and restarts sound 3 whenever it is not playing.
         case 10: {
            SoundManager sounds = GameScreen.canvas.soundManager;
            listBox.update(elapsed);
            if(GameCanvas.screenChanged) {
               GameCanvas.screenChanged = false;
               sounds.stopAll();
               hideItems();
            }

            if(!sounds.isPlaying(3)) {
               GameScreen.canvas.playSound(3, 1);
               return;
            }
            break;
         }
         case 11:
         case 15:
         case 19:
         case 21:
            if(listBox != null) {
               listBox.update(elapsed);
               return;
            }
            break;
         case 13:
         case 14:
            if(listBox != null) {
               listBox.update(elapsed);
            }

            // Text pages scroll with the elapsed time as well as animating the background.
            GameScreen.canvas.scrollToItem(elapsed);
            return;
         case 18:
            return;
         case 20:
            this.handleOptionKey(elapsed);
            return;
         default:
            return;
         }
      } catch (Exception e) {
         (new StringBuffer("-----E1:")).append(e).toString();
      }
   }

   /**
    * A step runs only when the scrollOffset countdown has reached zero, and each step then resets
    * it to 64, so steps are at least 64 ms apart. It starts at 0, so the first call runs at once.
    * Percent 0 to 9 moves one per step, ten steps in all. With introPending, stages 12 to 39 each
    * retry until their atlas load reports success; without it, one bank load is made and those
    * stages pass at once.
    */
   private void updateLoading(int elapsed) {
      GameCanvas screen = GameScreen.canvas;
      if(this.scrollOffset <= 0 && this.loadPercent < 100) {
         if(this.loadPercent < 10) {
            ++this.loadPercent;
         } else if(this.loadPercent < 12) {
            // Saved data is reloaded only when the canvas flags it, and the flag is cleared so
            // this happens once.
            if(GameCanvas.needsRefresh) {
               screen.loadData();
               GameCanvas.needsRefresh = false;
            }

            this.loadPercent = 12;
         } else if(this.loadPercent < 15) {
            // The more-games setup runs on every retry of this stage, until the intro load
            // succeeds.
            screen.initMoreGames();
            if(screen.introPending) {
               if(screen.uiAtlas.load(screen.loader, 58)) {
                  this.loadPercent = 15;
               }
            } else {
               screen.uiAtlas.loadBank(screen.loader, 1065185);
               this.loadPercent = 15;
            }
         } else if(this.loadPercent < 20) {
            if(screen.introPending) {
               if(screen.uiAtlas.load(screen.loader, 3)) {
                  this.loadPercent = 20;
               }
            } else {
               this.loadPercent = 20;
            }
         } else if(this.loadPercent < 30) {
            if(screen.introPending) {
               if(screen.uiAtlas.load(screen.loader, 7)) {
                  this.loadPercent = 30;
               }
            } else {
               this.loadPercent = 30;
            }
         } else if(this.loadPercent < 40) {
            if(screen.introPending) {
               if(screen.uiAtlas.load(screen.loader, 57)) {
                  this.loadPercent = 40;
               }
            } else {
               this.loadPercent = 40;
            }
         } else if(this.loadPercent < 50) {
            // Stages 40 to 80 only advance the counter.
            this.loadPercent = 50;
         } else if(this.loadPercent < 60) {
            this.loadPercent = 60;
         } else if(this.loadPercent < 70) {
            this.loadPercent = 70;
         } else if(this.loadPercent < 80) {
            this.loadPercent = 80;
         } else if(this.loadPercent < 99) {
            // Item table holds pairs of (resource id, flags)
            int loadedCount = 0;
            // At most one resource is loaded per step. Entries without flag bit 2 are passed over
            // without loading, and the loop goes on to the next. A failed load leaves
            // scrollCounter where it is, so the same entry is tried again on the next step.
            while(loadedCount < 1 && this.scrollCounter < GameCanvas.loadTableLength) {
               int offset = this.scrollCounter << 1;
               int resourceId = GameCanvas.loadTable[offset + 0];
               int resourceFlags = GameCanvas.loadTable[offset + 1];
               int pending = 0;
               if((resourceFlags & 2) != 0) {
                  if(screen.uiAtlas.load(screen.loader, resourceId)) {
                     pending = 0;
                     ++loadedCount;
                  } else {
                     pending = 1;
                  }
               }

               if(pending == 0) {
                  ++this.scrollCounter;
               }

               // Maps table progress into the range from 80 up. For example, with 10 pairs, after
               // the entry at index 4 loads, scrollCounter is 5 and loadedCount is 1, giving 80 +
               // 19 * 6 / 10 = 91.
               this.loadPercent = 80 + 19 * (loadedCount + this.scrollCounter) / GameCanvas.loadTableLength;
               if(pending != 0) {
                  break;
               }
            }
         } else {
            // Final step: reload sounds and choose the first state. With an intro pending, splash
            // 7 is entered directly without a fade and the intro entries 56 and 58 are unloaded.
            // Otherwise the main menu 10, or startState when one was set, is entered through a
            // fade. Setting loaded then switches paint, handleKey and update to normal handling.
            hideItems();
            if(this.startState == -1) {
               if(screen.introPending) {
                  this.changeState(7);
                  screen.uiAtlas.unload(56);
                  screen.uiAtlas.unload(58);
                  screen.introPending = false;
               } else {
                  this.requestState(10);
               }
            } else {
               this.requestState(this.startState);
            }

            screen.loading = false;
            this.loadPercent = 100;
            loaded = true;
            screen.setFadeRect(0, 0, ((Displayable)screen).getWidth(), ((Displayable)screen).getHeight());
            screen.repaint();
         }

         // The next step waits 64 ms; at 100 percent the countdown is parked at Integer.MAX_VALUE.
         if(this.loadPercent < 100) {
            this.scrollOffset = 64;
         } else {
            this.scrollOffset = Integer.MAX_VALUE;
         }
      } else {
         this.scrollOffset = this.scrollOffset - elapsed;
      }
   }

   /**
    * Asking for the current state does nothing. Otherwise it records the target and sets that
    * state's soft keys at once; currentState changes only when applyState runs on the next update.
    */
   private void changeState(int state) {
      if(currentState != state) {
         this.pendingCommand = state;
         this.layoutMenu();
      }
   }

   /**
    * The order matters: the previous state is recorded, currentState is switched, the pending
    * marker is cleared, key state and soft keys are reset, then the old state's assets are
    * released before the new state is set up. Cases 1, 4 and 10 set their soft keys again after
    * the reset.
    */
   private void applyState() {
      if(currentState != this.pendingCommand) {
         GameCanvas screen = GameScreen.canvas;
         int previousState = currentState;
         currentState = this.pendingCommand;
         this.pendingCommand = -1;
         GameCanvas.resetKeyState();
         screen.clearSoftKeys();
         // Leaving a splash or flash state releases the atlas entries it used. Leaving the flash
         // state also restores the saved menu position and fade rate.
         if(previousState == 9) {
            focusX = this.savedX;
            focusY = this.savedY;
            screen.uiAtlas.unload(57);
            GameScreen.canvas.fadeRate = this.savedFadeRate;
         } else if(previousState == 6) {
            screen.uiAtlas.unload(56);
            screen.uiAtlas.unload(58);
         } else if(previousState == 7) {
            screen.uiAtlas.unload(3);
         } else if(previousState == 8) {
            screen.uiAtlas.unload(7);
         }

         switch(currentState) {
         case 1:
            screen.setSoftKeyActions(0, 0);
            return;
         case 2:
            // State 2 is a hand-off: changeScreen(returnState) leaves this menu.
            screen.changeScreen(this.returnState);
            return;
         case 4:
            this.loadItems();
            screen.setSoftKeyActions(0, 16);
            return;
         case 6:
            this.actionTicks = 0;
            return;
         case 7:
            this.actionTicks = 0;
            return;
         case 8:
            this.actionTicks = 0;
            return;
         case 9:
            // Entering the flash state stores the fade rate for later, and resetMenuLayout builds
            // the main menu ahead of time so it is ready when state 10 follows.
            this.savedFadeRate = GameScreen.canvas.fadeRate;
            GameScreen.canvas.fadeRate = 131586;
            this.resetMenuLayout();
            GameScreen.canvas.playSound(3, 1);
            return;
         case 10: {
            SoundManager sounds;
            // Sound 3 is restarted only when it isn't already playing, stopping the others and
            // reloading first. A fresh background animation is made on every entry.
            if(!(sounds = GameScreen.canvas.soundManager).isPlaying(3)) {
               sounds.stopAll();
               hideItems();
               GameScreen.canvas.playSound(3, 1);
            }

            listBox = new ArrowButton(GameScreen.canvas.uiAtlas);
            listBox.play(3, true, true);
            screen.setSoftKeyActions(64, 16);
            // Coming from the flash state, the menu that resetMenuLayout built is kept, along with
            // its selection.
            if(previousState != 9) {
               this.buildMainMenu();
               return;
            }
            break;
         }
         case 11:
            this.buildSubMenu();
            return;
         case 13:
            GameScreen.canvas.openTextPage(55, 23);
            return;
         case 15:
            this.buildHelpMenu();
            return;
         case 19:
            // Case 19 has no break, so building the game menu also runs initOptionsData.
            this.buildGameMenu();
         case 20:
            this.initOptionsData();
            break;
         case 21:
            this.buildOptionsMenu();
            return;
         default:
            break;
         }
      }
   }

   /**
    * Chooses the left and right soft-key action codes for pendingCommand; states with no case get
    * 0 and 0. The key handlers compare action against these codes: in the menu states
    * handleMenuKey treats 4 or 64 as going back and 16 as selecting.
    */
   private void layoutMenu() {
      GameCanvas screen = GameScreen.canvas;
      int rightMode = 0;
      int leftMode = 0;
      switch(this.pendingCommand) {
      case 4:
         rightMode = 16;
         leftMode = 0;
         break;
      case 5:
         rightMode = 128;
         leftMode = 256;
         break;
      case 9:
         rightMode = 16;
         leftMode = 64;
         break;
      case 10:
         rightMode = 16;
         leftMode = 64;
         break;
      case 11:
         rightMode = 16;
         leftMode = 4;
         break;
      case 13:
         rightMode = 0;
         leftMode = 4;
         break;
      case 14:
         rightMode = 0;
         leftMode = 4;
         break;
      case 15:
         rightMode = 16;
         leftMode = 4;
         break;
      case 16:
         rightMode = 16;
         leftMode = 0;
         break;
      case 18:
         rightMode = 8;
         leftMode = 4;
         break;
      case 19:
         rightMode = 16;
         leftMode = 4;
         break;
      case 20:
         rightMode = 16;
         leftMode = 0;
         break;
      case 21:
         rightMode = 16;
         leftMode = 4;
         break;
      case 22:
         rightMode = 8;
         leftMode = 64;
         break;
      default:
         break;
      }

      screen.setSoftKeyActions(leftMode, rightMode);
   }

   /**
    * Opens a question in state 5. It sets the panel title id, wraps the question text to
    * getCenterX width, stores the option as subState and clears touchActive so an earlier answer
    * is not reused. Unknown options return without changing anything.
    */
   public final void selectSoundOption(int option) {
      GameCanvas screen = GameCanvas.getInstance();
      if(option != 1) {
         int width = getCenterX();
         switch(option) {
         case 1:
            screen.introPending = false;
            selectedItemId = 39;
            screen.wrapItemText(40, width);
            break;
         case 2:
            selectedItemId = 42;
            screen.wrapItemText(45, width);
            break;
         case 3:
            selectedItemId = 34;
            screen.wrapItemText(35, width);
            break;
         case 4:
            selectedItemId = 37;
            screen.wrapItemText(38, width);
            break;
         case 5:
            selectedItemId = 138;
            screen.wrapItemText(137, width);
            break;
         default:
            return;
         }

         this.subState = option;
         this.changeState(5);
         this.touchActive = false;
      }
   }

   /**
    * Wrap width for question text: the screen width less 60, which is 24 px narrower than
    * getListWidth's panel width. On a 240-wide screen that is 180 against 204.
    */
   public static int getCenterX() {
      return ((Displayable)GameCanvas.getInstance()).getWidth() - 36 - 24;
   }

   private static int getListWidth() {
      return ((Displayable)GameCanvas.getInstance()).getWidth() - 36;
   }

   /**
    * The panel height grows by 15 per wrapped line plus 5, so three lines give 50. The text is
    * centred vertically in the list area below the title.
    */
   private static void drawSlider(Graphics graphics) {
      GameCanvas screen = GameCanvas.getInstance();
      int width = getListWidth();
      int height = 5 + 15 * screen.lineCount;
      drawCenteredPanel(graphics, selectedItemId, height, width, true);
      int labelY = listTop + (listHeight >> 1);
      screen.selectFont(0);
      screen.drawWrappedText(graphics, centerX, labelY, 3);
   }

   /**
    * Public way to draw the question panel for a given title id; it also keeps that id for later
    * paints.
    */
   public static void drawSliderAt(Graphics graphics, int itemId) {
      selectedItemId = itemId;
      drawSlider(graphics);
   }

   /**
    * Maps input to an answer. Action 128 or key bits 0x1020 give 1. Action 256 gives 0, and so
    * does action 4 while subState is 2. Anything else returns without touching touchActive.
    */
   private void handleConfirmKey(int keyCode, int action) {
      byte direction;
      if(action != 128 && (keyCode & 4128) == 0) {
         if(action != 256 && (this.subState != 2 || action != 4)) {
            return;
         }

         direction = 0;
      } else {
         direction = 1;
      }

      this.touchDirection = direction;
      this.touchActive = true;
   }

   /**
    * Action 4 closes the text page: state 14 returns to the info menu 21, any other state to the
    * main menu 10. All other input scrolls the page through the canvas.
    */
   private void handleOverlayKey(int keyCode, int action) {
      if(action == 4) {
         if(currentState == 14) {
            this.changeState(21);
            return;
         }

         this.changeState(10);
         return;
      }

      GameScreen.canvas.scrollList(keyCode, action);
   }

   /**
    * Covers the screen in layers. The animated background is tiled from below the top band to
    * above the bottom border. Frame 5 is tiled along the top and, if asked, frame 4 along the
    * bottom. A header frame chosen by language is centred at the top: 2 for language 2, 1 for
    * language 4, else 0. For example, a 240-wide screen with 30 px tiles gives 8 columns.
    */
   private static void drawScrollBar(Graphics graphics, boolean withIcon, boolean withBottom) {
      GameCanvas screen;
      ImageBank tiles = (screen = GameCanvas.getInstance()).uiAtlas;
      int width = ((Displayable)screen).getWidth();
      int height = ((Displayable)screen).getHeight();
      int topHeight = tiles.getFrameHeight(5, 0);
      int tileWidth = tiles.getFrameWidth(3, 0);
      int tileHeight = tiles.getFrameHeight(3, 0);
      int borderWidth = tiles.getFrameWidth(4, 0);
      int borderHeight = tiles.getFrameHeight(4, 0);

      for(int x = 0; x < width; x += tileWidth) {
         for(int y = topHeight; y < height - borderHeight; y += tileHeight) {
            listBox.draw(graphics, x, y);
         }
      }

      for(int x = 0; x < width; x += borderWidth) {
         tiles.drawAt(graphics, 5, 0, x, 0);
         if(withBottom) {
            tiles.drawAt(graphics, 4, 0, x, height - borderHeight);
         }
      }

      if(withIcon) {
         int frame;
         if(screen.languageId == 2) {
            frame = 2;
         } else if(screen.languageId == 4) {
            frame = 1;
         } else {
            frame = 0;
         }

         tiles.drawAt(graphics, frame, 0, screen.halfWidth(), 0);
      }
   }

   /**
    * Draws only the top band and the language header, with no background tiles; the options and
    * stats screens draw over fillBackground with it.
    */
   private static void drawGrid(Graphics graphics) {
      GameCanvas screen;
      ImageBank tiles = (screen = GameCanvas.getInstance()).uiAtlas;
      int width = ((Displayable)screen).getWidth();
      int borderWidth = tiles.getFrameWidth(4, 0);

      for(int x = 0; x < width; x += borderWidth) {
         tiles.drawAt(graphics, 5, 0, x, 0);
      }

      int frame;
      if(screen.languageId == 2) {
         frame = 2;
      } else if(screen.languageId == 4) {
         frame = 1;
      } else {
         frame = 0;
      }

      tiles.drawAt(graphics, frame, 0, screen.halfWidth(), 0);
   }

   /**
    * Works out the panel rectangle from the four margins, stores it in the static fields and can
    * fill the band across the screen. With a title, the title is drawn centred, lines are drawn at
    * the top and bottom, and 17 px above the list and 18 px of height are reserved. For example,
    * 320 high with top 81 and bottom 81 gives panelHeight 158, listTop 98 and listHeight 140.
    */
   public static void setupPanel(Graphics graphics, int titleId, int top, int right, int bottom, int left, boolean fill) {
      GameCanvas screen;
      ImageBank tiles = (screen = GameCanvas.getInstance()).uiAtlas;
      panelY = top;
      panelX = left;
      panelHeight = ((Displayable)screen).getHeight() - top - bottom;
      panelWidth = ((Displayable)screen).getWidth() - right - left;
      centerX = (panelWidth >> 1) + panelX;
      if(fill) {
         tiles.draw(graphics, 0);
         graphics.fillRect(0, panelY, ((Displayable)screen).getWidth(), panelHeight);
      }

      int height;
      if(titleId != 0) {
         screen.drawListItem(graphics, 0, titleId, centerX, panelY + 16, 33);
         tiles.draw(graphics, 7);
         graphics.drawLine(0, panelY, ((Displayable)screen).getWidth(), panelY);
         graphics.drawLine(0, panelY + panelHeight - 2 + 1, ((Displayable)screen).getWidth(), panelY + panelHeight - 2 + 1);
         listTop = panelY + 16 + 1;
         height = panelHeight - 16 - 2;
      } else {
         listTop = panelY;
         height = panelHeight;
      }

      listHeight = height;
   }

   /**
    * Same geometry as setupPanel without any drawing, for callers that need only the positions.
    */
   public static void setupLayout(int titleId, int top, int right, int bottom, int left) {
      Displayable display = GameCanvas.getInstance();
      panelY = top;
      panelX = left;
      panelHeight = display.getHeight() - top - bottom;
      panelWidth = display.getWidth() - right - left;
      centerX = (panelWidth >> 1) + panelX;
      int height;
      if(titleId != 0) {
         listTop = panelY + 16 + 1;
         height = panelHeight - 16 - 2;
      } else {
         listTop = panelY;
         height = panelHeight;
      }

      listHeight = height;
   }

   /**
    * Centres the box vertically between an optional 16 px top bar and a 15 px bottom strip; the
    * box height is the content height plus 18 for the title. For example, 320 high with no bar and
    * content 125 gives areaBottom 305, box 143, top 81 and bottom 81.
    */
   private static void drawCenteredPanel(Graphics graphics, int titleId, int contentHeight, int boxWidth, boolean fill) {
      GameCanvas screen = GameCanvas.getInstance();
      Displayable display = screen;
      int topBar = screen.notifyShown ? 16 : 0;
      int areaBottom = display.getHeight() - topBar - 15;
      int boxHeight = contentHeight + 16 + 2;
      int top = topBar + (areaBottom - boxHeight >> 1);
      int bottom = (areaBottom - boxHeight >> 1) - topBar;
      int side = display.getWidth() - boxWidth >> 1;
      setupPanel(graphics, titleId, top, side, bottom, side, fill);
   }

   /**
    * The left and top are given; the right and bottom margins come from the box size, so the panel
    * height setupPanel computes equals the box height plus 15 and any top bar. With 320 high and
    * no bar, that is 15 + boxHeight whatever the top.
    */
   private static void drawPanelAt(Graphics graphics, int titleId, int left, int top, int contentHeight, int boxWidth, boolean fill) {
      GameCanvas screen = GameCanvas.getInstance();
      Displayable display = screen;
      int topBar = screen.notifyShown ? 16 : 0;
      int areaBottom = display.getHeight() - topBar - 15;
      int boxHeight = contentHeight + 16 + 2;
      setupPanel(graphics, titleId, top, display.getWidth() - (left + boxWidth), areaBottom - top - boxHeight, left, fill);
   }

   /**
    * Language 4 shows frame 74 at the origin; other languages show frame 73 at (32, 40).
    */
   private void drawFlashScreen(Graphics graphics) {
      ImageBank tiles = GameScreen.canvas.uiAtlas;
      GameCanvas screen = GameScreen.canvas;
      graphics.fillRect(0, 0, ((Displayable)screen).getWidth(), ((Displayable)screen).getHeight());
      if(screen.languageId == 4) {
         tiles.drawAt(graphics, 74, 0, 0, 0);
      } else {
         tiles.drawAt(graphics, 73, 0, 32, 40);
      }

      // Blinking prompt
      if((this.actionTicks & 0x3ff) < 512) {
         // Masking with 0x3ff gives a 1024 ms cycle and the prompt shows for the first 512 ms: at
         // 1300 ms the masked value is 276 and it shows, at 1600 it is 576 and it is hidden.
         screen.drawListItem(graphics, 0, 18, screen.halfWidth(), ((Displayable)screen).getHeight() - 8 - 8, 3);
      }
   }

   /**
    * Any input except action 4 and the empty call with key and action both 0 leaves the flash
    * screen for the main menu, restoring the saved position. The key's state is cleared before the
    * switch.
    */
   private void handleFlashKey(int keyCode, int action) {
      if(action != 4 && (keyCode != 0 || action != 0)) {
         GameScreen.canvas.clearSoftKeys();
         GameCanvas.clearKeyState(keyCode);
         focusX = this.savedX;
         focusY = this.savedY;
         this.changeState(10);
      }
   }

   /**
    * The box width is the widest name plus 30, at least 90, and the height is 10 plus 20 per name.
    * For example, four names with the widest at 50 give 90 by 90. Centred, it goes through
    * drawPanelAt with title 36; otherwise it sits at (40, 54). The selected row gets a highlight
    * 32 px wider than its text.
    */
   private void drawItemList(Graphics graphics, boolean centered) {
      GameCanvas screen = GameScreen.canvas;
      MenuItem[] items;
      int count = (items = this.itemList).length;
      int maxWidth = 0;

      for(int index = count - 1; index >= 0; index--) {
         int itemWidth;
         if((itemWidth = LocalizedStrings.getStringWidth(items[index])) > maxWidth) {
            maxWidth = itemWidth;
         }
      }

      maxWidth += 30;
      int boxWidth = maxWidth < 90 ? 90 : maxWidth;
      int boxHeight = 10 + 20 * count;
      if(centered) {
         drawPanelAt(graphics, 36, ((Displayable)screen).getWidth() - boxWidth >> 1, ((Displayable)screen).getHeight() - boxHeight >> 1, boxHeight, boxWidth, false);
      } else {
         panelX = 40;
         panelY = 54;
         panelHeight = ((Displayable)screen).getHeight() - panelY - 28;
         screen.drawListItem(graphics, 0, 36, panelX - 10, panelY + 8, 6);
         listTop = panelY + 16 + 1;
      }

      int highlightX = panelX - 16;
      int y = listTop + 5;
      int textX = centered ? centerX : panelX;
      int selected = this.selectedIndex;

      for(int index = 0; index < count; index++) {
         if(selected == index) {
            int highlightWidth = LocalizedStrings.getStringWidth(items[index]) + 32;
            if(centered) {
               highlightX = textX - (highlightWidth >> 1);
            }

            drawMessageBox(graphics, highlightX, y, highlightWidth, 500);
         }

         GameCanvas.drawTextObject(graphics, items[index], textX, y + 10);
         y += 20;
      }
   }

   /**
    * Back target for each state: 9 and 10 ask the exit question, 11, 18, 19 and 21 return to the
    * main menu, and 15 returns to the game menu. Leaving 18 also drops the logo so it is loaded
    * again next time. Other states do nothing.
    */
   private void goBack() {
      switch(currentState) {
      case 9:
      case 10:
         this.selectSoundOption(2);
         return;
      case 11:
         this.changeState(10);
         return;
      case 15:
         GameScreen.canvas.clearSoftKeys();
         this.changeState(19);
         return;
      case 18:
         this.changeState(10);
         logoImage = null;
         break;
      case 19:
         GameScreen.canvas.clearSoftKeys();
         this.changeState(10);
         return;
      case 21:
         GameScreen.canvas.clearSoftKeys();
         this.changeState(10);
         return;
      default:
         break;
      }
   }

   /**
    * Maps the selected item id to an action for the current state. A choice in the level list
    * (state 15) goes through the portal dialog with loginResult 2; currentState is set to 0
    * directly, so the screen paints black and update and handleKey take their default paths while
    * the dialog is up.
    */
   private void handleMenuAction(int action) {
      switch(currentState) {
      case 9:
      case 10:
         this.handleMainAction(action);
         return;
      case 11:
         this.handleSettingsAction(action);
         break;
      case 15:
         currentState = 0;
         loginResult = 2;
         this.showPortalDialog();
         return;
      case 19:
         this.handleGameAction(action);
         return;
      case 21:
         this.handleInfoAction(action);
         return;
      default:
         break;
      }
   }

   /**
    * Action 4 goes back. Action 8 or key bits 0x1020 open the more-games URL from the application
    * class and stop the canvas.
    */
   private void handleMoreGamesKey(int keyCode, int action) {
      GameCanvas screen = GameScreen.canvas;
      if(action == 4) {
         screen.clearSoftKeys();
         this.goBack();
      }

      if(action == 8 || (keyCode & 0x1020) != 0) {
         WolverineApp.openUrl(WolverineApp.moreGamesUrl);
         GameCanvas.stopRunning();
      }
   }

   /**
    * Action 64 stops the canvas. Action 8 or key bits 0x1020 open the more-games URL first and
    * then stop it.
    */
   private static void handleExitKey(int keyCode, int action) {
      if(action == 64) {
         GameCanvas.stopRunning();
      }

      if(action == 8 || (keyCode & 0x1020) != 0) {
         WolverineApp.openUrl(WolverineApp.moreGamesUrl);
         GameCanvas.stopRunning();
      }
   }

   /**
    * Action 64 or 4 goes back. Action 16 or key bits 0x1020 select the highlighted item. Bits
    * 0x2004 and 0x4100 move the highlight back or forward with wrap-around. Each handled group is
    * cleared with the same mask in decimal (8196 = 0x2004, 16640 = 0x4100, 4128 = 0x1020).
    */
   private void handleMenuKey(int keyCode, int action) {
      GameCanvas screen = GameScreen.canvas;
      if(action == 64 || action == 4) {
         screen.clearSoftKeys();
         this.goBack();
      }

      if(action != 16 && (keyCode & 0x1020) == 0) {
         if((keyCode & 0x2004) != 0) {
            GameCanvas.clearKeyState(8196);
            selectPrevious(this.menuItems);
            return;
         }

         if((keyCode & 0x4100) != 0) {
            GameCanvas.clearKeyState(16640);
            selectNext(this.menuItems);
         }

         return;
      }

      screen.clearSoftKeys();
      GameCanvas.clearKeyState(4128);
      this.handleMenuAction(getSelectedItem(this.menuItems));
   }

   /**
    * Main menu item ids to targets: 13 asks the exit question, 22 opens the game menu, 23 text
    * page state 13, 24 settings, 25 info and 26 more games.
    */
   private void handleMainAction(int action) {
      switch(action) {
      case 13:
         this.selectSoundOption(2);
         break;
      case 22:
         this.changeState(19);
         return;
      case 23:
         this.changeState(13);
         return;
      case 24:
         this.changeState(11);
         return;
      case 25:
         this.changeState(21);
         return;
      case 26:
         System.out.println("actionId==STRING_MOREGAMES");
         this.changeState(18);
         System.out.println("actionId==STRING_MOREGAMES_ok");
         return;
      default:
         break;
      }
   }

   /**
    * Item 20 resumes at the saved level (loginResult 3) and item 21 starts from level 0
    * (loginResult 1); both go through the portal dialog with currentState set to 0. Item 67 opens
    * the level list.
    */
   private void handleGameAction(int action) {
      switch(action) {
      case 20:
         currentState = 0;
         loginResult = 3;
         this.showPortalDialog();
         return;
      case 21:
         currentState = 0;
         loginResult = 1;
         this.showPortalDialog();
         return;
      case 67:
         this.changeState(15);
         break;
      default:
         break;
      }
   }

   /**
    * Items 27 and 28 open their text page first; any action, known or not, then moves to state 14.
    */
   private void handleInfoAction(int action) {
      switch(action) {
      case 27:
         GameScreen.canvas.openTextPage(56, 27);
         break;
      case 28:
         GameScreen.canvas.openTextPage(57, 28);
         break;
      default:
         break;
      }

      this.changeState(14);
   }

   /**
    * Toggles sound, which stops music or plays sound 3 with argument -1, or flips one of the two
    * canvas flags. Settings are saved after each change, except item 34, which opens a question
    * instead.
    */
   private void handleSettingsAction(int action) {
      switch(action) {
      case 29:
         GameScreen.canvas.soundManager.setEnabled(!GameScreen.canvas.soundManager.enabled);
         if(!GameScreen.canvas.soundManager.enabled) {
            GameScreen.canvas.stopMusic();
            break;
         }

         GameScreen.canvas.playSound(3, -1);
         break;
      case 30:
         GameScreen.canvas.vibrationOn = !GameScreen.canvas.vibrationOn;
         break;
      case 31:
         GameScreen.canvas.vibrateEnabled = !GameScreen.canvas.vibrateEnabled;
         break;
      case 34:
         this.selectSoundOption(3);
         break;
      default:
         break;
      }

      if(action != 34) {
         GameScreen.canvas.saveSettings();
      }
   }

   /**
    * Item 29 is added as a toggle, and item 34 as a plain entry only when a level index is saved.
    * menu[0] counts only the items added, so one or two rows are shown.
    */
   private void buildSubMenu() {
      int count = 4;
      if(GameScreen.canvas.levelIndex != 0) {
         count++;
      }

      short[] menu;
      setMenuTitle(menu = createMenu(count), 24);
      addToggleItem(menu, 29, true);
      if(GameScreen.canvas.levelIndex != 0) {
         addToggleItem(menu, 34, false);
      }

      this.menuItems = menu;
   }

   private void buildOptionsMenu() {
      short[] menu;
      setMenuTitle(menu = createMenu(2), 25);
      addMenuItem(menu, 27);
      addMenuItem(menu, 28);
      this.menuItems = menu;
   }

   /**
    * The array is sized exactly: item 20 only when the saved level is above 0 and below the level
    * count, then 21 and 67. For example, level 2 of 7 gives three items.
    */
   private void buildGameMenu() {
      int count = 1;
      byte stage;
      if((stage = GameScreen.canvas.levelIndex) > 0 && stage < GameScreen.levelCount()) {
         count++;
      }

      count++;
      short[] menu;
      setMenuTitle(menu = createMenu(count), 66);
      if(stage > 0 && stage < GameScreen.levelCount()) {
         addMenuItem(menu, 20);
      }

      addMenuItem(menu, 21);
      addMenuItem(menu, 67);
      this.menuItems = menu;
   }

   /**
    * Item 26 appears at most once: second when the application flag is on, or fourth when only the
    * more-games object reports it is available. The count adds one in exactly those cases, so the
    * array is filled. With the flag off and the object available, the order is 22, 24, 25, 26, 23,
    * 13.
    */
   private void buildMainMenu() {
      int count = 5;
      if(WolverineApp.moreGamesEnabled || GameScreen.canvas.moreGames.isAvailable()) {
         count++;
      }

      short[] menu;
      setMenuTitle(menu = createMenu(count), 19);
      addMenuItem(menu, 22);
      if(WolverineApp.moreGamesEnabled) {
         addMenuItem(menu, 26);
      }

      addMenuItem(menu, 24);
      addMenuItem(menu, 25);
      if(!WolverineApp.moreGamesEnabled && GameScreen.canvas.moreGames.isAvailable()) {
         addMenuItem(menu, 26);
      }

      addMenuItem(menu, 23);
      addMenuItem(menu, 13);
      this.menuItems = menu;
   }

   private void resetMenuLayout() {
      // Same position drawMenuDefault uses, saved here so leaving the flash state restores it.
      this.savedX = 40;
      this.savedY = 54;
      this.buildMainMenu();
   }

   // Menu layout: [0] item count, [1] title id, [2] toggle bit mask, [3] selection, [4..] item ids
   public static short[] createMenu(int count) {
      // Four header slots plus one per item, all starting at 0.
      return new short[4 + count];
   }

   /**
    * Must be called before items are added: it sets the title and clears the count, selection and
    * toggle mask.
    */
   public static void setMenuTitle(short[] menu, int titleId) {
      menu[1] = (short)titleId;
      menu[0] = 0;
      menu[3] = 0;
      menu[2] = 0;
   }

   /**
    * Appends at slot 4 + count and clears that index's bit in the mask so the row draws as plain
    * text. 0xffff ^ 1 << count parses as 0xffff ^ (1 << count), so only that bit is cleared. The
    * array needs a free slot.
    */
   public static void addMenuItem(short[] menu, int itemId) {
      short count = menu[0];
      menu[4 + count] = (short)itemId;
      menu[0]++;
      menu[2] &= 0xffff ^ 1 << count;
   }

   /**
    * For example, the third item (count 2) with toggle true sets mask bit 4, and with false clears
    * it.
    */
   public static void addToggleItem(short[] menu, int itemId, boolean toggle) {
      short count = menu[0];
      menu[4 + count] = (short)itemId;
      if(toggle) {
         menu[2] = (short)(menu[2] | 1 << count);
      } else {
         menu[2] = (short)(menu[2] & (0xffff ^ 1 << count));
      }

      menu[0]++;
   }

   private static short getMenuTitle(short[] menu) {
      return menu[1];
   }

   private static short getMenuSize(short[] menu) {
      return menu[0];
   }

   public static short getSelection(short[] menu) {
      return menu[3];
   }

   /**
    * Returns the item id under the selection, not its index.
    */
   public static short getSelectedItem(short[] menu) {
      return menu[4 + menu[3]];
   }

   public static void setSelection(short[] menu, short index) {
      menu[3] = index;
   }

   /**
    * Searches from the last item; if no item matches, the selection goes back to the first.
    */
   public static void selectItem(short[] menu, short itemId) {
      for(int index = getMenuSize(menu) - 1; index >= 0; index--) {
         if(menu[4 + index] == itemId) {
            setSelection(menu, (short)index);
            return;
         }
      }

      setSelection(menu, (short)0);
   }

   /**
    * Wraps around: with 5 items, 4 moves to 0. The count must not be zero, as the modulo would
    * throw.
    */
   public static void selectNext(short[] menu) {
      menu[3] = (short)((menu[3] + 1) % menu[0]);
   }

   public static void selectPrevious(short[] menu) {
      // Adds the count before subtracting so the result stays non-negative: with 5 items, 0
      // becomes (0 + 5 - 1) % 5 = 4.
      menu[3] = (short)((menu[3] + menu[0] - 1) % menu[0]);
   }

   private static short getMenuItem(short[] menu, int index) {
      return menu[4 + index];
   }

   private static boolean isToggleItem(short[] menu, int index) {
      return (menu[2] & 1 << index) != 0;
   }

   /**
    * Draws the highlight: a rounded box 20 px high with lines from each screen edge to its middle.
    * A scale below 500 shrinks the height and keeps it centred in the 20 px row; values above 500
    * are clamped. 1310720 is 20 << 16, and the result is shifted right 16. Since - binds tighter
    * than >>, offset is (20 - height) >> 1, so a height of 10 gives 5.
    */
   private static void drawMessageBox(Graphics graphics, int x, int y, int width, int scale) {
      GameCanvas screen = GameCanvas.getInstance();
      Displayable display = screen;
      ImageBank tiles = screen.uiAtlas;
      int clamped = scale > 500 ? 500 : scale;
      int offset = 0;
      int height = 20;
      if(clamped != 500) {
         int scaled = FixedMath.mul(1310720, FixedMath.div(clamped, 500));
         offset = 20 - (scaled >> 16) >> 1;
         height = scaled >> 16;
      }

      tiles.draw(graphics, 8);
      graphics.drawRoundRect(x, y + offset, width, height, 3, 3);
      graphics.drawLine(0, y + offset + (height >> 1), x, y + offset + (height >> 1));
      graphics.drawLine(x + width, y + offset + (height >> 1), display.getWidth(), y + offset + (height >> 1));
   }

   /**
    * Stores the position in focusX and focusY, then draws the menu not centred at full scale.
    */
   private static void drawMenuAt(Graphics graphics, short[] menu, int x, int y, boolean fill) {
      focusX = x;
      focusY = y;
      drawMenu(graphics, menu, 500, false, fill);
   }

   private static void drawMenuDefault(Graphics graphics, short[] menu) {
      focusX = 40;
      focusY = 54;
      drawMenu(graphics, menu, 500, false, false);
   }

   public static void drawMenuPanel(Graphics graphics, short[] menu, boolean fill) {
      drawMenu(graphics, menu, 500, true, fill);
   }

   /**
    * Centred, the panel is half the screen wide and placed by drawCenteredPanel; otherwise it sits
    * at the focus position with its title, except title 67, which is not drawn. The highlight is
    * 15 px per character plus 32, so a six-character item gets 122.
    */
   private static void drawMenu(Graphics graphics, short[] menu, int scale, boolean centered, boolean fill) {
      GameCanvas screen = GameCanvas.getInstance();
      short count = menu[0];
      int halfWidth = ((Displayable)screen).getWidth() >> 1;
      int contentHeight = 5 + 20 * count;
      if(centered) {
         drawCenteredPanel(graphics, menu[1], contentHeight, halfWidth, fill);
      } else {
         panelY = focusY;
         panelX = focusX;
         panelHeight = ((Displayable)screen).getHeight() - panelY - 28;
         int top;
         if(menu[1] != 0) {
            if(menu[1] != 67) {
               screen.drawListItem(graphics, 0, menu[1], panelX - 10, panelY + 8, 6);
            }

            top = panelY + 16 + 1;
         } else {
            top = panelY;
         }

         listTop = top;
      }

      int y = listTop + 5;
      // Lists that start with item 63, as the level list from buildHelpMenu always does, are drawn
      // 32 px higher.
      if(menu[4] == 63) {
         y -= 32;
      }

      int textX = centered ? centerX : panelX;
      int anchor = centered ? 3 : 6;
      short selected = getSelection(menu);

      for(int index = 0; index < count; index++) {
         short itemId = menu[4 + index];
         if(selected == index) {
            int left;
            int offset;
            if(centered) {
               left = textX;
               offset = (GameCanvas.textWidth(itemId) >> 1) + 16;
            } else {
               left = panelX;
               offset = 16;
            }

            drawMessageBox(graphics, left - offset, y, WolverineApp.texts[itemId].length() * 15 + 32, scale);
         }

         screen.drawListItem(graphics, 0, itemId, textX, y + 10, anchor);
         y += 20;
      }
   }

   /**
    * Loads the logo the first time it is needed; an IOException leaves it null. A header row sits
    * at the top with a rule one font height plus 5 below it, and three lines are centred around
    * mid height at the same spacing. Anchor 17 is TOP|HCENTER, 40 is BOTTOM|RIGHT and 36 is
    * BOTTOM|LEFT, and 16777215 is white.
    */
   private static void drawMoreGamesScreen(Graphics graphics) {
      Displayable display = GameCanvas.getInstance();
      String confirm = "确定";
      String back = "返回";
      if(logoImage == null) {
         try {
            logoImage = Image.createImage("/logo/last.png");
         } catch (IOException e) {
         }
      }

      GameScreen.canvas.drawSoftKeys(graphics);
      graphics.drawImage(logoImage, 0, 0, 0);
      graphics.setColor(16777215);
      graphics.drawString(moreGamesLabels[0], display.getWidth() / 2, 10, 17);
      graphics.drawLine(10, 10 + GameCanvas.font.getHeight() + 5, display.getWidth() - 10, 10 + GameCanvas.font.getHeight() + 5);
      graphics.drawString(moreGamesLabels[1], display.getWidth() / 2, display.getHeight() / 2 - (GameCanvas.font.getHeight() + 5), 17);
      graphics.drawString(moreGamesLabels[2], display.getWidth() / 2, display.getHeight() / 2, 17);
      graphics.drawString(moreGamesLabels[3], display.getWidth() / 2, display.getHeight() / 2 + (GameCanvas.font.getHeight() + 5), 17);
      if(moreGamesFlag) {
         graphics.drawString(confirm, display.getWidth() - 5, display.getHeight() - 5, 40);
         graphics.drawString(back, 5, display.getHeight() - 5, 36);
      } else {
         graphics.drawString(back, display.getWidth() - 5, display.getHeight() - 5, 40);
         graphics.drawString(confirm, 5, display.getHeight() - 5, 36);
      }
   }

   /**
    * Same layout as the more-games screen without the header row, showing the three moreGamesInfo
    * lines and the exit label.
    */
   private static void drawExitScreen(Graphics graphics) {
      Displayable display = GameCanvas.getInstance();
      String confirm = "确定";
      String exit = "退出";
      if(logoImage == null) {
         try {
            logoImage = Image.createImage("/logo/last.png");
         } catch (IOException e) {
         }
      }

      GameScreen.canvas.drawSoftKeys(graphics);
      graphics.drawImage(logoImage, 0, 0, 0);
      graphics.setColor(16777215);
      graphics.drawString(moreGamesInfo[0], display.getWidth() / 2, display.getHeight() / 2 - (GameCanvas.font.getHeight() + 5), 17);
      graphics.drawString(moreGamesInfo[1], display.getWidth() / 2, display.getHeight() / 2, 17);
      graphics.drawString(moreGamesInfo[2], display.getWidth() / 2, display.getHeight() / 2 + (GameCanvas.font.getHeight() + 5), 17);
      if(moreGamesFlag) {
         graphics.drawString(confirm, display.getWidth() - 5, display.getHeight() - 5, 40);
         graphics.drawString(exit, 5, display.getHeight() - 5, 36);
      } else {
         graphics.drawString(exit, display.getWidth() - 5, display.getHeight() - 5, 40);
         graphics.drawString(confirm, 5, display.getHeight() - 5, 36);
      }
   }

   /**
    * The width is the widest label plus 30, at least 90, and the height is 5 plus 20 per row.
    * Toggle rows show the label, 8 px of space and a state text (32 or 33) read from the sound,
    * vibrationOn or vibrateEnabled flag; the highlight spans both. For example, a 60 px label with
    * a 20 px state gives textWidth 88 and a highlight 120 wide.
    */
   public static void drawToggleMenu(Graphics graphics, short[] menu, boolean fill, boolean centered) {
      GameCanvas screen = GameCanvas.getInstance();
      short count = getMenuSize(menu);
      int maxWidth = 0;

      for(int index = getMenuSize(menu) - 1; index >= 0; index--) {
         int textWidth;
         if((textWidth = GameCanvas.textWidth(menu[4 + index])) > maxWidth) {
            maxWidth = textWidth;
         }
      }

      int padded;
      int boxWidth = (padded = maxWidth + 30) < 90 ? 90 : padded;
      int boxHeight = 5 + 20 * count;
      if(centered) {
         int left = ((Displayable)screen).getWidth() - boxWidth >> 1;
         int top = ((Displayable)screen).getHeight() - boxHeight >> 1;
         drawPanelAt(graphics, getMenuTitle(menu), left, top, boxHeight, boxWidth, fill);
      } else {
         panelX = 40;
         panelY = 54;
         panelHeight = ((Displayable)screen).getHeight() - panelY - 28;
         int top;
         if(menu[1] != 0) {
            screen.drawListItem(graphics, 0, menu[1], panelX - 10, panelY + 8, 6);
            top = panelY + 16 + 1;
         } else {
            top = panelY;
         }

         listTop = top;
      }

      int textX = centered ? centerX : panelX;
      int anchor = centered ? 3 : 6;
      int y = listTop + 5;
      short selected = getSelection(menu);

      for(int index = 0; index < count; index++) {
         short itemId = getMenuItem(menu, index);
         boolean toggle = isToggleItem(menu, index);
         int textWidth = GameCanvas.textWidth(itemId);
         if(!toggle) {
            screen.drawListItem(graphics, 0, itemId, textX, y + 10, anchor);
         } else {
            int stateId;
            switch(itemId) {
            case 29:
               stateId = screen.soundManager.enabled ? 32 : 33;
               break;
            case 30:
               stateId = screen.vibrationOn ? 32 : 33;
               break;
            case 31:
               stateId = screen.vibrateEnabled ? 32 : 33;
               break;
            default:
               stateId = -1;
               break;
            }

            textWidth += 8;
            int stateWidth = GameCanvas.textWidth(stateId);
            int left = centered ? textX - (textWidth + stateWidth >> 1) : textX;
            int stateX = left + textWidth;
            textWidth += stateWidth;
            screen.drawListItem(graphics, 0, itemId, left, y + 10, 6);
            screen.drawListItem(graphics, 0, stateId, stateX, y + 10, 6);
         }

         if(selected == index) {
            int offset;
            if(centered) {
               offset = (textWidth >> 1) + 16;
            } else {
               offset = 16;
            }

            drawMessageBox(graphics, textX - offset, y, textWidth + 32, 500);
         }

         y += 20;
      }
   }

   /**
    * Stores the target and starts a fade-out only if one isn't already running, so a repeat
    * request during a fade just replaces the target. handleKey makes the change once the fade is
    * done.
    */
   private void requestState(int state) {
      this.pendingState = state;
      if(!GameScreen.canvas.isFadingOut()) {
         GameScreen.canvas.setFadeRect(0, 0, ((Displayable)GameScreen.canvas).getWidth(), ((Displayable)GameScreen.canvas).getHeight());
         GameScreen.canvas.fadeOut();
      }
   }

   /**
    * Same key mapping as handleMenuKey, used for the level list in state 15.
    */
   private void handleStageMenuKey(int keyCode, int action) {
      GameCanvas screen = GameScreen.canvas;
      if(action == 64 || action == 4) {
         screen.clearSoftKeys();
         this.goBack();
      }

      if(action != 16 && (keyCode & 0x1020) == 0) {
         if((keyCode & 0x2004) != 0) {
            GameCanvas.clearKeyState(8196);
            selectPrevious(this.menuItems);
            return;
         }

         if((keyCode & 0x4100) != 0) {
            GameCanvas.clearKeyState(16640);
            selectNext(this.menuItems);
         }

         return;
      }

      screen.clearSoftKeys();
      GameCanvas.clearKeyState(4128);
      this.handleMenuAction(getSelectedItem(this.menuItems));
   }

   /**
    * At least one level is listed, even with no saved level. The array is sized by the level
    * count, and indexes beyond 6 are passed over. For example, level index 3 gives items 63, 64
    * and 80, with the first selected.
    */
   private void buildHelpMenu() {
      int stageCount = GameScreen.levelCount();
      byte unlocked = GameScreen.canvas.levelIndex <= 0 ? 1 : GameScreen.canvas.levelIndex;
      short[] menu;
      setMenuTitle(menu = createMenu(stageCount), 67);

      for(int index = 0; index < unlocked; index++) {
         int itemId;
         switch(index) {
         case 0:
            itemId = 63;
            break;
         case 1:
            itemId = 64;
            break;
         case 2:
            itemId = 80;
            break;
         case 3:
            itemId = 81;
            break;
         case 4:
            itemId = 82;
            break;
         case 5:
            itemId = 83;
            break;
         case 6:
            itemId = 84;
            break;
         default:
            continue;
         }

         addMenuItem(menu, itemId);
      }

      this.menuItems = menu;
      setSelection(menu, (short)0);
   }

   /**
    * Rows from y 58: a centred header, the points line with icon 180 and the points left, then two
    * slider blocks 45 px apart. The focused block gets a highlight band and wraps its help text
    * (142 or 141), which drawWrappedText prints at the bottom. Values are drawn in red (0xFF0000).
    */
   private void drawOptionsScreen(Graphics graphics) {
      GameCanvas screen;
      ImageBank tiles = (screen = GameCanvas.getInstance()).uiAtlas;
      drawGrid(graphics);
      panelY = 58;
      panelX = 13;
      panelHeight = ((Displayable)screen).getHeight() - 8 - 3 - 28;
      panelWidth = ((Displayable)screen).getWidth() - 26;
      int width = ((Displayable)screen).getWidth();
      int barWidth = panelWidth;
      int left = panelX;
      int barX = panelX + panelWidth - barWidth;
      int y = panelY;
      screen.drawListItem(graphics, 0, 139, screen.halfWidth(), y, 17);
      y += 20;
      screen.drawListItem(graphics, 0, 140, left - 4, y - 5, 6);
      int iconX = left + GameCanvas.textWidth(140) + 10;
      tiles.drawAt(graphics, 180, 0, iconX, y);
      screen.drawTextAt(graphics, 0, (new StringBuffer("-  ")).append(this.pointsLeft).toString(), iconX + 20, y, 6);
      y += 10;
      boolean firstSelected;
      if(firstSelected = this.sliderMode == 0) {
         tiles.draw(graphics, 9);
         graphics.fillRect(0, y + 0 + 12, width, 20);
         String label = WolverineApp.texts[134];
         String value = (new StringBuffer(":")).append(String.valueOf(this.musicLevel)).toString();
         GameCanvas.drawStatusIcon(graphics, label, left, y + 3);
         graphics.setColor(16711680);
         graphics.drawString(value, left + 30, y + 3 - 6, 20);
         screen.wrapItemText(142, panelWidth);
      } else {
         String label = WolverineApp.texts[134];
         String value = (new StringBuffer(":")).append(String.valueOf(this.musicLevel)).toString();
         GameCanvas.drawStatusIcon(graphics, label, left, y + 3);
         graphics.setColor(16711680);
         graphics.drawString(value, left + 30, y + 3 - 6, 20);
      }

      this.drawStatBar(graphics, barX, y + 15, barWidth, 10, GameCanvas.baseFirstStat, this.musicLevel, 30, 5, firstSelected, 10, 11);
      y += 45;
      boolean secondSelected;
      if(secondSelected = this.sliderMode == 1) {
         tiles.draw(graphics, 9);
         graphics.fillRect(0, y + 0 + 12, width, 20);
         String label = WolverineApp.texts[135];
         String value = (new StringBuffer(":")).append(String.valueOf(this.soundLevel)).toString();
         GameCanvas.drawStatusIcon(graphics, label, left, y + 3);
         graphics.setColor(16711680);
         graphics.drawString(value, left + 30, y + 3 - 6, 20);
         screen.wrapItemText(141, panelWidth);
      } else {
         String label = WolverineApp.texts[135];
         String value = (new StringBuffer(":")).append(String.valueOf(this.soundLevel)).toString();
         GameCanvas.drawStatusIcon(graphics, label, left, y + 3);
         graphics.setColor(16711680);
         graphics.drawString(value, left + 30, y + 3 - 6, 20);
      }

      this.drawStatBar(graphics, barX, y + 15, barWidth, 10, GameCanvas.baseSecondStat, this.soundLevel, 30, 5, secondSelected, 12, 17);
      y += 45;
      screen.selectFont(0);
      screen.drawWrappedText(graphics, screen.halfWidth(), y, 3);
   }

   /**
    * Insets the frame by the arrow width on each side and splits the cells into segments with 1 px
    * gaps. The value is drawn in valueColor, then baseValue on top in baseColor, so only points
    * added beyond the base keep valueColor. For example, width 214 with 8 px arrows gives
    * cellsWidth 193, five segments of 37, margin 2 and perSegment 6; a value of 14 fills two
    * segments plus 37 * 2 / 6 = 12 px.
    */
   private void drawStatBar(Graphics graphics, int x, int y, int width, int height, int baseValue, int value, int maxValue, int segments, boolean selected, int baseColor, int valueColor) {
      ImageBank tiles = GameScreen.canvas.uiAtlas;
      int arrowWidth = tiles.getFrameWidth(184, 0);
      int frameX = x + arrowWidth;
      int frameWidth = width - (arrowWidth << 1) - 1;
      int innerX = frameX + 2;
      int innerWidth = frameWidth - 3;
      int innerY = y + 2;
      int innerHeight = height - 3;
      int cellsX = innerX + 1;
      int cellsWidth = innerWidth - 1;
      int cellY = innerY + 1;
      int cellHeight = innerHeight - 2;
      int perSegment = maxValue / segments;
      if(selected) {
         tiles.draw(graphics, 2);
         graphics.drawRect(frameX, y, frameWidth, height);
         if(this.leftIconVisible) {
            this.sliderLeftIcon.draw(graphics, x, y);
         }

         if(this.rightIconVisible) {
            this.sliderRightIcon.draw(graphics, frameX + frameWidth + 1, y);
         }
      }

      tiles.draw(graphics, 13);
      graphics.fillRect(innerX, innerY, innerWidth, innerHeight);
      int segmentWidth = (cellsWidth - (segments - 1)) / segments;
      int margin = cellsWidth - (segmentWidth * segments + (segments - 1)) >> 1;
      int segmentX = cellsX + margin;
      int fullSegments = value / perSegment;
      int partialWidth = segmentWidth * (value % perSegment) / perSegment;

      for(int index = 0; index < segments; index++) {
         tiles.draw(graphics, 16);
         graphics.fillRect(segmentX, cellY, segmentWidth, cellHeight);
         tiles.draw(graphics, valueColor);
         if(fullSegments > index) {
            graphics.fillRect(segmentX, cellY, segmentWidth, cellHeight);
         } else if(fullSegments == index) {
            graphics.fillRect(segmentX, cellY, partialWidth, cellHeight);
         }

         segmentX += segmentWidth + 1;
      }

      int baseX = cellsX + margin;
      int baseSegments = baseValue / perSegment;
      int basePartial = segmentWidth * (baseValue % perSegment) / perSegment;

      for(int index = 0; index < segments; index++) {
         tiles.draw(graphics, baseColor);
         if(baseSegments > index) {
            graphics.fillRect(baseX, cellY, segmentWidth, cellHeight);
         } else if(baseSegments == index) {
            graphics.fillRect(baseX, cellY, basePartial, cellHeight);
         }

         baseX += segmentWidth + 1;
      }
   }

   /**
    * Shows the left arrow only while the focused value is above its base, and the right arrow only
    * while points remain and the value is below 30.
    */
   private void handleOptionKey(int elapsed) {
      this.sliderLeftIcon.update(elapsed);
      this.sliderRightIcon.update(elapsed);
      switch(this.sliderMode) {
      case 0:
         this.leftIconVisible = this.musicLevel > GameCanvas.baseFirstStat;
         this.rightIconVisible = this.pointsLeft > 0 && this.musicLevel < 30;
         return;
      case 1:
         this.leftIconVisible = this.soundLevel > GameCanvas.baseSecondStat;
         this.rightIconVisible = this.pointsLeft > 0 && this.soundLevel < 30;
         return;
      default:
         return;
      }
   }

   /**
    * Copies the stats and points into the working fields and starts both arrow animations.
    */
   private void initOptionsData() {
      ImageBank tiles = GameScreen.canvas.uiAtlas;
      this.pointsLeft = GameCanvas.getStatPoints();
      this.soundLevel = GameCanvas.baseSecondStat;
      this.musicLevel = GameCanvas.baseFirstStat;
      this.sliderLeftIcon = new ArrowButton(tiles);
      this.sliderRightIcon = new ArrowButton(tiles);
      this.sliderLeftIcon.play(184, true, false);
      this.sliderRightIcon.play(185, true, false);
   }

   /**
    * Writes the edited values back into GameCanvas; called only when the stat question is answered
    * with 1.
    */
   private void loadOptionsData() {
      GameCanvas.statPoints = this.pointsLeft;
      GameCanvas.baseSecondStat = this.soundLevel;
      GameCanvas.baseFirstStat = this.musicLevel;
   }

   /**
    * Bits 0x2004 and 0x4100 switch the focused slider: from 0 going back, (-1 + 2) % 2 = 1. Bits
    * 0x8010 lower the value, never below its base, and return a point. Bits 0x10040 raise it while
    * points remain and it is below 30. Action 16 or bits 0x1020 open question 5 to confirm.
    */
   private void handleOptionsInput(int keyCode, int action) {
      GameCanvas screen = GameScreen.canvas;
      if(action != 16 && (keyCode & 0x1020) == 0) {
         int releasedKey;
         if((keyCode & 0x2004) != 0) {
            this.sliderMode = (--this.sliderMode + 2) % 2;
            releasedKey = 8196;
         } else if((keyCode & 0x4100) != 0) {
            this.sliderMode = ++this.sliderMode % 2;
            releasedKey = 16640;
         } else if((keyCode & 0x8010) != 0) {
            switch(this.sliderMode) {
            case 0:
               if(this.musicLevel > GameCanvas.baseFirstStat) {
                  --this.musicLevel;
                  ++this.pointsLeft;
                  this.sliderLeftIcon.play(184, true, false);
               }
               break;
            case 1:
               if(this.soundLevel > GameCanvas.baseSecondStat) {
                  --this.soundLevel;
                  ++this.pointsLeft;
                  this.sliderLeftIcon.play(184, true, false);
               }
               break;
            default:
               break;
            }

            releasedKey = 32784;
         } else {
            if((keyCode & 0x10040) == 0) {
               return;
            }

            switch(this.sliderMode) {
            case 0:
               if(this.pointsLeft > 0 && this.musicLevel < 30) {
                  ++this.musicLevel;
                  --this.pointsLeft;
                  this.sliderRightIcon.play(185, true, false);
               }
               break;
            case 1:
               if(this.pointsLeft > 0 && this.soundLevel < 30) {
                  ++this.soundLevel;
                  --this.pointsLeft;
                  this.sliderRightIcon.play(185, true, false);
               }
               break;
            default:
               break;
            }

            releasedKey = 65600;
         }

         GameCanvas.clearKeyState(releasedKey);
         return;
      }

      screen.clearSoftKeys();
      GameCanvas.clearKeyState(keyCode);
      this.selectSoundOption(5);
   }

   /**
    * Rows are spaced the line size plus 10 apart from y 70. Values are right-aligned (anchor 24,
    * TOP|RIGHT) at width minus 25. The third row is left out in a boss area. Soft keys are set
    * again on every paint.
    */
   private static void drawStatsScreen(Graphics graphics) {
      GameCanvas screen = GameScreen.canvas;
      drawGrid(graphics);
      int lineHeight = LocalizedStrings.getLineSize() + 10;
      centerX = (panelWidth >> 1) + panelX;
      int valueX = 10 + ((Displayable)screen).getWidth() - 30 - 5;
      screen.drawListItem(graphics, 0, 68, screen.halfWidth(), 70, 17);
      int y = 70 + lineHeight;
      screen.drawListItem(graphics, 0, 74, 15, y, 20);
      screen.drawTextAt(graphics, 0, String.valueOf(GameScreen.score), valueX, y, 24);
      y += lineHeight;
      screen.drawListItem(graphics, 0, 143, 15, y, 20);
      screen.drawTextAt(graphics, 0, String.valueOf(GameScreen.pickups), valueX, y, 24);
      if(!GameScreen.isBossArea()) {
         y += lineHeight;
         screen.drawListItem(graphics, 0, 144, 15, y, 20);
         screen.drawTextAt(graphics, 0, String.valueOf(GameScreen.attempts), valueX, y, 24);
      }

      screen.setSoftKeyActions(0, 16);
   }

   /**
    * Confirming stops music and then opens the stat editor 20 when focus is 1, otherwise the level
    * list 15.
    */
   private void handleStatsKey(int keyCode, int action) {
      if(action == 16 || (keyCode & 0x1020) != 0) {
         GameScreen.canvas.stopMusic();
         GameScreen.canvas.clearSoftKeys();
         GameCanvas.clearKeyState(keyCode);
         if(GameScreen.canvas.focus == 1) {
            this.changeState(20);
         } else {
            this.changeState(15);
         }
      }
   }

   private static void hideItems() {
      GameScreen.canvas.loadSounds(20);
   }

   /**
    * The dialog is created once. If it isn't showing, it is shown with a listener whose confirm
    * acts on loginResult and whose cancel returns to the game menu 19. If it is already showing,
    * the confirm outcome below runs at once. Outcome 2 plays the selected level with focus 0; 1
    * asks question 4 when a level is saved, or else starts at level 0; 3 resumes at the saved
    * level. Each outcome that starts play sets returnState to 2 and enters state 2.
    */
   private void showPortalDialog() {
      System.out.println("Portal1");
      if(this.dialog == null) {
         this.dialog = new AdDialog(1);
      }

      if(!this.dialog.isShown()) {
         this.dialog.show(Display.getDisplay(WolverineApp.instance), GameScreen.canvas, -6, -7, WolverineApp.dialogTitle, new AdDialog.Listener() {
            // Same branches as the code after the dialog block, run when the dialog reports a
            // confirm.
            public final void onConfirm() {
               if(loginResult == 2) {
                  GameScreen.canvas.focus = 0;
                  GameScreen.canvas.setSelectedIndex(getSelection(menuItems));
               } else if(loginResult == 1) {
                  if(GameScreen.canvas.levelIndex > 0) {
                     GameScreen.canvas.focus = 1;
                     selectSoundOption(4);
                  } else {
                     GameScreen.canvas.focus = 1;
                     GameScreen.canvas.setSelectedIndex(0);
                     returnState = 2;
                     changeState(2);
                  }

                  loginResult = 0;
                  return;
               } else if(loginResult == 3) {
                  GameScreen.canvas.focus = 1;
                  GameScreen.canvas.setSelectedIndex(GameScreen.canvas.levelIndex);
               } else {
                  return;
               }

               returnState = 2;
               changeState(2);
               loginResult = 0;
            }

            public final void onCancel() {
               changeState(19);
            }
         }, WolverineApp.dialogBody, false, 240, 320, -1, -2);
         return;
      }

      // With the dialog already showing, the confirm outcome is applied right away.
      if(loginResult == 2) {
         GameScreen.canvas.focus = 0;
         GameScreen.canvas.setSelectedIndex(getSelection(this.menuItems));
      } else if(loginResult == 1) {
         if(GameScreen.canvas.levelIndex > 0) {
            GameScreen.canvas.focus = 1;
            this.selectSoundOption(4);
         } else {
            GameScreen.canvas.focus = 1;
            GameScreen.canvas.setSelectedIndex(0);
            this.returnState = 2;
            this.changeState(2);
         }

         loginResult = 0;
         return;
      } else if(loginResult == 3) {
         GameScreen.canvas.focus = 1;
         GameScreen.canvas.setSelectedIndex(GameScreen.canvas.levelIndex);
      } else {
         return;
      }

      this.returnState = 2;
      this.changeState(2);
      loginResult = 0;
   }
}
