import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// BitmapFont provides bitmap-based font rendering for J2ME games with multiple modes:
// 1. Fixed-width font sheet (single image with grid of characters)
// 2. Variable-width font sheet (single image with variable character widths)
public final class BitmapFont {
    // Font mode: FONT_MODE_FIXED or FONT_MODE_VAR
    private int mode;

    // Reference to the font sheet image containing all character glyphs
    private Image sheet;

    // Height of the font in pixels (used for line spacing)
    private int lineHeight;

    // Pixels inserted between adjacent characters (default spacing)
    private int spacing;

    // Optional fallback font if this font doesn't contain certain characters
    private BitmapFont fallback;

    // Fixed-width mode properties: dimensions of each character cell
    private int charWidth;
    private int columns;

    // Variable-width mode properties: per-character metrics and kerning settings
    private int[][] glyphMetrics; // Stores [xOffset, yOffset, width] for each character
    private boolean kerning;      // Enables kerning pairs for specific character combinations

    // Common properties for both modes
    private char firstChar; // First character in the font (ASCII code)
    private int charCount; // Total number of characters in the font

    // Static factory method for fixed-width font sheets
    public static BitmapFont ofFixed(Image sheetImg, int lineH, int spacingPx,
                                     char firstCharCode, int count,
                                     int charW, int columnCount) {
        return new BitmapFont(FONT_MODE_FIXED,
                sheetImg, lineH, spacingPx,
                firstCharCode, count,
                charW, columnCount,
                null, false);
    }

    // Static factory method for variable-width font sheets
    public static BitmapFont ofVariable(Image sheetImg, int lineH, int spacingPx,
                                        char firstCharCode, int count,
                                        int[][] metrics, boolean useKerning) {
        return new BitmapFont(FONT_MODE_VAR,
                sheetImg, lineH, spacingPx,
                firstCharCode, count,
                -1, -1,
                metrics, useKerning);
    }

    // Private constructor with all possible parameters
    private BitmapFont(int mode, Image img, int lineH, int spacingPx,
                       char firstCode, int count,
                       int charW, int columns,
                       int[][] metrics, boolean kerningEnabled) {

        // Set base properties common to all modes
        this.mode = mode;
        this.sheet = img;
        this.lineHeight = lineH;
        this.spacing = spacingPx;

        // Configure mode-specific parameters
        if (mode == FONT_MODE_FIXED || mode == FONT_MODE_VAR) {
            this.firstChar = firstCode;
            this.charCount = count;
        }

        switch (mode) {
            case FONT_MODE_FIXED:
                this.charWidth = charW;
                this.columns = columns;
                // Fall through: metrics and kerning are stored for both modes

            case FONT_MODE_VAR:
                this.glyphMetrics = metrics;
                this.kerning = kerningEnabled;
                break;
        }
    }

    // Set a fallback font to use when this font doesn't contain certain characters
    public void setFallback(BitmapFont fallbackFont) {
        this.fallback = fallbackFont;
    }

