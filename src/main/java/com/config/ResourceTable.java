/*
 * Parses a packed resource block into parallel key and value arrays and looks values up by short
 * key. The block, given as a byte array or a stream, starts with a big-endian total length and an
 * entry count. Eight sections follow in fixed order: images, UTF-8 strings, bytes decoded from
 * images, then five raw byte sections. Each section is an entry count followed by records of key,
 * length and payload. The readers share readOffset and writeIndex and append in file order, so a
 * lookup returns the first entry loaded with a given key.
 */
package com.config;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public class ResourceTable
{
  private static final String ENCODING = "UTF-8";
  private Object[] values;
  private short[] keys;
  /**
   * Total number of entries declared in the header. It sizes both arrays and bounds every lookup,
   * so the section counts together must not exceed it.
   */
  private int count;
  /**
   * Bytes consumed so far, and the next free slot. Both start at 0 only when the table is
   * constructed, so loading expects a fresh table.
   */
  private int readOffset = 0;
  private int writeIndex = 0;
  
  public static int readInt(byte[] data, int offset)
  {
    // Big-endian: bytes 00 00 01 02 give 258. Masking each byte with 0xFF stops sign extension, so
    // byte -1 contributes 255 instead of setting every high bit.
    return (data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF;
  }
  
  public static void writeInt(byte[] data, int offset, int value)
  {
    // Inverse of readInt: 258 is written as 00 00 01 02.
    data[offset] = ((byte)(value >> 24 & 0xFF));
    data[(offset + 1)] = ((byte)(value >> 16 & 0xFF));
    data[(offset + 2)] = ((byte)(value >> 8 & 0xFF));
    data[(offset + 3)] = ((byte)(value & 0xFF));
  }
  
  public static short readShort(byte[] data, int offset)
  {
    // Two bytes read big-endian and narrowed to short: 80 01 gives 0x8001, which is -32767.
    return (short)((data[offset] & 0xFF) << 8 | data[(offset + 1)] & 0xFF);
  }
  
  public void load(byte[] rawData)
  {
    try
    {
      // Null, empty and wrongly sized input is rejected. These exceptions, and any thrown by the
      // section readers such as image decoding, are rethrown unchanged through sneakyThrow.
      if ((rawData == null) || (rawData.length == 0)) {
        throw new Exception("Wrong data readed");
      }
      int headerLength = readInt(rawData, this.readOffset);
      this.readOffset += 4;
      // The first int counts the whole block, itself included, so it must equal the array length
      // exactly.
      if (rawData.length != headerLength) {
        throw new Exception("Wrong data readed, waiting length: " + headerLength + ", found: " + rawData.length);
      }
      this.count = readInt(rawData, this.readOffset);
      this.readOffset += 4;
      this.values = new Object[this.count];
      this.keys = new short[this.count];
      // The order matters. readCodedBytes looks images up by key, so they must already be stored,
      // and each reader continues from the readOffset and writeIndex left by the one before.
      readImages(rawData);
      readStrings(rawData);
      readCodedBytes(rawData);
      readBlobsSecond(rawData);
      readBlobsThird(rawData);
      readBlobsFourth(rawData);
      readBlobsFifth(rawData);
      readBlobsFirst(rawData);
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }
  
  /**
   * Pulls the next four bytes from the stream and decodes them big-endian, like the array version.
   */
  public static int readInt(ByteArrayInputStream data)
  {
    byte[] bytes = new byte[4];
    data.read(bytes, 0, 4);
    return readInt(bytes, 0);
  }
  
  public static short readShort(ByteArrayInputStream data)
  {
    byte[] bytes = new byte[2];
    data.read(bytes, 0, 2);
    return readShort(bytes, 0);
  }
  
  public void loadFromStream(ByteArrayInputStream stream)
    throws UnsupportedEncodingException
  {
    // The leading total length is read and discarded; readOffset still advances so it counts
    // consumed bytes the way load does. Unlike load, this method is not wrapped, so failures
    // propagate as thrown.
    readInt(stream);
    this.readOffset += 4;
    this.count = readInt(stream);
    this.readOffset += 4;
    this.values = new Object[this.count];
    this.keys = new short[this.count];
    readImages(stream);
    readStrings(stream);
    readCodedBytes(stream);
    readBlobsSecond(stream);
    readBlobsThird(stream);
    readBlobsFourth(stream);
    readBlobsFifth(stream);
    readBlobsFirst(stream);
  }
  
  /**
   * Read last, after the other four blob sections. Each record is a short key, an int length and
   * that many raw bytes copied into a new array. A count of 0 makes the section just its four-byte
   * count.
   */
  private void readBlobsFirst(byte[] resourceData)
  {
    int count = readInt(resourceData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(resourceData, this.readOffset);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      System.arraycopy(resourceData, this.readOffset, value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  /**
   * Stream twin of the array reader: the payload is read straight into the new array, and
   * readOffset advances by the same amounts.
   */
  private void readBlobsFirst(ByteArrayInputStream resourceData)
  {
    int count = readInt(resourceData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData);
      this.readOffset += 2;
      int length = readInt(resourceData);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      resourceData.read(value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  /**
   * First blob section in the file, read right after the coded bytes, with the same record layout
   * as readBlobsFirst.
   */
  private void readBlobsSecond(byte[] resourceData)
  {
    int count = readInt(resourceData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(resourceData, this.readOffset);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      System.arraycopy(resourceData, this.readOffset, value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readBlobsSecond(ByteArrayInputStream resourceData)
  {
    int count = readInt(resourceData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData);
      this.readOffset += 2;
      int length = readInt(resourceData);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      resourceData.read(value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  /**
   * Third section in blob order, with the same key, length and raw-bytes records.
   */
  private void readBlobsThird(byte[] resourceData)
  {
    int count = readInt(resourceData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(resourceData, this.readOffset);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      System.arraycopy(resourceData, this.readOffset, value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readBlobsThird(ByteArrayInputStream resourceData)
  {
    int count = readInt(resourceData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData);
      this.readOffset += 2;
      int length = readInt(resourceData);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      resourceData.read(value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  /**
   * Fourth section in blob order, with the same record layout.
   */
  private void readBlobsFourth(byte[] resourceData)
  {
    int count = readInt(resourceData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(resourceData, this.readOffset);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      System.arraycopy(resourceData, this.readOffset, value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readBlobsFourth(ByteArrayInputStream resourceData)
  {
    int count = readInt(resourceData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData);
      this.readOffset += 2;
      int length = readInt(resourceData);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      resourceData.read(value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  /**
   * Fifth section, read just before readBlobsFirst, with the same record layout.
   */
  private void readBlobsFifth(byte[] resourceData)
  {
    int count = readInt(resourceData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(resourceData, this.readOffset);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      System.arraycopy(resourceData, this.readOffset, value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readBlobsFifth(ByteArrayInputStream resourceData)
  {
    int count = readInt(resourceData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(resourceData);
      this.readOffset += 2;
      int length = readInt(resourceData);
      this.readOffset += 4;
      byte[] value = new byte[length];
      
      resourceData.read(value, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = value;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  /**
   * Each payload is decoded in place from the shared array with Image.createImage, which throws
   * IllegalArgumentException for data it cannot decode.
   */
  private void readImages(byte[] imagesData)
  {
    int count = readInt(imagesData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(imagesData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(imagesData, this.readOffset);
      this.readOffset += 4;
      Image img = Image.createImage(imagesData, this.readOffset, length);
      this.readOffset += length;
      this.values[this.writeIndex] = img;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readImages(ByteArrayInputStream imagesData)
  {
    int count = readInt(imagesData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(imagesData);
      this.readOffset += 2;
      int length = readInt(imagesData);
      this.readOffset += 4;
      // The stream version copies the payload out first, because createImage needs a byte array.
      byte[] imageData = new byte[length];
      imagesData.read(imageData, 0, length);
      Image img = Image.createImage(imageData, 0, length);
      this.readOffset += length;
      this.values[this.writeIndex] = img;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readStrings(byte[] stringsData)
    throws UnsupportedEncodingException
  {
    int count = readInt(stringsData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(stringsData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(stringsData, this.readOffset);
      this.readOffset += 4;
      // The length counts bytes, not characters, so a character encoded in two UTF-8 bytes uses 2
      // of it.
      String val = new String(stringsData, this.readOffset, length, ENCODING);
      
      this.readOffset += length;
      this.values[this.writeIndex] = val;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readStrings(ByteArrayInputStream stringsData)
    throws UnsupportedEncodingException
  {
    int count = readInt(stringsData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(stringsData);
      this.readOffset += 2;
      int length = readInt(stringsData);
      this.readOffset += 4;
      byte[] bytes = new byte[length];
      stringsData.read(bytes, 0, length);
      String val = new String(bytes, 0, length, ENCODING);
      
      this.readOffset += length;
      this.values[this.writeIndex] = val;
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readCodedBytes(byte[] codedData)
  {
    int count = readInt(codedData, this.readOffset);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(codedData, this.readOffset);
      this.readOffset += 2;
      int length = readInt(codedData, this.readOffset);
      this.readOffset += 4;
      // The stored length includes this two-byte source key, so the payload proper is length - 2:
      // a length of 10 means the key plus 8 payload bytes.
      short sourceKey = readShort(codedData, this.readOffset);
      this.readOffset += 2;
      ImageCodec codec = ImageCodec.getInstance();
      // The source key must name an image stored by readImages; any other stored type fails this
      // cast.
      Image sourceImage = (Image)getValue(sourceKey);
      byte value = codec.decode(sourceImage, codedData, this.readOffset, length - 2);
      this.readOffset += length - 2;
      // The decoded byte is boxed so it fits in the Object array.
      this.values[this.writeIndex] = new Byte(value);
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  private void readCodedBytes(ByteArrayInputStream codedData)
  {
    int count = readInt(codedData);
    this.readOffset += 4;
    for (int i = 0; i < count; i++)
    {
      short key = readShort(codedData);
      this.readOffset += 2;
      int length = readInt(codedData);
      this.readOffset += 4;
      short sourceKey = readShort(codedData);
      this.readOffset += 2;
      // Exactly length - 2 bytes are pulled, so the next record starts where expected.
      byte[] bytes = new byte[length - 2];
      codedData.read(bytes, 0, length - 2);
      ImageCodec codec = ImageCodec.getInstance();
      Image sourceImage = (Image)getValue(sourceKey);
      byte value = codec.decode(sourceImage, bytes, 0, length - 2);
      this.readOffset += length - 2;
      this.values[this.writeIndex] = new Byte(value);
      this.keys[this.writeIndex] = key;
      this.writeIndex += 1;
    }
  }
  
  public Object getValue(short key)
  {
    int index = indexOfKey(key);
    if (index == -1) {
      return null;
    }
    return this.values[index];
  }
  
  /**
   * index must lie between 0 and count - 1, for example a result of indexOfKey other than -1.
   */
  public Object getValueAt(int index)
  {
    return this.values[index];
  }
  
  /**
   * Linear scan over the declared count. With duplicate keys the earliest loaded entry wins, and
   * -1 means the key is absent.
   */
  public int indexOfKey(short key)
  {
    for (int i = 0; i < this.count; i++) {
      if (this.keys[i] == key) {
        return i;
      }
    }
    return -1;
  }
  
  public void release()
  {
    // Clears every slot and then both arrays. count is left unchanged, so the table must not be
    // queried after release.
    if (this.values != null)
    {
      for (int i = 0; i < this.values.length; i++) {
        this.values[i] = null;
      }
      this.values = null;
    }
    this.keys = null;
  }
  
  // Rethrows any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
