/*
 * Runs the SLE4442 calls against a card image file and checks both the returned codes and the
 * bytes in that file. Each test starts with the file rewritten as 264 bytes of 0xFF, then an open
 * and a connect. Each test ends with a close that must succeed, so a test that closes early has to
 * reopen. Tries left are read straight from the file, while main memory is checked through the API
 * or the file.
 */
package com.garneno.jsle4442api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garneno.jscapi.Reader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls SLE4442 as a user does, against the native stand-in and the card file named by
 * SLE4442_CARD, which every test starts as a blank card.
 */
public class SLE4442Test {

  /**
   * Paths.get throws NullPointerException when SLE4442_CARD is unset, so the class then fails to
   * initialize and no test runs.
   */
  private static final Path CARD = Paths.get(System.getenv("SLE4442_CARD"));
  private static final Reader READER = new Reader("Reader 0");
  /**
   * The blank card accepts this PIN, because the file is all 0xFF when verifyPIN first runs.
   */
  private static final byte[] PIN = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
  private static final byte[] WRONG_PIN = {1, 2, 3};

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Loads the library as a program started without java.library.path does.
   * @param args not used.
   */
  public static void main(final String[] args) {
    // The test below runs this in a child JVM, and a normal return gives exit code 0.
    SLE4442.loadNativeLibrary();
  }

  @BeforeClass
  public static void loadLibrary() {
    SLE4442.loadNativeLibrary();
  }

  @Before
  public void connectBlankCard() throws IOException {
    final byte[] blank = new byte[264];
    Arrays.fill(blank, (byte) 0xFF);
    // Rewriting the file undoes any earlier test's deletion, truncation, PIN change or lock.
    Files.write(CARD, blank);
    assertEquals(0, SLE4442.open());
    assertEquals(0, SLE4442.connect(READER));
  }

  @After
  public void closeReader() {
    assertEquals(0, SLE4442.close());
  }

  private static int triesLeft() throws IOException {
    // Counts the set bits among the low three of byte 260: 0xFF & 7 = 7 gives 3, and 0xFB & 7 = 3
    // gives 2.
    return Integer.bitCount(Files.readAllBytes(CARD)[260] & 7);
  }