    // Simple method to draw a string with specified anchor
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(BoxingGame.defaultFont);
        g.drawString(text, x, y, anchor);
    }

    // Draws the text in white with the default system font; the anchor argument is ignored
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        try {
            // Early exit for empty text
            if (text.length() == 0) return;

            anchor = 0;
            // Calculate starting position based on alignment
            int startX = alignStringX(text, x, anchor);

            // Text color (currently fixed but could be parameterized)
            g.setColor(255, 255, 255);

            // Different rendering paths based on font mode
            switch (mode) {
                case FONT_MODE_FIXED:
                    // For fixed-width fonts, we can use the simple drawString method
                    g.setFont(BoxingGame.defaultFont);
                    g.drawString(text, startX, y, anchor);
                    break;

                case FONT_MODE_VAR:
                    // Variable-width fonts are drawn the same way
                    g.setFont(BoxingGame.defaultFont);
                    g.drawString(text, startX, y, anchor);
                    break;
                default:
                    // Unsupported mode
                    return;
            }
        } catch (Exception e) {
            // Error handling
            e.printStackTrace();
            return;
        }
    }

    // Method to draw a substring from a character array with alignment and clipping
    public void drawChars(Graphics g, char[] data, int startIndex, int length, int x, int y, int anchor) {
        // Count actual available characters (accounts for null terminators or array bounds)
        int availableChars = countChars(data, startIndex, length);
        int offset = startIndex >= 0 ? startIndex : 0;

        // Calculate the aligned starting X position
        int alignedX = alignCharsX(data, offset, availableChars, x, anchor);

        switch (mode) {
            case FONT_MODE_FIXED:
                // Draw fixed-width characters
                int charAdvance = charWidth + spacing; // Total horizontal space per character
                for (int i = 0; i < availableChars; ++i) {
                    // Get the character and draw it with alignment
                    char currentChar = data[offset + i];
                    drawGlyphAligned(g, currentChar,
                            alignedX + i * charAdvance, y, anchor);
                }
                break;

            case FONT_MODE_VAR:
                // Variables for tracking previous character (for kerning)
                char prevChar = 0;
                char currentChar = 0;
                int kerningAdjust = 0;

                // Draw variable-width characters with kerning
                for (int i = 0; i < availableChars; ++i, prevChar = currentChar) {
                    currentChar = data[offset];

                    // Calculate kerning adjustment if enabled
                    if (i > 0 && kerning) {
                        kerningAdjust = getKerning(prevChar, currentChar);
                    } else {
                        kerningAdjust = 0;
                    }

                    // Draw the current character with alignment
                    drawGlyphAligned(g, currentChar, alignedX + kerningAdjust, y, anchor);

                    // Advance position for next character
                    alignedX += getCharWidth(currentChar) + kerningAdjust + spacing;
                    ++offset;
                }
                break;
        }
    }

    // Draw a single character at the specified position
    public void drawGlyph(Graphics g, char c, int x, int y) {
        // Different rendering logic based on font mode
        switch (mode) {
            case FONT_MODE_FIXED:
                // Calculate character index and grid position
                int glyphIndex = getGlyphIndex(c);
                if (glyphIndex < 0) return; // Invalid character

                // Calculate source rectangle in the sheet
                int col = glyphIndex % columns;
                int row = glyphIndex / columns;

                // Offset the sheet so the glyph lands at (x, y)
                g.drawImage(sheet,
                        x - charWidth * col,
                        y - lineHeight * row,
                        Graphics.TOP | Graphics.LEFT);
                break;

            case FONT_MODE_VAR:
                // Get glyph index
                glyphIndex = getGlyphIndex(c);
                if (glyphIndex < 0) return; // Invalid character

                // Use stored metrics to position the glyph correctly
                g.drawImage(sheet,
                        x - glyphMetrics[glyphIndex][0], // xOffset
                        y - glyphMetrics[glyphIndex][1], // yOffset
                        Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    // Get the width of a character in pixels
    public int getCharWidth(char c) {
        // Check if character exists in this font
        if (hasGlyph(c)) {
            switch (mode) {
                case FONT_MODE_FIXED:
                    return charWidth; // All characters have same width

                case FONT_MODE_VAR:
                    // Get width from glyph metrics
                    int glyphIndex = getGlyphIndex(c);
                    return glyphMetrics[glyphIndex][2]; // Width is at index 2
            }
        } else if (fallback != null) {
            // Use fallback font if character not found
            return fallback.getCharWidth(c);
        }
        return 0; // Character not found
    }

    // Convert a character to its glyph index in the font sheet
    private int getGlyphIndex(char c) {
        // Basic index calculation - offset from the first character
        int index = c - firstChar;

        // Special handling for uppercase/lowercase differences
        if (c >= 'a' && c <= 'z' && firstChar <= 'A' && firstChar + charCount < 'z') {
            index -= 'a' - 'A'; // Adjust index for lowercase letters when needed
        }

        // Check if index is within valid range
        if (index < 0 || index >= charCount) {
            return -1; // Invalid character
        }

        return index;
    }

    // Check if a character exists in this font
    private boolean hasGlyph(char c) {
        return getGlyphIndex(c) != -1;
    }

    // Calculate total width of a string when rendered with this font
    public int getStringWidth(String text) {
        switch (mode) {
            case FONT_MODE_FIXED:
                // Simple calculation for fixed-width fonts
                return text.length() * (charWidth + spacing) - spacing;

            case FONT_MODE_VAR:
                int totalWidth = 0;
                char lastChar;
                char currentChar = 0;
                int charLength = text.length();

                if (charLength == 0) return 0;

                lastChar = 0;

                // Sum widths of all characters with spacing and kerning
                int kerningAdjust = 0;

                for (int i = 0; i < charLength; ++i, lastChar = currentChar) {
                    currentChar = text.charAt(i);

                    // Get effective width for current character (with fallback)
                    int effectiveWidth = hasGlyph(currentChar) ? getCharWidth(currentChar)
                            : (fallback != null ? fallback.getCharWidth(currentChar) : 0);

                    // Calculate kerning adjustment
                    if (i > 0 && kerning) {
                        kerningAdjust = getKerning(lastChar, currentChar);
                    } else {
                        kerningAdjust = 0;
                    }

                    totalWidth += effectiveWidth + kerningAdjust + spacing;
                }
                return totalWidth - spacing; // Remove last spacing
        }
        return 0; // Unsupported mode
    }

    // Calculate total width of a character substring when rendered with this font
    public int getCharsWidth(char[] data, int startIndex, int length) {
        switch (mode) {
            case FONT_MODE_FIXED:
                // Simple calculation for fixed-width fonts
                return length * (charWidth + spacing) - spacing;

            case FONT_MODE_VAR:
                char currentChar;
                char lastChar;
                int totalWidth;

                if (length == 0) return 0;

                totalWidth = 0;
                lastChar = 0;

                // Sum widths of all characters with spacing and kerning
                int kerningAdjust = 0;
                int offset = startIndex;

                for (int i = 0; i < length; ++i, lastChar = currentChar, ++offset) {
                    currentChar = data[offset];

                    // Get effective width for current character (with fallback)
                    int effectiveWidth = hasGlyph(currentChar) ? getCharWidth(currentChar)
                            : (fallback != null ? fallback.getCharWidth(currentChar) : 0);

                    // Calculate kerning adjustment
                    if (i > 0 && kerning) {
                        kerningAdjust = getKerning(lastChar, currentChar);
                    } else {
                        kerningAdjust = 0;
                    }

                    totalWidth += effectiveWidth + kerningAdjust + spacing;
                }
                return totalWidth - spacing; // Remove last spacing
        }
        return 0; // Unsupported mode
    }

    // Calculate aligned X position for a string based on anchor point
    public int alignStringX(String text, int x, int anchor) {
        // Adjust position based on horizontal alignment
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= getStringWidth(text); // Right alignment
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= getStringWidth(text) >> 1; // Center alignment (shift right by dividing by 2)
        }
        return x;
    }

    // Calculate aligned X position for a character substring based on anchor point
    public int alignCharsX(char[] data, int startIndex, int length, int x, int anchor) {
        // Adjust position based on horizontal alignment
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= getCharsWidth(data, startIndex, length); // Right alignment
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= getCharsWidth(data, startIndex, length) >> 1; // Center alignment (shift right by dividing by 2)
        }
        return x;
    }

    // Get the line height of this font
    public int getHeight() {
        return lineHeight;
    }

    // Get the default spacing between characters
    public int getSpacing() {
        return spacing;
    }

    // Calculate kerning adjustment between two adjacent characters
    public int getKerning(char first, char second) {
        // Kerning only applies to variable-width fonts
        if (mode == FONT_MODE_FIXED) {
            return 0;
        }

        // Predefined kerning pairs for common character combinations
        switch (first) {
            case 'l':
            case 'L':
            case 'A':
            case 'a':
                switch (second) {
                    case 't':
                    case 'y':
                    case 'v':
                    case 'Y':
                    case 'T':
                    case 'V':
                        return -2; // Closer spacing for these pairs

                    case 'W':
                    case 'w':
                        return -1; // Slightly closer
                }
                break;

            case 'T':
            case 'W':
            case 'V':
            case 'Y':
            case 'w':
            case 'v':
            case 't':
            case 'y':
                switch (second) {
                    case ',':
                    case '.':
                    case 'A':
                    case 'j':
                    case 'J':
                    case 'a':
                        return -1; // Slightly closer
                }
                break;
        }
        return 0; // No adjustment for this pair
    }

    // Count actual available characters (accounts for null terminators or array bounds)
    public int countChars(char[] data, int startIndex, int length) {
        int actualCount = 0;

        // Count characters until we hit a null terminator or reach the requested length
        while (actualCount < length &&
                startIndex + actualCount < data.length &&
                data[startIndex + actualCount] != '\u0000') {
            actualCount++;
        }

        // Limit length to available characters
        if (actualCount < length) {
            length = actualCount;
        }

        // Adjust if we're at the end of the array
        if (startIndex + length < data.length) {
            return length;
        } else {
            return data.length - startIndex;
        }
    }

    // Draw a character with alignment and clipping support
    public void drawGlyphAligned(Graphics g, char c, int x, int y, int anchor) {
        // Check if character exists in this font
        if (!hasGlyph(c)) {
            if (fallback != null) {
                fallback.drawGlyphAligned(g, c, x, y, anchor);
            }
            return;
        }

        // Save the current clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Adjust y position for vertical alignment
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1; // Center alignment
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight; // Bottom alignment
        }

        // Apply clipping for this character
        g.clipRect(x, y, getCharWidth(c), lineHeight);

        // If we have a valid clip region, draw the character
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            drawGlyph(g, c, x, y);
            // Restore original clip
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // Restore original clip if no valid region
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Static factory method to load a font from resources
    public static BitmapFont load(ResourceLoader loader, int resourceId, int spacing) {
        return load(loader, resourceId, spacing, new int[]{0, 0, 0, 0}, false);
    }

    // Static factory method to load a font from resources with a kerning option (customMetrics is not used)
    public static BitmapFont load(
            ResourceLoader loader,
            int resourceId,
            int spacing,
            int[] customMetrics,
            boolean kerningEnabled) {

        try {
            // Open the font descriptor stream
            InputStream is = loader.openStream(resourceId);

            // Read metadata and font information (16-bit little-endian values)
            int imageId = is.read() & 0xFF | (is.read() & 0xFF) << 8; // Sheet image resource id

            int mode = is.read() & 0xFF | (is.read() & 0xFF) << 8; // Font mode (fixed/variable)
            int lineHeight = is.read() & 0xFF | (is.read() & 0xFF) << 8; // Line height in pixels

            Image sheetImage = loader.loadImage(imageId);


            if (mode == FONT_MODE_FIXED || mode == FONT_MODE_VAR) {
                char firstChar = (char) (is.read() & 0xFF); // First character code
                int charCount = is.read() & 0xFF | (is.read() & 0xFF) << 8; // Number of characters

                // Create appropriate font based on detected mode
                switch (mode) {
                    case FONT_MODE_FIXED:
                        int charWidth = is.read() & 0xFF | (is.read() & 0xFF) << 8; // Width of each character
                        int columns = is.read() & 0xFF | (is.read() & 0xFF) << 8;   // Number of columns in the sheet

                        // Create fixed-width font
                        return BitmapFont.ofFixed(
                                sheetImage,
                                lineHeight,
                                spacing,
                                firstChar,
                                charCount,
                                charWidth,
                                columns
                        );

                    case FONT_MODE_VAR:
                        // Read glyph metrics for variable-width font
                        int[][] metrics = new int[charCount][3]; // [xOffset, yOffset, width]
                        for (int i = 0; i < charCount; ++i) {
                            for (int j = 0; j < 3; ++j) {
                                // Each value is stored as a 16-bit unsigned integer
                                metrics[i][j] = is.read() & 0xFF | (is.read() & 0xFF) << 8;
                            }
                        }

                        // Create variable-width font with kerning support
                        return BitmapFont.ofVariable(
                                sheetImage,
                                lineHeight,
                                spacing,
                                firstChar,
                                charCount,
                                metrics,
                                kerningEnabled
                        );
                }
            }
        } catch (IOException e) {
            // Error loading font resource
        }
        // Return null if loading fails
        return null;
    }

    // Constants defining the available font modes
    private static final int FONT_MODE_FIXED = 0;  // Fixed-width for every character
    private static final int FONT_MODE_VAR = 1;    // Variable widths from per-glyph metrics
}
