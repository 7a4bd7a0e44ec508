import com.garneno.jscapi.Reader;
import com.garneno.jsle4442api.SLE4442;

import java.nio.charset.StandardCharsets;

/**
 * Writes a text to an SLE4442 card and reads it back.
 * Arguments: the reader's name, the PIN in hex (6 digits) and the text.
 */
public class CardExample {

  public static void main(final String[] args) {
    final byte[] pin = new byte[3];
    for (int i = 0; i < pin.length; i++) {
      pin[i] = (byte) Integer.parseInt(args[1].substring(2 * i, 2 * i + 2), 16);
    }
    final byte[] text = args[2].getBytes(StandardCharsets.UTF_8);
    final byte[] read = new byte[text.length];
    SLE4442.loadNativeLibrary();
    System.out.println("open: " + SLE4442.open());
    SLE4442.connect(new Reader(args[0]));
    System.out.println("card present: " + SLE4442.isSmartCardPresent());
    System.out.println("verifyPIN: " + SLE4442.verifyPIN(pin));
    System.out.println("updateMainMemory: " + SLE4442.updateMainMemory(text, 32, text.length));
    System.out.println("readMainMemory: " + SLE4442.readMainMemory(read, 32, read.length));
    System.out.println("read: " + new String(read, StandardCharsets.UTF_8));
    System.out.println("disconnect: " + SLE4442.disconnect());
    System.out.println("close: " + SLE4442.close());
  }
}
