package image.decoder;

/**
 * Reads the animation data files (res/raw/*_s). Numbers are read with ByteReader:
 * <pre>
 * int   setCount
 * int   frameCount, once per set
 * short x, y, width, height, anchorX, anchorY, duration   once per frame, the sets in order
 * </pre>
 * x, y, width and height are the frame's rectangle in the animation's image, anchorX and anchorY
 * the point of the frame that lands on the drawing position, duration the frame's time in ms.
 */
public class BinReader {

    public static BinFile read(byte[] data) {
        BinFile file = new BinFile();
        int setCount = ByteReader.readInt(data, 0);
        int pos = 4;
        file.header = new Header();
        file.header.frames = new Header.Entry[setCount];
        int total = 0;
        for (int i = 0; i < setCount; i++) {
            Header.Entry entry = new Header.Entry();
            entry.offset = total;
            entry.count = ByteReader.readInt(data, pos);
            total += entry.count;
            pos += 4;
            file.header.frames[i] = entry;
        }
        file.frames = new Frame[total];
        for (int i = 0; i < total; i++, pos += 14) {
            Frame frame = new Frame();
            frame.x = ByteReader.readShort(data, pos);
            frame.y = ByteReader.readShort(data, pos + 2);
            frame.width = ByteReader.readShort(data, pos + 4);
            frame.height = ByteReader.readShort(data, pos + 6);
            frame.anchorX = ByteReader.readShort(data, pos + 8);
            frame.anchorY = ByteReader.readShort(data, pos + 10);
            frame.duration = ByteReader.readShort(data, pos + 12);
            file.frames[i] = frame;
        }
        return file;
    }

    public static class BinFile {
        public Header header;
        public Frame[] frames;
    }

    /**
     * frames holds one entry per set: offset is the index of the set's first frame in
     * BinFile.frames, count the number of frames in the set.
     */
    public static class Header {
        public Entry[] frames;

        public static class Entry {
            public int offset;
            public int count;
        }
    }

    public static class Frame {
        public int x;
        public int y;
        public int width;
        public int height;
        public int anchorX;
        public int anchorY;
        public int duration;
    }
}
