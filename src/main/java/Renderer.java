/*
 * Draws one of three screens from static state: a scrolling list with a highlighted row (state 1),
 * a paged message under an optional title strip (state 2), or a text panel with an optional border
 * (state 3). A show method first clears state, stores geometry and sets state. Callers then add
 * content with setItem or setText, and paint picks a painter by state on each frame. Most painters
 * draw only while SettingsStore.dirty is set, and paint clears that flag. wrapLines breaks text
 * into pages of lines; titles, list items and body text all go through it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
   /**
    * Set only by showPageAt when SettingsStore.mode is 1, at the same time as the last* fields
    * that keep its arguments; clearState resets it under the same mode.
    */
   public static boolean panelOpen = false;
   public static int lastX;
   public static int lastY;
   public static int lastWidth;
   public static int lastHeight;
   public static int lastVariant;
   public static int lastAlignMode;
   public static int lastTextColor;
   /**
    * Keeps the last string passed to setText, but only when SettingsStore.mode is 1.
    */
   public static String text;
   private static Image headerImage;
   private static String[] headerLines;
   private static int[] colors;
   /**
    * Chooses the paint path: -1 before any show call, 0 after reset or clearState (paint draws
    * nothing), 1 list, 2 message, 3 panel.
    */
   private static int state;
   /**
    * A value of 1 centres lines on the content area (anchor HCENTER | TOP). Any other value draws
    * from the left edge. showPageAt fills it from its alignMode argument.
    */
   private static int layoutMode;
   private static boolean scrollable;
   private static int pageIndex;
   private static Image arrowIcon;
   /**
    * True once the shown page is the last one: at once when setText yields a single page, or after
    * scroll reaches the end.
    */
   private static boolean lastPageReached;
   private static int itemCount;
   /**
    * Row to highlight in the list; scroll copies SettingsStore.selectedItem into it on every call.
    */
   private static int selectedIndex;
   /**
    * Time in milliseconds when the multi-line title animation began; 0 means it starts on the next
    * paint.
    */
   private static long startTime;
   private static Image[] itemImages;
   private static String[][] itemLines;
   private static int[] itemTypes;
   /**
    * Largest image sizes seen since the last clear; they set the list row height and where item
    * text starts.
    */
   private static int maxImageHeight;
   private static int maxImageWidth;
   private static String[][] pages;
   /**
    * Content width minus 16 px of padding, or -1 until setLayout runs.
    */
   private static int textWidth;
   private static int height;
   private static int left;
   private static int top;
   private static int width;
   /**
    * Any nonzero value makes paintPanel fill the panel and draw its outline.
    */
   private static int variant;
   private static int textColor;
   private static Font titleFont;
   private static Font bodyFont;
   /**
    * True for header id -2, where the header image is centred at the top and headerLines holds one
    * empty string.
    */
   private static boolean hasHeaderIcon;

   /**
    * Must run before any show or paint call, because both fonts and arrowIcon are used there.
    * colorTable is read at indexes 3, 5, 6, 7, 8 and 9.
    */
   public static void initialize(int[] colorTable) {
      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      colors = colorTable;
      arrowIcon = ResourceLoader.getImage(0, false);
      SettingsStore.redrawBackground = true;
   }

   public static void paint(Graphics g) {
      // Starts every frame with a full-screen clip, so a partial clip left over from an earlier
      // draw does not cut off this one.
      g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      switch(state) {
      case 1:
         paintList(g);
         break;
      case 2:
         paintMessage(g);
         break;
      case 3:
         paintPanel(g);
      }

      // The next frame redraws only if something sets the flag again; the sliding title does this
      // during its motion.
      SettingsStore.dirty = false;
   }

   /**
    * count sets the size of the item arrays, so setItem indexes must lie in 0..count-1. A width or
    * height of -1 means full screen, and the width is then clamped to end at the screen edge.
    * Example: x=20 on a 240 px screen gives width 220.
    */
   public static void showList(int count, Image headerImg, int headerResourceId, int displayFlags, int x, int y, int contentWidth, int contentHeight) {
      itemCount = 0;
      clearState();
      itemImages = new Image[count];
      itemLines = new String[count][];
      itemTypes = new int[count];
      left = x;
      top = y;
      width = contentWidth;
      if(width == -1) {
         width = GameMidlet.screenWidth;
      }

      width = Math.min(width, GameMidlet.screenWidth - left);
      height = contentHeight;
      if(height == -1) {
         height = GameMidlet.screenHeight;
      }

      state = 1;
      layoutMode = displayFlags;
      setHeader(headerImg, headerResourceId);
      // A zero start time restarts the title animation from its first line.
      startTime = 0L;
      SettingsStore.redrawBackground = true;
   }

   /**
    * The content top is at least 30 px, lower still if the header icon is taller, and never above
    * scrollAreaMinY. The height is capped to leave 20 px at the bottom. Example: a 320 px screen
    * with scrollAreaMinY 10 and no icon gives top 30 and height min(270, contentHeight). The
    * variant is fixed at 255 and displayFlags becomes the alignment mode.
    */
   public static void showMessage(Image headerImg, int headerResourceId, int displayFlags, int x, int scrollAreaMinY, int contentWidth, int contentHeight) {
      clearState();
      state = 2;
      setHeader(headerImg, headerResourceId);
      int minY = 30;
      if(hasHeaderIcon) {
         minY = Math.max(minY, headerImage.getHeight());
      }

      int contentTop = Math.max(minY, scrollAreaMinY);
      if(contentHeight == -1) {
         contentHeight = GameMidlet.screenHeight;
      }

      if(contentWidth == -1) {
         contentWidth = GameMidlet.screenWidth;
      }

      setLayout(x, contentTop, contentWidth, Math.min(GameMidlet.screenHeight - contentTop - 20, contentHeight), 255, displayFlags);
      SettingsStore.redrawBackground = true;
   }

   /**
    * panelVariant goes to variant (background and border), alignMode to layoutMode, and color
    * to textColor. Here, unlike showList and showMessage, width -1 is not replaced by the screen
    * size.
    */
   public static void showPageAt(int x, int y, int contentWidth, int contentHeight, int panelVariant, int alignMode, int color) {
      clearState();
      state = 3;
      setLayout(x, y, contentWidth, contentHeight, panelVariant, alignMode);
      textColor = color;
      SettingsStore.redrawBackground = true;
      if(SettingsStore.mode == 1) {
         lastX = x;
         lastY = y;
         lastWidth = contentWidth;
         lastHeight = contentHeight;
         lastVariant = panelVariant;
         lastAlignMode = alignMode;
         lastTextColor = color;
         panelOpen = true;
      }

   }

   public static void reset() {
      clearState();
      SettingsStore.redrawBackground = true;
   }

   /**
    * Ignored unless the list screen is active.
    */
   public static void setItem(int index, Image itemImage, String itemText, int itemType) {
      if(state == 1) {
         if(itemImage != null) {
            maxImageHeight = Math.max(maxImageHeight, itemImage.getHeight());
            maxImageWidth = Math.max(maxImageWidth, itemImage.getWidth());
         }

         // itemCount grows by at most one per call, so it matches the number of items only when
         // indexes are filled in ascending order from 0.
         if(index + 1 > itemCount) {
            ++itemCount;
         }

         itemImages[index] = itemImage;
         // The wrap width uses the widest image seen so far; rows already set are not wrapped
         // again. Example: width 200 with a 24 px image leaves 160 px.
         int availableTextWidth = width - 16 - maxImageWidth;
         itemLines[index] = wrapText(itemText, availableTextWidth, bodyFont);
         itemTypes[index] = itemType;
      }

   }

   /**
    * Needs a show call that set height and textWidth first. Lines per page are (height - 40) /
    * font height. Example: height 200 with a 16 px font gives 10 lines per page.
    */
   public static void setText(String contentText) {
      int lineSpacing = bodyFont.getHeight();
      int availableHeight = height - 24 - 16;
      pages = wrapLines(contentText, availableHeight / lineSpacing, textWidth, bodyFont);
      int maxLines = 0;

      for(int i = 0; i < pages.length; ++i) {
         if(pages[i].length > maxLines) {
            maxLines = pages[i].length;
         }
      }

      // Several pages turn on scrolling. A single page marks the end at once, so isLastPage
      // returns true straight away.
      if(pages.length > 1) {
         scrollable = true;
         pageIndex = 0;
      } else {
         lastPageReached = true;
      }

      SettingsStore.redrawBackground = true;
      if(SettingsStore.mode == 1) {
         text = contentText;
      }

   }

   /**
    * Moves by pageDirection pages and clamps the index to 0..pages.length-1. Example: with 3 pages
    * at index 2, +1 stays at 2 and marks the last page. The list selection is refreshed here even
    * when nothing scrolls.
    */
   public static void scroll(int pageDirection) {
      if(scrollable) {
         pageIndex += pageDirection;
         pageIndex = Math.max(0, pageIndex);
         pageIndex = Math.min(pages.length - 1, pageIndex);
         lastPageReached = pageIndex == pages.length - 1;
      }

      SettingsStore.redrawBackground = true;
      selectedIndex = SettingsStore.selectedItem;
   }

   public static boolean isLastPage() {
      return lastPageReached;
   }

   /**
    * Id -1 leaves headerLines as it was (null after clearState), so no title is drawn. Id -2
    * selects icon mode. Any other id fetches a string and wraps it to the screen width minus 40 px
    * in titleFont.
    */
   private static void setHeader(Image image, int headerResourceId) {
      headerImage = image;
      hasHeaderIcon = false;
      if(headerResourceId == -2) {
         headerLines = new String[]{""};
         hasHeaderIcon = true;
      } else if(headerResourceId != -1) {
         int availableHeaderWidth = GameMidlet.screenWidth - 24 - 16;
         headerLines = wrapText(ResourceLoader.getString(headerResourceId), availableHeaderWidth, titleFont);
      }

      SettingsStore.redrawBackground = true;
   }

   private static void setLayout(int x, int y, int contentWidth, int contentHeight, int textVariant, int layoutType) {
      left = x;
      top = y;
      width = contentWidth;
      height = contentHeight;
      variant = textVariant;
      layoutMode = layoutType;
      width = Math.min(width, GameMidlet.screenWidth - left);
      textWidth = width - 16;
   }

   /**
    * Sets layout fields back to -1 and drops all content. Fonts, colors, arrowIcon and startTime
    * are kept.
    */
   private static void clearState() {
      state = 0;
      headerImage = null;
      headerLines = null;
      lastPageReached = false;
      pageIndex = 0;
      itemCount = 0;
      selectedIndex = 0;
      itemImages = null;
      itemLines = null;
      itemTypes = null;
      maxImageHeight = 0;
      maxImageWidth = 0;
      pages = null;
      textWidth = -1;
      left = -1;
      top = -1;
      height = -1;
      width = -1;
      variant = -1;
      textColor = -1;
      scrollable = false;
      if(SettingsStore.mode == 1) {
         panelOpen = false;
      }

   }

   /**
    * Paints the list screen, forcing centred layout. Rows are drawn only while SettingsStore.dirty
    * is set.
    */
   private static void paintList(Graphics g) {
      paintBackground(g);
      layoutMode = 1;
      if(SettingsStore.dirty) {
         g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
         g.setColor(9739108);
         g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
         paintBackground(g);
         // Row height is the larger of the font height and the tallest image plus 2.
         int itemHeight = Math.max(bodyFont.getHeight(), maxImageHeight + 2);
         g.setFont(bodyFont);
         int drawX = left + 16 + maxImageWidth;
         int leftPadding = left + 8;
         if(layoutMode == 1) {
            drawX = left + (width >> 1);
         }

         // Writes back into the stored top, so the list starts at least 80 px down and below any
         // header icon on every later paint too.
         top = Math.max(top, 80);
         if(hasHeaderIcon) {
            top = Math.max(top, headerImage.getHeight());
         }

         int selectedIndicatorHeight = 8;
         // Rows start 20 px below top: a 12 px gap plus 8 px kept for the up arrow.
         int topBound = top + 12 + selectedIndicatorHeight;
         height = Math.min(GameMidlet.screenHeight - top - 10, height);
         int visibleAreaHeight = height - (topBound - top) - 12 - selectedIndicatorHeight;
         int yPos = topBound;
         int visibleItemCount = visibleAreaHeight / itemHeight;
         // Row of the visible window where the selection should sit. Example: 7 visible rows give
         // (7 - 1) >> 1 = 3. The next two lines centre the image and the text within a row.
         int targetPosition = visibleItemCount - 1 >> 1;
         int imageYOffset = itemHeight - maxImageHeight >> 1;
         int textYOffset = itemHeight - bodyFont.getHeight() >> 1;
         int selectedYPos = itemHeight;
         int totalHeight = 0;
         int linesAboveSelection = 0;
         boolean arrowUpDrawn = false;
         boolean arrowDownDrawn = false;

         // First pass: finds the selected row's offset from the list top and the total height.
         // Each extra wrapped line of an item adds one font height.
         for(int i = 0; i < itemCount; ++i) {
            String[] lines = itemLines[i];
            if(i == selectedIndex) {
               selectedYPos = totalHeight;
            }

            if(i < selectedIndex) {
               linesAboveSelection += lines.length;
            }

            totalHeight += itemHeight + bodyFont.getHeight() * (lines.length - 1);
         }

         // keep the selected item near the middle of the visible area
         int offset = selectedYPos - targetPosition * itemHeight;
         // The scroll amount is kept between 0 and totalHeight minus the window height. Example:
         // rows of 20 px, 7 visible, target row 3, selection at 100 and total 200 give an offset
         // of 40 and a limit of 60, so the list scrolls 40 px.
         yPos -= Math.max(0, Math.min(offset, totalHeight - visibleItemCount * itemHeight));

         for(int i = 0; i < itemCount; ++i) {
            String[] lines = itemLines[i];
            // The highlight bar covers every wrapped line of the selected item; menuStep 1 draws
            // it in black.
            if(i == selectedIndex) {
               g.setColor(colors[7]);
               g.setColor(13421721);
               if(GameMidlet.getInstance().menuStep == 1) {
                  g.setColor(0);
                  g.fillRect(8, yPos, GameMidlet.screenWidth - 16, itemHeight + bodyFont.getHeight() * (lines.length - 1));
               } else {
                  g.fillRect(8, yPos, GameMidlet.screenWidth - 16, itemHeight + bodyFont.getHeight() * (lines.length - 1));
               }
            }

            // Type 2 items take colors[6]. Other items take a normal or selected colour, which
            // changes when menuStep is 1.
            if(itemTypes[i] == 2) {
               g.setColor(colors[6]);
            } else {
               g.setColor(colors[3]);
               g.setColor(6697728);
               if(GameMidlet.getInstance().menuStep == 1) {
                  g.setColor(0);
               }

               if(i == selectedIndex) {
                  g.setColor(colors[8]);
                  g.setColor(13408512);
                  if(GameMidlet.getInstance().menuStep == 1) {
                     g.setColor(16777215);
                  }
               }
            }

            int anchor = Graphics.HCENTER | Graphics.TOP;
            if(layoutMode == 0) {
               anchor = Graphics.LEFT | Graphics.TOP;
            }

            for(int j = 0; j < lines.length; ++j) {
               // A line is drawn only when its whole row fits the window. A hidden line above the
               // selection turns on the up arrow, and any other hidden line turns on the down
               // arrow.
               if(yPos >= topBound && yPos + itemHeight <= topBound + visibleAreaHeight) {
                  if(itemImages[i] != null && j == 0) {
                     int xOffset = 0;
                     if(layoutMode == 1) {
                        int maxTextWidth = 0;

                        for(int k = 0; k < lines.length; ++k) {
                           maxTextWidth = Math.max(maxTextWidth, bodyFont.stringWidth(lines[k]));
                        }

                        // Places the image so its left edge sits maxImageWidth left of the centred
                        // text block. Example: drawX=120, text block 80 px, image width 24 puts
                        // the image at x=56, touching the text at 80.
                        xOffset = drawX - left - (maxImageWidth + 8 + (maxTextWidth >> 1));
                     }

                     g.drawImage(itemImages[i], leftPadding + xOffset, yPos + imageYOffset, Graphics.LEFT | Graphics.TOP);
                  }

                  g.drawString(lines[j], drawX, yPos + textYOffset, anchor);
               } else if(i < selectedIndex) {
                  arrowUpDrawn = true;
               } else {
                  arrowDownDrawn = true;
               }

               // Only the lines after the first advance by the font height; the whole row's
               // advance is added after the loop.
               if(j < lines.length - 1) {
                  yPos += bodyFont.getHeight();
               }
            }

            yPos += itemHeight;
         }

         if(arrowUpDrawn) {
            drawArrowUp(g, left + width / 2 - 6, top + selectedIndicatorHeight, true);
         }

         if(arrowDownDrawn) {
            drawArrowDown(g, left + width / 2 - 6, top + height - 12 - selectedIndicatorHeight, false);
         }
      }

   }

   /**
    * Paints the message screen. When menuStep is -1 it first fills the whole screen.
    */
   private static void paintMessage(Graphics g) {
      paintBackground(g);
      if(SettingsStore.dirty) {
         if(GameMidlet.getInstance().menuStep == -1) {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.setColor(9739108);
            g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            paintBackground(g);
         }

         paintText(g, false);
      }

   }

   /**
    * A nonzero variant fills the panel with colors[5] and outlines it in colors[9] before the text
    * is drawn.
    */
   private static void paintPanel(Graphics g) {
      if(SettingsStore.dirty) {
         int clipRight = left + width;
         int clipBottom = top + height;
         g.setClip(left, top, width + 1, height + 1);
         if(variant != 0) {
            g.setColor(colors[5]);
            g.fillRect(left, top, width, height);
            g.setColor(colors[9]);
            g.drawLine(left, top, clipRight, top);
            g.drawLine(clipRight, top, clipRight, clipBottom);
            g.drawLine(left, clipBottom, clipRight, clipBottom);
            g.drawLine(left, top, left, clipBottom);
         }

         paintText(g, true);
      }

   }

   /**
    * Has two paths. When menuStep is 1 or 2 and the screen is dirty, it fills the screen white;
    * step 2 also centres headerImage, forces black text and moves top to the image's middle, so
    * pages and headerImage must be set. Any other step draws the header image and the title strip.
    */
   private static void paintBackground(Graphics g) {
      if(GameMidlet.getInstance().menuStep == 2 || GameMidlet.getInstance().menuStep == 1) {
         if(SettingsStore.dirty) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            if(GameMidlet.getInstance().menuStep == 2) {
               textColor = 0;
               int centerY = GameMidlet.screenHeight - 20 >> 1;
               // Example: a 320 px screen gives 150, and 2 pages with a 16 px font move it up 16
               // to 134.
               int y = centerY - (bodyFont.getHeight() * pages.length >> 1);
               g.drawImage(headerImage, GameMidlet.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
               top = y + (headerImage.getHeight() >> 1);
            }
         }
      } else {
         // Centres the title vertically in a 30 px strip; an 18 px font gives 6. The same value is
         // the left margin unless a header image pushes the title to x=26.
         int titleTopY = 30 - titleFont.getHeight() >> 1;
         int titleX = titleTopY;
         int headerImageYOffset = 0;
         if(headerImage != null) {
            if(hasHeaderIcon) {
               g.drawImage(headerImage, GameMidlet.screenWidth / 2 - headerImage.getWidth() / 2, 5, Graphics.LEFT | Graphics.TOP);
            } else {
               g.drawImage(headerImage, 1, 1, Graphics.LEFT | Graphics.TOP);
            }

            titleX = 26;
         }

         if(headerLines != null) {
            g.setColor(0);
            g.setFont(titleFont);
            if(headerLines.length > 1) {
               if(startTime == 0L) {
                  startTime = System.currentTimeMillis();
               }

               // each header line is shown for a while, then scrolls up to the next one
               int cycleDuration = 1500;
               int total = cycleDuration * headerLines.length + 500;
               int offset = (int)(System.currentTimeMillis() - startTime) % total;
               int currentHeaderIndex = offset / cycleDuration;
               int animationOffset = offset % cycleDuration;
               if(currentHeaderIndex < headerLines.length) {
                  animationOffset -= 1000;
               } else {
                  currentHeaderIndex = -1;
               }

               int rectWidth = GameMidlet.screenWidth - 27;
               int rectHeight = 30;
               int origClipX = g.getClipX();
               int origClipY = g.getClipY();
               int origClipW = g.getClipWidth();
               int origClipH = g.getClipHeight();
               g.setClip(titleX, headerImageYOffset, rectWidth, rectHeight);
               String currentHeaderLine = null;
               if(currentHeaderIndex >= 0) {
                  currentHeaderLine = headerLines[currentHeaderIndex];
               }

               if(animationOffset < 0) {
                  if(currentHeaderLine != null) {
                     g.drawString(currentHeaderLine, titleX, headerImageYOffset + titleTopY, Graphics.LEFT | Graphics.TOP);
                  }
               } else {
                  String nextHeaderLine = null;
                  if(currentHeaderIndex + 1 < headerLines.length) {
                     nextHeaderLine = headerLines[currentHeaderIndex + 1];
                  }

                  int yMovement = rectHeight * animationOffset / 500;
                  if(currentHeaderLine != null) {
                     g.drawString(currentHeaderLine, titleX, headerImageYOffset + titleTopY - yMovement, Graphics.LEFT | Graphics.TOP);
                  }

                  if(nextHeaderLine != null) {
                     g.drawString(nextHeaderLine, titleX, headerImageYOffset + titleTopY + rectHeight - yMovement, Graphics.LEFT | Graphics.TOP);
                  }

                  // Sliding marks the screen dirty again, so the next frame keeps moving the text.
                  SettingsStore.redrawBackground = true;
                  SettingsStore.dirty = true;
               }

               // Puts back the caller's clip after the title strip has been clipped.
               g.setClip(origClipX, origClipY, origClipW, origClipH);
            } else {
               g.drawString(headerLines[0], titleX, headerImageYOffset + titleTopY, Graphics.LEFT | Graphics.TOP);
            }
         }
      }

   }

   /**
    * Draws the current page 20 px below top: 8 px of padding plus 12 px for the up arrow.
    * drawEndArrow asks for the down arrow even on the last page, which the panel uses.
    */
   private static void paintText(Graphics g, boolean drawEndArrow) {
      int textLeft = left;
      int textRight = left + width;
      int textCenterX = left + width / 2;
      int textTop = top;
      int textBottom = top + height;
      int lineYPos = textTop + 8;
      int fontHeight = bodyFont.getHeight();
      int textX = textLeft + 8;
      int maxTextY = textBottom - fontHeight;
      // -1 means no colour was given, so the text is black.
      if(textColor == -1) {
         g.setColor(0);
      } else {
         g.setColor(textColor);
      }

      g.setFont(bodyFont);
      if(scrollable && pageIndex > 0) {
         drawArrowUp(g, textCenterX - 6, textTop + 2, false);
      }

      lineYPos += 12;
      maxTextY -= 16;
      g.setClip(textLeft, textTop, textRight - textLeft, textBottom - textTop);

      // setText must have filled pages before a message or panel screen is painted.
      for(int i = 0; i < pages[pageIndex].length; ++i) {
         if(layoutMode == 1) {
            g.drawString(pages[pageIndex][i], textCenterX, lineYPos, Graphics.HCENTER | Graphics.TOP);
         } else {
            g.drawString(pages[pageIndex][i], textX, lineYPos, Graphics.LEFT | Graphics.TOP);
         }

         lineYPos += fontHeight;
      }

      // The down arrow shows on the last page only when asked for; otherwise it shows while more
      // pages follow.
      if(lastPageReached) {
         if(drawEndArrow) {
            drawArrowDown(g, textCenterX - 6, textBottom - 12 - 1, true);
         }
      } else if(scrollable) {
         drawArrowDown(g, textCenterX - 6, textBottom - 12 - 1, false);
      }

      g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
   }

   /**
    * arrowIcon holds several 12x12 regions; the clip limits drawing to one of them, and the up
    * arrow uses the top region.
    */
   public static void drawArrowUp(Graphics g, int x, int y, boolean resetClip) {
      g.setClip(x, y, 12, 12);
      g.drawImage(arrowIcon, x, y, Graphics.LEFT | Graphics.TOP);
      if(resetClip) {
         g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      }

   }

   /**
    * The icon is moved up so another region falls inside the clip: 24 px up when resetClip is
    * true, 12 px up otherwise.
    */
   public static void drawArrowDown(Graphics g, int x, int y, boolean resetClip) {
      if(resetClip) {
         int imageY = y - 24;
         g.setClip(x, y, 12, 12);
         g.drawImage(arrowIcon, x, imageY, Graphics.LEFT | Graphics.TOP);
      } else {
         g.setClip(x, y, 12, 12);
         g.drawImage(arrowIcon, x, y - 12, Graphics.LEFT | Graphics.TOP);
      }

      // Unlike drawArrowUp, this always restores the full-screen clip.
      g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
   }

   /**
    * Applies no line limit and returns only the first page, so text after a page marker is not
    * included.
    */
   public static String[] wrapText(String text, int maxWidth, Font font) {
      return wrapLines(text, -1, maxWidth, font)[0];
   }

   // splits text into pages of lines; "\n" ends a line and "\p" ends a page
   public static String[][] wrapLines(String text, int maxLines, int maxWidth, Font font) {
      // The markers are two-character backslash sequences, not newline characters. Empty text
      // gives one page holding one empty line.
      int textLength = text.length();
      Vector pageList = new Vector();
      Vector pageLines = null;
      int lineStart = 0;
      int linesInPage = 0;
      int widthSoFar = 0;
      int nextNewLineIndex = 0;
      int nextNewPageIndex = 0;

      String line;
      do {
         boolean emitPage = false;
         boolean emitLine = false;
         boolean forceBreak = false;
         if(pageLines == null) {
            if(maxLines != -1) {
               pageLines = new Vector(maxLines);
            } else {
               pageLines = new Vector();
            }

            linesInPage = 0;
         }

         // Marker positions are cached and searched for again only once lineStart has moved past
         // them.
         if(nextNewLineIndex <= lineStart) {
            nextNewLineIndex = text.indexOf("\\n", lineStart);
            if(nextNewLineIndex == -1) {
               nextNewLineIndex = textLength;
            }
         }

         if(nextNewPageIndex <= lineStart) {
            nextNewPageIndex = text.indexOf("\\p", lineStart);
            if(nextNewPageIndex == -1) {
               nextNewPageIndex = textLength;
            }
         }

         int lineEnd;
         int nextStart;
         // Whichever marker comes first ends the line. When the two positions are equal, neither
         // marker was found and the line runs to the end of the text.
         if(nextNewPageIndex < nextNewLineIndex) {
            lineEnd = nextNewPageIndex;
            nextStart = nextNewPageIndex + "\\p".length();
            emitPage = true;
            emitLine = true;
         } else if(nextNewLineIndex < nextNewPageIndex) {
            lineEnd = nextNewLineIndex;
            nextStart = nextNewLineIndex + "\\n".length();
            emitLine = true;
         } else {
            lineEnd = textLength;
            nextStart = textLength;
         }

         int nextSpaceIndex = text.indexOf(' ', lineStart);
         if(nextSpaceIndex == -1) {
            nextSpaceIndex = textLength;
         }

         nextSpaceIndex = Math.min(nextSpaceIndex, lineEnd);
         int lineWidth = widthSoFar + font.substringWidth(text, lineStart, nextSpaceIndex - lineStart);
         int currentSpaceIndex = -1;

         // Adds words while the text from lineStart to the next space stays narrower than
         // maxWidth. Example: "aa bb cc" where "aa bb" fits but the whole does not stops with the
         // break at 5, giving the line "aa bb" and the next start at 6.
         while(lineWidth < maxWidth && nextSpaceIndex != -1) {
            currentSpaceIndex = nextSpaceIndex;
            if(currentSpaceIndex == lineEnd) {
               break;
            }

            nextSpaceIndex = text.indexOf(' ', nextSpaceIndex + 1);
            if(nextSpaceIndex > lineEnd || nextSpaceIndex == -1) {
               nextSpaceIndex = lineEnd;
            }

            lineWidth = widthSoFar + font.substringWidth(text, lineStart, nextSpaceIndex - lineStart);
         }

         // No break point fitted, so the first word alone is too wide.
         if(currentSpaceIndex == -1) {
            forceBreak = true;
         } else if(currentSpaceIndex < lineEnd) {
            lineEnd = currentSpaceIndex;
            nextStart = currentSpaceIndex + 1;
            emitLine = true;
            emitPage = false;
         }

         int newWidth = widthSoFar + font.substringWidth(text, lineStart, lineEnd - lineStart);
         line = text.substring(lineStart, lineEnd);
         if(forceBreak) {
            // the first word is too wide: cut it character by character, before any page marker
            nextStart = lineStart;
            emitPage = false;
            while(true) {
               ++nextStart;
               String extendedLine = text.substring(lineStart, nextStart);
               // Adds one character at a time while the width stays under maxWidth, and steps back
               // one on overflow; the first character is kept even if it alone is too wide.
               if(font.stringWidth(extendedLine) < maxWidth || nextStart == lineStart + 1) {
                  line = extendedLine;
                  if(nextStart < textLength) {
                     continue;
                  }
               } else {
                  --nextStart;
               }

               emitLine = true;
               break;
            }
         }

         widthSoFar = newWidth;
         if(emitLine) {
            pageLines.addElement(line);
            line = null;
            ++linesInPage;
            widthSoFar = 0;
            // Reaching maxLines closes the page even without a page marker.
            if(maxLines != -1 && linesInPage >= maxLines) {
               emitPage = true;
            }
         }

         if(emitPage) {
            pageList.addElement(pageLines);
            pageLines = null;
         }

         lineStart = nextStart;
      } while(lineStart < textLength);

      // A last segment that fitted with no marker is still held in line and is appended here, with
      // the open page.
      if(pageLines != null) {
         if(line != null) {
            pageLines.addElement(line);
         }

         pageList.addElement(pageLines);
      }

      // Copies each page's Vector into the returned String array, keeping order.
      String[][] pages = new String[pageList.size()][];

      for(int p = 0; p < pageList.size(); ++p) {
         Vector pageVector = (Vector)pageList.elementAt(p);
         int nLines = pageVector.size();
         pages[p] = new String[nLines];

         for(int k = 0; k < nLines; ++k) {
            pages[p][k] = (String)pageVector.elementAt(k);
         }
      }

      return pages;
   }

   static {
      // The same start values as clearState, except that state is -1 and the fonts stay null until
      // initialize runs.
      lastX = 0;
      lastY = 0;
      lastWidth = 0;
      lastHeight = 0;
      lastVariant = 0;
      lastAlignMode = 0;
      lastTextColor = 0;
      text = null;
      headerImage = null;
      headerLines = null;
      colors = null;
      state = -1;
      layoutMode = 0;
      scrollable = false;
      pageIndex = 0;
      arrowIcon = null;
      lastPageReached = false;
      itemCount = 0;
      selectedIndex = 0;
      startTime = 0L;
      itemImages = null;
      itemLines = null;
      itemTypes = null;
      maxImageHeight = 0;
      maxImageWidth = 0;
      pages = null;
      textWidth = -1;
      height = -1;
      left = -1;
      top = -1;
      width = -1;
      variant = -1;
      textColor = -1;
      titleFont = null;
      bodyFont = null;
      hasHeaderIcon = false;
   }
}
