package com.garneno.jsle4442api;

import com.garneno.jscapi.Reader;

import java.io.File;

/**
 * Native bindings for SLE4442 based chip cards.
 * <br>
 * All calls return 0 on success, otherwise one of the error codes below.
 */
public class SLE4442 {

  // Smart card module errors

  /** Reader not suitable for connecting to or using smartcard. */
  public final static int SCM_INCOMPATIBLE_READER     = 0xA0010804;

  /** No keys available for the Card.*/
  public final static int SCM_UNKNOWN_CARD            = 0xA0100805;

  /** The data area is not a valid Smart Card memory range. */
  public final static int SCM_ERROR_INVALID_MEMORY_RANGE = 0xA0100824;
  /** The card needs the PIN code to approve the write operation in the
   *  specific area. */
  public final static int SCM_ERROR_PIN_VERIFY_NEEDED = 0xA0100811;
  /** The Verification of the PIN was unsuccessfull.*/
  public final static int SCM_ERROR_PIN_VERIFY_FAILED = 0xA0100812;
  /** The Verification of the PIN was unsuccessfull and there are 'n' Pin
   * attempts left.*/
  public final static int SCM_ERROR_PIN_ATTEMPTS_LEFT = 0xA0100813;
  /** Card has been removed. */
  public final static int SCM_ERROR_REMOVED_CARD      = 0xA0100885;

  // OK return codes

  /** Problem related to access levels: Actions not permitted with this level */
  public final static int OK_ERROR_INSUFFICIENT_PRIV  = 0x81100000;
  /** Problem related to access levels: Incorrect Password */
  public final static int OK_ERROR_PW_WRONG           = 0x81100001;
  /** Problem related to access levels: Maximum Password tries reached */
  public final static int OK_ERROR_PW_LOCKED          = 0x81100002;
  /** Problem related to access levels: Password Too Short */
  public final static int OK_ERROR_PW_TOO_SHORT       = 0x81100003;
  /** Problem related to access levels: Password Too Long */
  public final static int OK_ERROR_PW_TOO_LONG        = 0x81100004;
  /** Problem related to access levels: Password Not Locked */
  public final static int OK_ERROR_PW_NOT_LOCKED      = 0x81100005;
  /** Searched item does not exist */
  public final static int OK_ERROR_ITEM_NOT_FOUND     = 0x81200000;
  /** There are no more items left to retrieve */
  public final static int OK_ERROR_ITEMS_LEFT         = 0x81200001;
  /** The systems configuration file is invalid or does not exist */
  public final static int OK_ERROR_INVALID_CFG_FILE   = 0x81200002;
  /** The specified section does not exist in configuration file */
  public final static int OK_ERROR_SECTION_NOT_FOUND  = 0x81200003;
  /** The specified entry does not exist in section of configuration file */
  public final static int OK_ERROR_ENTRY_NOT_FOUND    = 0x81200004;
  /** There are no more sections of configuration file left to retrieve */
  public final static int OK_ERROR_NO_MORE_SECTIONS   = 0x81200005;
  /** (During creation of record) Specified item already exists */
  public final static int OK_ERROR_ITEM_ALREADY_EXISTS= 0x81200006;
  /** Ran out of timed counts for an object */
  public final static int OK_ERROR_ITEM_EXPIRED       = 0x81200007;
  /** Unexpected or invalid return value was found. */
  public final static int OK_ERROR_UNEXPECTED_RET_VALUE = 0x81300000;
  /** Smart Card Communication Error. */
  public final static int OK_ERROR_COMMUNICATE        = 0x81300001;
  /** Not enough memory available. */
  public final static int OK_ERROR_NOT_ENOUGH_MEMORY  = 0x81300002;
  /** Buffer Overflow Error. */
  public final static int OK_ERROR_BUFFER_OVERFLOW    = 0x81300003;
  /** Timeout Error. */
  public final static int OK_ERROR_TIMEOUT            = 0x81300004;
  /** Function not supported. */
  public final static int OK_ERROR_NOT_SUPPORTED      = 0x81300005;
  /** Illegal argument. */
  public final static int OK_ERROR_ILLEGAL_ARGUMENT   = 0x81300006;
  /** Read operation to FIO failed */
  public final static int OK_ERROR_READ_FIO           = 0x81300007;
  /** Write operation to FIO failed */
  public final static int OK_ERROR_WRITE_FIO          = 0x81300008;
  /** Invalid handle. */
  public final static int OK_ERROR_INVALID_HANDLE     = 0x81300009;
  /** General Failure Error. */
  public final static int OK_ERROR_GENERAL_FAILURE    = 0x8130000A;
  /** File is not found. */
  public final static int OK_ERROR_FILE_NOT_FOUND     = 0x8130000B;
  /** Unable to open file for read/write operations. */
  public final static int OK_ERROR_OPEN_FILE          = 0x8130000C;
  /** Semaphore used by another process. */
  public final static int OK_ERROR_SEM_USED           = 0x8130000D;

