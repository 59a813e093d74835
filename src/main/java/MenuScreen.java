/*
 * Runs a menu screen as a state machine driven by menuTable, whose rows give each state's back
 * target, header, soft keys and entry text. activate saves the game's soft keys and text grid and
 * enters state 0. handleKey moves the cursor, sets a scroll speed or switches state. update
 * advances scrolling and, once a fade started for a pending scene has finished, deactivates and
 * changes scene. paint draws the list, options or scrolling text box for the state, with an open
 * dialog drawn instead and taking keys first. buildMainItems and buildSubItems read layoutType, so
 * setMode must run after configure for item 9 to be listed.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Guards activate so that a second call does not overwrite the saved soft keys and grid with
     * the menu's own.
     */
    private boolean running = false;
    private int menuState;
    private int cursor;
    private int[][] menuTable;
    private int[] currentItems;
    private int[] optionItems;
    private int[] listItems;
    private int[] settingsItems;
    /**
     * Scroll position in fixed point with 8 fractional bits; paintDialog shifts it right by 8 to
     * get pixels.
     */
    private int   scrollOffset;
    /**
     * Added to scrollOffset times elapsed in each update: -8, 0 or 8, set by setScrollDirection.
     */
    private int   scrollSpeed;
    /**
     * Scene id for changeScene once the fade is done, or -1 for none; paint draws nothing while
     * fading with a scene pending.
     */
    private int   pendingAction = -1;
    private int   pendingParam = -1;
    /**
     * While set, paint draws only the dialog and handleKey sends every key to handleSelect,
     * whatever menuState is.
     */
    private boolean dialogOpen;
    private int   dialogHeaderId;
    /**
     * Stays -1 until setMode runs, and handleMenuAction's item 1 then opens no dialog.
     */
    private int   subMode;
    private String versionText;
    /**
     * 0 leaves item 9 out of the main lists; 1 adds a left soft key that opens linkUrl in state 2;
     * 2 keeps state 2 back-only.
     */
    private int   layoutType;
    private String linkUrl;
    private boolean compact;
    /**
     * When set, openDialog gives the dialog 4096 instead of 32 as its right soft key; handleSelect
     * treats both as cancel.
     */
    public static boolean skipAnimation;
    private int   savedLeftSoftKey;
    private int   savedRightSoftKey;
    private int   savedScrollHeight;
    /**
     * Holds the game's text grid, copied in activate and handed back in deactivate so the menu's
     * own text does not replace it.
     */
    private char[][] charBuffer;
    /**
     * Text id for the open dialog and for paintDialog; enterMenu replaces it only when the row's
     * column 5 is not negative.
     */
    private int dialogTextId;
    
    static {
    	skipAnimation=false;
    }

    public MenuScreen() {
    	savedLeftSoftKey=-1;
        savedRightSoftKey=-1;
        savedScrollHeight=-1;
        dialogHeaderId=-1;
        dialogTextId=-1;
        subMode=-1;
        // Allocated once here and reused by every activate, with copyGrid filling it.
        charBuffer=new char[0xf8][85];
        layoutType=0;
        linkUrl=null;
        initTables();
    }
     
    /**
     * Adjusts row 2 of menuTable to the layout and rebuilds optionItems; currentItems is not
     * rebuilt here, so setMode must follow.
     */
    public void configure(int layout, String url, String version, boolean comp) {
        compact = comp;
        versionText = version;
        linkUrl = url;
        switch (layout) {
            case 1:
                // Case 1 has its break inside this if, so with a null or empty url it falls
                // through to case 2 and takes layout 2 instead.
                if (linkUrl != null && linkUrl.length() > 0) {
                    layoutType = 1;
                    menuTable[2][3] = 16;
                    menuTable[2][4] = 32;
                    menuTable[2][5] = 29;
                    break;
                }

            // Layout 2 gives state 2 no left soft key, back on the right, and text 149.
            case 2:
                layoutType = 2;
                menuTable[2][3] = -1;
                menuTable[2][4] = 8;
                menuTable[2][5] = 149;
                break;

            default:
                layoutType = 0;
                break;
        }

        int optionCount = 3;
        if (compact)
            optionCount = 3;
        optionItems = new int[optionCount];
        optionItems[0] = 17;
        optionItems[1] = 18;
        optionItems[2] = 11;
    }

    private void initTables() {
        // Each row belongs to one menuState. Column 0 is the state goBack returns to, or -1 for
        // none. Column 2 is the id passed to drawChoices or paintDialog. Columns 3 and 4 are the
        // setSoftKeys arguments on entry. Column 5 is a text id shown on entry when it is not
        // negative. Row 9 is never filled and stays zero.
        menuTable = new int[10][6];
        menuTable[0][0] = -1;
        menuTable[0][1] = -1;
        menuTable[0][2] = 128;
        menuTable[0][3] = 4;
        menuTable[0][4] = 8;
        menuTable[0][5] = -1;
        menuTable[1][0] = 0;
        menuTable[1][1] = 3;
        menuTable[1][2] = 6;
        menuTable[1][3] = 4;
        menuTable[1][4] = 8;
        menuTable[1][5] = -1;
        menuTable[3][0] = 0;
        menuTable[3][1] = 4;
        menuTable[3][2] = 7;
        menuTable[3][3] = 4;
        menuTable[3][4] = 8;
        menuTable[3][5] = -1;
        menuTable[4][0] = 0;
        menuTable[4][1] = 5;
        menuTable[4][2] = 8;
        menuTable[4][3] = 1024;
        menuTable[4][4] = -1;
        menuTable[4][5] = 0;
        menuTable[2][0] = 0;
        menuTable[2][1] = 6;
        menuTable[2][2] = 9;
        menuTable[2][3] = 8;
        menuTable[2][4] = -1;
        menuTable[2][5] = 149;
        // Rows 5 to 8 are the detail pages of state 3's list: their headers 156 to 159 match
        // listItems, and going back returns to state 3.
        menuTable[5][0] = 3;
        menuTable[5][1] = 0;
        menuTable[5][2] = 156;
        menuTable[5][3] = 1024;
        menuTable[5][4] = -1;
        menuTable[5][5] = 160;
        menuTable[6][0] = 3;
        menuTable[6][1] = 1;
        menuTable[6][2] = 157;
        menuTable[6][3] = 1024;
        menuTable[6][4] = -1;
        menuTable[6][5] = 161;
        menuTable[7][0] = 3;
        menuTable[7][1] = 2;
        menuTable[7][2] = 158;
        menuTable[7][3] = 1024;
        menuTable[7][4] = -1;
        menuTable[7][5] = 162;
        menuTable[8][0] = 3;
        menuTable[8][1] = 3;
        menuTable[8][2] = 159;
        menuTable[8][3] = 1024;
        menuTable[8][4] = -1;
        menuTable[8][5] = 163;
        // layoutType is still 0 when the constructor reaches here, so this first list has 7 items
        // without item 9.
        buildSubItems();
        int optionCount = 3;
        if (compact)
            optionCount = 3;
        optionItems = new int[optionCount];
        optionItems[0] = 17;
        optionItems[1] = 18;
        optionItems[2] = 11;
        listItems = new int[6];
        listItems[0] = 156;
        listItems[1] = 157;
        listItems[2] = 158;
        listItems[3] = 159;
        listItems[4] = 19;
        listItems[5] = 11;
        settingsItems = new int[5];
        settingsItems[0] = 164;
        settingsItems[1] = 165;
        settingsItems[2] = 166;
        settingsItems[3] = 167;
        settingsItems[4] = 168;
    }

    /**
     * Mode 6 selects the shorter main list without item 2; 7 and any other value select the longer
     * one, with subMode 0 for the others.
     */
    public void setMode(int mode) {
        switch (mode) {
            case 6:
                subMode = 6;
                buildMainItems();
                break;

            case 7:
                subMode = 7;
                buildSubItems();
                break;

            default:
                subMode = 0;
                buildSubItems();
                break;
        }
    }

    /**
     * Builds 6 items for layout 0 and 7 otherwise; item 9 goes at index 5 only when a layout is
     * set, and item 10 moves to the end.
     */
    private void buildMainItems() {
        int itemCount = 7;
        if (layoutType == 0)
            itemCount = 6;
        currentItems = new int[itemCount];
        currentItems[0] = 12;
        currentItems[1] = 1;
        currentItems[2] = 6;
        currentItems[3] = 7;
        currentItems[4] = 8;
        currentItems[5] = 10;
        if (layoutType != 0) {
            currentItems[5] = 9;
            currentItems[6] = 10;
        }
        // These column 1 values are one less than buildSubItems writes, keeping each row matched
        // to its item's position in this shorter list.
        menuTable[1][1] = 2;
        menuTable[3][1] = 3;
        menuTable[4][1] = 4;
        menuTable[2][1] = 5;
    }

    /**
     * Same as buildMainItems but with item 2 at index 2, so every later item sits one place
     * further on: 7 items for layout 0, 8 otherwise.
     */
    private void buildSubItems() {
        int itemCount = 8;
        if (layoutType == 0)
            itemCount = 7;
        currentItems = new int[itemCount];
        currentItems[0] = 12;
        currentItems[1] = 1;
        currentItems[2] = 2;
        currentItems[3] = 6;
        currentItems[4] = 7;
        currentItems[5] = 8;
        currentItems[6] = 10;
        if (layoutType != 0) {
            currentItems[6] = 9;
            currentItems[7] = 10;
        }
        menuTable[1][1] = 3;
        menuTable[3][1] = 4;
        menuTable[4][1] = 5;
        menuTable[2][1] = 6;
    }

    /**
     * Saving the soft keys, scroll height and grid before enterMenu(0) matters, because enterMenu
     * changes the soft keys and may show new text.
     */
    public void activate() {
        if (running) {
            return;
        } else {
            dialogOpen = false;
            savedLeftSoftKey = BoxingGame.getInstance().getLeftSoftKey();
            savedRightSoftKey = BoxingGame.getInstance().getRightSoftKey();
            savedScrollHeight = BoxingGame.getInstance().getScrollHeight();
            BoxingGame.getInstance().copyGrid(charBuffer);
            enterMenu(0);
            running = true;
            return;
        }
    }

    /**
     * Restores what activate saved, then clears the saved values so a later activate starts from
     * fresh copies.
     */
    public void deactivate() {
        BoxingGame.spriteCache.resetAnimators();
        BoxingGame.getInstance().setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
        BoxingGame.getInstance().setGrid(charBuffer, savedScrollHeight);
        savedScrollHeight = 0;
        savedLeftSoftKey = -1;
        savedRightSoftKey = -1;
        running = false;
        BoxingGame.firstFrame = true;
    }

    public boolean isActive() {
        return running;
    }

    /**
     * Scene changes wait for the fade: handleSelect sets pendingAction and starts fadeToColor, and
     * this call finishes the menu only once isFadeDone reports true.
     */
    public void update(long elapsed) {
        try {
            if (BoxingGame.getInstance().isFadeDone()) {
                BoxingGame.getInstance().updateFade();
                // deactivate must run before changeScene so that the game's soft keys and grid are
                // restored before the new scene takes over.
                if (pendingAction >= 0) {
                    deactivate();
                    if (pendingParam >= 0) {
                        BoxingGame.getInstance().changeScene(pendingAction, pendingParam);
                    } else {
                        BoxingGame.getInstance().changeScene(pendingAction, -1);
                    }
                }
            }
            // Sprites are updated every frame, even with no scrolling, so arrow animations keep
            // running.
            BoxingGame.spriteCache.update(elapsed);
            if (scrollSpeed == 0) {
                return;
            }
            int textH = BoxingGame.getInstance().getScrollHeight() * 10;
            // contentH is the content height paintDialog computes for the box of this state: height - 28 -
            // 20 - 2, so 110 for the 160-high box and 270 for state 2's whole 320-high screen. Text
            // no taller than that never scrolls.
            int contentH = (menuState == 2 ? BoxingGame.getInstance().getHeight() : 160) - 50;
            if (textH < contentH) {
                scrollSpeed = 0;
            } else {
                // With speed 8 and elapsed 100, scrollOffset grows by 800, which paintDialog shows
                // as 3 pixels after the shift by 8.
                scrollOffset = (int)(scrollOffset + scrollSpeed * elapsed);
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                // Shift binds looser than minus, so this is (textH - contentH) << 8. With 15 lines in the
                // 160-high box, textH is 150 and the cap is 40 << 8 = 10240, which is 40 pixels once
                // paintDialog shifts back by 8.
                if (scrollOffset > textH - contentH << 8) {
                    scrollOffset = textH - contentH << 8;
                }
            }
            return;
        }catch(Exception e){
        	return;
        }
    }

    public void paint(Graphics graphics) {
        try{
        // After a scene is chosen, the menu stops drawing, leaving the fade on screen.
        if (BoxingGame.getInstance().isFading() && pendingAction >= 0) {
            return;
        }
        // The dialog uses dialogHeaderId and dialogTextId with no items and no cursor, and returns
        // before the soft keys are drawn.
        if (dialogOpen) {
            BoxingGame.getInstance().drawChoices(graphics, '\0', 160, dialogHeaderId, null, -1, dialogTextId);
            return;
        }
        int headerId = 0;
        switch (menuState) {
            case 0:
                paintMenu(graphics);
                break;

            case 1:
                paintOptions(graphics);
                break;

            case 3:
                paintListItems(graphics);
                break;

            case 2:
                headerId = menuTable[menuState][2];
                paintDialog(graphics, headerId, BoxingGame.getInstance().getWidth(), BoxingGame.getInstance().getHeight());
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                headerId = menuTable[menuState][2];
                int dialogW = 170;
                int dialogH = 160;
                paintDialog(graphics, headerId, dialogW, dialogH);
                break;
        }
        BoxingGame.getInstance().drawSoftKeys(graphics);
        // The version string is drawn only in state 4, near the bottom right. drawText ignores the
        // anchor and takes the top left corner, so the string's width and height are taken off here.
        if (versionText != null && menuState == 4) {
            BoxingGame.getInstance().bitmapFont.drawText(graphics, "v" + versionText, BoxingGame.getInstance().getWidth() - 1 - BoxingGame.defaultFont.stringWidth("v" + versionText), BoxingGame.getInstance().getHeight() - 5 - BoxingGame.defaultFont.getHeight(), 40);
        }
        }catch(Exception e){}
    }

    private void paintListItems(Graphics graphics) {
        BoxingGame.getInstance().drawChoices(graphics, '\003', 160, menuTable[menuState][2], listItems, cursor, -1);
    }

    private void paintMenu(Graphics graphics) {
    	if(graphics ==null)
    		return;    		
    	if(menuTable== null)
    		return;
    	if(currentItems == null)
    		return;
        BoxingGame.getInstance().drawChoices(graphics, '\003', 160, menuTable[menuState][2], currentItems, cursor, -1);
    }

    private void paintOptions(Graphics graphics) {
        // Options 17 and 18 get their current flag appended, string 20 when on and 21 when off, as
        // "name: value"; other options show only their name.
        String labels[] = new String[optionItems.length];
        for (int i = 0; i < optionItems.length; i++) {
            String valueText = new String();
            if (optionItems[i] == 17) {
                if (BoxingGame.getInstance().settings.soundEnabled) {
                    valueText = valueText + BoxingGame.getInstance().getString(20);
                } else {
                    valueText = valueText + BoxingGame.getInstance().getString(21);
                }
            } else if (optionItems[i] == 18) {
                if (BoxingGame.getInstance().settings.vibrationEnabled) {
                    valueText = valueText + BoxingGame.getInstance().getString(20);
                } else {
                    valueText = valueText + BoxingGame.getInstance().getString(21);
                }
            }
            // valueText starts empty and stays empty for options other than 17 and 18, which
            // selects the plain label.
            if (valueText.length() <= 0) {
                labels[i] = BoxingGame.getInstance().getString(optionItems[i]);
            } else {
                labels[i] = BoxingGame.getInstance().getString(optionItems[i]) + ": " + valueText;
            }
        }

        BoxingGame.getInstance().drawChoiceBox(graphics, '\003', 160, 6, labels, cursor, -1);
    }

    /**
     * Centres a box of the given size on the screen, draws the text clipped to an inner content
     * area, and adds scroll bars when the text is taller than that area. For a 170 by 160 box on a
     * 320-high screen, boxY is 80, boxH 132, innerY 100, contentY 111 and contentH 110, and the
     * content sits between two 10-pixel bars inside the inner rectangle.
     */
    private void paintDialog(Graphics graphics, int headerId, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int scrW = BoxingGame.getInstance().getWidth();
        int scrH = BoxingGame.getInstance().getHeight();
        int midW = scrW >> 1;
        int midH = scrH >> 1;
        int boxX = midW -(width >> 1);
        int boxY = midH -(height >> 1);
        int boxW = width - 10;
        int boxH = height - 28;
        int innerY = boxY + 20;
        int innerX = midW -(boxW >> 1);
        int contentW = boxW - 2;
        int contentH = (boxH - 20) - 2;
        int contentY = (innerY + 10) + 1;
        int contentX = innerX + 1;
        
        BoxingGame.getInstance().drawFrame(graphics, '\003', boxX, boxY, width, height, headerId);
        // The caller's clip is saved above and restored after drawMessage, so text moved up by
        // scrolling is cut off at the content edges without limiting what is drawn afterwards.
        graphics.setClip(contentX, contentY, contentW, contentH);
        // The text's y moves up by the scroll offset in pixels; at offset 2560, text that starts
        // at contentY + 1 is drawn 10 pixels higher.
        BoxingGame.getInstance().drawMessage(graphics, dialogTextId, BoxingGame.getInstance().bitmapFont, boxW - 12, 10, midW, contentY + 1 - (scrollOffset >> 8), 17);
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(0x9f0002);
        graphics.drawRect(innerX, innerY, boxW, boxH);
        int barH = 10;
        int numLines = BoxingGame.getInstance().getScrollHeight();
        int textH = numLines * 10;
        // Bars appear only when the text overflows; this uses the same textH and contentH as the
        // limit in update.
        if (textH > contentH) {
            // The top bar swaps its outline and fill colours while scrolling up is in progress and
            // possible, so it looks pressed.
            if (scrollSpeed < 0 && scrollOffset > 0) {
                graphics.setColor(0xff1400);
            }
            graphics.drawRect(innerX, innerY, boxW, barH);
            if (scrollSpeed < 0 && scrollOffset > 0) {
                graphics.setColor(0x9f0002);
            }else {
                graphics.setColor(0xff1400);
            }
            graphics.fillRect(innerX + 1, innerY + 1, boxW - 2, barH - 2);
            if (scrollSpeed < 0 && scrollOffset > 0) {
                // Sprite 32 shows while scrolling up, sprite 33 when there is room above but no
                // scroll up is under way, and no arrow at the top.
                BoxingGame.spriteCache.draw(graphics, 32, 0, midW, innerY + (barH >> 1));
            } else if (scrollOffset > 0) {
                BoxingGame.spriteCache.draw(graphics, 33, 0, midW, innerY + (barH >> 1));
            }
            // The bottom bar follows the same rule against the scroll limit from update, with
            // sprite 29 for active scrolling and 30 for room below.
            if (scrollSpeed > 0 && scrollOffset < (textH - contentH << 8)) {
                graphics.setColor(0xff1400);
            } else {
                graphics.setColor(0x9f0002);
            }
            graphics.drawRect(innerX, innerY + boxH - barH, boxW, barH);
            if (scrollSpeed > 0 && scrollOffset < (textH - contentH << 8)) {
                graphics.setColor(0x9f0002);
            } else {
                graphics.setColor(0xff1400);
            }
            graphics.fillRect(innerX + 1, innerY + boxH - barH + 1, boxW - 2, barH - 2);
            if (scrollSpeed > 0 && scrollOffset < (textH - contentH << 8)) {
                BoxingGame.spriteCache.draw(graphics, 29, 0, midW, innerY + boxH - (barH >> 1));
            } else if (scrollOffset < (textH - contentH << 8)) {
                BoxingGame.spriteCache.draw(graphics, 30, 0, midW, innerY + boxH - (barH >> 1));
            }
        }
    }

    
    /**
     * Fades block all input; after a state's key is handled, BoxingGame.firstFrame is set.
     */
    public void handleKey(int keys, int action) {
        if (BoxingGame.getInstance().isFading()){
            return;
        }
        // Keys go to the dialog first, and this path returns without setting
        // BoxingGame.firstFrame.
        if (dialogOpen) {
            handleSelect(keys, action);
            return;
        } else {
            switch (menuState) {
           
                case 0:
                    // In state 0, action 8 leaves the whole menu, while in other states it goes
                    // back one level through goBack.
                    if (action == 8) {
                        deactivate();
                    } else if (action == 4 || (keys & 0x1020) != 0) {
                        handleMenuAction();
                    } else {
                        moveCursor(keys, currentItems.length);
                    }
                    // Only state 0 clears the key action and state here; other states leave that
                    // to the handlers they call.
                    BoxingGame.getInstance().clearKeyAction();
                    BoxingGame.getInstance().clearKeyState();
                    break;

         
                case 1:
                    if (action == 8) {
                        // Settings are saved before leaving the options whether the user goes back
                        // here or through option 11.
                        BoxingGame.getInstance().settings.save();
                        goBack();
                    } else if (action == 4 || (keys & 0x1020) != 0) {
                        handleOptionToggle(keys, action);
                    } else {
                        moveCursor(keys, optionItems.length);
                    }
                    break;
               
                case 2:
                    // goBack also clears BoxingGame.urlStatic, which handleMenuAction set for item
                    // 9 before entering this state.
                    if (action == 1024 || action == 8 || action == 32) {
                        goBack();
                        BoxingGame.urlStatic = false;
                    } else if (layoutType == 1 && action == 16) {
                        BoxingGame.getInstance().openPlatformUrl(linkUrl);
                    } else {
                        setScrollDirection(keys);
                    }
                    break;

              
                case 3:
                    if (action == 8) {
                        goBack();
                    } else if (action == 4 || (keys & 0x1020) != 0) {
                        handleListAction();
                    } else {
                        moveCursor(keys, listItems.length);
                    }
                    break;

              
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Rows 4 to 8 pass 1024 to setSoftKeys on entry, and 1024 here goes back.
                    if ((keys & 0x1000) > 0 || (keys & 0x20) > 0 || action == 1024 || action == 8) {
                        goBack();
                    } else {
                        setScrollDirection(keys);
                    }
                    break;
                    
            }
        }
        BoxingGame.firstFrame = true;
    }

    /**
     * A confirm with action 16 acts on the item that opened the dialog, which is still under the
     * cursor; a cancel with 32, 8 or 4096 closes it and restores the state's soft keys. Any other
     * action leaves the dialog open, and the keys are cleared in every case.
     */
    private void handleSelect(int keys, int action) {
        if (action == 16) {
            if (menuState == 0) {
                // Items 1 and 2 store a scene and its parameter and start a fade; update finishes
                // the move once the fade is done.
                switch (currentItems[cursor]) {
                    case 1:
                        dialogOpen = false;
                        pendingAction = 0;
                        pendingParam = 7;
                        BoxingGame.getInstance().fadeToColor(0, 8, 0x42);
                        break;

                    case 2:
                        dialogOpen = false;
                        pendingParam = -1;
                        pendingAction = 6;
                        BoxingGame.getInstance().fadeToColor(0, 8, 0x42);
                        break;

                    
                    case 10:
                    	System.out.println("11111111111");
                        dialogOpen = false;
                        BoxingGame.getInstance().quit();
                        break;
                }
            } else if (menuState == 3 && listItems[cursor] == 19) {
                dialogOpen = false;
                pendingParam = -1;
                pendingAction = 7;
                BoxingGame.getInstance().fadeToColor(0, 8, 0x42);
            }
        } else if (action == 32 || action == 8 || action == 4096) {
        	skipAnimation = false;
            dialogOpen = false;
            BoxingGame.getInstance().setSoftKeys(menuTable[menuState][3], menuTable[menuState][4]);
        }
        BoxingGame.getInstance().clearKeyAction();
        BoxingGame.getInstance().clearKeyState();
    }

    private void moveCursor(int keys, int itemCount) {
        if ((keys & 0x2004) > 0) {
            // Adding itemCount - 1 before the modulo wraps backwards without going negative: with 7 items,
            // cursor 0 becomes 6. itemCount must be positive.
            cursor = ((cursor + itemCount) - 1) % itemCount;
            // The values passed to clearKeys equal the masks just tested, 0x2004 here and 0x4100
            // below, clearing the keys that caused this move.
            BoxingGame.getInstance().clearKeys(8196);
        } else if ((keys & 0x4100) > 0) {
            // The pre-increment then modulo wraps forward: with 6 items, cursor 5 becomes 0.
            cursor = ++cursor % itemCount;
            BoxingGame.getInstance().clearKeys(16640);
        }
    }

    /**
     * Bits in 0x2004 scroll up, bits in 0x4100 scroll down, and anything else stops scrolling, so
     * the caller's keys decide the speed on each call.
     */
    private void setScrollDirection(int keys) {
        if ((keys & 0x2004) > 0) {
            scrollSpeed = -8;
        } else if ((keys & 0x4100) > 0) {
            scrollSpeed = 8;
        } else {
            scrollSpeed = 0;
        }
    }

    /**
     * Items 156 to 159 open detail states 5 to 8 in the same order; 19 opens a confirm dialog; 11
     * returns to state 0.
     */
    private void handleListAction() {
        switch (listItems[cursor]) {
            case 11:
                goBack();
                break;

            case 19:
                openDialog(111, 121);
                break;

            case 156: 
                enterMenu(5);
                break;

            case 157:
                enterMenu(6);
                break;

            case 158:
                enterMenu(7);
                break;

            case 159:
                enterMenu(8);
                break;
        }
    }

    /**
     * Dispatches on the item id under the cursor, not on the cursor index, so it works for both
     * the main and the sub list.
     */
    private void handleMenuAction() {
        switch (currentItems[cursor]) {
            case 1:
                // The dialog text depends on setMode: 30 for mode 0, 120 for mode 6 and 122 for
                // mode 7.
                switch (subMode) {
                    case 0:
                        openDialog(111, 30);
                        break;

                    case 6:
                        openDialog(111, 120);
                        break;

                    case 7:
                        openDialog(111, 122);
                        break;
                }
                break;

            // The first call already shows text 30; for subMode 7 the second call replaces
            // dialogTextId and the shown text with 122.
            case 2:
                openDialog(111, 30);
                switch (subMode) {
                    case 0:
                        openDialog(111, 30);
                        break;

                    case 7:
                        openDialog(111, 122);
                        break;
                }
                break;

            case 6:
                enterMenu(1);
                break;

            case 7:
                enterMenu(3);
                break;

            case 8:
                enterMenu(4);
                break;

            case 9:
                // urlStatic becomes true only when a url is present and differs from one fixed
                // address; state 2's goBack resets it.
                if (BoxingGame.hasUrl) {
                    if (BoxingGame.url.equals("http://games.example/moregames.jsp")) {
                        BoxingGame.urlStatic = false;
                    } else {
                        BoxingGame.urlStatic = true;
                    }
                } else {
                	BoxingGame.urlStatic = false;
                }
                enterMenu(2);
                break;

            case 10:
            	// This is set before openDialog so it passes 4096 rather than 32 to setSoftKeys.
            	// handleSelect clears it on cancel.
            	skipAnimation =true;
                openDialog(111, 28);
                break;

            case 12:
                deactivate();
                break;
        }
    }

    private void handleOptionToggle(int keys, int action) {
        // Action 4 or either key bit in 0x1020 confirms; other input is ignored here, so the
        // cursor does not move on this path.
        if ((keys & 0x1000) > 0 || (keys & 0x20) > 0 || action == 4) {
            if (optionItems[cursor] == 17) {
                BoxingGame.getInstance().settings.soundEnabled = !BoxingGame.getInstance().settings.soundEnabled;
                BoxingGame.audioManager.setEnabled(BoxingGame.getInstance().settings.soundEnabled);
                if (BoxingGame.getInstance().settings.soundEnabled) {
                    BoxingGame.audioManager.play(1009);
                }
            } else if (optionItems[cursor] == 18) {
                BoxingGame.getInstance().settings.vibrationEnabled = !BoxingGame.getInstance().settings.vibrationEnabled;
                if (BoxingGame.getInstance().settings.vibrationEnabled) {
                    BoxingGame.getInstance().vibrate();
                }
            } else if (optionItems[cursor] == 11) {
                BoxingGame.getInstance().settings.save();
                goBack();
            }
            // Clears the same key bits, 0x1020, that were tested for the confirm.
            BoxingGame.getInstance().clearKeys(4128);
            BoxingGame.getInstance().clearKeyAction();
        }
    }

    /**
     * The text id is shown now and also kept in dialogTextId for paint.
     */
    private void openDialog(int headerId, int textId) {
        dialogOpen = true;
        dialogHeaderId = headerId;
        dialogTextId = textId;
        // The right soft key is 32 normally and 4096 for the quit dialog; handleSelect treats both
        // as cancel, and 16 as confirm.
        if(!skipAnimation){
	        BoxingGame.getInstance().setSoftKeys(16, 32);
        }else{
        	BoxingGame.getInstance().setSoftKeys(16, 4096);
        }
        BoxingGame.getInstance().showText(textId, BoxingGame.getInstance().bitmapFont, 156);
    }

    /**
     * Resets the cursor, scroll and any pending scene so that no state starts with leftovers from
     * the previous one. Soft keys come from columns 3 and 4 of the new row, and its text from
     * column 5 when that is not negative.
     */
    private void enterMenu(int newState) {
        BoxingGame.spriteCache.resetAnimators();
        scrollOffset = 0;
        scrollSpeed = 0;
        pendingAction = -1;
        pendingParam = -1;
        cursor = 0;
        menuState = newState;
        BoxingGame.getInstance().setSoftKeys(menuTable[menuState][3], menuTable[menuState][4]);
        // With a negative column 5, dialogTextId keeps its previous value.
        if (menuTable[menuState][5] >= 0) {
            dialogTextId = menuTable[menuState][5];
            BoxingGame.getInstance().showText(menuTable[menuState][5], BoxingGame.getInstance().bitmapFont, 158);
        }
        BoxingGame.getInstance().clearKeyState();
        BoxingGame.getInstance().clearKeyAction();
    }

    /**
     * Row 0's back target is -1, so in state 0 this does nothing; leaving from there goes through
     * deactivate.
     */
    private void goBack() {
        int backState = menuTable[menuState][0];
        if (backState >= 0) {
            enterMenu(backState);
        }
    }
}
