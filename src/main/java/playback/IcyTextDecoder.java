package playback;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/** ICY tags arrive as bytes, often UTF-8, read one byte per char (Latin-1). */
public class IcyTextDecoder {

    /** Text whose bytes are valid UTF-8 is decoded as UTF-8; other text is kept as it is. */
    public static String decode(String text) {
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) > 0xff)
                return text; // not bytes read as Latin-1
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException e) {
            return text;
        }
    }
}