  // BLU errors

  /** Function is not initialized properly */
  public final static int BLU_ERROR_NOT_INITIALIZED   = 0xD0100501;
  /** The current reader can not be used with Blu smartcard */
  public final static int BLU_ERROR_INCOMPATIBLE_READER = 0xD0100502;
  /** This Blu driver could not determine the type of smartcard */
  public final static int BLU_ERROR_UNKNOWN_CARD      = 0xD0100503;
  /** Parameter is invalid */
  public final static int BLU_ERROR_INVALID_PARAMETER = 0xD0100504;
  /** Invalid memory range */
  public final static int BLU_ERROR_INVALID_MEMORY_RANGE = 0xD0100505;
  /** The card needs the PIN code to approve the write operation in 
   *  the specific area. See SCM_ERROR_PIN_VERIFY_NEEDED */
  public final static int BLU_ERROR_PIN_VERIFY_NEEDED = 0xD0100506;
  /**  The Verification of the PIN was unsuccessfull */
  public final static int BLU_ERROR_PIN_VERIFY_FAILED = 0xD0100507;
  /** No more PIN validation attempts left. */
  public final static int BLU_ERROR_NO_PIN_ATTEMPTS_LEFT = 0xD0100508;
  /** Card has been removed from the reader */
  public final static int BLU_ERROR_REMOVED_CARD      = 0xD0100509;
  /** Reading from card failed */
  public final static int BLU_ERROR_READING_FAILURE   = 0xD0100510;
  /** Writing to card failed */
  public final static int BLU_ERROR_WRITING_FAILURE   = 0xD0100511;
  /** Invalid handle */
  public final static int BLU_ERROR_INVALID_HANDLE    = 0xD0100512;
  /** Internal Error */
  public final static int BLU_ERROR_INTERNAL_ERROR    = 0xD0100513;
  /** Card mode error */
  public final static int BLU_ERROR_CARD_MODE_ERROR   = 0xD0100514;
  /** Wrong driver is loaded */
  public final static int BLU_ERROR_WRONG_DRIVER      = 0xD0100515;
  /** Changing PIN failed */
  public final static int BLU_ERROR_CHANGE_PIN        = 0xD0100516;
  /** No card in reader */
  public final static int BLU_ERROR_NO_SMARTCARD      = 0xD0100517;
  /** Card not responding */
  public final static int BLU_ERROR_UNRESPONSIVE_CARD = 0xD0100518;
  /** Sharing violation. */
  public final static int BLU_ERROR_SHARING_VIOLATION = 0xD0100519;
  /** CPU cards are not usable with the SLE4442 driver.*/
  public final static int BLU_ERROR_CPU_CARD          = 0xD0100520;


  /**
   * No instance is ever created, since the class holds only static natives and constants.
   */
  private SLE4442() {
  }

  /**
   * Establishes an association with the reader.
   * use close() to free the resources.
   * @return 0 on success, otherwise an error code.
   */
  public native static int open();

  /**
   * Closes the association with the smartcard reader.
   * @return 0 on success, otherwise an error code.
   */
  public native static int close();

