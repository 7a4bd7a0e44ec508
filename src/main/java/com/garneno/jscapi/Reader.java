package com.garneno.jscapi;

/**
 * A smart card reader, known by its name.
 */
public class Reader {

  private final String name;

  /**
   * Creates a reader with the given name.
   * @param name name of the reader.
   */
  public Reader(final String name) {
    this.name = name;
  }

  /**
   * Returns the name of the reader.
   * @return name of the reader.
   */
  public String getName() {
    return name;
  }
}
