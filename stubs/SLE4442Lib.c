/*
 * Stand-in for the reader vendor's native driver SLE4442Lib, the smart card reader and the
 * SLE4442 card: one reader holding one card whose contents live in the file named by the
 * environment variable SLE4442_CARD (no variable, or no file there, means no card).
 * The card file is 264 bytes: 0-255 main memory, 256-259 protection memory (bit n for main
 * memory byte n, 1 writable, 0 protected for good), 260 error counter (its low three bits are
 * the PIN tries left), 261-263 PIN. Every change is written to the file at once.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "com_garneno_jsle4442api_SLE4442.h"

#define ERROR(name) com_garneno_jsle4442api_SLE4442_BLU_ERROR_##name
#define MAIN_SIZE 256
#define PROTECTION 256
#define COUNTER 260
#define PIN 261
#define CARD_SIZE 264

static int opened;
static int connected;
static int verified;

static jint load(unsigned char *card) {
  const char *path = getenv("SLE4442_CARD");
  FILE *file = path ? fopen(path, "rb") : NULL;
  size_t size;
  if (!file) {
    return ERROR(NO_SMARTCARD);
  }
  size = fread(card, 1, CARD_SIZE + 1, file);
  fclose(file);
  return size == CARD_SIZE ? 0 : ERROR(UNKNOWN_CARD);
}

/* Writes the card back to its file, answering res unless the write fails. */
static jint save(const unsigned char *card, const jint res) {
  FILE *file = fopen(getenv("SLE4442_CARD"), "wb");
  int written = file && fwrite(card, 1, CARD_SIZE, file) == CARD_SIZE;
  if (file && fclose(file)) {
    written = 0;
  }
  return written ? res : ERROR(WRITING_FAILURE);
}

/* Loads the connected card for a card call. */
static jint use(unsigned char *card) {
  jint res;
  if (!connected) {
    return ERROR(INVALID_HANDLE);
  }
  res = load(card);
  return res == ERROR(NO_SMARTCARD) ? ERROR(REMOVED_CARD) : res;
}

static int tries(const unsigned char *card) {
  return (card[COUNTER] & 1) + (card[COUNTER] >> 1 & 1) + (card[COUNTER] >> 2 & 1);
}

static int isPin(JNIEnv *env, jbyteArray pin) {
  return pin && (*env)->GetArrayLength(env, pin) == 3;
}

/* Checks a 3 byte pin against the card as the card's security circuitry does; the caller saves. */
static jint verify(JNIEnv *env, unsigned char *card, jbyteArray pin) {
  jbyte given[3];
  if (!tries(card)) {
    return ERROR(NO_PIN_ATTEMPTS_LEFT);
  }
  (*env)->GetByteArrayRegion(env, pin, 0, 3, given);
  if (memcmp(given, card + PIN, 3)) {
    card[COUNTER] &= card[COUNTER] - 1;
    return tries(card) ? ERROR(PIN_VERIFY_FAILED) : ERROR(NO_PIN_ATTEMPTS_LEFT);
  }
  card[COUNTER] |= 7;
  verified = 1;
  return 0;
}

static jint checkRange(JNIEnv *env, jbyteArray buffer, jint address, jint size) {
  if (address < 0 || size < 0 || address > MAIN_SIZE - size) {
    return ERROR(INVALID_MEMORY_RANGE);
  }
  return buffer && (*env)->GetArrayLength(env, buffer) >= size ? 0 : ERROR(INVALID_PARAMETER);
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_open(JNIEnv *env, jclass cls) {
  opened = 1;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_close(JNIEnv *env, jclass cls) {
  opened = connected = verified = 0;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_connect(JNIEnv *env, jclass cls,
    jstring name) {
  unsigned char card[CARD_SIZE + 1];
  jint res;
  if (!opened) {
    return ERROR(NOT_INITIALIZED);
  }
  if (!name || !(*env)->GetStringLength(env, name)) {
    return ERROR(INVALID_PARAMETER);
  }
  res = load(card);
  connected = !res;
  verified = 0;
  return res;
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_disconnect(JNIEnv *env, jclass cls) {
  if (!connected) {
    return ERROR(INVALID_HANDLE);
  }
  connected = verified = 0;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_readMainMemory(JNIEnv *env,
    jclass cls, jbyteArray buffer, jint address, jint size) {
  unsigned char card[CARD_SIZE + 1];
  jint res = use(card);
  if (!res) {
    res = checkRange(env, buffer, address, size);
  }
  if (!res) {
    (*env)->SetByteArrayRegion(env, buffer, 0, size, (jbyte *) card + address);
  }
  return res;
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_updateMainMemory(JNIEnv *env,
    jclass cls, jbyteArray buffer, jint address, jint size) {
  unsigned char card[CARD_SIZE + 1];
  jbyte data[MAIN_SIZE];
  jint res = use(card);
  int i;
  if (!res) {
    res = checkRange(env, buffer, address, size);
  }
  if (res) {
    return res;
  }
  if (!verified) {
    return ERROR(PIN_VERIFY_NEEDED);
  }
  (*env)->GetByteArrayRegion(env, buffer, 0, size, data);
  for (i = address; i < address + size && i < 32; i++) {
    if (!(card[PROTECTION + i / 8] >> i % 8 & 1) && card[i] != (unsigned char) data[i - address]) {
      return ERROR(WRITING_FAILURE);
    }
  }
  memcpy(card + address, data, size);
  return save(card, 0);
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_writeProtectionMemoryBits(
    JNIEnv *env, jclass cls, jbyteArray securityBits, jint bitMask, jint zoneNumber) {
  unsigned char card[CARD_SIZE + 1];
  jbyte bits;
  jint res = use(card);
  if (res) {
    return res;
  }
  if (zoneNumber < 0 || zoneNumber > 3 || !securityBits
      || !(*env)->GetArrayLength(env, securityBits)) {
    return ERROR(INVALID_PARAMETER);
  }
  if (!verified) {
    return ERROR(PIN_VERIFY_NEEDED);
  }
  (*env)->GetByteArrayRegion(env, securityBits, 0, 1, &bits);
  card[PROTECTION + zoneNumber] &= ~bitMask | bits;
  return save(card, 0);
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_verifyPIN(JNIEnv *env, jclass cls,
    jbyteArray pinToSent) {
  unsigned char card[CARD_SIZE + 1];
  jint res = use(card);
  if (res) {
    return res;
  }
  if (!isPin(env, pinToSent)) {
    return ERROR(INVALID_PARAMETER);
  }
  return save(card, verify(env, card, pinToSent));
}

JNIEXPORT jint JNICALL Java_com_garneno_jsle4442api_SLE4442_changePIN(JNIEnv *env, jclass cls,
    jbyteArray oldPin, jbyteArray newPin) {
  unsigned char card[CARD_SIZE + 1];
  jint res = use(card);
  if (res) {
    return res;
  }
  if (!isPin(env, oldPin) || !isPin(env, newPin)) {
    return ERROR(INVALID_PARAMETER);
  }
  res = verify(env, card, oldPin);
  if (!res) {
    (*env)->GetByteArrayRegion(env, newPin, 0, 3, (jbyte *) card + PIN);
  }
  return save(card, res);
}

JNIEXPORT jboolean JNICALL Java_com_garneno_jsle4442api_SLE4442_isSmartCardPresent(JNIEnv *env,
    jclass cls) {
  const char *path = getenv("SLE4442_CARD");
  return path && !access(path, F_OK);
}
