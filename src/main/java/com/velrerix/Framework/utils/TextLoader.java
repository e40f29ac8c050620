/*
 * Loads a fixed table of 267 strings from a per-locale resource under /lang and serves them by
 * index from a static array that every instance shares. The constructor allocates the array and
 * loadTexts fills it in order with readUTF, so getText returns null until loadTexts has run.
 */
package com.velrerix.Framework.utils;

import java.io.DataInputStream;

public class TextLoader
{

  private int textCount = 267;
  public static String[] texts = null;

  public TextLoader()
  {
    texts = new String[textCount];
  }

  public void loadTexts() throws Exception
  {
    try
    {
      String locale = System.getProperty("microedition.locale");

      if (locale == null)
      {
        locale = "en";
      }

      DataInputStream dis = null;

      try
      {
        // If opening or probing the locale file throws, en.lng is tried next, then en-us.lng with
        // no probe.
        dis = new DataInputStream(getClass().getResourceAsStream("/lang/" + locale + ".lng"));
        dis.available();
      }
      catch (Exception e)
      {
        try
        {
          dis = new DataInputStream(getClass().getResourceAsStream("/lang/en.lng"));
          dis.available();
        }
        catch (Exception e2)
        {
          dis = new DataInputStream(getClass().getResourceAsStream("/lang/en-us.lng"));
        }
      }

      for (int i = 0; i < textCount; i++)
      {
        texts[i] = dis.readUTF();
      }

      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("Error in loading the texts: " + e);
      throw e;
    }
  }

  public static boolean hasRightToLeft(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      // True as soon as one char code lies in 1424..1791 inclusive; an empty string returns false.
      if (text.charAt(i) >= 1424 && text.charAt(i) <= 1791)
      {
        return true;
      }
    }

    return false;
  }

  public static String getText(int index)
  {
    // No bounds check; the index must be below 267 and loadTexts must have run, or entries are
    // null.
    return texts[index];
  }
}