  @Test
  public void loadNativeLibraryFromWorkingDirectory() throws Exception {
    final File dir = folder.getRoot();
    // The child finds the library only under the name SLE4442Lib.dll in its working directory,
    // since no java.library.path is passed to it.
    Files.copy(Paths.get(System.getProperty("java.library.path"), "libSLE4442Lib.so"),
        new File(dir, "SLE4442Lib.dll").toPath());
    // Output goes to a file so the child cannot block on a full pipe, and the fresh user.home
    // keeps its files apart.
    final Process java = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + folder.newFolder("home"), "-cp", System.getProperty("java.class.path"),
        SLE4442Test.class.getName()).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "output.txt")).start();
    assertEquals(0, java.waitFor());
  }

  @Test
  public void connectNeedsOpen() {
    assertEquals(0, SLE4442.close());
    // Closed, connect reports the missing open, while verifyPIN reports an invalid handle.
    assertEquals(SLE4442.BLU_ERROR_NOT_INITIALIZED, SLE4442.connect(READER));
    assertEquals(SLE4442.BLU_ERROR_INVALID_HANDLE, SLE4442.verifyPIN(PIN));
    // Reopens and reconnects so the shared close in closeReader still returns 0.
    assertEquals(0, SLE4442.open());
    assertEquals(0, SLE4442.connect(READER));
  }

  @Test
  public void connectAndDisconnect() throws IOException {
    assertTrue(SLE4442.isSmartCardPresent());
    assertEquals(SLE4442.BLU_ERROR_INVALID_PARAMETER, SLE4442.connect(new Reader("")));
    assertEquals(0, SLE4442.disconnect());
    assertEquals(SLE4442.BLU_ERROR_INVALID_HANDLE, SLE4442.readMainMemory(new byte[1], 0, 1));
    assertEquals(0, SLE4442.connect(READER));
    // Deleting the file while connected turns a read into REMOVED_CARD, and a new connect into
    // NO_SMARTCARD.
    Files.delete(CARD);
    assertFalse(SLE4442.isSmartCardPresent());
    assertEquals(SLE4442.BLU_ERROR_REMOVED_CARD, SLE4442.readMainMemory(new byte[1], 0, 1));
    assertEquals(SLE4442.BLU_ERROR_NO_SMARTCARD, SLE4442.connect(READER));
    // A 100-byte file is taken as a card of unknown type.
    Files.write(CARD, new byte[100]);
    assertEquals(SLE4442.BLU_ERROR_UNKNOWN_CARD, SLE4442.connect(READER));
  }

  @Test
  public void readMainMemory() throws IOException {
    final byte[] card = Files.readAllBytes(CARD);
    card[255] = 42;
    Files.write(CARD, card);
    final byte[] buffer = new byte[2];
    assertEquals(0, SLE4442.readMainMemory(buffer, 254, 2));
    assertArrayEquals(new byte[] {(byte) 0xFF, 42}, buffer);
    // Offset 255 with length 2 runs one byte past the last readable address, 255.
    assertEquals(SLE4442.BLU_ERROR_INVALID_MEMORY_RANGE, SLE4442.readMainMemory(buffer, 255, 2));
    // Length 3 exceeds the 2-byte buffer, which is a parameter error and not a range error.
    assertEquals(SLE4442.BLU_ERROR_INVALID_PARAMETER, SLE4442.readMainMemory(buffer, 0, 3));
  }

  @Test
  public void updateMainMemoryNeedsPin() throws IOException {
    final byte[] hello = "hello".getBytes("US-ASCII");
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_NEEDED, SLE4442.updateMainMemory(hello, 32, 5));
    assertEquals(0, SLE4442.verifyPIN(PIN));
    assertEquals(0, SLE4442.updateMainMemory(hello, 32, 5));
    assertArrayEquals(hello, Arrays.copyOfRange(Files.readAllBytes(CARD), 32, 37));
    assertEquals(0, SLE4442.disconnect());
    assertEquals(0, SLE4442.connect(READER));
    // Verification lasts only for one connection, so a reconnect needs the PIN again.
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_NEEDED, SLE4442.updateMainMemory(hello, 32, 5));
  }

  @Test
  public void verifyPinLocksAfterThreeWrongTries() throws IOException {
    assertEquals(SLE4442.BLU_ERROR_INVALID_PARAMETER, SLE4442.verifyPIN(new byte[2]));
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_FAILED, SLE4442.verifyPIN(WRONG_PIN));
    assertEquals(2, triesLeft());
    // A correct PIN restores the count to 3.
    assertEquals(0, SLE4442.verifyPIN(PIN));
    assertEquals(3, triesLeft());
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_FAILED, SLE4442.verifyPIN(WRONG_PIN));
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_FAILED, SLE4442.verifyPIN(WRONG_PIN));
    // The third wrong try in a row reports no attempts left instead of a failed verify, and then
    // even the right PIN is refused.
    assertEquals(SLE4442.BLU_ERROR_NO_PIN_ATTEMPTS_LEFT, SLE4442.verifyPIN(WRONG_PIN));
    assertEquals(SLE4442.BLU_ERROR_NO_PIN_ATTEMPTS_LEFT, SLE4442.verifyPIN(PIN));
    assertEquals(0, triesLeft());
  }

  @Test
  public void changePin() throws IOException {
    // A wrong old PIN costs a try just as verifyPIN does.
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_FAILED, SLE4442.changePIN(WRONG_PIN, PIN));
    assertEquals(2, triesLeft());
    assertEquals(0, SLE4442.changePIN(PIN, WRONG_PIN));
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_FAILED, SLE4442.verifyPIN(PIN));
    assertEquals(0, SLE4442.verifyPIN(WRONG_PIN));
  }

  @Test
  public void protectedByteRefusesChange() {
    final byte[] data = {7, 7};
    assertEquals(SLE4442.BLU_ERROR_PIN_VERIFY_NEEDED,
        SLE4442.writeProtectionMemoryBits(new byte[1], 0x04, 1));
    assertEquals(0, SLE4442.verifyPIN(PIN));
    assertEquals(SLE4442.BLU_ERROR_INVALID_PARAMETER,
        SLE4442.writeProtectionMemoryBits(new byte[1], 0x04, 4));
    // Protects main memory byte 10 only, and for good.
    assertEquals(0, SLE4442.writeProtectionMemoryBits(new byte[1], 0x04, 1));
    // Writing 0xFF back still returns 0, but the protection stays.
    assertEquals(0, SLE4442.writeProtectionMemoryBits(new byte[] {(byte) 0xFF}, 0x04, 1));
    // The write covers the protected byte 10, so all of it is refused, and byte 11 keeps 0xFF too.
    assertEquals(SLE4442.BLU_ERROR_WRITING_FAILURE, SLE4442.updateMainMemory(data, 10, 2));
    assertEquals(0, SLE4442.readMainMemory(data, 10, 2));
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, data);
    assertEquals(0, SLE4442.updateMainMemory(new byte[] {7}, 11, 1));
    // Writing the value byte 10 already holds still succeeds.
    assertEquals(0, SLE4442.updateMainMemory(new byte[] {(byte) 0xFF}, 10, 1));
  }
}
