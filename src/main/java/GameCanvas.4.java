import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int frame;
    public static Graphics mainGraphics;
    public static Graphics graphics;
    public static Image splashImage;
    public static boolean exitPending;
    public static Image backgroundImage;
    public static boolean paused;
    public static boolean dirty;
    public static short currentState;
    public static boolean dirtyFlag;
    public static byte[] currentSequence;
    public static long frameTicks;
    public static long currentTime;
    public static byte gameState;
    public static int[] heroStats;
    public static boolean hasPendingLoad;
    public static byte battlePhase;
    public static boolean inputReady;
    public static boolean dirty2;
    public static int frameCounter3;
    public static int inputFlags;
    public static int cameraX4;
    public static int tick;
    public static int baseTick;
    public static byte defaultLevel;
    public static byte nextState;
    public static byte animIndex2;
    public static byte animPeriod;
    public static byte[] decodedFrame;
    public static short[] sequenceLengths;
    public static byte[][] frameData;
    public static byte[][] frameHeights;
    public static byte[][] glyphTableA;
    public static byte[][] colorTable;
    public static byte[][] animFrames;
    public static byte[][] groupRefs;
    public static int[][][] animations;
    public static byte[] paletteCount;
    public static byte blinkState;
    public static boolean[] hasAlpha;
    public static short[][] frameOffsets;
    public static Image[][][][] cachedImages;
    public static byte[][] decodedPixels;
    public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    public static final byte[] ihdrType = { 73, 72, 68, 82 };
    public static final byte[] plteType = { 80, 76, 84, 69 };
    public static final byte[] trnsType = { 116, 82, 78, 83 };
    public static final byte[] dataChunkType = { 73, 68, 65, 84 };
    public static final byte[] bannerBytes;
    public static final byte[] iconBytes;
    public static final byte[] imageBytes;
    public static byte[] outputBuffer;
    public static int outputPos;
    public static int[] crcTable;
    public static int chunkCount;
    public static short hoverIndex;
    public static short totalHeight;
    public static short focusIndex;
    public static short dragIndex;
    public static boolean measuringOnly;
    public static boolean redrawFlag;
    public static boolean wrapping;
    public static short[] eventQueue;
    public static int lineCount;
    public static int wrapWidth;
    public static int wrapHeight;
    public static int lineGap;
    public static byte[] charToIndex;
    public static boolean redrawProgress;
    public static boolean busy;
    public boolean exitRequested;

    // CRC-32 over data[offset .. offset + length), continuing from crc
    private static int crc32(byte[] data, int offset, int length, int crc) {
        // The register is complemented on entry and on return, so the returned value can be passed
        // back in as crc to continue over more data; starting from 0 gives the plain CRC-32.
        int out = ~crc;
        while (true) {
            int in = length;
            length = in - 1;
            if (in == 0) {
                return ~out;
            }
            out = (crcTable[(out ^ data[offset++]) & 255] ^ (out >>> 8));
        }
    }

    // Adler-32 checksum as used by the zlib stream of the PNG data chunk
    private static long adler32(long s, byte[] b, int off, int len) {
        long a = s & 65535;
        long a2 = (s >> 16) & 65535;
        while (len > 0) {
            // Both sums are reduced modulo 65521 at least every 5552 bytes, the block size zlib
            // uses so the sums stay small.
            int tlen = len < 5552 ? len : 5552;
            len -= tlen;
            while (true) {
                int in = tlen;
                tlen--;
                if (in <= 0) {
                    break;
                }
                a += b[off++] & 255;
                a2 += a;
            }
            a %= 65521;
            a2 %= 65521;
        }
        return (a2 << 16) | a;
    }

    // Builds an indexed-colour PNG for one frame. When the palette chunks were
    // written by an earlier call, they are skipped and left in the buffer as they are.
    private static Image createFrameImage(short seq, int palette, int frameIndex, byte[] pixels, int imageWidth, int imageHeight, boolean reusePalette, int flip) {
        long crc = 0L;
        int width = frameData[seq][frameIndex] & 255;
        int height = frameHeights[seq][frameIndex] & 255;
        chunkCount = 0;
        if (imageWidth == 0 || imageHeight == 0) {
            return null;
        }
        outputPos = 0;
        writeBytes(pngSignature);
        writeChunk(ihdrType, 13);
        writeInt(imageWidth);
        writeInt(imageHeight);
        writeBytes(bannerBytes);
        writeCrc();
        if (!reusePalette) {
            writeChunk(plteType, 3 * animations[seq][palette].length);
            for (int b = 0; b < animations[seq][palette].length; b++) {
                int c = animations[seq][palette][b];
                int i2 = outputPos;
                outputPos = i2 + 1;
                outputBuffer[i2] = (byte) ((c & 16711680) >>> 16);
                int i3 = outputPos;
                outputPos = i3 + 1;
                outputBuffer[i3] = (byte) ((c & 65280) >>> 8);
                int i4 = outputPos;
                outputPos = i4 + 1;
                outputBuffer[i4] = (byte) (c & 255);
            }
            writeCrc();
            if (hasAlpha[seq]) {
                writeChunk(trnsType, animations[seq][palette].length);
                for (int b2 = 0; b2 < animations[seq][palette].length; b2++) {
                    int i5 = outputPos;
                    outputPos = i5 + 1;
                    outputBuffer[i5] = (byte) ((animations[seq][palette][b2] & -16777216) >>> 24);
                }
                writeCrc();
            }
        } else {
            // Skips the PLTE chunk (4 length, 4 type and 4 CRC bytes plus 3 per colour) and the
            // tRNS chunk (12 bytes plus 1 per colour). This relies on the previous call having
            // left the same palette at the same offsets, which holds because the header before
            // them always has the same length.
            outputPos += 12 + 3 * animations[seq][palette].length;
            if (hasAlpha[seq]) {
                outputPos += 12 + animations[seq][palette].length;
            }
            // chunkCount is advanced as if the skipped chunks had been written.
            chunkCount++;
            chunkCount++;
        }
        // one filter byte per row plus the row pixels
        int size = imageWidth * imageHeight + imageHeight;
        // The length covers the 3 bytes from imageBytes, 4 stored-block length bytes, the pixel
        // data and the 4-byte Adler-32, hence size + 11. A 3x2 frame gives size 8 and a chunk
        // length of 19.
        writeChunk(dataChunkType, size + 11);
        System.arraycopy(imageBytes, 0, outputBuffer, outputPos, 3);
        outputPos += 3;
        int i6 = outputPos;
        outputPos = i6 + 1;
        // The stored block length is written low byte first and then repeated as its one's
        // complement. Only 16 bits are written, so imageWidth * imageHeight + imageHeight must not
        // exceed 65535.
        outputBuffer[i6] = (byte) (size & 255);
        int i7 = outputPos;
        outputPos = i7 + 1;
        outputBuffer[i7] = (byte) ((size & 65280) >> 8);
        int i8 = outputPos;
        outputPos = i8 + 1;
        outputBuffer[i8] = (byte) (255 & (~size));
        int i9 = outputPos;
        outputPos = i9 + 1;
        outputBuffer[i9] = (byte) ((65280 & (~size)) >> 8);
        int dataStart = outputPos;
        // This skips the filter byte of the first row; each row is imageWidth + 1 bytes long.
        outputPos++;
        int offset = outputPos;
        // bit 0 mirrors horizontally, bit 1 flips vertically
        switch (flip & 3) {
            case 0:
                for (int y = 0; y < height; y++) {
                    System.arraycopy(pixels, 0 + (width * y), outputBuffer, offset, width);
                    offset += imageWidth + 1;
                }
                break;
            case 1:
                for (int y2 = 0; y2 < height; y2++) {
                    // Each row is read from its last pixel backwards, which mirrors it
                    // horizontally.
                    int tmpY = 0 + (width * (y2 + 1));
                    for (int x = 0; x < width; x++) {
                        outputBuffer[offset + x] = pixels[--tmpY];
                    }
                    offset += imageWidth + 1;
                }
                break;
            case 2:
                for (int y3 = 0; y3 < height; y3++) {
                    System.arraycopy(pixels, 0 + (width * ((height - y3) - 1)), outputBuffer, offset, width);
                    offset += imageWidth + 1;
                }
                break;
            case 3:
                for (int y4 = 0; y4 < height; y4++) {
                    // This starts at the end of the last row and reads backwards, so both axes are
                    // flipped.
                    int tmpY2 = 0 + (width * (height - y4));
                    for (int x2 = 0; x2 < width; x2++) {
                        outputBuffer[offset + x2] = pixels[--tmpY2];
                    }
                    offset += imageWidth + 1;
                }
                break;
            default:
                break;
        }
        // Every row gets filter byte 0, so the pixel bytes go into the image unfiltered.
        for (int y5 = 0; y5 < imageHeight; y5++) {
            outputBuffer[dataStart + (y5 * (imageWidth + 1))] = 0;
        }
        outputPos = dataStart + size;
        // Adler-32 starts at 1 and covers only the filter and pixel bytes.
        crc = adler32(1L, outputBuffer, dataStart, size);
        writeInt((int) crc);
        writeCrc();
        writeBytes(iconBytes);
        return Image.createImage(outputBuffer, 0, outputPos);
    }

    private static void buildImages(short seq, int first, int last) {
        if (sequenceLengths[seq] == 0) {
            return;
        }
        // A last value of -1 means the range runs through the final frame of the sequence.
        if (last == -1) {
            last = sequenceLengths[seq] - 1;
        }
        if (cachedImages[seq] == null) {
            cachedImages[seq] = new Image[paletteCount[seq]][][];
        }
        byte b = blinkState;
        for (int i = 0; i < paletteCount[seq]; i++) {
            // blinkState carries the palette index while images are built and is put back
            // afterwards.
            blinkState = (byte) i;
            if (cachedImages[seq][i] == null) {
                cachedImages[seq][i] = new Image[sequenceLengths[seq]][];
            }
            boolean flag = false;
            // For sequence 3, every palette after the first builds only up to frame 34.
            if (seq == 3 && i > 0) {
                last = 34;
            }
            for (int i2 = first; i2 <= last; i2++) {
                int i3 = frameData[seq][i2] & 255;
                int i4 = frameHeights[seq][i2] & 255;
                if (decodePixels(seq, i2) != null) {
                    // Frames whose offset span is exactly 5 get no images and keep a null slot.
                    if (frameOffsets[seq][i2 + 1] - frameOffsets[seq][i2] != 5) {
                        // highest flip variant in use decides the array size
                        int a = 1;
                        int ms = 3;
                        while (true) {
                            if (ms < 0) {
                                break;
                            }
                            if ((decodedPixels[seq][i2] & (1 << ms)) != 0) {
                                // The array is sized by the highest flip bit set. For example,
                                // mask 0101 gives 3 slots, and slot 1 stays null.
                                a = ms + 1;
                                break;
                            }
                            ms--;
                        }
                        cachedImages[seq][i][i2] = new Image[a];
                        for (int q = 0; q < 4; q++) {
                            if ((decodedPixels[seq][i2] & (1 << q)) != 0) {
                                cachedImages[seq][i][i2][q] = createFrameImage(seq, i, i2, decodedFrame, i3, i4, flag, q);
                                // Every image after the first one for this palette reuses the
                                // palette chunks already in outputBuffer.
                                flag = true;
                            }
                        }
                    } else {
                        continue;
                    }
                } else {
                    return;
                }
            }
        }
        blinkState = b;
    }

    private static byte[] buildPixelMap(short seq) {
        int len1;
        int len2;
        byte[] map = new byte[sequenceLengths[seq]];
        if (glyphTableA[seq] != null) {
            len1 = glyphTableA[seq].length;
        } else {
            len1 = 0;
        }
        if (animFrames[seq] != null) {
            len2 = animFrames[seq].length;
        } else {
            len2 = 0;
        }
        for (int i = 0; i < len1; i++) {
            markPixels(seq, i, 0, map);
        }
        for (int i2 = 0; i2 < len2; i2++) {
            int groupStart = sumPartCounts(seq, i2);
            int groupCount = getGroupCount(seq, i2);
            for (int i3 = 0; i3 < groupCount; i3++) {
                int i4 = groupStart + i3;
                int flags = groupRefs[seq][i4 + (groupRefs[seq].length >> 1)] & 15;
                // A reference index is 10 bits wide: the low byte comes from the first half of
                // groupRefs and bits 8-9 come from the top two bits of a byte in the second half.
                markPixels(seq, (groupRefs[seq][i4] & 255) | ((groupRefs[seq][flags + (groupRefs[seq].length >> 1)] & 192) << 2), flags, map);
            }
        }
        return map;
    }

    // Sets the flip bit for every frame used by the given part, following nested parts
    private static void markPixels(short seq, int index, int start, byte[] p4) {
        int first = sumFrameSizes(seq, index);
        int colorTableLength = colorTable[seq].length >> 2;
        int pixelCount = getPixelCount(seq, index);
        for (int i = 0; i < pixelCount; i++) {
            int i2 = first + i;
            int it = colorTable[seq][i2 + (3 * colorTableLength)] & 255;
            // colorTable is split into four equal quarters, and the last quarter holds the flags.
            // Bits 6-7 give bits 8-9 of the index, so low byte 0x12 with flags 0xC0 gives index
            // 0x312 (786). Bit 4 marks a nested part. Bits 0-2 are combined by XOR with the
            // caller's start value, so flips accumulate down the nesting.
            int pixelValue = (colorTable[seq][i2] & 255) | ((it & 192) << 2);
            int step = (it ^ start) & 16;
            if (step == 0) {
                p4[pixelValue] = (byte) (p4[pixelValue] | (1 << ((it ^ start) & 7)));
            } else {
                // The recursion has no depth limit, so parts must not refer to each other in a
                // cycle.
                markPixels(seq, pixelValue, start, p4);
            }
        }
    }

    private static int getPixelCount(short seq, int i) {
        return sumFrameSizes(seq, i + 1) - sumFrameSizes(seq, i);
    }

    private static int getGroupCount(short seq, int i) {
        return sumPartCounts(seq, i + 1) - sumPartCounts(seq, i);
    }

    private static void clearPalettes(short seq) {
        animations[seq] = (int[][]) null;
    }

    // Draws the text with the font sprite; with measuringOnly set it only measures,
    // with wrapping set it breaks lines at spaces
    private static String layoutText(String text, int left, int top, int anchor) {
        int i = colorTable[0].length >> 2;
        int y = top - colorTable[0][2 * i];
        // Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, so 43 covers all
        // of them. Any of these bits triggers a measuring pass first, which fills hoverIndex
        // (width) and totalHeight.
        if ((anchor & 43) != 0) {
            measuringOnly = true;
            layoutText(text, 0, 0, 0);
            if ((anchor & 8) != 0) {
                left -= hoverIndex;
            } else if ((anchor & 1) != 0) {
                left -= hoverIndex >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= totalHeight;
            } else if ((anchor & 2) != 0) {
                y -= totalHeight >> 1;
            }
            measuringOnly = false;
        }

        int startX = left;
        int startY = y;
        if (measuringOnly) {
            hoverIndex = 0;
            totalHeight = (short) frameHeights[0][0];
        }
        int x = startX;
        int y2 = startY;
        // A negative focusIndex or dragIndex means the whole text is laid out.
        int i2 = focusIndex >= 0 ? focusIndex : 0;
        int j = dragIndex >= 0 ? dragIndex : text.length();
        for (int k = i2; k < j; k++) {
            char charAt = text.charAt(k);
            if (charAt > ' ') {
                // charToIndex is indexed by the character code, so every printable character must
                // be below its length.
                int charToIndex2 = charToIndex[charAt] & 255;
                int i3 = colorTable[0][charToIndex2] & 255;
                if (!(measuringOnly || wrapping)) {
                    drawSpriteModule((short) 0, 0, charToIndex2, x, y2, 0);
                }
                // The advance is the glyph's frame width minus its module offset plus the font
                // spacing, less 1 unless redrawFlag is set.
                x += (frameData[0][i3] - colorTable[0][charToIndex2 + i]) + colorTable[0][i] - (redrawFlag ? 0 : 1);
                if (wrapping) {
                    if (x >= startX + wrapWidth) {
                        // When the line overflows, the last space recorded in
                        // eventQueue[lineCount] becomes a newline and layout resumes just after
                        // it.
                        text = new StringBuffer().append(text.substring(0, eventQueue[lineCount])).append("\n").append(text.substring(eventQueue[lineCount] + 1, text.length())).toString();
                        x = startX;
                        y2 += 0 + frameHeights[0][0];
                        k = eventQueue[lineCount] + 1;
                    }
                    if (y2 >= startY + wrapHeight) {
                        short[] eventQueue2 = eventQueue;
                        eventQueue2[lineCount] = (short) (eventQueue2[lineCount] + 1);
                        lineCount++;
                        y2 = startY;
                    }
                }
            } else if (charAt == ' ') {
                if (wrapping) {
                    // Records the latest break candidate for the current line.
                    eventQueue[lineCount] = (short) k;
                }
                x += frameData[0][0] + colorTable[0][i] + (redrawFlag ? 0 : -1);
            } else if (charAt == '\n') {
                if (measuringOnly) {
                    if (x > hoverIndex) {
                        hoverIndex = (short) x;
                    }
                    totalHeight = (short) (totalHeight + 0 + frameHeights[0][0]);
                }
                x = startX;
                y2 += 0 + frameHeights[0][0];
            } else {
                // Character codes 1 to 3 reset blinkState; any other control character is skipped
                // without advancing.
                switch (charAt) {
                    case 1:
                        blinkState = 0;
                        break;
                    case 2:
                        blinkState = 0;
                        break;
                    case 3:
                        blinkState = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        eventQueue[lineCount] = (short) text.length();
        if (measuringOnly) {
            if (x > hoverIndex) {
                hoverIndex = (short) x;
            }
            if (hoverIndex > 0) {
                // Removes the spacing added after the last glyph from the measured width.
                hoverIndex = (short) (hoverIndex - colorTable[0][i]);
            }
        }
        return text;
    }

    private static String wrapText(String text, int x, int y, int width, int height) {
        wrapping = true;
        lineCount = 1;
        // Existing newlines become spaces so that only the width decides where lines break. The
        // call with anchor 0 draws nothing while wrapping is set and returns the text with the
        // inserted newlines.
        eventQueue[0] = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                StringBuffer append = new StringBuffer().append(text.substring(0, i)).append(" ");
                if (i < text.length() - 1) {
                    text = append.append(text.substring(i + 1, text.length())).toString();
                } else {
                    text = append.append("").toString();
                }
            }
        }
        wrapWidth = width;
        wrapHeight = height;
        String text2 = layoutText(text, x, y, 0);
        wrapping = false;
        return text2;
    }

    private static void drawText(String text, int x, int y, int anchor) {
        int i = 0;
        // This holds at most 99 newlines plus the end marker.
        int[] ia = new int[100];
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '\n') {
                ia[i++] = j;
            }
        }
        ia[i++] = text.length();
        int i2 = lineGap + frameHeights[0][0];
        if ((anchor & 32) != 0) {
            // The vertical anchor is applied to the whole block. For example, 3 lines with a pitch
            // of 12 moves bottom-anchored text up 24.
            y -= i2 * (i - 1);
        } else if ((anchor & 2) != 0) {
            y -= (i2 * (i - 1)) >> 1;
        }
        for (int j2 = 0; j2 < i; j2++) {
            focusIndex = (short) (j2 > 0 ? ia[j2 - 1] + 1 : 0);
            dragIndex = (short) ia[j2];
            layoutText(text, x, y + (j2 * i2), anchor);
        }
        focusIndex = -1;
        dragIndex = -1;
    }

    // Returns the n-th zero-separated string; "~" is replaced with the MIDlet version
    private static String loadString(int n) {
        if (n == -1) return "";
        int len = 0;
        int start = -1;
        int ln = 0;
        for (int i = 0; i < currentSequence.length; i++) {
            if (start == -1 && ln == n) start = i;
            if (ln == n + 1 || i == currentSequence.length - 1) {
                len = i - start;
                break;
            }
            if (currentSequence[i] == 0) ln++;
        }
        // The bytes are decoded with the platform default encoding.
        String s = new String(currentSequence, start, len);
        if (s.indexOf("~") != -1) {
            s = s.substring(0, s.indexOf("~")) + ((MIDlet) GLoftGANG.midlet).getAppProperty("MIDlet-Version") + s.substring(s.indexOf("~") + 1, s.length());
        }
        return s;
    }

    private static void drawOptions(int left, int right) {
        if (defaultLevel == 12) {
        }
        blinkState = 0;
        if (battlePhase != 2) {
            if (animIndex2 == animPeriod - 1) {
                if (left == 45) {
                    left = 0;
                }
            }
        }
        if (battlePhase == 2) {
            right = 0;
        }
        if (currentState > 0) {
            left = 0;
        }
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which places the two soft-key labels in
        // the bottom corners.
        layoutText(loadString(left), 0, 129, 36);
        layoutText(loadString(right), 127, 129, 40);
    }

    public GameCanvas() {
        // Only the first canvas becomes the shown display and starts the game thread; any later
        // instance does neither.
        if (instance == null) {
            instance = this;
            Display.getDisplay(GLoftGANG.midlet).setCurrent(this);
            setFullScreenMode(true);
            new Thread(this).start();
        }
    }

    public final void hideNotify() {
        // The tick is saved here so that showNotify can restore it in state 8.
        baseTick = tick;
    }

    public final void showNotify() {
        if (gameState == 0 || gameState == 3) {
            return;
        }
        if (exitRequested) {
            // While an exit is requested, resuming only refreshes the clock.
            currentTime = System.currentTimeMillis();
            return;
        }
        if (gameState == 8) {
            if (heroStats[0] < 0 || (heroStats[1] != 0 && heroStats[1] != 2)) {
                exitPending = true;
            }
        }
        if (gameState == 2) {
            dirty2 = true;
        }
        if (gameState == 1 || (gameState == 2 && (defaultLevel == 4 || defaultLevel == 5 || defaultLevel == 14 || defaultLevel == 15))) {
            resumeState(0);
        }
        if ((gameState == 0 && tick >= 1 && splashImage != null)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(splashImage, 9, 50, 0);
        }
        if ((gameState == 0 && tick >= 1) || gameState == 3) {
            redrawProgress = true;
            setProgress(0);
            drawLoading();
        }
        if (gameState == 8) {
            tick = baseTick;
        } else {
            tick = 0;
        }
        if (defaultLevel <= 3) {
            nextState = 2;
        }
        frameCounter3 = 0;
        inputFlags = 0;
        cameraX4 = 0;
        // Resetting frameTicks keeps the time spent hidden out of the next frame's elapsed time.
        frameTicks = System.currentTimeMillis();
    }

    private static void drawLoading() {
        graphics.setClip(0, 0, 128, 128);
        // The full screen is redrawn only on tick 1 when not busy, or when state 3 forces it.
        if ((tick == 1 && !busy) || (redrawProgress && gameState == 3)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            layoutText(loadString(56), 64, 112 + (gameState == 3 ? 0 : -5), 17);
            if (gameState == 3) {
                drawText(wrapText(loadString(74), 2, 2, 120, 110), 64, 64, 3);
            }
        }
        graphics.setColor(8684676);
        graphics.drawRect(30, 120, 67, 5);
        // A forced redraw also restarts the bar from empty.
        if (redrawProgress) {
            frame = 0;
        }
        // progress bar, 64 pixels at 100
        int x = (frame * 64) / 100;
        graphics.setColor(16754771);
        graphics.drawLine(64 - (x >> 1), 122, 64 + (x >> 1) - 1, 122);
        graphics.setColor(16730112);
        graphics.drawLine(64 - (x >> 1), 123, 64 + (x >> 1) - 1, 123);
        if (redrawProgress) {
            redrawProgress = false;
        }
    }

    private static void setProgress(int progressValue) {
        frame = progressValue;
        // A collection is requested when free memory is below 40000 KB.
        if (Runtime.getRuntime().freeMemory() / 1024 < 40000) {
            System.gc();
        }
    }
}