  /**
   * The native side takes the reader's name as a String, and the public overload unwraps a Reader
   * into it. Calling any native method before loadNativeLibrary has succeeded throws
   * UnsatisfiedLinkError.
   */
  private native static int connect(final String name);

  /**
   * Connects to the specified reader.
   * @param reader reader to connect to.
   * @return 0 on success, otherwise an error code.
   */
  public static int connect(final Reader reader) {
    // A null reader throws NullPointerException here, before any native call is made.
    System.out.println("reader: " + reader.getName());
    final int res = connect(reader.getName());
    // Every error constant above has its top bit set, so each is a negative int, and success is 0.
    // Printed in decimal, an error looks like -804256489 for BLU_ERROR_NO_SMARTCARD (0xD0100517
    // minus 2^32), not like the hex constant.
    System.out.println("connect: " + res);
    // The native code reaches the caller unchanged, and callers compare
    // it against the constants above.
    return res;
  }

  /**
   * Disconnects from the current card.
   * @return 0 on success, otherwise an error code.
   */
  public native static int disconnect();

  /**
   * Reads bytes from card.
   * @param buffer buffer to store read bytes.
   * @param address starting address from where bytes will be read.
   * @param size number of bytes to read.
   * @return 0 on success, otherwise an error code.
   */
  public native static int readMainMemory(byte[] buffer, int address, int size);

  /**
   * Write block to card.
   * @param buffer data to write.
   * @param address starting address from where data will be written.
   * @param size number of bytes to write.
   * @return 0 on success, otherwise an error code.
   */
  public native static int updateMainMemory(byte[] buffer, int address,
          int size);

  /**
   * Write Security Memory bit or bits.
   * @param securityBits
   * @param bitMask
   * @param zoneNumber
   * @return 0 on success, otherwise an error code.
   */
  public native static int writeProtectionMemoryBits(byte[] securityBits,
          int bitMask, int zoneNumber);

  /**
   * Submits PIN to the security circuitry of the card.
   * @param pinToSent PIN to validate.
   * @return 0 on success, otherwise an error code.
   */
  public native static int verifyPIN( byte[] pinToSent);

  /**
   * Change PIN of the card to the specified newPin.
   * @param oldPin current PIN.
   * @param newPin new PIN.
   * @return 0 on success, otherwise an error code.
   */
  public native static int changePIN(byte[] oldPin, byte[] newPin );

  /**
   * Checks whether the card is present in the reader.
   * @return true when the card is present, otherwise false.
   */
  public native static boolean isSmartCardPresent();

  /**
   * Loads the native library from the library path, the working directory
   * or the user's home directory.
   */
  public static void loadNativeLibrary() {
    // The home directory is printed before any attempt because it is the directory the last
    // fallback searches.
    System.out.println(System.getProperty("user.home"));
    try {
      // The first attempt resolves the bare name through java.library.path with the platform's
      // naming rule, for example SLE4442Lib.dll on Windows or libSLE4442Lib.so on Linux.
      System.loadLibrary("SLE4442Lib");
    } catch(final Throwable e) {
      // Catching Throwable is what lets an UnsatisfiedLinkError, which is an Error and not an
      // Exception, fall through to the next location. It is only printed here, not rethrown.
      System.out.println(e.toString());
      try {
        // The second attempt names the file with a .dll suffix, so only a Windows build of the
        // library can match it.
        System.load(new File("SLE4442Lib.dll").getAbsolutePath());
      } catch(final Throwable dllError) {
        try {
          // The third attempt joins user.home and the file name with the platform separator. For a
          // home of C:\Users\demo this gives C:\Users\demo\SLE4442Lib.dll.
          System.load(System.getProperty("user.home") + File.separator + "SLE4442Lib.dll");
        } catch(final RuntimeException homeError) {
          // Reached only when the home-directory attempt throws a RuntimeException. The message
          // printed and rethrown comes from the working-directory attempt.
          System.out.println(dllError.toString());
          // Wrapping the Throwable in an unchecked exception means loadNativeLibrary declares no
          // checked exceptions.
          throw new RuntimeException(dllError.getMessage());
        }
      }
    }
  }
}
