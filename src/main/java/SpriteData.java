/*
 * Parses packed sprite definitions and draws their modules, which are rectangles of a shared
 * image. load keeps one parsed instance per id, read from the first byte, in a static cache that
 * grows on demand. parse splits the bytes into module sizes and positions, frame headers with
 * their module entries, and animation records. drawModule looks up a module's source rectangle and
 * passes it to drawClipped. drawClipped trims the rectangle at the left and top edges, sets the
 * Graphics clip, applies mirroring and draws the whole image offset so that only the module shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteData {

    /**
     * Indexed by sprite id, which is one unsigned byte.
     */
    static SpriteData[] cache = new SpriteData[95];
    int id;
    short moduleCount;
    short frameCount;
    short animationCount;
    byte[] moduleInfo;
    byte[] modulePositions;
    byte[] frameHeaders;
    byte[][] frameModules;
    byte[][] animations;

    private SpriteData() {
    }

    static SpriteData load(byte[] data) {
        int index = data[0] & 255;
        // The cache doubles, or grows to index + 1 if doubling is not enough: with 95 slots, id
        // 200 needs more than 190, so the new size is 201.
        if (index >= cache.length) {
            int size = cache.length << 1;
            if (index >= size) {
                size = index + 1;
            }
            SpriteData[] grown = new SpriteData[size];
            System.arraycopy(cache, 0, grown, 0, cache.length);
            cache = grown;
        }
        // A later load with the same id returns the first parse and ignores the new bytes.
        if (cache[index] == null) {
            cache[index] = new SpriteData();
            cache[index].parse(data);
        }
        return cache[index];
    }

    // flags bit 1 mirrors horizontally, bit 2 vertically
    private static void drawClipped(RenderTarget target, int x, int y, int srcX, int srcY, int width, int height, int flags, Graphics graphics) {
        // For x -5 and width 20, the width becomes 15 and srcX moves by 5. When mirrored, srcX is
        // kept, because the smaller width already moves the mirrored start computed below.
        if (x < 0) {
            if ((width += x) <= 0) {
                return;
            }
            if ((flags & 1) == 0) {
                srcX += -x;
            }
            x = 0;
        }
        if (y < 0) {
            if ((height += y) <= 0) {
                return;
            }
            if ((flags & 2) == 0) {
                srcY += -y;
            }
            y = 0;
        }
        // Intersects the module with the existing clip. With clip x 10, width 100 and a module at
        // x 5, width 20, the clip becomes x 10, width 15.
        if (GameEngine.clipToCurrent) {
            GameEngine.clipRect[0] = graphics.getClipX();
            GameEngine.clipRect[1] = graphics.getClipY();
            GameEngine.clipRect[2] = graphics.getClipWidth();
            GameEngine.clipRect[3] = graphics.getClipHeight();
            int right = x + width;
            int bottom = y + height;
            int clipRight = GameEngine.clipRect[0] + GameEngine.clipRect[2];
            int clipBottom = GameEngine.clipRect[1] + GameEngine.clipRect[3];
            int clipX = x > GameEngine.clipRect[0] && x < clipRight ? x : GameEngine.clipRect[0];
            int clipY = y > GameEngine.clipRect[1] && y < clipBottom ? y : GameEngine.clipRect[1];
            graphics.setClip(clipX, clipY, right < clipRight ? right - clipX : clipRight - clipX, bottom < clipBottom ? bottom - clipY : clipBottom - clipY);
            // An empty intersection draws nothing.
            if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
                return;
            }
        } else {
            // Without clipToCurrent, the module rectangle replaces the existing clip.
            graphics.setClip(x, y, width, height);
        }
        Image image = target.image;
        int transform = 0;
        if ((flags & 1) != 0) {
            // Mirroring measures the source from the far edge. For example, image width 100, srcX
            // 10 and width 20 gives 70. TRANS_MIRROR and TRANS_MIRROR_ROT180 together give
            // TRANS_ROT180.
            srcX = image.getWidth() - srcX - width;
            transform = Sprite.TRANS_MIRROR;
        }
        if ((flags & 2) != 0) {
            srcY = image.getHeight() - srcY - height;
            transform |= Sprite.TRANS_MIRROR_ROT180;
        }
        // Draws the whole image shifted so that the module lands at x,y. The clip set above hides
        // everything else.
        drawRegion(graphics, image, transform, x - srcX, y - srcY);
    }

    private static void drawRegion(Graphics graphics, Image image, int transform, int x, int y) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each module has 4 position bytes (source x, then y, as shorts) and 3 info bytes with width
     * and height as unsigned bytes at 1 and 2. For module 3, the positions sit at bytes 12 and 14
     * and the sizes at 10 and 11.
     */
    final void drawModule(RenderTarget target, int module, int x, int y, int flags, Graphics graphics) {
        drawClipped(target, x, y, GameEngine.readShort(cache[this.id].modulePositions, module << 2), GameEngine.readShort(cache[this.id].modulePositions, (module << 2) + 2), cache[this.id].moduleInfo[module * 3 + 1] & 255, cache[this.id].moduleInfo[module * 3 + 2] & 255, flags, graphics);
    }

    /**
     * Layout: id at byte 0, then module, frame and animation counts at bytes 2 to 4, then 7 bytes
     * per module (3 info, 4 position).
     */
    private void parse(byte[] data) {
        this.id = (short) (data[0] & 255);
        this.moduleCount = (short) (data[2] & 255);
        this.frameCount = (short) (data[3] & 255);
        this.animationCount = (short) (data[4] & 255);
        this.moduleInfo = new byte[this.moduleCount * 3];
        this.modulePositions = new byte[this.moduleCount << 2];
        int offset = 5;
        for (int module = 0; module < this.moduleCount; module++) {
            int infoIndex = module * 3;
            this.moduleInfo[infoIndex] = data[offset++];
            this.moduleInfo[infoIndex + 1] = data[offset++];
            this.moduleInfo[infoIndex + 2] = data[offset++];
            System.arraycopy(data, offset, this.modulePositions, module << 2, 4);
            offset += 4;
        }
        int frameOffset = offset;
        this.frameModules = new byte[this.frameCount][];
        // Two header bytes per frame, the second being that frame's number of 4-byte module
        // entries.
        this.frameHeaders = new byte[this.frameCount << 1];
        for (int frame = 0; frame < this.frameCount; frame++) {
            byte header = data[frameOffset];
            int headerIndex = frame << 1;
            this.frameHeaders[headerIndex] = data[frameOffset++];
            this.frameHeaders[headerIndex + 1] = data[frameOffset++];
            // high bit marks 4 extra bytes that are skipped
            if ((header & 128) != 0) {
                frameOffset += 4;
            }
            // load stores this object in the cache before parsing, so cache[this.id] is this
            // object. Its header has just been set, giving 4 bytes per entry.
            this.frameModules[frame] = new byte[(cache[this.id].frameHeaders[(frame << 1) + 1] & 255) << 2];
            int entryCount = this.frameHeaders[headerIndex + 1] & 255;
            for (int entry = 0; entry < entryCount; entry++) {
                System.arraycopy(data, frameOffset, this.frameModules[frame], entry << 2, 4);
                frameOffset += 4;
            }
        }
        int animationOffset = frameOffset;
        this.animations = new byte[this.animationCount][];
        for (int animation = 0; animation < this.animationCount; animation++) {
            // Each animation record is a length byte followed by that many bytes, copied together,
            // so length 6 takes 7 bytes.
            int length = data[animationOffset] & 255;
            int size = length + 1;
            this.animations[animation] = new byte[size];
            System.arraycopy(data, animationOffset, this.animations[animation], 0, size);
            animationOffset += size;
        }

    }
}
